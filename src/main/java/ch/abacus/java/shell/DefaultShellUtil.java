/*
 * Answers shell queries for files, such as icon, display name, type description and shortcut
 * lists, by passing each file, made absolute, to the file system view and shell folder lookup held
 * by ShellUtil. Shortcut lists come from the shell folder list named
 * "fileChooserShortcutPanelFolders", and each entry is wrapped in a ShellFile with its display
 * name, type description and icon.
 */
package ch.abacus.java.shell;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import sun.awt.shell.ShellFolder;

/**
 * wrapper for proprietary sun and compatible implementations.
 */
@SuppressWarnings({"WeakerAccess"})
class DefaultShellUtil implements ShellInterface {


    @Override
    @Nullable
    public Icon getSystemIcon(@Nonnull File f) {
        return ShellUtil.FILE_SYSTEM_VIEW.getSystemIcon(f.getAbsoluteFile());
    }

    @Nullable
    private Icon getIcon(@Nonnull File f, boolean large) {
        // Large icons come from the shell folder, with its folder type as the icon description;
        // small icons, or files without a shell folder, fall back to the file system view's system
        // icon.
        if (large) {
            ShellFolder sf = ShellUtil.getShellFolder(f);
            if (sf != null) {
                return new ImageIcon(sf.getIcon(true), sf.getFolderType());
            }
        }
        return ShellUtil.FILE_SYSTEM_VIEW.getSystemIcon(f.getAbsoluteFile());
    }

    @Nullable
    @Override
    public String getSystemDisplayName(@Nonnull File f) {
        return ShellUtil.FILE_SYSTEM_VIEW.getSystemDisplayName(f.getAbsoluteFile());
    }

    @Nullable
    @Override
    public String getSystemTypeDescription(@Nonnull File f) {
        return ShellUtil.FILE_SYSTEM_VIEW.getSystemTypeDescription(f.getAbsoluteFile());
    }

    @Nonnull
    @Override
    public List<ShellFile> getComboShortCuts(boolean largeIcons) {
        // Combo shortcuts are the same list as the panel shortcuts.
        return getShortCuts(largeIcons);
    }

    @Nonnull
    @Override
    public List<ShellFile> getShortCuts(boolean largeIcons) {
        ArrayList<ShellFile> result = new ArrayList<>();
        List<File> files = ShellUtil.shellFolderGetAsFileList("fileChooserShortcutPanelFolders");
        for (File file : files) {
            result.add(new ShellFile(getSystemDisplayName(file), getSystemTypeDescription(file), getIcon(file, largeIcons), file));
        }
        return result;
    }

    @Nonnull
    @Override
    public List<ShellFile> getComputerShortCuts(boolean largeIcons) {
        ArrayList<ShellFile> result = new ArrayList<>();
        List<File> files = ShellUtil.shellFolderGetAsFileList("fileChooserShortcutPanelFolders");
        File computerRoot = null;
        // Only the first entry named exactly "Computer" is used; if none matches, the result stays
        // empty.
        for (File file : files) {
            if ("Computer".equals(file.getName())) {
                computerRoot = file;
                break;
            }
        }
        if (computerRoot != null) {
            File[] computerRoots = computerRoot.listFiles();
            // listFiles returns null when the directory cannot be listed, so the result then stays
            // empty too.
            if (computerRoots != null && computerRoots.length > 0) {
                for (File file : computerRoots) {
                    result.add(new ShellFile(getSystemDisplayName(file), getSystemTypeDescription(file), getIcon(file, largeIcons), file));
                }
            }
        }
        return result;
    }
}
