package org.dorlerio.remote.java;

import java.net.Socket;

import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.dorlerio.remote.RemotingContext;
import org.dorlerio.remote.RemotingMessenger;

/**
 * The client's end of a connection, as the handlers serving it see it.
 */
@AllArgsConstructor(staticName = "create")
@FieldDefaults(makeFinal = true, level = lombok.AccessLevel.PRIVATE)
class RemotingClient {
    RemotingContext context;
    RemotingMessenger messenger;
    Socket socket;
}
