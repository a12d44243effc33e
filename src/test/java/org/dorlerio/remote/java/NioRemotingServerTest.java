package org.dorlerio.remote.java;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;

import java.io.IOException;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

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
            assertEquals("[0,0]", connection.send("load-recipe", TestRecipe.class.getName()));
            // An unknown command's argument is read whole, so the next request is still understood.
            assertEquals("[1,\"java.lang.IllegalArgumentException: Unknown command nope\"]", connection.send("nope", List.of("a", List.of(1, 2))));
            assertEquals("[0,1]", connection.send("load-recipe", TestRecipe.class.getName()));
            assertEquals("[1,\"java.lang.ClassCastException: class java.lang.String\"]", connection.send("load-recipe", "java.lang.String"));
            assertEquals("[1,\"java.lang.ClassNotFoundException: no.such.Recipe\"]", connection.send("load-recipe", "no.such.Recipe"));
        }
        try (Connection connection = new Connection(socket)) {
            assertEquals("[0,2]", connection.send("load-recipe", TestRecipe.class.getName()));
        }
    }

    @Test
    void createAnswersOneServerPerContextThatStartsAndStops() {
        InMemoryExecutionContext ctx = new InMemoryExecutionContext();
        Path socket = dir.resolve("a.sock");
        NioRemotingServer server = NioRemotingServer.create(ctx, getClass().getClassLoader(), socket);
        assertSame(server, NioRemotingServer.create(ctx, getClass().getClassLoader(), dir.resolve("b.sock")));

        server.ensureStarted();
        assertTrue(Files.exists(socket));
        server.stop();
        assertFalse(Files.exists(socket));
    }

    @Test
    void ensureStartedFailsWhenItCannotBind() {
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
            Channels.newOutputStream(channel).write(CBOR.writeValueAsBytes(List.of(command, argument)));
            // Not closed, as that would close the channel.
            JsonNode answer = CBOR.readTree(CBOR.createParser(Channels.newInputStream(channel)));
            return answer.toString();
        }

        @Override
        public void close() throws IOException {
            channel.close();
        }
    }
}
