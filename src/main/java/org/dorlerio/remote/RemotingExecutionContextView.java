/*
 * Wraps an execution context so the remoting side can keep its RemotingContext there under one
 * fixed key. Both message calls pass straight to the wrapped context, so the view holds no state
 * of its own.
 */
package org.dorlerio.remote;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import org.dorlerio.ExecutionContext;
import org.jspecify.annotations.Nullable;

/**
 * Reads and writes the remoting messages of an execution context, keeping them in that context.
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class RemotingExecutionContextView implements ExecutionContext {
    private static final String REMOTING_CONTEXT = "org.dorlerio.remote.remotingContext";

    private final ExecutionContext delegate;

    /**
     * Each call makes a new wrapper, and all views of one context share its messages.
     */
    public static RemotingExecutionContextView view(ExecutionContext ctx) {
        return new RemotingExecutionContextView(ctx);
    }

    public void setRemotingContext(RemotingContext context) {
        putMessage(REMOTING_CONTEXT, context);
    }

    @Override
    public <T> @Nullable T getMessage(String key) {
        return delegate.getMessage(key);
    }

    @Override
    public void putMessage(String key, @Nullable Object value) {
        delegate.putMessage(key, value);
    }
}
