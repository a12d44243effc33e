// Stand-in for the core library's ExecutionContext, which no registry serves: only the members the server calls.
package org.dorlerio;

import org.jspecify.annotations.Nullable;

/**
 * Messages shared by the parts of one run, looked up by key.
 */
public interface ExecutionContext {
    <T> @Nullable T getMessage(String key);

    void putMessage(String key, @Nullable Object value);
}
