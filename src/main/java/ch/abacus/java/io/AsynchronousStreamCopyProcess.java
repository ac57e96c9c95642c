/*
 * Wraps a Process and, from construction on, drains its output and error streams on two background
 * copies into fresh in-memory buffers, optionally echoing them to System.out and System.err. When
 * each copy ends, its done() hook turns the buffer into a String, published through
 * getInputResult() and getErrorResult(). waitFor() joins the process and then both copies, so both
 * results are set once it returns.
 */
package ch.abacus.java.io;

import ch.abacus.java.concurrent.AtomicString;

import java.io.InputStream;
import java.io.OutputStream;

public class AsynchronousStreamCopyProcess extends Process {

    private final Process mProcess;

    private final AsynchronousStreamCopy<InputStream, ByteArrayOutputStream> mAscIn;
    private final AsynchronousStreamCopy<InputStream, ByteArrayOutputStream> mAscErr;

    private final AtomicString mInputResult = new AtomicString();
    private final AtomicString mErrorResult = new AtomicString();

    public
    AsynchronousStreamCopyProcess(Process process) {
        this(process, false);
    }

    public
    AsynchronousStreamCopyProcess(Process process, boolean debug) {
        mProcess = process;

        // The null output passed to the base makes its flush() a no-op; copy() instead writes to
        // the buffer from the overridden getOutputStream(), which it calls once.
        mAscIn = new AsynchronousStreamCopy<InputStream, ByteArrayOutputStream>(mProcess.getInputStream(), true, null, false) {
            @Override
            protected ByteArrayOutputStream getOutputStream() {
                return new ByteArrayOutputStream();
            }

            @Override
            protected void done(InputStream in, ByteArrayOutputStream out) {
                // new String(byte[]) decodes with the platform default charset.
                mInputResult.set(new String(out.toByteArray()));
            }
        };
        if (debug) {
            mAscIn.addForkToSystemOut();
        }
        mAscIn.start();

        mAscErr = new AsynchronousStreamCopy<InputStream, ByteArrayOutputStream>(mProcess.getErrorStream(), true, null, false) {
            @Override
            protected ByteArrayOutputStream getOutputStream() {
                return new ByteArrayOutputStream();
            }

            @Override
            protected void done(InputStream in, ByteArrayOutputStream out) {
                mErrorResult.set(new String(out.toByteArray()));
            }
        };
        if (debug) {
            mAscErr.addForkToSystemErr();
        }
        mAscErr.start();
    }

    public String getInputResult() {
        return mInputResult.get();
    }

    public String getErrorResult() {
        return mErrorResult.get();
    }

    @Override
    public OutputStream getOutputStream() {
        return mProcess.getOutputStream();
    }

    /**
     * The process output is already consumed by the copy, so direct access is refused.
     */
    @Override
    public InputStream getInputStream() {
        throw new UnsupportedOperationException();
    }

    @Override
    public InputStream getErrorStream() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int waitFor() throws InterruptedException {
        int result = mProcess.waitFor();
        mAscIn.waitFor();
        mAscErr.waitFor();
        return result;
    }

    @Override
    public int exitValue() {
        return mProcess.exitValue();
    }

    @Override
    public void destroy() {
        // Destroys the process first, then asks both copies to stop; it does not wait for them.
        mProcess.destroy();
        mAscErr.tryToFinish();
        mAscIn.tryToFinish();
    }

    @Override
    public long pid() {
        return mProcess.pid();
    }
}
