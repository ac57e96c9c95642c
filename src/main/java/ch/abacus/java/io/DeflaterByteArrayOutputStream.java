/*
 * Compresses bytes into an in-memory buffer and returns the finished zlib data as an array. Every
 * write is routed into the three-argument write, which turns the checked IOException of the
 * deflater stream into an unchecked one. toByteArray must be the last step, because it finishes
 * the compression.
 */
package ch.abacus.java.io;

import ch.abacus.java.ExceptionUtil;

import java.io.IOException;
import java.util.zip.DeflaterOutputStream;

import javax.annotation.Nonnull;

/**
 * Compresses what is written to it into a byte array in the zlib format that a default
 * {@link java.util.zip.Inflater} reads. No method throws an IOException.
 */
public class DeflaterByteArrayOutputStream extends DeflaterOutputStream {

    /**
     * The same buffer the superclass writes its compressed bytes into; it is kept so toByteArray
     * can read it back after finish.
     */
    private final ByteArrayOutputStream mTarget;

    public DeflaterByteArrayOutputStream() {
        this(new ByteArrayOutputStream());
    }

    /**
     * Private, so the target is always a new buffer that only this stream writes to.
     */
    private DeflaterByteArrayOutputStream(@Nonnull ByteArrayOutputStream target) {
        super(target);
        mTarget = target;
    }

    @Override
    public void write(int b) {
        // Goes through the array write so the single-byte path shares its exception handling.
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(@Nonnull byte[] b) {
        write(b, 0, b.length);
    }

    @Override
    public void write(@Nonnull byte[] b, int off, int len) {
        try {
            super.write(b, off, len);
        } catch (IOException e) {
            throw ExceptionUtil.toUnchecked(e);
        }
    }

    /**
     * Finishes the compressed data and returns it; nothing can be written afterwards.
     */
    @Nonnull
    public byte[] toByteArray() {
        try {
            // finish flushes the deflater's remaining output into mTarget; without it the array
            // would lack the end of the compressed data.
            finish();
        } catch (IOException e) {
            throw ExceptionUtil.toUnchecked(e);
        }
        return mTarget.toByteArray();
    }

    /**
     * Finishes the compressed data and releases the deflater.
     */
    @Override
    public void close() {
        try {
            super.close();
        } catch (IOException e) {
            throw ExceptionUtil.toUnchecked(e);
        }
    }
}
