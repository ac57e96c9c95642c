/*
 * Checked IOException subtype for a failure to create a folder; each constructor only passes its
 * message and cause to IOException.
 */
package ch.abacus.java.io;

import java.io.IOException;

public class FolderCreateException extends IOException {

  public FolderCreateException() {
  }

  public FolderCreateException(String message) {
    super(message);
  }

  public FolderCreateException(String message, Throwable cause) {
    super(message, cause);
  }

  public FolderCreateException(Throwable cause) {
    super(cause);
  }
}
