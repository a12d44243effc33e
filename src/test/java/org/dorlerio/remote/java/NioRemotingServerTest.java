/*
 * Drives the server over a Unix domain socket with a small CBOR client. The first test starts it
 * through main and sends load-recipe requests over three connections in turn, checking that recipe
 * indices keep growing across them, that errors come back as a code of 1 and a message without
 * ending the connection, and that a half-sent request ends only its own connection. The other
 * tests check that one context gets one server, that the socket file appears on start and goes on
 * stop or after the idle timeout, and that binding failures surface.
 */
package org.dorlerio.remote.java;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;

import java.io.IOException;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.dorlerio.InMemoryExecutionContext;
import org.dorlerio.Recipe;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class NioRemotingServerTest {
    static final ObjectMapper CBOR = new ObjectMapper(new CBORFactory());

    @TempDir
    Path dir;

    public static class TestRecipe extends Recipe {
    }

    @Test
    void mainServesLoadRecipeAcrossConnections() throws Exception {
        Path socket = dir.resolve("remote.sock");
        NioRemotingServer.main(new String[]{socket.toString()});

        try (Connection connection = new Connection(socket)) {
            // The answer [0,0] is success code 0 and index 0, the first recipe added to the shared
            // list.
            assertEquals("[0,0]", connection.send("load-recipe", TestRecipe.class.getName()));
            // An unknown command's argument is read whole, so the next request is still understood.
            assertEquals("[1,\"java.lang.IllegalArgumentException: Unknown command nope\"]", connection.send("nope", List.of("a", List.of(1, 2))));
            // The index is 1, not 2, because the failed unknown command added nothing to the list.
            assertEquals("[0,1]", connection.send("load-recipe", TestRecipe.class.getName()));
            // String loads but is not a Recipe, so asSubclass throws before any constructor runs.
            assertEquals("[1,\"java.lang.ClassCastException: class java.lang.String\"]", connection.send("load-recipe", "java.lang.String"));
            assertEquals("[1,\"java.lang.ClassNotFoundException: no.such.Recipe\"]", connection.send("load-recipe", "no.such.Recipe"));
        }
        // A client that drops mid-request ends only its own connection.
        try (Connection connection = new Connection(socket)) {
            // In CBOR, 0x82 heads a two-element array and 0x6B a text string of eleven bytes, the
            // length of "load-recipe". Only two of those bytes are sent before the channel closes.
            connection.channel.write(ByteBuffer.wrap(new byte[]{(byte) 0x82, 0x6B, 'l', 'o'}));
        }
        try (Connection connection = new Connection(socket)) {
            // Index 2 shows the recipe list outlives connections and the dropped request added
            // none.
            assertEquals("[0,2]", connection.send("load-recipe", TestRecipe.class.getName()));
            // Once the client is done, the server closes its end of the connection.
            connection.channel.shutdownOutput();
            // A read of -1 means the server closed its end. The timeout stops a server that never
            // closes from hanging the test.
            assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertEquals(-1, connection.channel.read(ByteBuffer.allocate(1))));
        }
    }

    @Test
    void createAnswersOneServerPerContextThatStartsAndStops() {
        InMemoryExecutionContext ctx = new InMemoryExecutionContext();
        Path socket = dir.resolve("a.sock");
        NioRemotingServer server = NioRemotingServer.create(ctx, getClass().getClassLoader(), socket);
        // The second path does not give a new server, because the server is keyed by the context.
        assertSame(server, NioRemotingServer.create(ctx, getClass().getClassLoader(), dir.resolve("b.sock")));

        server.ensureStarted();
        assertTrue(Files.exists(socket));
        server.stop();
        assertFalse(Files.exists(socket));
    }

    @Test
    void serverStopsAfterIdleTimeoutWithoutAConnection() throws Exception {
        Path socket = dir.resolve("idle.sock");
        NioRemotingServer server = NioRemotingServer.create(new InMemoryExecutionContext(), getClass().getClassLoader(), socket, 1, TimeUnit.SECONDS);
        server.ensureStarted();
        // Polls up to 50 times at 100 ms, about five seconds, for the one-second idle timeout to
        // remove the socket file.
        for (int i = 0; i < 50 && Files.exists(socket); i++) {
            Thread.sleep(100);
        }
        assertFalse(Files.exists(socket));
    }

    @Test
    void ensureStartedFailsWhenItCannotBind() {
        // The directory named missing is never created, so the socket cannot be bound there.
        NioRemotingServer server = NioRemotingServer.create(new InMemoryExecutionContext(), getClass().getClassLoader(), dir.resolve("missing/remote.sock"));
        assertThrows(IllegalStateException.class, server::ensureStarted);
    }

    /**
     * A client that sends a request and waits for its answer before the next, as the server expects.
     */
    static class Connection implements AutoCloseable {
        final SocketChannel channel;

        Connection(Path socket) throws IOException {
            channel = SocketChannel.open(UnixDomainSocketAddress.of(socket));
        }

        String send(String command, Object argument) throws IOException {
            // Sends the whole request as one CBOR array of command and argument, the shape
            // processRequest reads.
            Channels.newOutputStream(channel).write(CBOR.writeValueAsBytes(List.of(command, argument)));
            // Not closed, as that would close the channel.
            return CBOR.readTree(CBOR.createParser(Channels.newInputStream(channel))).toString();
        }

        @Override
        public void close() throws IOException {
            channel.close();
        }
    }
}
