/*
 * Serves recipe remoting requests over a Unix domain socket on one background thread. `create`
 * keeps one server per `ExecutionContext`. `ensureStarted` binds the socket and runs a selector
 * loop that serves one client at a time until its requests end, and it stops after a stretch with
 * no client. The `started` latch tells callers when the socket is accepting, and both the loop's
 * end and `stop` reset it. `processRequest` hands each request to a `RemotingMessenger` that uses
 * the handler map built in the constructor.
 */
package org.dorlerio.remote.java;

import com.fasterxml.jackson.dataformat.cbor.CBORFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Value;
import lombok.experimental.FieldDefaults;
import lombok.experimental.NonFinal;

import org.jspecify.annotations.Nullable;
import org.dorlerio.ExecutionContext;
import org.dorlerio.InMemoryExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.SourceFile;
import org.dorlerio.internal.Throwing;
import org.dorlerio.remote.RemoteUtils;
import org.dorlerio.remote.RemotingContext;
import org.dorlerio.remote.RemotingExecutionContextView;
import org.dorlerio.remote.RemotingMessenger;
import org.dorlerio.scheduling.WatchableExecutionContext;

/**
 * Java implementation of a remoting server exposing the functionality of recipes via a Unix Domain Socket.
 */
@Value
@AllArgsConstructor
@FieldDefaults(makeFinal = true, level = lombok.AccessLevel.PRIVATE)
public class NioRemotingServer {
    private static final boolean debug = false;
    private static final byte[] MESSAGE_END = new byte[]{
            (byte) 0x81, 0x17
    };
    private static final int BUFFER_SIZE = 8192;
    ByteBuffer receiveBuffer = ByteBuffer.allocate(BUFFER_SIZE);
    ByteBuffer sendBuffer = ByteBuffer.allocate(BUFFER_SIZE);
    byte[] bytes = new byte[BUFFER_SIZE];
    ExecutorService service = Executors.newSingleThreadExecutor();
    UnixDomainSocketAddress socket;
    RemotingContext context;

    long timeout;
    TimeUnit unit;

    CBORFactory factory = new CBORFactory();

    List<Recipe> recipes = new ArrayList<>();

    /**
     * A count of zero means the socket is bound and accepting, and `ensureStarted` then returns at
     * once; a fresh latch is assigned when serving ends so that a later call starts the loop
     * again.
     */
    @Getter
    // use the access to this as a barrier to see if we are ready to serve requests
    @NonFinal
    CountDownLatch started = new CountDownLatch(1);

    @Nullable
    @NonFinal
    SourceFile remoteState;

    /**
     * The handlers are built from the remoting context and this server's `recipes` list, passed as
     * the same list object.
     */
    public NioRemotingServer(UnixDomainSocketAddress socketAddress, RemotingContext context, long timeout, TimeUnit unit) {
        this.socket = socketAddress;
        this.context = context;
        this.timeout = timeout;
        this.unit = unit;
        this.handlers = CommonHandler.createHandlersMapping(context, recipes);
    }

    /**
     * Uses a two-minute idle timeout.
     */
    public static NioRemotingServer create(ExecutionContext ctx, ClassLoader classLoader, @Nullable Path socket) {
        return create(ctx, classLoader, socket, 2, TimeUnit.MINUTES);
    }

    public static NioRemotingServer create(ExecutionContext ctx, ClassLoader classLoader, @Nullable Path socket, long timeout, TimeUnit unit) {
        // Locking on `ctx` makes concurrent callers sharing it get one server, stored under the
        // class name; once stored, it is returned as is and the socket and timeout arguments are
        // ignored.
        synchronized (ctx) {
            NioRemotingServer remotingServer = ctx.getMessage(NioRemotingServer.class.getName());
            if (remotingServer == null) {
                if (socket == null) {
                    try {
                        // Only the temp file's path is wanted: `ensureStarted` deletes the file
                        // before binding, because binding a Unix socket fails when the path
                        // already exists.
                        socket = Files.createTempFile("remote", ".sock");
                    } catch (IOException e) {
                        Throwing.sneakyThrow(e);
                    }
                }
                RemotingContext context = new RemotingContext(classLoader, false);
                remotingServer = new NioRemotingServer(UnixDomainSocketAddress.of(socket), context, timeout, unit);
                ctx.putMessage(NioRemotingServer.class.getName(), remotingServer);
            }
            return remotingServer;
        }
    }

    final Map<String, Supplier<RemotingMessenger.RequestHandler<?>>> handlers;

    /**
     * Submits the serve loop to the single-thread executor, then blocks the caller until the loop
     * counts the latch down, or for up to five seconds.
     */
    void ensureStarted() {
        if (started.getCount() == 0) {
            return;
        }
        service.execute(() -> {
            try {
                // Clears a stale socket file, such as the one `create` makes, so `bind` can take
                // the path.
                if (Files.exists(socket.getPath())) {
                    Files.delete(socket.getPath());
                }
                try (Selector selector = Selector.open();
                     ServerSocketChannel serverChannel = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
                    serverChannel.bind(socket);
                    serverChannel.configureBlocking(false);
                    serverChannel.register(selector, SelectionKey.OP_ACCEPT);
                    // Counted down only after bind and register, so a caller released by `await`
                    // can already connect.
                    started.countDown();

                    System.out.println("Remoting server started on " + socket.getPath() + " ...");
                    long timeoutMillis = System.currentTimeMillis() + unit.toMillis(timeout);
                    while (System.currentTimeMillis() < timeoutMillis) {
                        try {
                            // Waits no longer than the deadline, so the loop ends there even when
                            // no client connects; select(0) would wait forever.
                            selector.select(Math.max(1, timeoutMillis - System.currentTimeMillis()));

                            Iterator<SelectionKey> it = selector.selectedKeys().iterator();
                            while (it.hasNext()) {
                                SelectionKey key = it.next();
                                if (key.isAcceptable()) {
                                    SocketChannel socketChannel = serverChannel.accept();
                                    // Closed once its client is done, and an I/O error of the
                                    // client, such as one dropped mid-request, ends only its
                                    // connection.
                                    try (socketChannel) {
                                        // The channel from `accept` is in blocking mode regardless
                                        // of the server channel, which is what
                                        // `Channels.newInputStream` and `newOutputStream` need.
                                        // The adapter lets the messenger work with a `Socket`.
                                        Socket clientSocket = new SocketAdapter(socketChannel);

                                        ResponseBuffer response;
                                        // One connection may carry many requests; it ends when
                                        // `processRequest` returns null at end of stream or when
                                        // the messenger reports no more.
                                        while ((response = processRequest(clientSocket)) != null) {
                                            writeResponse(clientSocket, response);
                                        }
                                    } catch (IOException e) {
                                    }

                                    timeoutMillis = System.currentTimeMillis() + unit.toMillis(timeout);
                                }
                                // Removing the key keeps it from being handled again with the next
                                // select's keys.
                                it.remove();
                            }
                        } catch (Throwable e) {
                            // `shutdownNow` interrupts this thread, and that ends the loop
                            // quietly; any other throwable is rethrown and ends the task.
                            if (Thread.currentThread().isInterrupted()) {
                                break;
                            }
                            throw e;
                        }
                        if (Thread.currentThread().isInterrupted()) {
                            break;
                        }
                    }
                    started = new CountDownLatch(1);
                    if (Files.exists(socket.getPath())) {
                        Files.delete(socket.getPath());
                    }
                }
            } catch (IOException e) {
                Throwing.sneakyThrow(e);
            }
        });
        try {
            // If startup does not finish in time, the executor is shut down and the socket file
            // removed before throwing.
            if (!started.await(5, TimeUnit.SECONDS)) {
                stop();
                throw new IllegalStateException("Failed to start RemotingServer on " + socket.getPath());
            }
            RemoteUtils.cleaner.put(this, service::shutdownNow);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, since the caller returns without knowing whether the
            // server started.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The executor refuses new tasks after `shutdownNow`, so a later `ensureStarted` on this
     * instance cannot start a loop again.
     */
    public void stop() {
        service.shutdownNow();
        started = new CountDownLatch(1);
        if (Files.exists(socket.getPath())) {
            //noinspection ResultOfMethodCallIgnored
            socket.getPath().toFile().delete();
        }
    }

    /**
     * A failed write is swallowed so the connection loop goes on to read the next request.
     */
    private void writeResponse(Socket client, ResponseBuffer response) {
        try {
            response.toSocket(client);
        } catch (IOException e) {
        }
    }

    @Nullable
    private ResponseBuffer processRequest(Socket client) throws IOException {
        int read = client.getInputStream().read();
        if (read == -1) {
            return null;
        }
        RemotingMessenger rpc = new RemotingMessenger((CBORFactory) context.objectMapper().getFactory(), handlers, messenger -> {
            ExecutionContext ctx = new InMemoryExecutionContext();
            RemotingExecutionContextView view = RemotingExecutionContextView.view(ctx);
            view.setRemotingContext(context);
            view.putMessage("org.dorlerio.remote.remotingClient", RemotingClient.create(context, messenger, client));
            return ctx;
        });
        return rpc.processRequest(client) ? new ResponseBuffer() : null;
    }


    /**
     * With no arguments the socket is `rewrite-java.sock` in the temp directory with a one-day
     * timeout; a first argument gives the path with a two-minute timeout. The executor's
     * non-daemon thread keeps the JVM running after `ensureStarted` returns.
     */
    public static void main(String[] args) {
        WatchableExecutionContext ctx = new WatchableExecutionContext(new InMemoryExecutionContext());
        NioRemotingServer server;
        if (args.length == 0) {
            server = create(ctx, NioRemotingServer.class.getClassLoader(), Paths.get(System.getProperty("java.io.tmpdir"), "rewrite-java.sock"), 1, TimeUnit.DAYS);
        } else {
            server = create(ctx, NioRemotingServer.class.getClassLoader(), Paths.get(args[0]), 2, TimeUnit.MINUTES);
        }
        server.ensureStarted();
    }

    /**
     * Starts with `BUFFER_SIZE / 2`, that is 4096 bytes, and grows as written.
     */
    private static final class ResponseBuffer extends ByteArrayOutputStream {
        ResponseBuffer() {
            super(BUFFER_SIZE / 2);
        }

        /**
         * Writes only the bytes written so far, `buf[0..count)`, through a new channel output
         * stream.
         */
        public void toSocket(Socket socket) throws IOException {
            socket.getOutputStream().write(buf, 0, count);
        }
    }

    @AllArgsConstructor
    private static class SocketAdapter extends Socket {
        final SocketChannel channel;

        @Override
        public InputStream getInputStream() {
            return Channels.newInputStream(channel);
        }

        @Override
        public OutputStream getOutputStream() {
            return Channels.newOutputStream(channel);
        }

        @Override
        public boolean isClosed() {
            return !channel.isOpen();
        }

        public SocketChannel getChannel() {
            return channel;
        }
    }
}
