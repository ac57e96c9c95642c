/*
 * Lets a Process keep the error and output stream copies that toConsole and toLogger attach to it.
 */
package ch.abacus.java.io;

public
interface AsynchronousStreamProcess {
    void
    setErrorAsynchronousStream(AsynchronousStreamCopy value);

    void
    setInputAsynchronousStream(AsynchronousStreamCopy value);

    AsynchronousStreamCopy
    getErrorAsynchronousStream();

    AsynchronousStreamCopy
    getInputAsynchronousStream();
}
