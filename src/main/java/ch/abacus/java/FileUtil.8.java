package ch.abacus.java;

import ch.abacus.java.annotation.Reviewed;
import ch.abacus.java.annotation.TestOnly;
import ch.abacus.java.io.LazyFileWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.CopyOption;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Static helpers for files and paths.
 */
@Reviewed("xq")
public final class FileUtil {

    private static final Logger LOG = Logger.getLogger(FileUtil.class.getName());
    private static final Map<String, ?> FS_CREATE_MAP;
    private static final Map<String, ?> FS_NO_CREATE_MAP;

    /**
     * Get the last segment (e.g. the filename) from the given path
     */
    @Nonnull
    public static String lastSegment(@Nullable Path path) {
        if (path == null) {
            return "";
        }
        int count = path.getNameCount();
        if (count == 0) {
            return "";
        }
        return path.getName(count - 1).toString();
    }

    /**
     * Display the filetree of path p
     */
    public static void showFileTree(Path p) throws IOException {
        Files.walkFileTree(p, new SimpleFileVisitor<>() {
            int indent;

            @Override
            public @Nonnull
            FileVisitResult preVisitDirectory(@Nonnull Path dir, @Nonnull BasicFileAttributes attrs) throws IOException {
                // The root is printed at indent 0 and each nested level indents two more spaces.
                System.out.println(StringUtil.pad(indent * 2) + FileUtil.lastSegment(dir));
                indent++;
                return super.preVisitDirectory(dir, attrs);
            }

            @Override
            public @Nonnull
            FileVisitResult visitFile(@Nonnull Path file, @Nonnull BasicFileAttributes attrs) throws IOException {
                System.out.println(StringUtil.pad(indent * 2) + FileUtil.lastSegment(file));
                return super.visitFile(file, attrs);
            }

            @Override
            public @Nonnull
            FileVisitResult postVisitDirectory(@Nonnull Path dir, IOException exc) throws IOException {
                indent--;
                return super.postVisitDirectory(dir, exc);
            }
        });
    }

    /**
     * List all files/directories in the path, stop if the lambda returns false
     */
    public static void listAccept(@Nullable Path path, @Nonnull Acceptable<Path> acceptable) {
        // A missing path, a plain file or null is treated as an empty listing.
        if (path == null || !Files.exists(path) || !Files.isDirectory(path)) {
            return;
        }
        try (Stream<Path> s = Files.list(path)) {
            // accept runs once per entry and the loop stops at the first false; an empty directory
            // never calls it.
            for (Iterator<Path> i = s.iterator(); i.hasNext() && acceptable.accept(i.next()); ) {
            }
        } catch (IOException ex) {
            throw ExceptionUtil.toUnchecked(ex, path);
        }
    }

    /**
     * List all files/directories in the path, stop if the lambda returns false
     *
     * @see FileUtil#listAccept
     * @deprecated Use {@link FileUtil#listAccept(Path, Acceptable)} instead
     */
    @Deprecated
    public static void list(@Nullable Path path, @Nonnull Acceptable<Path> acceptable) {
        listAccept(path, acceptable);
    }

    /**
     * List all files/directories in the path, process the consumer
     */
    public static void list(@Nullable Path path, @Nonnull Consumer<Path> consumer) {
        if (path == null || !Files.exists(path) || !Files.isDirectory(path)) {
            return;
        }
        try (Stream<Path> s = Files.list(path)) {
            // Files.list is not recursive, so only direct children reach the consumer.
            s.forEach(consumer);
        } catch (IOException ex) {
            throw ExceptionUtil.toUnchecked(ex, path);
        }
    }

    /**
     * Removes all empty sub directories, including sub directories of empty sub-directories.
     */
    public static void removeEmptySubDirectories(@Nullable Path dir) {
        if (dir == null || !Files.exists(dir)) {
            return;
        }
        try {
            Files.walkFileTree(dir, new SimpleFileVisitor<>() {
                // Stack of the open directories, each with a counter of its remaining entries
                final Stack<Pair<Path, MutableInt>> dirStack = new Stack<>();

                @Override
                public @Nonnull
                FileVisitResult preVisitDirectory(@Nonnull Path dir, @Nonnull BasicFileAttributes attrs) {
                    // A subdirectory counts as one entry of its parent until it is deleted in
                    // postVisitDirectory.
                    if (!dirStack.isEmpty()) {
                        dirStack.peek().getB().increment();
                    }
                    dirStack.push(new Pair<>(dir, new MutableInt()));
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public @Nonnull
                FileVisitResult visitFile(@Nonnull Path file, @Nonnull BasicFileAttributes attrs) {
                    // Anything that is not a directory, including a symbolic link, counts as an
                    // entry and keeps its directory alive.
                    dirStack.peek().getB().increment();
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public @Nonnull
                FileVisitResult postVisitDirectory(@Nonnull Path dir, IOException exc) throws IOException {
                    // The walk visits depth first, so the top of the stack must be the directory
                    // being closed; a mismatch means the counters can no longer be trusted.
                    Pair<Path, MutableInt> pair = dirStack.pop();
                    if (!pair.getA().equals(dir)) {
                        throw new IllegalStateException("stack out of sync");
                    }
                    // A zero counter means every file and subdirectory counted here was itself
                    // deleted. The root is handled the same way, so an empty root is deleted too.
                    // Example: root/a/b with b empty gives b=0 and is deleted, then a drops to 0
                    // and is deleted, then root drops to 0 and is deleted.
                    if (pair.getB().get() == 0) {
                        Files.delete(dir);
                        if (!dirStack.isEmpty()) {
                            dirStack.peek().getB().decrement();
                        }
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            throw ExceptionUtil.toUnchecked(e, dir);
        }
    }

    public static void writeStringToFileUTF8(@Nullable Path path, @Nullable String content) {
        if (path == null || content == null) {
            return;
        }
        // Missing parent directories are created first, and the target is created or truncated. An
        // empty string leaves an empty file, while a null path or null content does nothing.
        if (path.getParent() != null && !Files.exists(path.getParent())) {
            try {
                Files.createDirectories(path.getParent());
            } catch (IOException e) {
                throw ExceptionUtil.toUnchecked(e, path.getParent());
            }
        }
        try (OutputStream out = Files.newOutputStream(path)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw ExceptionUtil.toUnchecked(e, path);
        }
    }

    public static Path createDirectories(Path dir, FileAttribute<?>... attrs) {
        // An existing path is returned as is, even if it is not a directory.
        if (Files.exists(dir)) {
            return dir;
        }
        try {
            return Files.createDirectories(dir, attrs);
        } catch (IOException ex) {
            throw ExceptionUtil.toUnchecked(ex, dir);
        }
    }

    public static void deleteRecursive(Path... paths) {
        if (paths == null) {
            return;
        }
        for (Path path : paths) {
            deleteRecursive(path);
        }
    }

    public static void deleteRecursive(Path path) {
        if (path == null) {
            return;
        }
        // Existence is checked without following links, so a dangling link is still deleted.
        if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            if (Files.isDirectory(path)) {
                try (DirectoryStream<Path> ds = Files.newDirectoryStream(path)) {
                    ds.forEach(FileUtil::deleteRecursive);
                } catch (IOException e) {
                    throw ExceptionUtil.toUnchecked(e, path);
                }
            }
            try {
                Files.delete(path);
            } catch (IOException e) {
                throw ExceptionUtil.toUnchecked(e, path);
            }
        }
    }

    public static void deleteRecursiveLog(Path path) {
        if (path == null) {
            return;
        }
        if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            // A directory whose children could not all be removed is still attempted and logged
            // again, and the walk goes on.
            if (Files.isDirectory(path)) {
                try (DirectoryStream<Path> ds = Files.newDirectoryStream(path)) {
                    ds.forEach(FileUtil::deleteRecursiveLog);
                } catch (IOException e) {
                    LOG.log(LogLevel.DEBUG_INFO, "Could not delete directory '" + path + "': " + e);
                }
            }
            try {
                Files.delete(path);
            } catch (IOException e) {
                LOG.log(LogLevel.DEBUG_INFO, "Could not delete file '" + path + "': " + e);
            }
        }
    }

    /**
     * Opens a jar file system for reading
     */
    public static FileSystem newJarFileSystem(@Nonnull Path path) throws IOException {
        // A "jar:" URI wrapping the file URI selects the zip file system provider.
        URI uri = URI.create("jar:" + path.toUri());
        return FileSystems.newFileSystem(uri, FS_NO_CREATE_MAP);
    }

    /**
     * Create and open a jar file system for writing
     */
    public static FileSystem newJarFileSystemCreate(@Nonnull Path path) throws IOException {
        URI uri = URI.create("jar:" + path.toUri());
        return FileSystems.newFileSystem(uri, FS_CREATE_MAP);
    }

    public static boolean isFileLocked(String filename) {
        boolean isFileLocked = false;
        RandomAccessFile randomAccessFile = null;

        try {
            File file = new File(filename);
            // A missing file reports false; only a failure to open an existing file for read and
            // write counts as locked.
            if (file.exists()) {
                randomAccessFile = new RandomAccessFile(file, "rw");
            }
        } catch (FileNotFoundException e) {
            isFileLocked = true;
        } finally {
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }

        return isFileLocked;
    }

    /**
     * Test-only: holds the file open and then exclusively locked, each for the given seconds
     */
    @TestOnly
    public static void exclusiveLock(@Nonnull File file, int seconds) {
        try (RandomAccessFile fis = new RandomAccessFile(file, "rw")) {
            LOG.warning("TEST LOCK on '" + file + "' for " + seconds + " seconds");
            ThreadUtil.sleepSeconds(seconds);
            // Together with the sleep above, the file stays open for twice the given seconds, and
            // exclusively locked only during the second half.
            try (FileLock lck = fis.getChannel().lock()) {
                // This try-with-resources will release all locks when it is finished.
                ThreadUtil.sleepSeconds(seconds);
            }
        } catch (IOException e) {
            LOG.log(Level.SEVERE, file.toString(), e);
        }
    }

    /**
     * @param patterns if null or empty, all files will be collected
     */
    public static void collectPaths(@Nonnull Path root, @Nullable List<String> patterns,
                                    @Nonnull Function<Path, FileVisitResult> consumer) {
        collectPaths(root, patterns, false, consumer);
    }

    /**
     * @param patterns if null or empty, all files will be collected
     */
    public static void collectPaths(@Nonnull Path root,
                                    @Nullable List<String> patterns,
                                    boolean ignoreCase,
                                    @Nonnull Function<Path, FileVisitResult> consumer) {
        try {
            Files.walkFileTree(root, new SimpleFileVisitor<>() {
                @Override
                public @Nonnull
                FileVisitResult visitFile(@Nonnull Path file, @Nonnull BasicFileAttributes attrs) {
                    // Whatever the consumer returns steers the walk, so TERMINATE stops it at
                    // once.
                    if (patterns == null || patterns.isEmpty()) {
                        return consumer.apply(file);
                    }

                    for (String pattern : patterns) {
                        Path rel = root.relativize(file);
                        // Patterns are tried in order and the first that applies accepts the file.
                        // A "!" pattern accepts every file whose path relative to root does not
                        // match the rest of the pattern.
                        if (pattern.startsWith("!")) {
                            if (!matchPath(pattern.substring(1), rel.toString(), ignoreCase)) {
                                return consumer.apply(file);
                            }
                        } else if (matchPath(pattern, rel.toString(), ignoreCase)) {
                            return consumer.apply(file);
                        }
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e1) {
            // Ignore
        }
    }

    /**
     * @param patterns if null or empty, all files will be checked
     */
    public static boolean isAnyPathAvailable(@Nonnull Path root,
                                             @Nullable List<String> patterns,
                                             boolean ignoreCase) {
        MutableBoolean result = new MutableBoolean();
        collectPaths(root, patterns, ignoreCase, p -> {
            result.set(true);
            // Stops the walk at the first accepted file.
            return FileVisitResult.TERMINATE;
        });
        return result.is();
    }

    /**
     * inserts lines after the first line matching afterPattern
     */
    public static void insertLinesAfter(@Nonnull Path sourceFile, @Nonnull String afterPattern,
                                        @Nonnull String lines) throws IOException {
        insertLinesAfter(sourceFile, afterPattern, null, lines);
    }

    /**
     * inserts lines after the first line matching afterPattern and drops the following lines
     * up to the line matching beforePattern (or file end)
     */
    public static void insertLinesAfter(@Nonnull Path sourceFile, @Nonnull String afterPattern,
                                        @Nullable String beforePattern, @Nonnull String lines) throws IOException {
        // The result goes to a sibling file named after the source plus ".replaced", and it
        // replaces the source only when afterPattern matched; otherwise it is deleted and the
        // source stays untouched.
        Path targetFile = sourceFile.getParent().resolve(sourceFile.getFileName().toString() + ".replaced");
        MutableBoolean any = new MutableBoolean();

        try (final Writer writer = new FileWriter(targetFile.toFile())) {
            final MutableBoolean replacing = new MutableBoolean();
            lines(sourceFile.toFile()).forEach(line -> {
                try {
                    // The check comes before the match tests, so the afterPattern line itself is
                    // always kept, while a line matching beforePattern during replacement is
                    // dropped along with the lines before it.
                    if (!replacing.is()) {
                        writer.write(line + StringUtil.SYSTEM_LINE_SEPARATOR);
                    }
                    // Only the first matching line triggers the insertion; the "any" flag blocks
                    // later matches.
                    if (StringUtil.strLike(line.trim(), afterPattern, false) && !any.is()) {
                        writer.write(lines + StringUtil.SYSTEM_LINE_SEPARATOR);
                        any.set();
                        replacing.set();
                    }
                    // With no beforePattern the flag is cleared on the same line it was set, so
                    // nothing is dropped and this acts as a plain insert.
                    if (beforePattern == null || (StringUtil.strLike(line.trim(), beforePattern, false) && any.is())) {
                        replacing.reset();
                    }
                } catch (IOException e) {
                    throw ExceptionUtil.toUnchecked(e, targetFile);
                }
            });
        }

        if (any.is()) {
            Files.move(targetFile, sourceFile, StandardCopyOption.REPLACE_EXISTING);
        } else {
            delete(targetFile.toFile());
        }
    }

    public static void copyTree(Path src, Path dst) throws IOException {
        Files.walkFileTree(src, new SimpleFileVisitor<Path>() {
            @Override
            public @Nonnull
            FileVisitResult visitFile(@Nonnull Path file, @Nonnull BasicFileAttributes attrs) throws IOException {
                // Resolving the relative part as a string lets src and dst belong to different
                // file system providers, such as a jar file system.
                Path targetFile = dst.resolve(src.relativize(file).toString());
                // Only files are visited, so empty directories are not recreated in dst.
                Files.createDirectories(targetFile.getParent());
                // Without options an existing target file makes the copy fail.
                Files.copy(file, targetFile);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    public static void copyTree(Path src, Path dst, CopyOption... options) throws IOException {
        Files.walkFileTree(src, new SimpleFileVisitor<Path>() {
            @Override
            public @Nonnull
            FileVisitResult visitFile(@Nonnull Path file, @Nonnull BasicFileAttributes attrs) throws IOException {
                Path targetFile = dst.resolve(src.relativize(file).toString());
                Files.createDirectories(targetFile.getParent());
                Files.copy(file, targetFile, options);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    public static void printDir(OutputStream out, Path dir) {
        if (out == null) {
            return;
        }
        // The PrintStream is not closed, so the caller's stream stays open.
        PrintStream ps = new PrintStream(out);
        try {
            MutableInt indent = new MutableInt();
            Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
                @Override
                public @Nonnull
                FileVisitResult preVisitDirectory(@Nonnull Path dir,
                                                  @Nonnull BasicFileAttributes attrs) {
                    // Made absolute so that a relative root such as an empty path still has a name
                    // to print.
                    ps.println(StringUtil.pad(indent.get() * 2) + "[" + dir.toAbsolutePath().getFileName() + "]");
                    indent.increment();
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public @Nonnull
                FileVisitResult visitFile(@Nonnull Path file,
                                          @Nonnull BasicFileAttributes attrs) {
                    ps.println(StringUtil.pad(indent.get() * 2) + file.getFileName().toString());
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public @Nonnull
                FileVisitResult postVisitDirectory(@Nonnull Path dir, IOException exc) {
                    indent.decrement();
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e1) {
            // Ignore
        }
    }

    /**
     * Returns the latest file within given folder filtered by pattern
     */
    @Nullable
    public static Path latestOf(@Nonnull Path dir, @Nullable String pattern) {
        // Directories are skipped, so an empty folder or one holding only directories yields null.
        try (Stream<Path> list = Files.list(dir)) {
            return list.filter(p -> {
                if (Files.isDirectory(p)) {
                    return false;
                }
                if (pattern == null) {
                    return true;
                }
                return StringUtil.strLike(p.getFileName().toString(), pattern, true);
            }).sorted((o1, o2) -> {
                try {
                    // The negation sorts the newest file first.
                    return -Files.getLastModifiedTime(o1).compareTo(Files.getLastModifiedTime(o2));
                } catch (IOException e) {
                    // A timestamp that cannot be read aborts the whole search, and the catch below
                    // then turns it into a null result.
                    ControlFlowBreakRuntimeException.throwIt();
                    return 0;
                }
            }).findAny().orElse(null);
        } catch (IOException | ControlFlowBreakRuntimeException ignored) {
        }
        return null;
    }

    /**
     * Stores the original line and with an internal mod counter the modified lines.
     *
     * @see FileUtil#replaceLines(Path, Path, Consumer)
     */
    public record ReplacingLine(@Nonnull String line,
                                @Nonnull ModCountArrayList<String> replacingLines) {
        public static ReplacingLine of(@Nonnull String line) {
            ModCountArrayList<String> replacingLines = new ModCountArrayList<>();
            replacingLines.add(line);
            return new ReplacingLine(line, replacingLines);
        }

        public int getModCount() {
            return this.replacingLines.getModCount();
        }

        /**
         * Deletes the line (with all generated lines)
         */
        public void deleteLine() {
            this.replacingLines.clear();
        }

        /**
         * Deletes the line and replaces it with a new one
         *
         * @param newLine - Use null to delete only
         */
        public void replaceLine(@Nullable String newLine) {
            deleteLine();
            if (newLine != null) {
                this.replacingLines.add(newLine);
            }
        }

        /**
         * Adds a new line
         *
         * @param newLines - Use null to do nothing
         */
        public void add(@Nullable String newLines, Object... args) {
            if (newLines == null) {
                return;
            }
            if (args != null) {
                // An argument array is present even when the caller passes none, so the text
                // always goes through formatted and a literal % must be written as %%.
                this.replacingLines.add(newLines.formatted(args));
            } else {
                this.replacingLines.add(newLines);
            }
        }
    }

    /**
     * Writes the lines of the source file to the target file, replaced by the consumer where it changed them.
     * It works with a stream, so the file can be very large
     *
     * @return true when some replacements were done, otherwise false
     */
    public static boolean replaceLines(@Nonnull Path sourceFile, @Nonnull Path targetFile,
                                       @Nonnull Consumer<ReplacingLine> replacer) throws IOException {
        try (LazyFileWriter writer = new LazyFileWriter(targetFile.toFile())) {
            var anyChange = new MutableBoolean();
            lines(sourceFile.toFile()).forEach(line -> {
                var replacingLine = ReplacingLine.of(line);
                int modCount = replacingLine.getModCount();
                replacer.accept(replacingLine);
                // Every ReplacingLine starts with the original line already added, so any call
                // that changes the list counts as a change, even one that writes back the same
                // text. An emptied list writes nothing, which removes the line.
                if (modCount != replacingLine.getModCount()) {
                    anyChange.set(true);
                    replacingLine.replacingLines().forEach(newLine -> {
                        try {
                            writer.write(newLine + StringUtil.SYSTEM_LINE_SEPARATOR);
                        } catch (IOException e) {
                            throw ExceptionUtil.toUnchecked(e, targetFile);
                        }
                    });
                } else {
                    try {
                        writer.write(line + StringUtil.SYSTEM_LINE_SEPARATOR);
                    } catch (IOException e) {
                        throw ExceptionUtil.toUnchecked(e, targetFile);
                    }
                }
            });
            return anyChange.get();
        } catch (UncheckedException e) {
            if (e.getCause() instanceof IOException ioe) {
                throw ioe;
            }
            throw e;
        }
    }

    /**
     * Returns the position before the last ending '}' character or -1 when not found or an IO error happend.
     * It does not guarantees even for java classes that this is the last context end. When any annotation is in
     * front of the last method, it will be on that position
     */
    public static int posBeforeLastJavaClassEnding(@Nullable Path sourceFile) {
        if (sourceFile == null) {
            return -1;
        }
        int pos = 0;
        int lastBracketPos = -1;
        try (InputStream in = Files.newInputStream(sourceFile)) {
            // The count is a byte offset, not a character offset. Example: "a{b}" gives 3, the
            // offset of the closing brace, so inserting there places text just before it.
            for (int read = in.read(); read != -1; read = in.read()) {
                if (read == '}') {
                    lastBracketPos = pos;
                }
                pos++;
            }
            return lastBracketPos;
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Inserts a buffer at given pos, when the pos is in the right range. When the buffer has no length, nothing will be done.
     * It is better for the user to use {@link #posBeforeLastJavaClassEnding(Path)} to get the correct position for Java-code
     *
     * @param pos begins with 0, which is on beginning of the file
     */
    public static void insertAt(@Nonnull Path targetFile, int pos, @Nullable byte[] buffer) throws IOException {
        Objects.requireNonNull(targetFile, "targetFile");
        // A null buffer returns before pos is validated, whereas an empty buffer returns only
        // after pos has been checked against the file size.
        if (buffer == null) {
            return;
        }
        if (pos < 0) {
            throw new IllegalArgumentException("pos must not be negative");
        }
        long fileSize = Files.size(targetFile);
        // pos equal to the file size is allowed and appends. Example: "abcd" with pos 2 and buffer
        // "XY" becomes "abXYcd".
        if (pos > fileSize) {
            throw new IllegalArgumentException("pos " + pos + " is greater than file size " + fileSize);
        }
        if (buffer.length == 0) {
            return;
        }

        // The temp file is created in the same directory so the atomic move below stays on one
        // file store.
        Path tempFile = Files.createTempFile(targetFile.getParent(), targetFile.getFileName().toString(), ".tmp");
        try {
            try (FileChannel src = FileChannel.open(targetFile, StandardOpenOption.READ);
                 FileChannel dst = FileChannel.open(tempFile, StandardOpenOption.WRITE)) {
                transfer(src, dst, 0, pos);
                dst.write(ByteBuffer.wrap(buffer));
                transfer(src, dst, pos, fileSize - pos);
            }
            Files.move(tempFile, targetFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException | RuntimeException e) {
            Files.deleteIfExists(tempFile);
            throw e;
        }
    }

    private static void transfer(FileChannel src, FileChannel dst, long position, long count) throws IOException {
        long transferred = 0;
        while (transferred < count) {
            // transferTo may copy fewer bytes than asked, hence the loop; a zero result ends it so
            // an early end of file cannot spin forever.
            long n = src.transferTo(position + transferred, count - transferred, dst);
            if (n <= 0) {
                break;
            }
            transferred += n;
        }
    }

}
