/*
 * Shows log lines in an always-on-top window with a read-only monospaced text area. Each add call
 * appends a timestamped line and makes the frame visible if it is hidden; closing the window only
 * hides it, so the next add brings it back. After dispose both references are null, add silently
 * returns and getFrame throws.
 */
package ch.abacus.java.movie;

import ch.abacus.java.Disposable;

import java.awt.Font;
import java.awt.HeadlessException;
import java.sql.Timestamp;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * Simple dialog containing a JTextArea to append some log messages.
 */
@SuppressWarnings("unused")
public final class AbaMovieConsoleDialog implements Disposable {
  private JTextArea textArea = new JTextArea();
  private JFrame frame;

  public AbaMovieConsoleDialog() throws HeadlessException {
    textArea.setEditable(false);
    // Takes the size from the look-and-feel TextArea font, so only the family changes to
    // monospaced.
    textArea.setFont(new Font("Monospaced", Font.PLAIN, UIManager.getFont("TextArea.font").getSize()));

    frame = new JFrame("Movie Console");
    frame.setAlwaysOnTop(true);
    frame.setLocationRelativeTo(null);
    frame.setSize(1000, 300);
    frame.getContentPane().add(new JScrollPane(textArea));
    frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
  }

  @Nonnull
  public JFrame getFrame() {
    return Objects.requireNonNull(frame);
  }

  public void add(@Nonnull final String level, @Nonnull final String source, final int lineNumber,
      @Nonnull final String msg) {
    add(level, source + ":" + lineNumber + ":\n    " + msg);
  }

  public void add(@Nonnull final String level, @Nonnull final String msg) {
    if (null == textArea) {
      return;
    }
    textArea.append("[" + new Timestamp(System.currentTimeMillis()) + " - " + level + "] " + msg + "\n");

    if (!frame.isVisible()) {
      frame.setVisible(true);
    }
  }

  @Override
  public void dispose() {
    if (null != frame) {
      frame.dispose();
      frame = null;
      textArea = null;
    }
  }
}
