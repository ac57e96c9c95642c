/*
 * Acts as a java.lang.Process whose exit value and streams are set through chained setter methods
 * instead of coming from a running program. Each stream getter falls back to a no-op output stream
 * or an empty input stream while its field is unset, so callers never receive null from these
 * getters. waitFor returns at once with the stored exit value, and destroy does nothing.
 */
package ch.abacus.java.io;

import ch.abacus.java.StreamUtil;
import ch.abacus.java.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nonnull;

/**
 * Implementation of java.lang.Process which works with virtual input-streams/output-streams.
 */
@SuppressWarnings({ "NullableProblems", "unused" })
public class VirtualProcess extends Process {
	// Defaults to 0 until exitValue(int) is called.
	private int mExitValue;
	private OutputStream mOutputStream;
	private InputStream mInputStream;
	private InputStream mErrorStream;

	@Override
	@Nonnull
	public OutputStream getOutputStream() {
		return mOutputStream != null ? mOutputStream : StreamUtil.nullOutputStream();
	}

	@Override
	@Nonnull
	public InputStream getInputStream() {
		return mInputStream != null ? mInputStream : StreamUtil.emptyInputStream();
	}

	@Override
	@Nonnull
	public InputStream getErrorStream() {
		return mErrorStream != null ? mErrorStream : StreamUtil.emptyInputStream();
	}

	@Override
	public int waitFor() {
		return mExitValue;
	}

	@Override
	public int exitValue() {
		return mExitValue;
	}

	@Override
	public void destroy() {
		// Do nothing
	}

	public VirtualProcess exitValue(int exitValue) {
		mExitValue = exitValue;
		return this;
	}

	public VirtualProcess outputStream(OutputStream outputStream) {
		mOutputStream = outputStream;
		return this;
	}

	// The buffer is only reachable through getOutputStream, so a reader must cast the result back
	// to ByteArrayOutputStream to see the bytes written to it.
	public VirtualProcess memoryOutputStream() {
		mOutputStream = new ByteArrayOutputStream();
		return this;
	}

	public VirtualProcess inputStream(InputStream inputStream) {
		mInputStream = inputStream;
		return this;
	}

	public VirtualProcess errorStream(InputStream errorStream) {
		mErrorStream = errorStream;
		return this;
	}

	public VirtualProcess inputString(String inputString) {
		// Bytes use the platform default charset; when StringUtil.is rejects the string the field
		// is cleared, so getInputStream falls back to the empty stream.
		mInputStream = StringUtil.is(inputString) ? new ByteArrayInputStream(inputString.getBytes()) : null;
		return this;
	}

	public VirtualProcess errorString(String errorString) {
		mErrorStream = StringUtil.is(errorString) ? new ByteArrayInputStream(errorString.getBytes()) : null;
		return this;
	}
}
