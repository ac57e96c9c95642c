/*
 * Contract for platform-specific file names, icons and type descriptions, plus three shortcut
 * lists; the lookups may return null, while each list result is non-null.
 */
package ch.abacus.java.shell;

import java.io.File;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.Icon;

public interface ShellInterface
{
	@Nullable String getSystemDisplayName(@Nonnull File f);

	@Nullable Icon getSystemIcon(@Nonnull File f);

	@Nullable String getSystemTypeDescription(@Nonnull File f);

	@Nonnull List<ShellFile> getComboShortCuts(boolean largeIcons);

	@Nonnull List<ShellFile> getShortCuts(boolean largeIcons);

	@Nonnull List<ShellFile> getComputerShortCuts(boolean largeIcons);
}
