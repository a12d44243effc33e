// Stand-in for the core library's WatchableExecutionContext, which no registry serves.
package org.dorlerio.scheduling;

import lombok.AllArgsConstructor;

import org.dorlerio.ExecutionContext;
import org.jspecify.annotations.Nullable;

/**
 * Hands every call on to the context it wraps.
 */
@AllArgsConstructor
public class WatchableExecutionContext implements ExecutionContext {
    private final ExecutionContext delegate;

    @Override
    public <T> @Nullable T getMessage(String key) {
        return delegate.getMessage(key);
    }

    @Override
    public void putMessage(String key, @Nullable Object value) {
        delegate.putMessage(key, value);
    }
}
