// Stand-in for the core library's Throwing, which no registry serves.
package org.dorlerio.internal;

public final class Throwing {
    private Throwing() {
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    public static <E extends Throwable> void sneakyThrow(Throwable t) throws E {
        throw (E) t;
    }
}
