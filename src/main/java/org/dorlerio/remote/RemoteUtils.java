package org.dorlerio.remote;

import java.lang.ref.Cleaner;

public final class RemoteUtils {
    /**
     * Frees what an owner holds, such as its executor's thread, once the owner is unreachable.
     */
    public static final OwnerCleaner cleaner = new OwnerCleaner();

    private RemoteUtils() {
    }

    public static final class OwnerCleaner {
        private final Cleaner cleaner = Cleaner.create();

        /**
         * The action must not refer to the owner, or the owner never becomes unreachable.
         */
        public void put(Object owner, Runnable action) {
            cleaner.register(owner, action);
        }
    }
}
