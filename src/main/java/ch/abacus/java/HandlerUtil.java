package ch.abacus.java;

import javax.annotation.Nullable;

public final class HandlerUtil {
    private HandlerUtil() {}

    /**
     * <p>
     * Creates a handler which propagates the first call to the provided handler and skip all subsequent calls
     * </p>
     */
    public static <T> Handler<T> singleShot(@Nullable Handler<T> handler) {
        // The flag is set before delegating, so a reentrant call from the handler is also skipped.
        // With a null handler the first call is still used up.
        return new Handler<T>() {
            // Plain field with no synchronization.
            boolean done;

            @Override
            public void handle(T t) {
                if (!done) {
                    done = true;
                    if (handler != null) {
                        handler.handle(t);
                    }
                }
            }
        };
    }

    /**
     * <p>
     * 1 line check & caller utility
     * </p>
     *
     * @return true if the handler was called
     */
    public static <T> boolean handle(@Nullable Handler<T> handler, T t) {
        if (handler != null) {
            handler.handle(t);
            return true;
        }
        return false;
    }

}
