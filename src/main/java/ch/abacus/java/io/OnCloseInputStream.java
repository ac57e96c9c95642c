/*
 * Delegates reading to the wrapped stream and runs a callback after closing it. The callback field
 * is cleared before the callback runs, so it fires at most once, even when close is called
 * repeatedly or from inside the callback.
 */
package ch.abacus.java.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Passes all reads to the given stream and runs an action once after the stream was closed,
 * e.g. to close the file system or archive the stream came from.
 */
public class OnCloseInputStream extends FilterInputStream {

    /**
     * Set to null when it has run, so a second close does not run it again.
     */
    @Nullable
    private Runnable mOnClose;

    public OnCloseInputStream(@Nonnull InputStream in, @Nonnull Runnable onClose) {
        super(in);
        mOnClose = onClose;
    }

    /**
     * The action also runs when closing the stream throws.
     */
    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            Runnable onClose = mOnClose;
            // Cleared before run, so neither an exception thrown by the action nor a close called
            // from inside it can make the action run a second time.
            mOnClose = null;
            if (onClose != null) {
                onClose.run();
            }
        }
    }
}
