package org.dorlerio.remote;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;

import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.dorlerio.ExecutionContext;

/**
 * Serves one request of a connection: a CBOR array of the command's name and its one argument,
 * answered with a CBOR array of {@code 0} and the result, or {@code 1} and the error.
 */
@AllArgsConstructor
@FieldDefaults(makeFinal = true, level = lombok.AccessLevel.PRIVATE)
public class RemotingMessenger {
    CBORFactory factory;
    Map<String, Supplier<RequestHandler<?>>> handlers;
    Function<RemotingMessenger, ExecutionContext> contextFactory;

    public interface RequestHandler<T> {
        T handle(JsonNode argument, ExecutionContext ctx) throws Exception;
    }

    /**
     * Expects the array's head to have been read already.
     *
     * @return false when the stream ends before a command's name
     */
    public boolean processRequest(Socket socket) throws IOException {
        // Neither the parser nor the generator is closed: that would close the client's channel.
        JsonParser parser = factory.createParser(socket.getInputStream());
        if (parser.nextToken() == null) {
            return false;
        }
        String command = parser.getText();
        // The whole argument is read before the handler is looked up, so that a failed request
        // still leaves the stream at the next one.
        parser.nextToken();
        JsonNode argument = parser.readValueAsTree();

        Object[] response;
        try {
            Supplier<RequestHandler<?>> handler = handlers.get(command);
            if (handler == null) {
                throw new IllegalArgumentException("Unknown command " + command);
            }
            response = new Object[]{0, handler.get().handle(argument, contextFactory.apply(this))};
        } catch (Exception e) {
            response = new Object[]{1, e.toString()};
        }
        JsonGenerator generator = factory.createGenerator(socket.getOutputStream());
        generator.writeObject(Arrays.asList(response));
        generator.flush();
        return true;
    }
}
