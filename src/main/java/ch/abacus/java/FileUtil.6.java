package ch.abacus.java;
import ch.abacus.java.annotation.RestrictedTo;
import ch.abacus.java.annotation.Reviewed;
import ch.abacus.java.io.BufferedOutputStream;
import ch.abacus.java.io.ByteArrayOutputStream;
import ch.abacus.java.io.LazyFileWriter;
import ch.abacus.java.io.LazyTempFileOutputStream;
import ch.abacus.java.io.SpyingInputStream;
import ch.abacus.java.zip.ZipInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@Reviewed(value = {"dp"})
final public class FileUtil {
    private static final Logger LOG = Logger.getLogger(FileUtil.class.getName());
    
    public static boolean hasDisplayStringPrefix(@Nullable String v) {
        return v!=null&&v.toLowerCase().startsWith("abacus://");
    }

    public static boolean hasUserHomeDisplayStringPrefix(@Nullable String v) {
        return v!=null&&v.toLowerCase().startsWith("~");
    }
    
    public static long getCreationTime(File f) {
        // Returns 0 when the file is missing or its attributes cannot be read; this cannot be told
        // apart from a timestamp at the epoch.
        if(!f.exists()) {
            return 0;
        } else {
            try {
                BasicFileAttributes attr = Files.readAttributes(f.toPath(), BasicFileAttributes.class);
                return attr.creationTime().toMillis();
            } catch (InvalidPathException | IOException e) {
                return 0;
            }
        }
    }

    public static long getModificationTime(File f) {
        // Same 0 convention as getCreationTime.
        if(!f.exists()) {
            return 0;
        } else {
            try {
                BasicFileAttributes attr = Files.readAttributes(f.toPath(), BasicFileAttributes.class);
                return attr.lastModifiedTime().toMillis();
            } catch (InvalidPathException | IOException e) {
                return 0;
            }
        }
    }
    
    /**
     * Kind of difference found by {@code compareDirectories}.
     */
    public enum DiffType {
        /** 
         * target contains an unknown type (not a file or directory) 
         */
        UnknownTargetType,
        /** 
         * source contains an unknown type (not a file or directory) 
         */
        UnknownSourceType,
        /** 
         * item is contained in source but not in target 
         */
        MissingTarget,
        /** 
         * source and target item differ in kind: one is a file, the other a directory
         */
        TargetIsNotAFile,
        /** 
         * file found in source but with different content in target 
         */
        Different,
        /** 
         * error while comparing files/directories 
         */
        CompareException,
        /** 
         * source and target item differ in kind: one is a file, the other a directory
         */
        SourceIsNotAFile,
        /** 
         * item is contained in target but not in source
         */
        MissingSource
    }

    /**
     * DiffItem describes a difference between source and target directory.
     */
    public static class DiffItem {
        private final File mSource;
        private final File mTarget;
        private final DiffType mDiffType;

        /**
         * New comparison entry.
         *
         * @param source   source path.
         *                 May be null
         * @param target   target path.
         *                 May be null in case of MissingTarget, UnknownTargetType, MissingSource
         * @param diffType the difference type
         */
        public DiffItem(@Nullable File source, @Nullable File target, @Nonnull DiffType diffType) {
            mSource = source;
            mTarget = target;
            mDiffType = diffType;
        }

        /**
         * Returns the source file. It may be null.
         * 
         * @return the source
         */
        @Nullable
        public File getSource() {
            return mSource;
        }

        /**
         * Returns the target file.
         * It may be null in case of MissingTarget, UnknownTargetType or MissingSource.
         * 
         * @return the target
         */
        @Nullable
        public File getTarget() {
            return mTarget;
        }

        /**
         * Returns the difference type which describes the difference.
         * 
         * @return the difference type
         */
        @Nonnull
        public DiffType getDiffType() {
            return mDiffType;
        }

        /**
         * it formats: type [: source [<> target]]
         *  
         * @return a readable string
         */
        @Override
        public String toString() {
            // Example: "Different: /s/a <> /t/a"; a null side is left out.
            StringBuilder sb = new StringBuilder();
            sb.append(mDiffType);
            if (mSource != null) {
                if (mTarget != null) {
                    sb.append(": ").append(mSource).append(" <> ").append(mTarget);
                } else {
                    sb.append(": ").append(mSource);
                }
            } else if (mTarget != null) {
                sb.append(": ").append(mTarget);
            }
            return sb.toString();
        }
    }
    
    /**
     * Processor to handle ranges. Beside the byte it receives the byte address and if it is inside a range
     * or considered elsewhere.
     */
    public interface RangeLimiter {
        /**
         * Accepts only the bytes the of the requested range. The result must be as if the complete stream
         * would be compared regardless of the selection.
         * 
         * @param pos the bytes position 0 based
         * @param b the byte
         * @param inRange if the byte is in range
         * @return if the byte has to be compared, else it will be skipped.
         */
        public boolean accept( long pos, byte b, boolean inRange);
    }
    
    /**
     * Recursively compare directories source and target and handle every difference.
     *
     * @param source      the source directory to compare
     * @param target      the target directory to compare
     * @param diffHandler is a ComparisonEntry handler
     */
    public static void compareDirectories( @Nonnull File source, @Nonnull File target, @Nonnull Handler<DiffItem> diffHandler) {
        // Holds every source entry handled in the first pass, so the second pass only reports
        // target entries that have no counterpart. The lookup relies on new File(source, relative)
        // being equal, under File.equals, to the entry listed in the first pass.
        HashSet<File> compared = new HashSet<>();
        for (File sourceItem : listFiles(source)) {
            if (!sourceItem.isFile() && !sourceItem.isDirectory()) {
                diffHandler.handle(new DiffItem(sourceItem, null, DiffType.UnknownSourceType));
            } else {
                String relativePath = getRelative(source, sourceItem);
                File targetItem = new File(target, relativePath);
                if (targetItem.exists()) {
                    if (targetItem.isFile()) {
                        if (sourceItem.isDirectory()) {
                            diffHandler.handle(new DiffItem(sourceItem, targetItem, DiffType.SourceIsNotAFile));
                        } else {
                            try {
                                if (!equalContent(sourceItem, targetItem)) {
                                    diffHandler.handle(new DiffItem(sourceItem, targetItem, DiffType.Different));
                                }
                            } catch (IOException e) {
                                diffHandler.handle(new DiffItem(sourceItem, targetItem, DiffType.CompareException));
                            }
                        }
                    } else if (targetItem.isDirectory()) {
                        if (sourceItem.isDirectory()) {
                            // Nested differences go to the same handler; the recursion has no
                            // depth limit.
                            compareDirectories(sourceItem, targetItem, diffHandler);
                        } else {
                            diffHandler.handle(new DiffItem(sourceItem, targetItem, DiffType.SourceIsNotAFile));
                        }
                    } else {
                        diffHandler.handle(new DiffItem(sourceItem, targetItem, DiffType.UnknownTargetType));
                    }
                } else {
                    diffHandler.handle(new DiffItem(sourceItem, null, DiffType.MissingTarget));
                }
            }
            // Added for every entry, unknown types included, so none is reported again from the
            // target side.
            compared.add(sourceItem);
        }
        // now find items missing in source
        for (File targetItem : listFiles(target)) {
            if (!targetItem.isFile() && !targetItem.isDirectory()) {
                // Here the unknown target entry goes in the source slot, with a null target.
                diffHandler.handle(new DiffItem(targetItem, null, DiffType.UnknownTargetType));
            } else {
                String sr = getRelative(target, targetItem);
                File sourceItem = new File(source, sr);
                if (!compared.contains(sourceItem)) {
                    if (sourceItem.exists()) {
                        if (sourceItem.isFile()) {
                            if (targetItem.isDirectory()) {
                                diffHandler.handle(new DiffItem(sourceItem, targetItem, DiffType.TargetIsNotAFile));
                            } else {
                                try {
                                    if (!equalContent(sourceItem, targetItem)) {
                                        diffHandler.handle(new DiffItem(sourceItem, targetItem, DiffType.Different));
                                    }
                                } catch (IOException e) {
                                    diffHandler.handle(new DiffItem(sourceItem, targetItem, DiffType.CompareException));
                                }
                            }
                        } else if (sourceItem.isDirectory()) {
                            if (targetItem.isDirectory()) {
                                compareDirectories(sourceItem, targetItem, diffHandler);
                            } else {
                                diffHandler.handle(new DiffItem(sourceItem, targetItem, DiffType.TargetIsNotAFile));
                            }
                        } else {
                            // must not happen: unknown type has been handled already
                            diffHandler.handle(new DiffItem(sourceItem, targetItem, DiffType.UnknownSourceType));
                        }
                    } else {
                        // The target entry goes in the source slot and the target slot stays null,
                        // as the DiffItem constructor documents for MissingSource.
                        diffHandler.handle(new DiffItem(targetItem, null, DiffType.MissingSource));
                    }
                }
            }
        }
    }
    
    /**
     * Returns a PrintWriter which delays the creation of the file until
     * it is first accessed.
     *
     * @param file the file
     * @return a new PrintWriter
     */
    public static @Nonnull PrintWriter getLazyBufferedPrintWriter(@Nonnull File file) {
        return new PrintWriter(new BufferedWriter(new LazyFileWriter(file, file.exists())));
    }
    
    /**
     * Returns a BufferedWriter which delays the creation of the file until
     * it is first accessed.
     *
     * @param file the file
     * @return a new BufferedWriter
     */
    public static @Nonnull  BufferedWriter getLazyBufferedWriter(@Nonnull File file) {
        return new BufferedWriter(new LazyFileWriter(file, file.exists()));
    }
    
    /**
     * Returns the canonical form of the path. An IOException is rethrown unchecked.
     * 
     * @param f the path to canonicalize
     * @return the canonicalized path 
     */
    public static @Nonnull File getCanonical(@Nonnull File f) { 
        try {
            return f.getCanonicalFile();
        } catch (IOException ex) {
            throw ExceptionUtil.toUnchecked(ex, f);
        }
    }
    
    /**
     * File.deleteOnExit in a more specific name. In general deleteOnExit should be avoided.
     * 
     * @param f the temporary file 
     */
    @RestrictedTo(
        value={"ch.abacus.lib.util.core.Paths"
            ,"ch.abacus.ulc.client.**"
            ,"ch.abacus.ulc.server.io.FileStream"
            },
        fail=false
    )
    public static void deleteOnExit(@Nonnull File f) {
        f.deleteOnExit();
    }
    
    /**
     * Iterates up the path and tests the segment naive if it equals fileName. 
     * Only the plain name is tested (not any schematics).
     * 
     * @param path the path to go up
     * @param fileName a simple filename to test
     * @return true if the path contains the fileName.
     */
    public static boolean containsSegment(
        @Nullable File path
        , @Nullable String fileName
    ) {
        // The path itself is tested first, then each parent. Names are compared case-sensitively,
        // and a null path gives false.
        if(StringUtil.isEmpty(fileName)) {
            return false;
        }
        File f = path;
        while(f != null) {
            if(f.getName().equals(fileName)) {
                return true;
            }
            f = f.getParentFile();
        }
        return false;
    }

    /**
     * Searches the path for the segment pattern.
     * 
     * @param path the path to process
     * @param segmentPattern is a pattern to search for like *.rm-core
     * @param ignoreCase if case matters
     * @return the file that matches the pattern or an empty Optional. This includes the File itself if the path parameter is a File matching the segmentPattern.
     */
    public static @Nonnull Optional<File> findSegment(
        @Nullable File path
        , @Nullable String segmentPattern
        , boolean ignoreCase
    ) {
        // Same walk as containsSegment, but matched with strLike, so the nearest matching segment
        // wins.
        if(StringUtil.isEmpty(segmentPattern)) {
            return Optional.empty();
        }
        File f = path;
        while(f != null) {
            if(StringUtil.strLike(f.getName(), segmentPattern, ignoreCase)) {
                return Optional.of(f);
            }
            f = f.getParentFile();
        }
        return Optional.empty();
    }
        
    /**
     * Get the paranoid version of zipName of a ZipEntry. 
     * ZipEntry.getName() cannot be trusted regarding the '..' 
     * or a never ending recursive resolution attack.
     * 
     * @param ze a zip entry
     * @return the paranoid version of zipName. Never null.
     * @throws IllegalArgumentException if the zip name is invalid
     */
    public static @Nonnull String getZipName(@Nonnull ZipEntry ze) throws IllegalArgumentException {
        // With a null default, null is the only sign of a rejected name.
        String s = checkZipName(ze.getName(), null);
        if(s == null){
            throw new IllegalArgumentException("Bad zip entry: " + ze.getName());
        }
        return s;
    }
    
    /**
     * Get the paranoid version of zipName of a ZipEntry. 
     * ZipEntry.getName() cannot be trusted regarding the '..' 
     * or a never ending recursive resolution attack.
     * 
     * @param name the name to check
     * @param defaultValue the default name specified when an invalid name is provided 
     * @return the name itself, or the given parameter defaultValue
     *          when the name has hostile format.
     * @throws IllegalArgumentException if the default value is invalid itself: must not contain ..
     */
    public static @Nullable String checkZipName( @Nonnull String name, @Nullable String defaultValue) {
        // The default is returned as it is when a name is rejected, so it must not contain ".."
        // itself.
        if(defaultValue != null && defaultValue.contains("..")) {
            throw new IllegalArgumentException("parent directory short string is not allowed in default value");
        }
        // A running depth counts named segments and subtracts one for each "..", with both '/' and
        // '\\' as delimiters. The name is rejected as soon as depth drops below zero, so "a/../b"
        // passes (1, 0, 1) while "a/../../b" fails at the second "..". Empty segments from "//" or
        // a leading delimiter leave depth unchanged.
        int lastPos = 0;
        int pos = 0;
        int depth = 0;
        while(pos < name.length()) {
            char c = name.charAt(pos);
            if(c == '/' || c == '\\') {
                String segment = StringUtil.substring(name, lastPos, pos);
                if(segment.equals("..")) {
                    depth--;
                } else if(!segment.isEmpty()){
                    depth++;
                }
                if(depth < 0) {
                    return defaultValue;
                }
                lastPos = pos + 1;
            }
            pos++;
        }
        // The last segment has no trailing delimiter, so it is counted here after the loop;
        // without this a bare ".." or a name like "x/../.." would be accepted.
        String segment = StringUtil.substring(name, lastPos, pos);
        if(segment.equals("..")) {
            depth--;
        } else if(!segment.isEmpty()){
            depth++;
        }
        if(depth < 0) {
            return defaultValue;
        }
        return name;
    }

    public static boolean isPathDelimiter(char c) {
        return c == '/' || c == '\\';
    }

    public static boolean isPathDelimiterAt(@Nullable CharSequence s, int p) {
        // Gives false for null or empty text and for positions outside it, instead of throwing.
        return !StringUtil.isEmpty(s) && p >= 0 && p < s.length() && isPathDelimiter(s.charAt(p));
    }

    /**
     * Checks if a given zip is a valid (nor zip-slipped) archive. 
     * 
     * @param f the file to check
     * @return true if the zip is valid, else false
     * @throws IOException if the f can not be read as zip file or if a read error occurs
     */
    public static boolean isZipOk(@Nonnull File f) throws IOException {
        try(FileInputStream fin = new FileInputStream(f)) {
            return isZipOk(fin);
        }
    }

    /**
     * Checks if a given zip is a valid (nor zip-slipped) archive. 
     * 
     * @param in the input stream reading the archive
     * @return true if the zip is valid, else false
     * @throws IOException if the f can not be read as zip file or if a read error occurs
     */
    public static boolean isZipOk(@Nonnull InputStream in) throws IOException {
        // Each entry is closed in finally before moving on. The first rejected name ends the scan
        // with false, and an archive with no entries counts as valid.
        try(ZipInputStream zin = new ZipInputStream(new BufferedInputStream(in))) {
            ZipEntry ze = zin.getNextEntry();
            while(ze != null) {
                try {
                    if(checkZipName(ze.getName(), null) == null) {
                        return false;
                    } 
                } finally {
                    zin.closeEntry();
                }
                ze = zin.getNextEntry(); 
            }
        }
        return true;
    }

    /**
     * Removes hostile paths from a zip file that is zip-slipped.
     * 
     * @param f the zip archive to fix
     * @return fixed is true if the archive has been fixed, else false. In this case the content of f is replaced!
     * @throws IOException if a read or write error occurs
     */
    public static boolean fixZipSlip(@Nonnull File f) throws IOException {
        if(!isZipOk(f)) {
            // The temporary file is created in the same directory as f, so the final rename stays
            // in that directory.
            File n = File.createTempFile("zipFix", ".zip", f.getParentFile());
            // Both streams are closed by this try block before f is deleted and replaced; if
            // copying throws, f is left as it was.
            try(ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(f)));
                ZipOutputStream zout = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(n)))) {
                zout.setLevel(Deflater.BEST_COMPRESSION);
                ZipEntry ze = zin.getNextEntry();
                while(ze != null) {
                    try {
                        if(checkZipName(ze.getName(), null) != null) {
                            // The original entry object is reused, so kept entries keep their
                            // names and metadata; only entries whose names are rejected are
                            // dropped.
                            zout.putNextEntry(ze);
                            try {
                                StreamUtil.copyStream(zin, zout);
                            } finally {
                                zout.closeEntry();
                            }
                        } else {
                            LOG.info("Bad zip item removed: " + ze.getName());
                        }
                    } finally {
                        zin.closeEntry();
                    }
                    ze = zin.getNextEntry(); 
                }
            }
            // f is deleted first so the fixed copy can take its name.
            delete(f);
            renameTo(n, f);
            return true;
        }
        return false;
    } 
    
    /**
     * Returns the abacus hidden directory in the users home folder.
     * 
     * @return abacus home
     */
    public static @Nonnull String getAbacusClientUserDirectory() {
        String path = System.getProperty("user.home")+ File.separator + ".abacus";
        File abacusDir = new File(path);
        // The directory is created on every call. On Windows the hidden flag is set by the attrib
        // command; its process is not waited for, so the flag may not be set yet when this
        // returns. A failure to start it is only logged.
        mkdir(abacusDir);
        
        if (OSUtil.isWindows()) {
            if (!abacusDir.isHidden()) {
                try {
                    String[] cmd = {"cmd", "/c", "attrib", "+H", abacusDir.getPath()};
                    Runtime.getRuntime().exec(cmd);
                } catch (Exception e) {
                    LOG.log(Level.WARNING, "Could not change hidden attribute of directory " + abacusDir);
                }
            }
        }
        // The returned string ends with a separator, so a file name can be appended directly.
        return path+File.separator;
    }

    public static @Nonnull String getFileName(File f) {
        if (f == null) {
            return "";
        }
        
        // Roots such as "/" have an empty name, so the whole path is returned instead.
        if (StringUtil.isEmpty(f.getName())) {
            return f.toString();
        }
        
        return f.getName();
    }
    
    
    /**
     * getting a directory size
     *
     * @param directory
     * @return total size of the folder in bytes
     * @throws IOException
     */
    public static long sizeOfDirectory( @Nonnull File directory) throws IOException {
        // Returns 0 for anything that is not a directory, including a plain file.
        if (!directory.isDirectory()) {
            return 0;
        }
        final MutableLong result = new MutableLong();
        Files.walkFileTree(directory.toPath(), new SimpleFileVisitor<Path>() {
            @Override
            public @Nonnull
            FileVisitResult visitFile(@Nonnull Path path, @Nonnull BasicFileAttributes attrs) {
                // Only non-directory entries reach visitFile, so directories add nothing
                // themselves. An unreadable entry makes the walk throw IOException.
                result.set(result.get() + attrs.size());
                return FileVisitResult.CONTINUE;
            }
        });
        return result.get();
    }

    /**
     * Returns the size of a given directory
     * 
     * @param directory
     * @return directory size; an IOException is rethrown unchecked
     */
    public static long sizeOfDirectorySafe(@Nonnull File directory) {
        try {
            return sizeOfDirectory(directory);
        } catch (IOException e) {
            throw ExceptionUtil.toUnchecked(e, directory);
        }
    }

    public static boolean hasSymbolicLink(@Nullable File p) {
        if (p == null) {
            return false;
        }
        return hasSymbolicLink(toPath(p));
    }

    public static boolean hasSymbolicLink(@Nullable Path p) {
        if (p == null) {
            return false;
        }
        if (Files.isSymbolicLink(p)) {
            return true;
        }
        // Every prefix of the path is tested, not only the full path: for "/a/b/c" these are "/a",
        // "/a/b" and "/a/b/c". A relative path has no root, so the walk starts at its first
        // segment.
        Path root = p.getRoot();
        for (Path segment : p) {
            // relative paths have no root
            root = root == null ? segment : root.resolve(segment);
            if (Files.isSymbolicLink(root)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Tells if the file is valid and exists.
     * 
     * @param f the file
     * @return if f is not null and exists
     */
    public static boolean exists(@Nullable File f) {
        return f != null && f.exists();
    }

    /**
     * Logs a buffer to a file.
     *
     * @param dir the directory where the buffer_*.bin file is created
     * @param b   the buffer or null. If null or length is 0 nothing is written
     */
    public static void log(@Nonnull File dir, @Nullable byte[] b) {
        // createTempFile is called before the emptiness check, so it also runs for a null or empty
        // buffer.
        File f = createTempFile("buffer_" + SystemUtil.getTimeStamp() + "__*.bin", dir);
        if (b != null && b.length > 0) {
            try {
                writeFile(f, b);
            } catch (IOException e) {
                throw ExceptionUtil.toUnchecked(e, f);
            }
        }
    }
    
    private static @Nullable File mCurrentBufferLogFile;
    
    /**
     * It forces the next call to {@code logAppend}
     * to use a new buffer log file.
     */
    public static synchronized void logAppendReset() {
        mCurrentBufferLogFile = null;
    }

    /**
     * Logs a buffer to a file. This appends to a buffer file until {@code logAppendReset}
     * is called; then a new file will be used to append to.
     * 
     * @param dir the directory where the buffer_*.bin file is created
     * @param buffer   the buffer or null. If null or length is 0 no file is created and nothing is returned
     */
    public static synchronized void logAppend(@Nonnull File dir, @Nullable byte[] buffer) {
        // Synchronized on the class, so the shared file field and appends from different threads
        // do not interleave.
        if (buffer == null || buffer.length == 0) {
            return;
        }
        // The file is created on the first non-empty buffer and reused until logAppendReset. dir
        // only matters for that first call; later calls append to the existing file whatever dir
        // they pass.
        if (mCurrentBufferLogFile == null) {
            mCurrentBufferLogFile = createTempFile("buffer_" + SystemUtil.getTimeStamp() + "__*.bin", dir);
        }
        // Opened in append mode and closed after each call, so earlier buffers are kept.
        try(FileOutputStream fout = new FileOutputStream(mCurrentBufferLogFile, true)) {
            fout.write(buffer);
        } catch (IOException e) {
            throw ExceptionUtil.toUnchecked(e, mCurrentBufferLogFile);
        }
    }

    public static synchronized void logAppend(@Nonnull File dir, @Nullable byte[] buffer, int off, int len) {
        // A non-positive len writes nothing and creates no file.
        if (buffer == null || buffer.length == 0 || len <= 0) {
            return;
        }
        if (mCurrentBufferLogFile == null) {
            mCurrentBufferLogFile = createTempFile("buffer_" + SystemUtil.getTimeStamp() + "__*.bin", dir);
        }
        try(FileOutputStream fout = new FileOutputStream(mCurrentBufferLogFile, true)) {
            fout.write(buffer, off, len);
        } catch (IOException e) {
            throw ExceptionUtil.toUnchecked(e, mCurrentBufferLogFile);
        }
    }

    private static final AtomicInteger mStaticLoggedCounter = new AtomicInteger();
    
    @Nonnull
    public static InputStream logged( @Nonnull File dir, @Nonnull InputStream inputStream) {
        // The counter, zero-padded to 10 digits, keeps names distinct for streams started within
        // the same timestamp.
        return new SpyingInputStream(inputStream, new LazyTempFileOutputStream(dir, "buffer_" + SystemUtil.getTimeStamp() + "_" + StringUtil.zeroPad(mStaticLoggedCounter.incrementAndGet(), 10) + "_*.bin"));
    }
    
    @Nonnull
    public static String getLegacySHAHash(@Nullable File f) {
        // "" is returned for a null, missing, directory or empty file, and also on a read error
        // below, so "" does not tell these cases apart.
        if(f == null || !f.exists() || f.isDirectory() || f.length() == 0L) {
            return "";
        }
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA");
        } catch (NoSuchAlgorithmException e1) {
            throw ExceptionUtil.toUnchecked(e1);
        }
        byte[] b = new byte[65536];
        try(InputStream in = new DigestInputStream(new FileInputStream(f), md)) {
            StreamUtil.copyStream(in, null);
        } catch (IOException e) {
            LOG.log(Level.INFO, String.valueOf(f), e);
            return "";
        }
        // The digest covers all bytes read through the DigestInputStream; the result is upper-case
        // hex.
        return HexUtil.bytesToHexString(md.digest()).toUpperCase();
    }

    public static long firstDiff(@Nonnull File f1, @Nonnull File f2) throws IOException {
        // Both streams are closed on return and on error.
        try(FileInputStream fin1 = new FileInputStream(f1); FileInputStream fin2 = new FileInputStream(f2);) {
            return StreamUtil.firstDiff(fin1, fin2);
        }
    }

    public static String showFirstDiff(@Nonnull File f, @Nullable InputStream is) throws IOException {
        if(is == null) {
            return "inputStream is null";
        }
        // Both inputs are read fully into memory before comparing.
        ByteArrayOutputStream bFile = ByteArrayOutputStream.copy(f);
        ByteArrayOutputStream bIn = ByteArrayOutputStream.copy(is);
        int pos = IntUtil.asInt(StreamUtil.firstDiff(bFile.getInputStream(), bIn.getInputStream()));
        // The window starts 10 bytes before the first difference and spans 20 bytes. Example: pos
        // 25 gives showPos 15, bytes 15 to 34, a leading "..." and a caret padded by (25 - 15 - 1)
        // * 2 + 3 = 21.
        int showPos = pos - 10; // show 10 bytes before diff 
        if(showPos < 0) {
            showPos = 0;
        }
        String truncPrefix = showPos > 0 ? "..." : "";
        // A trailing "..." appears only when data continues past the 20-byte window.
        String truncPostfixFile = pos + 20 < bFile.size()? "..." : "";
        String truncPostfixIn = pos + 20 < bIn.size()? "..." : "";
        ByteArrayOutputStream bufFile = bFile.copy(showPos, 20);
        ByteArrayOutputStream bufIn = bIn.copy(showPos, 20);
        String sf = bufFile.toStringHex();
        String si = bufIn.toStringHex();
        int len = Math.max(sf.length(), si.length());
        sf = StringUtil.rightPad(sf, ' ', len);
        si = StringUtil.rightPad(si, ' ', len);
        return "\n" + truncPrefix + sf + truncPostfixFile + " -> " + truncPrefix + StringUtil.toJava(bufFile.toStringUTF8()) + truncPostfixFile + "\n"
            + truncPrefix + si + truncPostfixIn + " -> " + truncPrefix + StringUtil.toJava(bufIn.toStringUTF8()) + truncPostfixIn + "\n"
            + StringUtil.pad((pos - showPos - 1) * 2 + truncPrefix.length()) + "^@" + pos
        ;
    }

    public static boolean isSymbolicLink(@Nullable File sourceFile) {
        Path path = toPath(sourceFile);
        return path != null && Files.isSymbolicLink(path);
    }

    public static @Nullable Path toPath(@Nullable File file) {
        if (file == null) {
            return null;
        }
        try {
            // An invalid path gives null instead of InvalidPathException, so callers must handle
            // null.
            return file.toPath();
        } catch (InvalidPathException ignore) {
            return null;
        }
    }

    public static long copyURL( @Nonnull URL source, @Nonnull File destination) throws IOException {
        return copyURL(source.openConnection(), destination);
    }
    
    public static long copyURL( @Nonnull URLConnection con, @Nonnull File destination) throws IOException {
        // A missing or unparsable Content-Length gives -1, which leads to the single unbounded
        // transfer at the end.
        long expectedLength = StringUtil.parseLong(con.getHeaderField("Content-Length"), -1L);
        int readTimeout = con.getReadTimeout();
        try(ReadableByteChannel channel = Channels.newChannel(con.getInputStream()); FileOutputStream fout = new FileOutputStream(destination);) {
            if(expectedLength > 0) {
                long totalBytesRead = 0;
                long start = 0;
                long remaining = expectedLength - start;
                long readTimeoutCheck = -1L;
                // Writes at position start until Content-Length bytes have arrived; any progress
                // resets the stall timer.
                while(totalBytesRead < expectedLength) {
                    long transferred = fout.getChannel().transferFrom(channel, start, remaining);
                    if(transferred > 0) {
                        start += transferred;
                        remaining = expectedLength - start;
                        totalBytesRead += transferred;
                        readTimeoutCheck = -1L;
                    } else if (transferred < 0) {
                        throw new IOException("transferred bytes is " + transferred + ": invalid value");
                    } else {
                        // -> transferred is 0 which still indicate that the transfer is running
                        if(readTimeout > 0) {
                            if(readTimeoutCheck == -1L) {
                                readTimeoutCheck = System.currentTimeMillis();
                            } else if(System.currentTimeMillis() - readTimeoutCheck > readTimeout) {
                                throw new IOException("read timeout(" + readTimeout + ") @" + start + " remaining " + remaining);
                            }
                        }
                        LOG.warning(con + " zero byte transfer @" + start + " remaining " + remaining + " (network performance problem)");
                        // just yield and try again
                        Thread.yield();
                    }
                }
                return totalBytesRead;
            } 
            // Without a usable length, one transfer of up to Long.MAX_VALUE bytes is made and its
            // byte count returned.
            return fout.getChannel().transferFrom(channel, 0, Long.MAX_VALUE);
        }
    }

    @Deprecated
    public static long copyURL( URL source, File destination, int connectTimeoutInMsec, int readTimeoutInMsec) throws IOException {
        URLConnection con = source.openConnection();
        con.setConnectTimeout(connectTimeoutInMsec);
        con.setReadTimeout(readTimeoutInMsec);
        return copyURL(con, destination);
    }
    
    public static long copyURL( URL source, File destination, Duration connectTimeout, Duration readTimeout) throws IOException {
        URLConnection con = source.openConnection();
        // Durations are converted to milliseconds, the unit URLConnection expects.
        con.setConnectTimeout(IntUtil.asInt(connectTimeout.toMillis()));
        con.setReadTimeout(IntUtil.asInt(readTimeout.toMillis()));
        return copyURL(con, destination);
    }

    @Nonnull 
    public static String insertBeforeExt( String filename, @Nullable String ins) {
        if(StringUtil.isEmpty(filename)) {
            return "";
        }
        // Names without a dot, or with nothing to insert, are returned unchanged.
        if (StringUtil.isEmpty(ins) || !filename.contains(".")) {
            return filename;
        }
        return removeExtensionFromName(filename) + ins + "." + getExtensionFromName(filename);
    }

    private static final ArrayList<File> mTempFileToCleanup = new ArrayList<>();
    private static boolean mCheckForTempFileCleanup = false;
}
