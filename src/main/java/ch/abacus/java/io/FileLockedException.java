package ch.abacus.java.io;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * This is an {@link IOException} specifying that the &file; is locked or in write mode.
 */
public class FileLockedException extends IOException {

	public FileLockedException(@Nonnull FileNotFoundException cause) {
		// Keeps the FileNotFoundException's message and the exception itself as cause.
		super(cause.getMessage(), cause);
	}
	
}
