// Stand-in for the core library's InMemoryExecutionContext, which no registry serves.
package org.dorlerio;

import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Keeps its messages in a map in memory.
 */
public class InMemoryExecutionContext implements ExecutionContext {
    private final Map<String, @Nullable Object> messages = new HashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T> @Nullable T getMessage(String key) {
        return (T) messages.get(key);
    }

    @Override
    public void putMessage(String key, @Nullable Object value) {
        messages.put(key, value);
    }
}
