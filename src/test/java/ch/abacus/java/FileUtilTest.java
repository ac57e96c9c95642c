/*
 * Exercises the file helper class against a fresh temporary directory per test, grouped by nested
 * classes. The groups are deleting and creating, path joining and names, reading and editing text,
 * copying and comparing trees, listing with glob patterns, zip and jar archives, hashes and change
 * tracking, and finally temp files, backups, signal files, credential files and locks. The write,
 * rel and zipNames helpers build fixtures and turn results into sorted, slash-separated relative
 * paths. That keeps the assertions independent of listing order and of the platform separator.
 */
package ch.abacus.java;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.PasswordAuthentication;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystem;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * FileUtil on temporary folders.
 */
class FileUtilTest {

    /**
     * Platform separator used to build expected path strings for the string-based concat checks.
     */
    private static final String S = File.separator;

    /**
     * JUnit injects a new directory for each test, and the nested classes reach it through the
     * outer instance.
     */
    @TempDir
    Path dir;

    /**
     * Creates the parent folders first, so fixtures like "src/sub/b.txt" need no separate mkdir;
     * the written path is returned.
     */
    private Path write(String rel, String content) throws IOException {
        Path p = dir.resolve(rel);
        Files.createDirectories(p.getParent());
        return Files.writeString(p, content);
    }

    /** Sorted paths relative to base, with '/'. */
    private static List<String> rel(Path base, Iterable<?> items) {
        // A TreeSet sorts and drops duplicates; items must be File or Path, any other type fails
        // the cast.
        TreeSet<String> result = new TreeSet<>();
        for (Object o : items) {
            Path p = o instanceof File f ? f.toPath() : (Path) o;
            // Backslashes are turned into slashes so the same expected lists hold on Windows.
            result.add(base.relativize(p).toString().replace('\\', '/'));
        }
        return new ArrayList<>(result);
    }

    private static List<String> zipNames(File zip) throws IOException {
        List<String> names = new ArrayList<>();
        FileUtil.listZipEntries(zip, e -> names.add(e.getName()));
        // Sorted by natural order so the assertion does not depend on the entry order in the
        // archive.
        names.sort(null);
        return names;
    }

    @Nested
    class DeleteCreateRename {
        @Test
        void createRenameTouchDelete() throws IOException {
            File sub = FileUtil.mkdirs(dir.resolve("x/y").toFile());
            File f = new File(sub, "a.txt");
            FileUtil.createNewFile(f);
            // Calling the safe variant on the file that already exists does not throw, unlike
            // calling it on a directory below.
            FileUtil.createNewFileSafe(f);
            // Sets the modification time in milliseconds, read back through lastModified.
            FileUtil.touch(f, 1_000_000_000_000L);
            assertEquals(1_000_000_000_000L, f.lastModified());
            File g = dir.resolve("g.txt").toFile();
            assertTrue(FileUtil.renameTo(f, g));
            // The source is already gone after the first rename, so the second call reports false
            // instead of throwing.
            assertFalse(FileUtil.renameTo(f, g));
            FileUtil.writeFile(f, "old".getBytes());
            // g is the empty file and f now holds "old", so the overwrite leaves f empty, with a
            // length of 0.
            FileUtil.renameToOverwrite(g, f);
            assertEquals(0, f.length());
            // Moving into a directory keeps the file name, giving m/a.txt.
            FileUtil.moveTo(f, dir.resolve("m").toFile());
            assertTrue(dir.resolve("m/a.txt").toFile().isFile());

            assertThrows(IOException.class, () -> FileUtil.createNewFileSafe(sub));
            // Fails because the path already exists as a file and not as a directory.
            assertThrows(IOException.class, () -> FileUtil.mkdirsAndCheck(dir.resolve("m/a.txt").toFile()));
            // Unlike deleteRecursive, deleteSafe throws when there is nothing to delete.
            assertThrows(IOException.class, () -> FileUtil.deleteSafe(dir.resolve("nope").toFile()));

            assertTrue(FileUtil.deleteRecursive(dir.resolve("x").toFile()));
            FileUtil.deleteRecursive(dir.resolve("m"));
            assertFalse(Files.exists(dir.resolve("x")) || Files.exists(dir.resolve("m")));
        }

        @Test
        void filteredAndEmptyDirectoryDeletes() throws IOException {
            write("t/keep.txt", "k");
            write("t/sub/drop.log", "d");
            Files.createDirectories(dir.resolve("t/e1/e2"));
            // e1 holds only the empty e2, so both go, while sub stays because it still holds
            // drop.log.
            FileUtil.removeEmptySubDirectories(dir.resolve("t"));
            assertFalse(Files.exists(dir.resolve("t/e1")));
            // A rejected file keeps its ancestors and makes the result false.
            assertFalse(FileUtil.deleteRecursive(f -> f.getName().endsWith(".log"), dir.resolve("t").toFile()));
            // drop.log matched the filter and was deleted, and the now empty sub folder went with
            // it, so only keep.txt is left anywhere under dir.
            assertEquals(List.of("t/keep.txt"), rel(dir, FileUtil.files(dir.toFile())));
            // With true the content goes but t itself stays, as the isEmpty checks show.
            FileUtil.deleteContent(dir.resolve("t"), true);
            assertTrue(FileUtil.isEmpty(dir.resolve("t")) && FileUtil.isEmptyDirectory(dir.resolve("t").toFile()));
        }

        @Test
        void linkedDirectoryIsNotEmptied() throws IOException {
            // Only the link inside the tree goes; the directory it points to keeps its contents.
            Path keep = write("outside/keep.txt", "k");
            for (String t : List.of("a", "b")) {
                // Both a and b get a link named "link" that points to the outside folder.
                Files.createSymbolicLink(Files.createDirectories(dir.resolve(t)).resolve("link"), keep.getParent());
            }
            FileUtil.deleteRecursiveLog(dir.resolve("a"));
            assertTrue(Files.exists(keep), "deleteRecursiveLog");
            assertTrue(FileUtil.deleteRecursive(dir.resolve("b").toFile()));
            assertTrue(Files.exists(keep), "deleteRecursive(File)");
            assertFalse(Files.exists(dir.resolve("a")) || Files.exists(dir.resolve("b")));
        }
    }

    @Nested
    class PathsAndNames {
        @Test
        void concatGuardsTraversal() {
            // Parts are joined with the platform separator, and a backslash inside a part is split
            // as a separator too.
            assertEquals(S + "a" + S + "b" + S + "c" + S + "d", FileUtil.concat(S + "a", "b", "c\\d"));
            // A part with ".." is rejected by default.
            assertThrows(IllegalArgumentException.class, () -> FileUtil.concat(S + "a", "../b"));
            File base = dir.toFile();
            // The File overload joins relative to the base directory.
            assertEquals(new File(base, "x/y"), FileUtil.concat(base, "x", "y"));
            assertThrows(IllegalArgumentException.class, () -> FileUtil.concat(base, "../etc"));
            try {
                // The property is read at call time: with exceptions off, "../b" becomes "a/b"
                // with the dot-dot dropped.
                System.setProperty("ch.abacus.FileUtil.concat.exception", "false");
                assertEquals(S + "a" + S + "b", FileUtil.concat(S + "a", "../b"));
                System.setProperty("ch.abacus.FileUtil.concat.fallback", "true");
                // With the fallback on, the part is appended unchanged, dot-dot included.
                assertEquals(S + "a" + S + "../b", FileUtil.concat(S + "a", "../b"));
            } finally {
                // Clearing both properties keeps them from reaching other tests in the same JVM.
                System.clearProperty("ch.abacus.FileUtil.concat.exception");
                System.clearProperty("ch.abacus.FileUtil.concat.fallback");
            }
        }

        @Test
        void concatUnsafeFileKeepsRelativeParts() {
            File base = dir.toFile();
            // Unlike concat, the ".." part is kept and appended to the absolute base path.
            assertEquals(new File(base.getAbsolutePath() + S + ".." + S + "etc"), FileUtil.concatUnsafe(base, new String[] {"../etc"}));
        }

        @Test
        void relativePathsAndNames() {
            // The result always uses '/', and the string overload also accepts backslashes in its
            // input.
            assertEquals("b/c", FileUtil.getRelative(new File("/a"), new File("/a/b/c")));
            assertEquals("c/d", FileUtil.getRelative("a/b", "a\\b\\c\\d"));
            assertEquals("b/c", FileUtil.getRelative(Path.of("/a"), Path.of("/a/b/c")));
            // The ".." cancels "a", so the file is resolved directly under the base.
            assertEquals(new File("/home/u/b.txt"), FileUtil.toAbsolute(new File("/home/u"), "a" + S + ".." + S + "b.txt"));
            assertEquals("a/c", FileUtil.resolveRelatives("a/./b/../c"));
            // Only the last extension is returned.
            assertEquals("gz", FileUtil.getExtensionFromName("a.tar.gz"));
            assertEquals("a.md", FileUtil.changeNameExtension("a.txt", "md"));
            assertEquals("a_1.txt", FileUtil.insertBeforeExt("a.txt", "_1"));
            // The trailing number of the name goes up by one, and the folder and extension stay.
            assertEquals(new File("/d/report-5.txt"), FileUtil.increment(new File("/d/report-4.txt")));
            assertTrue(FileUtil.isValidFilename("ok name.txt"));
            // A separator is invalid, and so is a name made only of dots and spaces.
            assertFalse(FileUtil.isValidFilename("a/b") || FileUtil.isValidFilename(". ."));
            // getValidFilename drops invalid characters, while makeFilename replaces them with
            // underscores.
            assertEquals("abc.txt", FileUtil.getValidFilename("a/b:c.txt"));
            assertEquals("a_b_c", FileUtil.makeFilename("a/b:c"));
            // "a/../b" stays inside the archive root and is kept, while "a/../../b" climbs above
            // it and yields null.
            assertEquals("a/../b", FileUtil.checkZipName("a/../b", null));
            assertNull(FileUtil.checkZipName("a/../../b", null));
            assertTrue(FileUtil.matchPath("a/**/*.txt", "a/b/c/d.txt", false));
            assertFalse(FileUtil.matchPath("a/*", "a/b/c", false));
        }

        @Test
        void childDirectoryStaysInsideParent() {
            File parent = FileUtil.mkdirs(dir.resolve("p").toFile());
            File kid = FileUtil.mkdirChild(parent, "kid");
            // A second call with the same name returns a different directory, since "kid" already
            // exists.
            File kid2 = FileUtil.mkdirChild(parent, "kid");
            assertEquals(parent, kid.getParentFile());
            assertNotEquals(kid, kid2);
            // Names with ".." are rejected even when they would stay inside, as "a/../b" shows,
            // and nothing is created.
            assertThrows(IllegalArgumentException.class, () -> FileUtil.mkdirChild(parent, "../esc"));
            assertThrows(IllegalArgumentException.class, () -> FileUtil.mkdirChild(parent, "a/../b"));
            assertFalse(Files.exists(dir.resolve("esc")));
        }
    }

    @Nested
    class ReadWrite {
        @Test
        void wholeFilesLinesPropertiesAppend() throws IOException {
            File f = dir.resolve("s/a.txt").toFile();
            // The missing parent folder "s" is created by the write.
            FileUtil.writeStringToFile(f.getPath(), "hello\n");
            assertEquals("hello\n", new String(FileUtil.readFile(f)));
            // A missing file reads as an empty array, not an exception.
            assertEquals(0, FileUtil.readFile(dir.resolve("nope").toFile()).length);
            assertEquals("def", FileUtil.readStringFromFile(dir.resolve("nope").toString(), "UTF-8", "def"));
            FileUtil.writeStringToFileUTF8(f.getPath(), "\u00e4\n2\n");
            // Lines come back decoded as UTF-8 and without their line endings.
            assertEquals(List.of("\u00e4", "2"), FileUtil.linesUTF8(f).toArrayList());
            assertEquals("\u00e4", FileUtil.firstLine(f.toPath()));

            Properties p = new Properties();
            p.setProperty("k", "v w");
            File pf = dir.resolve("p.properties").toFile();
            // Round-trips a value that contains a space.
            FileUtil.storePropertiesFile(pf, p);
            assertEquals(p, FileUtil.loadPropertiesFile(pf));

            File ap = dir.resolve("ap/app.txt").toFile();
            // The missing "ap" folder is created; appendLine adds a newline after each line, and
            // appendString adds none.
            FileUtil.appendLine(ap, "one");
            FileUtil.appendLine(ap, List.of("two", "three"));
            FileUtil.appendString(ap, "!");
            assertEquals("one\ntwo\nthree\n!", FileUtil.readStringFromFile(ap));
            // Compares the final bytes of the file, here "e\n!" from "three\n!".
            assertTrue(FileUtil.endsWith(ap, "e\n!", StandardCharsets.UTF_8));
        }

        @Test
        void editLinesInPlace() throws IOException {
            Path src = write("edit.txt", "a\n# BEGIN\nold\n# END\nz\n");
            // The lines after the begin marker, up to and including the end marker, are replaced,
            // so "old" and "# END" both go.
            FileUtil.insertLinesAfter(src, "# BEGIN", "# END", "new");
            assertEquals(List.of("a", "# BEGIN", "new", "z"), Files.readAllLines(src));
            FileUtil.insertLinesAfter(src, "nomatch", "x");
            // A marker that is not found leaves the file unchanged and leaves no ".replaced" file
            // behind.
            assertFalse(Files.exists(dir.resolve("edit.txt.replaced")));
            Path tgt = dir.resolve("edit2.txt");
            // The callback sees each line of the source and can replace or delete it; the result
            // goes to tgt and the call returns true here, where lines were changed.
            assertTrue(FileUtil.replaceLines(src, tgt, rl -> {
                if (rl.line().equals("new")) {
                    rl.replaceLine("NEW");
                } else if (rl.line().equals("a")) {
                    rl.deleteLine();
                }
            }));
            assertEquals(List.of("# BEGIN", "NEW", "z"), Files.readAllLines(tgt));

            Path java = write("J.java", "class J {\n}\n");
            // "class J {\n" is 10 bytes, so the last closing brace is at offset 10 and the text is
            // inserted there.
            FileUtil.insertAt(java, FileUtil.posBeforeLastJavaClassEnding(java), "int x;\n".getBytes());
            assertEquals("class J {\nint x;\n}\n", Files.readString(java));
            // The file is only 12 bytes long, so offset 999 is rejected.
            assertThrows(IllegalArgumentException.class, () -> FileUtil.insertAt(java, 999, "x".getBytes()));
        }

        @Test
        void readPartRanges() throws IOException {
            Path p = write("rp.txt", "l1\nl2\nl3\nl4\n");
            // Without a limiter the whole file is read.
            assertEquals("l1\nl2\nl3\nl4\n", FileUtil.readPart(p, 4, null).toStringUTF8());
            // Offset 7 falls in "l3" (bytes 6 to 8), and a range of one line returns just that
            // line without its newline.
            assertEquals("l3", FileUtil.readPart(p, 7, new FileUtil.LinesRange(1)).toStringUTF8());
            // For offset 7 the column is 7 minus 6, which is 1, so the marker line ".^" puts the
            // caret under the second character of "l3", between l2 before it and l4 after it.
            assertEquals("l2\nl3\n.^\nl4\n", FileUtil.extractInfoLines(p, 7, 2));
        }
    }

    @Nested
    class CopyCompare {
        @Test
        void copyAndCompareTrees() throws IOException {
            Path s = dir.resolve("src");
            write("src/a.txt", "aaa");
            write("src/sub/b.txt", "bbb");
            // Missing target folders x/y are created, and the returned File is the target.
            assertEquals("aaa", Files.readString(FileUtil.copy(s.resolve("a.txt").toFile(), dir.resolve("x/y/a.txt").toFile()).toPath()));
            FileUtil.copyTree(s.toString(), dir.resolve("t1").toString());
            assertTrue(FileUtil.equalContent(s.toFile(), dir.resolve("t1").toFile()));
            // The string overload throws FileNotFoundException for a missing source tree.
            assertThrows(FileNotFoundException.class, () -> FileUtil.copyTree(dir.resolve("nope").toString(), dir.resolve("t9").toString()));

            Path t = dir.resolve("t2");
            FileUtil.copyTree(s, t);
            // The Path overload refuses to copy onto an existing target.
            assertThrows(FileAlreadyExistsException.class, () -> FileUtil.copyTree(s, t));
            Files.writeString(t.resolve("sub/b.txt"), "bXb");
            Files.writeString(t.resolve("extra.txt"), "e");
            Files.delete(t.resolve("a.txt"));
            assertFalse(FileUtil.equalContent(s.toFile(), t.toFile()));
            // "bbb" and "bXb" first differ at their second byte, and the result is 2, so the
            // position is counted from one.
            assertEquals(2, FileUtil.firstDiff(s.resolve("sub/b.txt").toFile(), t.resolve("sub/b.txt").toFile()));

            List<String> diffs = new ArrayList<>();
            // For a MissingSource difference getSource is the file in the target tree, as the path
            // t2/extra.txt shows.
            FileUtil.compareDirectories(s.toFile(), t.toFile(), d -> diffs.add(d.getDiffType() + " " + dir.relativize(d.getSource().toPath()).toString().replace('\\', '/')));
            diffs.sort(null);
            assertEquals(List.of("Different src/sub/b.txt", "MissingSource t2/extra.txt", "MissingTarget src/a.txt"), diffs);

            List<Path> visited = new ArrayList<>();
            FileUtil.walkFileTreeDiff(s, t, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    visited.add(file);
                    return FileVisitResult.CONTINUE;
                }
            });
            assertEquals(List.of("src/a.txt", "src/sub/b.txt", "t2/extra.txt"), rel(dir, visited));
            // Two files of 3 bytes each give 6.
            assertEquals(6, FileUtil.sizeOfDirectory(s.toFile()));
            assertEquals(6, FileUtil.contentSize(s, true));
        }

        @Test
        void copyTreeWithFilterAndObserver() throws IOException {
            write("src/sub/b.txt", "bbb");
            write("src/skip/c.txt", "ccc");
            // A one-element array so the anonymous observer can add to the count.
            int[] bytes = {0};
            // The filter rejects the "skip" folder, so only b.txt is copied, 1 file of 3 bytes.
            int count = FileUtil.copyTree(dir.resolve("src").toString(), dir.resolve("t").toString(), (d, n) -> !n.equals("skip"),
                new FileUtil.CopyProgressInterface() {
                    public boolean start(File source, File target) { return true; }
                    public boolean progress(int bytesRead) { bytes[0] += bytesRead; return true; }
                    // Files are renamed to upper case and folders get "_d", giving sub_d/B.TXT.
                    public String renameFile(String name) { return name.toUpperCase(); }
                    public String renameDirectory(String name) { return name + "_d"; }
                    public boolean skipExistingFile(File file) { return true; }
                    public boolean continueFileCopy() { return true; }
                });
            assertEquals(1, count);
            assertEquals(3, bytes[0]);
            assertEquals(List.of("t/sub_d/B.TXT"), rel(dir, FileUtil.files(dir.resolve("t").toFile())));
        }

        @Test
        void showFirstDiffMarksTruncatedTail() throws IOException {
            Path f = write("f.bin", "abcdefghijklmnopqrstuvwxyz0123456789");
            // The inputs first differ at index 16 ('q' against 'X'); the snippet is cut with "..."
            // on both sides, and "^@17" gives the one-based position.
            String s = FileUtil.showFirstDiff(f.toFile(), new ByteArrayInputStream("abcdefghijklmnopXrstuvwxyz0123456789".getBytes()));
            assertTrue(s.contains(" -> ...hijklmnopXrstuvwxyz0...\n"), s);
            assertTrue(s.endsWith("^@17"), s);
        }
    }

    @Nested
    class ListIterate {
        @Test
        void filesAndPatterns() throws IOException {
            for (String s : new String[] {"a.txt", "b.log", "sub/c.txt", "sub/deep/d.txt", "sub/deep/e.bin"}) {
                // Each file holds its own relative path as content.
                write(s, s);
            }
            File d = dir.toFile();
            assertEquals(5, rel(dir, FileUtil.files(d)).size());
            // "*.txt" matches only top-level files.
            assertEquals(List.of("a.txt"), rel(dir, FileUtil.files(d, "*.txt")));
            // "**" also matches zero folders, so the top-level a.txt is included.
            assertEquals(List.of("a.txt", "sub/c.txt", "sub/deep/d.txt"), rel(dir, FileUtil.files(d, "**/*.txt")));
            assertEquals(List.of("sub/deep/d.txt"), rel(dir, FileUtil.filesRel(d, "sub/deep/*.txt")));
            assertEquals(List.of("a.txt", "sub/c.txt", "sub/deep/d.txt"),
                rel(dir, FileUtil.files(new FileUtil.FileList(d).include("**").exclude("**/*.bin").exclude("*.log"))));
            assertEquals(List.of(), rel(dir, FileUtil.files(new FileUtil.FileList(d).exclude("**"))));
            // A missing folder gives an empty list, not an exception.
            assertEquals(List.of(), rel(dir, FileUtil.files(dir.resolve("nope").toFile())));
            // "*.*" accepts both files, and the second pattern "e*" excludes e.bin.
            assertEquals(List.of("d.txt"), Arrays.asList(dir.resolve("sub/deep").toFile().list(new FileUtil.DOSFilenameFilter("*.*", "e*"))));

            List<Path> collected = new ArrayList<>();
            FileUtil.collectPaths(dir, List.of("sub/*.txt", "!**/*.bin"), p -> {
                collected.add(p);
                return FileVisitResult.CONTINUE;
            });
            assertEquals(List.of("a.txt", "b.log", "sub/c.txt", "sub/deep/d.txt"), rel(dir, collected));
            // With true, "*.LOG" matches b.log regardless of case.
            assertTrue(FileUtil.isAnyPathAvailable(dir, List.of("*.LOG"), true));
            assertFalse(FileUtil.isAnyPathAvailable(dir, List.of("*.xyz"), false));
            int[] calls = {0};
            // The first call returns true (1 < 2) and the second false (2 < 2), which stops the
            // listing after exactly two calls.
            FileUtil.listAccept(dir, p -> ++calls[0] < 2);
            assertEquals(2, calls[0]);
        }
    }

    @Nested
    class Zip {
        @Test
        void zipAndUnzipDirectory() throws IOException {
            Path s = dir.resolve("src");
            write("src/a.txt", "aaa");
            write("src/sub/b.txt", "bbb");
            File zip = dir.resolve("out/z.zip").toFile();
            // The "out" folder is created, and entry names are relative to src and use '/'.
            FileUtil.zipDirectory(zip, s.toFile());
            assertEquals(List.of("a.txt", "sub/b.txt"), zipNames(zip));
            assertTrue(FileUtil.isZipFile(zip) && FileUtil.isZipOk(zip));
            assertEquals("bbb", new String(FileUtil.unzipFile(zip, "sub/b.txt")));
            // A missing entry gives an empty array.
            assertEquals(0, FileUtil.unzipFile(zip, "nope").length);
            // The zip file inside the zipped folder is not added to itself.
            File self = s.resolve("self.zip").toFile();
            // self.zip lies inside the zipped folder but is left out of its own entries.
            FileUtil.zipDirectory(self, s.toFile(), "**");
            assertEquals(List.of("a.txt", "sub/b.txt"), zipNames(self));

            File u = dir.resolve("u").toFile();
            FileUtil.unzipDirectory(zip, u);
            // Without a filter, existing files are kept and the second run writes numbered copies
            // such as a-1.txt.
            FileUtil.unzipDirectory(zip, u);
            assertEquals(List.of("u/a-1.txt", "u/a.txt", "u/sub/b-1.txt", "u/sub/b.txt"), rel(dir, FileUtil.files(u)));
            // The overwrite filter replaces existing files, so the count stays at 4.
            FileUtil.unzipDirectory(zip, u, FileUtil.OVERWRITE_UNZIP_FILTER);
            assertEquals(4, rel(dir, FileUtil.files(u)).size());
        }

        @Test
        void zipSlipStaysInsideTarget() throws IOException {
            File evil = dir.resolve("evil.zip").toFile();
            try (ZipOutputStream zo = new ZipOutputStream(new FileOutputStream(evil))) {
                // A normal entry, one that climbs out of the target, and one whose ".." stays
                // inside.
                for (String name : new String[] {"ok.txt", "../../escaped.txt", "x/../y.txt"}) {
                    zo.putNextEntry(new ZipEntry(name));
                    zo.write(name.getBytes());
                    zo.closeEntry();
                }
            }
            // The archive is reported as not OK because of the escaping entry.
            assertFalse(FileUtil.isZipOk(evil));
            FileUtil.unzipDirectory(evil, dir.resolve("a/t1").toFile());
            FileUtil.unzipDirectory(evil, dir.resolve("a/t2").toFile(), FileUtil.OVERWRITE_UNZIP_FILTER);
            // Both variants skip "../../escaped.txt", and "x/../y.txt" lands as y.txt inside the
            // target.
            assertEquals(List.of("a/t1/ok.txt", "a/t1/y.txt", "a/t2/ok.txt", "a/t2/y.txt"), rel(dir, FileUtil.files(dir.resolve("a").toFile())));
            assertFalse(Files.exists(dir.resolve("escaped.txt")));

            // The escaping entry is removed from the archive and true reports the change; a second
            // run finds nothing to fix and returns false.
            assertTrue(FileUtil.fixZipSlip(evil));
            assertEquals(List.of("ok.txt", "x/../y.txt"), zipNames(evil));
            assertFalse(FileUtil.fixZipSlip(evil));
            // getZipName throws for a name that climbs above the root.
            assertThrows(IllegalArgumentException.class, () -> FileUtil.getZipName(new ZipEntry("../x")));
        }

        @Test
        void zipItemsKeepFolderOfFile() throws IOException {
            Path b = write("src/sub/b.txt", "bbb");
            Path a = write("src/a.txt", "aaa");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Each entry name is the file path relative to the given base, and entries are written
            // in list order, not sorted.
            FileUtil.zipItems(out, List.of(FileUtil.zipItemFromFile(b.toFile(), dir.resolve("src").toFile()),
                FileUtil.zipItemFromFile(a.toFile(), dir.resolve("src").toFile())));
            List<String> names = new ArrayList<>();
            FileUtil.listZipEntries(new ByteArrayInputStream(out.toByteArray()), e -> names.add(e.getName()));
            assertEquals(List.of("sub/b.txt", "a.txt"), names);
        }

        @Test
        void jarFileSystem() throws IOException {
            write("src/sub/b.txt", "bbb");
            Path jar = dir.resolve("j.jar");
            // The create variant makes a new jar, and closing the file system writes it to disk.
            try (FileSystem fs = FileUtil.newJarFileSystemCreate(jar)) {
                FileUtil.copyTree(dir.resolve("src"), fs.getPath("/"));
            }
            try (FileSystem fs = FileUtil.newJarFileSystem(jar)) {
                assertEquals("bbb", Files.readString(fs.getPath("/sub/b.txt")));
            }
            // Opening a jar that does not exist throws.
            assertThrows(IOException.class, () -> FileUtil.newJarFileSystem(dir.resolve("nope.jar")));
        }
    }

    @Nested
    class HashesAndChanges {
        @Test
        void hashes() throws IOException {
            File f = write("h.txt", "abc").toFile();
            // sha1 and md5 give lowercase hex, the legacy variant upper case, and a missing file
            // yields the given default.
            assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", FileUtil.sha1(f));
            assertEquals("def", FileUtil.sha1(dir.resolve("nope").toFile(), "def"));
            assertEquals("900150983cd24fb0d6963f7d28e17f72", FileUtil.md5(f));
            assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", FileUtil.getLegacySHAHash(f));
            // A directory has no content to hash and gives the empty string.
            assertEquals("", FileUtil.getLegacySHAHash(dir.toFile()));
        }

        @Test
        void trackFileChanges() throws IOException {
            Path p = write("t.txt", "a");
            FileUtil.FileModificationTracker tracker = FileUtil.trackFileChange(p.toFile());
            // The first check right after tracking starts sees no change.
            assertFalse(tracker.isChanged());
            Files.writeString(p, "ab");
            assertTrue(tracker.isChanged());
            // A reported change resets the baseline, so the next check is false until the file
            // changes again.
            assertFalse(tracker.isChanged());
            Files.delete(p);
            // Deleting the file also counts as a change.
            assertTrue(tracker.isChanged());
            assertThrows(IllegalArgumentException.class, () -> tracker.setCheckInterval(-1));

            Files.writeString(p, "1");
            int[] created = {0};
            // The factory runs on the first get and again only after the file changes, so three
            // gets give two runs.
            Supplier<String> supplier = FileUtil.onFileChange(p.toFile(), 0, () -> {
                created[0]++;
                return FileUtil.readStringFromFile(p.toFile());
            });
            assertEquals("1", supplier.get());
            assertEquals("1", supplier.get());
            Files.writeString(p, "22");
            assertEquals("22", supplier.get());
            assertEquals(2, created[0]);
        }
    }

    @Nested
    class TempBackupsSignalsLocks {
        @Test
        void tempFilesAndBackups() throws IOException {
            // The '*' in the pattern is replaced by a name starting with "tmp", and the file is
            // created.
            File t = FileUtil.createTempFile("ab*.txt", dir.toFile());
            assertTrue(t.getName().startsWith("abtmp") && t.getName().endsWith(".txt") && t.isFile());
            File cfg = write("cfg.txt", "v1").toFile();
            // The original is renamed to ".bak"; the next backup, a copy, takes ".bak1" because
            // ".bak" is taken.
            assertEquals("cfg.txt.bak", FileUtil.backupRename(cfg).getName());
            Files.writeString(cfg.toPath(), "v2");
            assertEquals("cfg.txt.bak1", FileUtil.backupCopy(cfg).getName());
            assertEquals(2, FileUtil.backupsList(cfg).size());
            // Index -1 restores the content "v1" here; index 7 is beyond the two backups and
            // returns false.
            assertTrue(FileUtil.restoreBackup(cfg, -1));
            assertEquals("v1", Files.readString(cfg.toPath()));
            assertFalse(FileUtil.restoreBackup(cfg, 7));
            // The action runs and the file is then put back, so "changed" does not survive.
            FileUtil.backed(() -> Files.writeString(cfg.toPath(), "changed"), cfg);
            assertEquals("v1", Files.readString(cfg.toPath()));

            // The same title twice gives two distinct files; the colon and slash in the title
            // become underscores in the name.
            File d1 = FileUtil.createDumpFile(dir.resolve("dump").toFile(), "Err: a/b", ".txt");
            File d2 = FileUtil.createDumpFile(dir.resolve("dump").toFile(), "Err: a/b", ".txt");
            assertNotEquals(d1, d2);
            assertTrue(d1.getName().endsWith("_Err_ a_b.txt"), d1.getName());
        }

        @Test
        void rollingFiles() throws IOException {
            FileUtil.RollingFiles rf = FileUtil.rollingFiles(dir.toFile(), "log", ".txt", 16, 2);
            // The first current file is log1.txt.
            assertEquals("log1.txt", rf.getCurrentFile().getName());
            for (int i = 0; i < 11; i++) {
                Files.writeString(rf.getCurrentFile().toPath(), "xx");
            }
            // After eleven files the current name is logc: the asserted names count log1 to logb
            // before it, with hex digits after 9.
            assertEquals("logc.txt", rf.getCurrentFile().getName());
            List<File> all = new ArrayList<>();
            rf.forEach(all::add);
            // Iteration yields the eleven files written so far, all existing.
            assertEquals(11, all.size());
            assertTrue(all.stream().allMatch(File::exists));
            Iterator<File> it = rf.iterator();
            File first = it.next();
            // Removing through the iterator deletes that file on disk, while log2.txt stays.
            it.remove();
            assertFalse(first.exists());
            assertTrue(new File(dir.toFile(), "log2.txt").exists());
        }

        @Test
        void signalFiles() throws Exception {
            // The process id keeps the signal of parallel test runs apart.
            String id = "FileUtilTest-" + ProcessHandle.current().pid();
            // Resetting first means an old signal cannot satisfy the wait; the finally block
            // resets again after the signalling thread ends.
            FileUtil.fileSignalInit(id);
            Thread signaller = new Thread(() -> FileUtil.fileSignal(id));
            signaller.start();
            try {
                assertTrue(FileUtil.fileSignalAwait(id, 5));
            } finally {
                signaller.join();
                FileUtil.fileSignalInit(id);
            }
            // A wait of 0 is rejected.
            assertThrows(IllegalArgumentException.class, () -> FileUtil.fileSignalAwait(id, 0));
        }

        @Test
        void credentialFiles() throws IOException {
            File netrc = dir.resolve(".netrc").toFile();
            Map<String, PasswordAuthentication> pwds = new TreeMap<>();
            pwds.put("h1", new PasswordAuthentication("u1", "p 1".toCharArray()));
            FileUtil.writeNetrcFile(netrc, pwds);
            // m0 has no login and is skipped, while m2 has a login but no password.
            Files.writeString(netrc.toPath(), "machine m0\n  password nologin\nmachine m2\nlogin u2\n", StandardOpenOption.APPEND);
            Map<String, PasswordAuthentication> read = FileUtil.readNetrcFile(netrc);
            // The TreeMap keeps host names sorted, so the order h1, m2 is fixed.
            assertEquals(List.of("h1", "m2"), new ArrayList<>(read.keySet()));
            assertArrayEquals("p 1".toCharArray(), read.get("h1").getPassword());
            // A machine without a password gets an empty password array, not null.
            assertEquals(0, read.get("m2").getPassword().length);

            // On Windows the ":userpwd" name is an alternate data stream, elsewhere a sibling file.
            File rc = dir.resolve("signerrc").toFile();
            FileUtil.storeUserPwdToNTFSStream(rc, new PasswordAuthentication("usr", "p\u00e4ss:w".toCharArray()));
            PasswordAuthentication pa = FileUtil.getCurlUserPwdFromNTFSStream(rc);
            assertNotNull(pa);
            assertEquals("usr", pa.getUserName());
            // The password with a colon and a non-ASCII letter round-trips unchanged.
            assertArrayEquals("p\u00e4ss:w".toCharArray(), pa.getPassword());
            // A missing file gives null.
            assertNull(FileUtil.getCurlUserPwdFromNTFSStream(dir.resolve("nope").toFile()));
        }

        @Test
        void locks() {
            File lf = dir.resolve("l.lck").toFile();
            FileUtil.Lock shared = FileUtil.tryLock(lf);
            assertNotNull(shared);
            shared.release();
            // A lock made directly with the constructor holds the file, as hasLock shows.
            FileUtil.Lock exclusive = new FileUtil.Lock(lf, false, true);
            assertTrue(exclusive.hasLock());
            exclusive.release();
            // After both releases neither check finds the file locked.
            assertFalse(FileUtil.isLocked(lf));
            assertFalse(FileUtil.isFileLocked(lf.getPath()));
        }

        @Test
        void lockHeldInThisJvm() throws Exception {
            File lf = dir.resolve("held.lck").toFile();
            FileUtil.Lock held = new FileUtil.Lock(lf, false);
            assertTrue(FileUtil.isLocked(lf));
            // tryLock retries while this JVM holds the lock and gets it once the lock is released.
            FutureTask<FileUtil.Lock> retry = new FutureTask<>(() -> FileUtil.tryLock(lf));
            Thread t = new Thread(retry);
            t.start();
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
            // Waits until the retry thread sleeps between attempts, bounded by a 10 second
            // deadline, so the release below happens while tryLock is retrying.
            while (t.getState() != Thread.State.TIMED_WAITING && t.isAlive() && System.nanoTime() < end) {
                Thread.yield();
            }
            held.release();
            // A 20 second limit keeps the test from hanging if the retry never gets the lock.
            FileUtil.Lock shared = retry.get(20, TimeUnit.SECONDS);
            assertTrue(shared.hasLock());
            shared.release();
        }
    }
}
