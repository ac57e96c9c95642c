package ch.abacus.java;
import ch.abacus.java.annotation.RestrictedTo;
import ch.abacus.java.annotation.Reviewed;
import ch.abacus.java.shell.ShellUtil;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Static helpers for path joining, file name filters, extension handling and file IO. Path joining
 * has a checked mode that rejects "." and ".." segments and a plain mode that keeps them. The
 * system properties ch.abacus.FileUtil.concat.fallback and ch.abacus.FileUtil.concat.exception
 * choose the mode and decide whether a rejected segment throws.
 */
@Reviewed("dp")
public final class FileUtil {

    /**
     * Logger
     */
    private static final Logger LOG = Logger.getLogger(FileUtil.class.getName());

    /*---------------------------------------------------------
     * Inner classes
     */

    /**
     * OR filter that combines an unspecified number of filters.
     */
    public static class ORFilenameFilter implements FilenameFilter {

        private final List<FilenameFilter> mFilters;

        /**
         * Constructor for an array of filters.
         *
         * @param filters filters to OR
         */
        public ORFilenameFilter(FilenameFilter... filters) {
            // Arrays.asList gives a view of the passed array, and the List constructor stores the
            // list itself. Later changes to either are therefore seen by accept.
            this(Arrays.asList(filters));
        }

        /**
         * Constructor for List of filters.
         *
         * @param filters List of filters to OR
         */
        public ORFilenameFilter(List<FilenameFilter> filters) {
            super();
            mFilters = filters;
        }

        @Override
        public boolean accept(File dir, String name) {
            for (FilenameFilter filter : mFilters) {
                // Null entries are skipped, and an empty filter list accepts nothing.
                if ((filter != null) && filter.accept(dir, name)) {
                    return true;
                }
            }
            return false;
        }
    }

    /*---------------------------------------------------------
     * Methods
     */

    /**
     * Appends path segment to {@link StringBuilder} with path separator added.
     * @param buffer path segment buffer
     * @param pathSegment
     */
    public static void append(final StringBuilder buffer, final String pathSegment) {
        append(buffer, pathSegment, false);
    }

    /**
     * Appends path segment to {@link StringBuilder} with path separator added.
     * @param buffer path segment buffer
     * @param pathSegment
     */
    public static void append(final StringBuilder buffer, final String pathSegment, boolean relativeSafe) {
        // A null or empty segment leaves the buffer unchanged. Otherwise exactly one separator
        // joins buffer and segment. A trailing File.separatorChar is removed first and added again
        // below, so a buffer holding only the root "/" still gives "/x" for segment "x".
        if (pathSegment != null && !pathSegment.isEmpty()) {
            if (!buffer.isEmpty() && buffer.charAt(buffer.length() - 1) == File.separatorChar) {
                buffer.deleteCharAt(buffer.length() - 1);
            }
            // In relative-safe mode the segment is split on both '/' and '\\', and every part is
            // joined again with File.separatorChar, so "a" plus "b\\c" gives "a/b/c" on Unix. A
            // "." or ".." part throws unless ch.abacus.FileUtil.concat.exception is false. In that
            // case only that part is dropped and the rest is still appended.
            if (relativeSafe) {
                for (String ps : splitPath(pathSegment, new ArrayList<>())) {
                    if (ps.equals("..") || ps.equals(".")) {
                        if (PropertiesUtil.getSystemPropertyBool("ch.abacus.FileUtil.concat.exception", true))
                            throw new IllegalArgumentException("Path Traversal detected: " + buffer + " " + pathSegment);
                    } else {
                        buffer.append(File.separatorChar).append(ps);
                    }
                }
            } else {
                // Plain mode keeps the segment as given, including "..". It adds a separator only
                // when the segment does not already start with File.separatorChar. With an empty
                // buffer the result therefore starts with a separator, so "" plus "x" gives "/x"
                // on Unix. On Windows a segment starting with '/' still gets a '\\' in front.
                if (!StringUtil.startsWith(pathSegment, File.separatorChar))
                    buffer.append(File.separatorChar);
                buffer.append(pathSegment);
            }
        }
    }


    /**
     * Splits a path string into parts and adds the parts (without path separators) to the collection.
     * If the collection is a set, duplicates are removed.
     * <p/>
     * e.g. <code>splitPath(&quot;abc/xyz or cde/def&quot;,new ArrayList&lt;String&gt;);</code>
     * adds "abc", "xyz", "cde" and "def" to the ArrayList.
     *
     * @param path       path
     * @param collection destination collection to add path segments
     * @return given collection
     */
    @Nonnull
    public static <C extends Collection<String>> C splitPath(@Nullable String path, @Nonnull C collection) {
        // Both '\\' and '/' separate parts on every platform, and no other character does, so
        // spaces stay inside a part. Runs of separators, and leading or trailing ones, add no
        // empty parts: "/a//b/" adds "a" and "b".
        if (path != null && !path.isEmpty()) {
            int start = 0;
            int i;
            for (i = 0; i < path.length(); i++) {
                char c = path.charAt(i);

                if ((c == '\\') || (c == '/')) {
                    if (i > start) {
                        collection.add(path.substring(start, i));
                    }
                    start = i + 1;
                }
            }
            if (i > start) {
                collection.add(path.substring(start, i));
            }
        }
        return collection;
    }

    /**
     * Concatenates path with a path segment.
     * This method provides the functionality of the deprecated method <code>concatSafe(path, pathSegment)</code>, and by
     * default does not allow relative escapes. If the system property <code>ch.abacus.FileUtil.concat.fallback</code> is set to
     * <code>true</code>, a fallback to <code>concatUnsafe(path, subpath)</code> is performed, allowing relative paths.
     *
     * @param path    path
     * @param pathSegment path segment e.g. <code>&quot;&quot;, &quot;subpath&quot;</code> or <code>&quot;/&quot;, &quot;&quot;</code>
     * @return fine string, but may contain back slashes
     * @see #toSlashedPath(File)
     */
    @Nonnull
    public static String concat(@Nullable String path, @Nullable String... pathSegment) {
        // The fallback property is read on every call. It defaults to false, so segments normally
        // go through the traversal checks.
        if (PropertiesUtil.getSystemPropertyBool("ch.abacus.FileUtil.concat.fallback", false)) {
            return concatUnsafe(path, pathSegment);
        }

        return concatSafe(path, pathSegment);
    }

    /**
     * Concatenates path with a path segment. This method just
     * concatenates both paths, keeping all '../' in the subpath, which is allowed for relative paths.
     *
     * @param path    path
     * @param subpath path segment e.g. <code>&quot;&quot;, &quot;subpath&quot;</code> or <code>&quot;/&quot;, &quot;&quot;</code>
     * @return fine string, but may contain back slashes
     * @see #toSlashedPath(File)
     */
    @Nonnull
    @RestrictedTo(value = "", comment = "path traversal security, only use this method if relative paths need to possible and no user input is used")
    public static String concatUnsafe(@Nullable String path, @Nullable String... subpath) {
        final StringBuilder sb = path != null && !path.isEmpty() ? new StringBuilder(path) : new StringBuilder();

        if (subpath != null) {
            for (String ps : subpath) {
                append(sb, ps);
            }
        }
        return sb.toString();

    }

    @Deprecated(forRemoval = true)
    @Nonnull
    public static String concatSafe(@Nullable String path, @Nullable String... pathSegment) {
        // A null or empty path starts an empty buffer, so the result begins with a separator, e.g.
        // "x" gives "/x" on Unix. Null entries in pathSegment are skipped by append.
        final StringBuilder sb = path != null && !path.isEmpty() ? new StringBuilder(path) : new StringBuilder();

        if (pathSegment != null) {
            for (String ps : pathSegment) {
                append(sb, ps, true);
            }
        }
        return sb.toString();

    }

    /**
     * Concatenates <code>path</code> with a file <code>pathSegment</code> and creates new File.
     * Depending on the system property <code>ch.abacus.FileUtil.concat.fallback</code> this calls
     * {@link #concatSafe(File, String...)} or {@link #concatUnsafe(File, String[])}.
     *
     * @param path path
     * @param subPath file path segment
     * @return the concatenated file
     * @see #toSlashedPath(File)
     * @see #concat(String, String...)
     */
    @Nonnull
    public static File concat(@Nonnull File path, @Nullable String... subPath) {
        if (PropertiesUtil.getSystemPropertyBool("ch.abacus.FileUtil.concat.fallback", false)) {
            return concatUnsafe(path, subPath);
        }

        return concatSafe(path, subPath);
    }

    /**
     * Concatenates <code>path</code> with a file <code>subPath</code> and creates new File.
     * This method just calls {@link #concat(String, String...)} to construct the path, and doesn't check
     * if the resulting path is still a child of the original path (path traversal).
     *
     * @param path path
     * @param subPath file path segment
     * @return the concatenated file
     * @see #toSlashedPath(File)
     * @see #concat(String, String...)
     */
    @Nonnull
    @RestrictedTo(value = "", comment = "path traversal security, only use this method if relative paths need to possible and no user input is used")
    public static File concatUnsafe(@Nonnull File path, @Nullable final String[] subPath) {
        // This goes through concat(String, String...), which reads the fallback property again.
        // When that property is false, "." and ".." parts are rejected exactly as in concatSafe.
        // Without segments the given File is returned as it is, not made absolute.
        return subPath != null && subPath.length > 0 ? new File(concat(path.getAbsolutePath(), subPath)) : path;
    }


    @Deprecated(forRemoval = true)
    @Nonnull
    public static File concatSafe(@Nonnull File path, @Nullable String... subPath) {
        if (subPath != null && subPath.length > 0) {
            // The joined path is built from the absolute form of path, so a relative path argument
            // gives an absolute result.
            File file = new File(concatSafe(path.getAbsolutePath(), subPath));

            // Only a result that isParentOf places under the original directory is returned.
            // Otherwise an IllegalArgumentException is thrown. When
            // ch.abacus.FileUtil.concat.exception is false, the original path is returned instead
            // of the escaping file.
            if (isParentOf(path.getAbsoluteFile(), file.getAbsoluteFile())) {
                return file;
            }

            if (PropertiesUtil.getSystemPropertyBool("ch.abacus.FileUtil.concat.exception", true))
                throw new IllegalArgumentException("file resides outside of the original parent. Path traversal detected. parent='"
                        + path.getAbsolutePath() + "', file='" + file.getAbsolutePath() + "'");
        }
        return path;
    }

    /**
     * Converts a potential back slashed path, e.g. created by {@link File#File(String)} on Windows, to a forward slashed
     * path.
     *
     * @param path
     * @return good string
     */
    public static String toSlashedPath(File path) {
        // toURI makes the path absolute and uses '/' on every platform. It ends with '/' when the
        // file is an existing directory.
        return StringUtil.leftTrim(path.toURI().getPath(), 1);
    }

    /*---------------------------------------------------------
     * Implementation
     */

    /**
     * Represents a DOS filename filter string like *.*, *.txt, ...
     */
    static class FilterCombination {

        private final String mFilterString;

        private final String mExtensionFilterString;

        /**
         * Constructor for FilterCombination.
         *
         * @param filterString String to store
         */
        public FilterCombination(String filterString) {
            super();
            // The split is at the last dot, so "a.b*.txt" gives name part "a.b*" and extension
            // "txt". A pattern without a dot is matched against the whole file name, extension
            // included. A null filterString throws NullPointerException here.
            int separatorPos = filterString.lastIndexOf(".");
            if (separatorPos != -1) {
                mExtensionFilterString = filterString.substring(separatorPos + 1);
                mFilterString = filterString.substring(0, separatorPos);
            }
            else {
                mExtensionFilterString = null;
                mFilterString = filterString;
            }
        }

        /**
         * Returns true if name matches the filters
         *
         * @param name                  filename
         * @param caseInsensitiveSearch if true, filter is case insensitive
         * @return true on match
         */
        public boolean filter(String name, boolean caseInsensitiveSearch) {
            // A file name without a dot is tested with an empty extension against the extension
            // pattern.
            if (mExtensionFilterString != null) {
                int separatorPos = name.lastIndexOf(".");
                if (separatorPos == -1) {
                    return StringUtil.strLike(name, mFilterString, caseInsensitiveSearch)
                            && StringUtil.strLike("", mExtensionFilterString, caseInsensitiveSearch);
                }
                else {
                    return StringUtil.strLike(name.substring(0, separatorPos), mFilterString, caseInsensitiveSearch)
                            && StringUtil.strLike(name.substring(separatorPos + 1), mExtensionFilterString,
                            caseInsensitiveSearch);
                }
            }
            else {
                return StringUtil.strLike(name, mFilterString, caseInsensitiveSearch);
            }
        }

    }


    /**
     * Java filename filter with DOS pattern support.
     */
    public static class DOSFilenameFilter implements FilenameFilter {

        private final FilterCombination mFilter;

        private final FilterCombination mExcludeFilter;

        private final boolean mIgnoreCase;

        /**
         * Constructor for DOSFilenameFilter. Case insensitive match
         *
         * @param filter String filter e.g.: strange*.txt
         */
        public DOSFilenameFilter(String filter) {
            this(filter, null, true);
        }

        /**
         * Constructor for DOSFilenameFilter.
         *
         * @param filter          String filter e.g.: strange*.txt
         * @param ignoreCaseMatch if true, the match of the file names is case insensitive
         */
        public DOSFilenameFilter(String filter, boolean ignoreCaseMatch) {
            this(filter, null, ignoreCaseMatch);
        }

        /**
         * Constructor for DOSFilenameFilter. Case insensitive match
         *
         * @param filter        String filter e.g.: strange*.txt
         * @param excludeFilter String filter to exclude e.g.: * Copy*
         */
        public DOSFilenameFilter(String filter, String excludeFilter) {
            this(filter, excludeFilter, true);
        }

        /**
         * Constructor for DOSFilenameFilter.
         *
         * @param filter          String filter e.g.: strange*.txt
         * @param excludeFilter   String filter to exclude e.g.: "cache", "img01.png"
         * @param ignoreCaseMatch if true, the match of the file names is case insensitive
         */
        public DOSFilenameFilter(String filter, @Nullable String excludeFilter, boolean ignoreCaseMatch) {
            super();
            mFilter = new FilterCombination(filter);
            if (excludeFilter != null) {
                mExcludeFilter = new FilterCombination(excludeFilter);
            } else {
                mExcludeFilter = null;
            }
            mIgnoreCase = ignoreCaseMatch;
        }

        /**
         * Tests if a specified file should be in the file list.
         * If a file matches for the excluded matches, the method return false.
         *
         * @param dir  file's directory
         * @param name name of file
         * @return true if the name should be in the list, else return false
         */
        @Override
        public boolean accept(File dir, String name) {
            // The exclude pattern is checked only when the include pattern matched, and it uses
            // the same case setting. dir is not used.
            boolean result = mFilter.filter(name, mIgnoreCase);
            if (result && mExcludeFilter != null)
                result = !mExcludeFilter.filter(name, mIgnoreCase);
            return result;
        }
    }

    /*-----------------------------------------------------------------------------
     * File IO
     *-----------------------------------------------------------------------------*/

    /**
     * Reads data from specified file filename and stores them in an array.
     *
     * @param filename filename
     * @return byte array with file data
     * @throws IOException if an I/O error occurs.
     */
    public static byte[] readFile(String filename) throws IOException {
        return readFile(new File(filename));
    }

    /**
     * Reads data from specified {@link File} and stores it in an array.
     *
     * @param f file
     * @return byte array with file data
     * @throws IOException if an I/O error occurs.
     */
    @Nonnull
    public static byte[] readFile(File f) throws IOException {
        // A missing file or a directory gives an empty array rather than an exception.
        if (!f.exists()) return ArrayUtil.emptyByteArray();
        BasicFileAttributes fileAttributes = Files.readAttributes(f.toPath(), BasicFileAttributes.class);
        if (fileAttributes.isDirectory()) return ArrayUtil.emptyByteArray();

        // The array is sized from attributes read before the file is opened. If the file shrinks
        // in between, readFully throws EOFException; if it grows, bytes past the original size are
        // not read.
        byte[] result = new byte[IntUtil.asInt(fileAttributes.size())];
        try (FileInputStream fin = new FileInputStream(f)){
            readFully(fin, result);
        }
        return result;
    }

    /**
     * Convenient method to write a buffer to specified {@link File f}.
     * <p>No exception is thrown if either f or buffer is null. It will do nothing.
     *
     * @param f      file to write to
     * @param buffer data to write
     * @throws IOException if any.
     */
    public static void writeFile(@Nullable File f, @Nullable byte[] buffer) throws IOException {
        // A null file, a null buffer or an empty buffer does nothing: the file is neither created
        // nor truncated.
        if (f != null && buffer != null && buffer.length != 0) {
            // ensure the parent folders exists
            mkdirsParent(f);

            FileOutputStream fout = new FileOutputStream(f);
            try {
                fout.write(buffer);
            }
            finally {
                StreamUtil.close(fout);
            }
        }
    }

    /**
     * Convenient method to write a buffer to specified {@link File f}.
     *
     * @param f      file to write to
     * @param buffer data to write
     * @throws IOException if any.
     */
    public static void writeFile(@Nullable File f, @Nullable byte[] buffer, int off, int len) throws IOException {
        // Same rule as above. In addition, len must be positive and off below buffer.length,
        // otherwise nothing happens.
        if (f != null && buffer != null && buffer.length != 0 && len > 0 && off < buffer.length) {
            // ensure the parent folders exists
            mkdirsParent(f);

            FileOutputStream fout = new FileOutputStream(f);
            try {
                fout.write(buffer, off, len);
            }
            finally {
                StreamUtil.close(fout);
            }
        }
    }

    /**
     * Reads b.length bytes of data from the input stream. This method blocks till the buffer is filled completely.
     * If EOF is reached before that, an {@link EOFException} is thrown.
     *
     * @param in is a data input stream
     * @param b  is the buffer into which the data is read.
     * @throws IOException if an I/O error has occurred
     */
    public static void readFully(InputStream in, byte b[]) throws IOException {
        int count, len = b.length;

        // InputStream.read blocks until at least one byte is available when asked for a nonzero
        // count, so each pass makes progress. An empty b returns at once without reading.
        for (int n = 0; n < len; n += count) {
            if ((count = in.read(b, n, len - n)) < 0) {
                throw new EOFException();
            }
        }
    }

    /**
     * Reads b.length bytes of data from the input stream. The buffer is filled till its length was reached or EOF appeared before that (any
     * subsequent calls to read will return -1). Unlike
     * {@link #readFully(InputStream, byte[])}, this method does
     * <b>not</b> enforce that the buffer is filled completely.
     *
     * @param in is a data input stream
     * @param b  is the buffer into which the data is read.
     * @return the amount of bytes read
     * @throws IOException if an I/O error has occurred
     */
    public static int readFullyUntilEOF(InputStream in, byte b[]) throws IOException {
        int count, len = b.length;
        int n = 0;

        for (n = 0; n < len; n += count) {
            // Returns the count read so far, so a result below b.length always means EOF was
            // reached.
            if ((count = in.read(b, n, len - n)) < 0) {
                return n;
            }
        }
        return n;
    }

    /**
     * Reads data from the input stream into the buffer, starting at offset. The buffer is filled till its end was reached or EOF appeared before that (any
     * subsequent calls to read will return -1).
     *
     * @param in     is a data input stream
     * @param b      is the buffer into which the data is read.
     * @param offset
     * @return the amount of bytes read
     * @throws IOException if an I/O error has occurred
     */
    public static int readFullyUntilEOF(InputStream in, byte[] b, int offset) throws IOException {
        // An offset equal to b.length gives len 0 and returns 0 without reading; a larger offset
        // throws. The count excludes the offset, so offset 4 into a 10-byte array returns at most
        // 6.
        int count, len = b.length - offset;

        if (len < 0) {
            throw new IndexOutOfBoundsException();
        }

        int n = 0;

        for (n = 0; n < len; n += count) {
            if ((count = in.read(b, n + offset, len - n)) < 0) {
                return n;
            }
        }
        return n;
    }

    /**
     * Same as {@link #copy(File,File,long,long)}, default is beginning of the file (0) and file's {@link FileChannel#size()}
     * as defaults.
     *
     * @param source
     * @param destination
     * @return
     * @throws IOException
     */
    public static File copy(File source, File destination) throws IOException {
        return copy(source, destination, 0L, -1L);
    }

    /**
     * Convenient way to copy a file a to file b without any check of file existence! So be aware if the file destination already exists it will be overwritten
     * without question!
     *
     * @param source      file/directory which should be copied
     * @param destination
     * @throws IOException
     */
    public static void copy(String source, String destination) throws IOException {
        copy(new File(source), new File(destination));
    }

    /**
     * Copies from a given file to another one. The bytes copied by transferTo are checked; if there are bytes left to copy
     * it continues. There is no check for existence, an existing destination is overwritten!
     *
     * @param source   File to be copied.
     * @param destination
     * @param position start position in the source file
     * @param length   of bytes to copy. Default should be -1, which then copies all
     * @return destination file
     * @throws IOException ...
     */
    public static File copy(File source, File destination, long position, long length) throws IOException {
        // The source is opened first, so a missing source fails before an existing destination is
        // deleted. An existing destination is deleted before writing, and a missing parent
        // directory is created. A destination given as a bare name has no parent and is placed
        // beside the source.
        try (FileInputStream sourceStream = new FileInputStream(source)) {
            FileChannel sourceChannel = sourceStream.getChannel();

            // A directory destination receives the file under the source's name.
            if (destination.isDirectory()) {
                // destination must be a file!
                destination = new File(destination, source.getName());
            }

            // does destination exists?
            if (destination.exists()) {
                // delete it
                if (!destination.delete()) {
                    // A destination that cannot be removed aborts the copy before anything is
                    // written.
                    throw new java.io.IOException("Could not delete: " + destination);
                }
            }

            // first ensure if we got a complete file. If the destination isnt absolute it doesnt have a parent first of all and its not possible to check the
            // existence.
            if (destination.getParentFile() != null) {
                // ensure parent exists
                if (!destination.getParentFile().exists()) {
                    //noinspection ConstantConditions
                    mkdirsSafe(destination.getParentFile());
                }
            }
            else {
                // no valid parent - use source's one.
                destination = new File(source.getParentFile(), destination.getName());
            }

            // create destination and stream to it
            try (FileOutputStream destinationStream = new FileOutputStream(destination)) {
                // A length of -1 means the whole source size, taken when the copy starts.
                length = length == -1L ? sourceChannel.size() : length;
                long copied = 0;
                // transferTo may move fewer bytes than requested, so the loop repeats from the
                // advanced position until length reaches zero. A call that moves nothing throws,
                // so the loop cannot spin forever.
                while (length > 0) {
                    if ((copied = sourceChannel.transferTo(position, length, destinationStream.getChannel())) <= 0L) {
                        throw new IOException("transferTo failed with: " + copied);
                    }
                    length -= copied;
                    position += copied;
                }
            }
            // A failure to copy the timestamp is only logged; the copy still counts as done.
            if (!destination.setLastModified(source.lastModified())) {
                LOG.log(LogLevel.DEBUG_INFO, "Could not set 'LastModified' on " + destination);
            }

            return destination;
        }
    }

    public static String removeExtensionFromName(@Nonnull final String name) {
        // The last dot anywhere in the string counts: "a.tar.gz" gives "a.tar" and ".bashrc" gives
        // "". In a path, a dot in a directory name is cut here too, so "a/b.c/d" gives "a/b".
        int separatorPos = name.lastIndexOf('.');
        return separatorPos != -1 ? name.substring(0, separatorPos) : name;
    }

    @Nonnull
    public static String getExtensionFromName(@Nonnull final String name) {
        int separatorPos = name.lastIndexOf('.');
        // No dot gives ""; "a.tar.gz" gives "gz".
        return separatorPos != -1 ? name.substring(separatorPos + 1) : "";
    }

    @Nonnull
    public static String getExtensionFromFile(@Nonnull final File file) {
        return getExtensionFromName(file.getName());
    }

    public static String addExtensionToName(@Nonnull final String name, final String extension) {
        // A dot on either side means plain concatenation, so "a." plus ".txt" gives "a..txt". The
        // extension is not trimmed: " txt" gives "a. txt". An all-blank extension leaves the name
        // unchanged.
        if (extension == null) {
            return name;
        } else if (name.endsWith(".") || extension.startsWith(".")) {
            return name + extension;
        } else if (!extension.trim().isEmpty()) {
            return name + "." + extension;
        } else {
            return name;
        }
    }

    public static String changeNameExtension(@Nonnull final String name, final String extension) {
        return addExtensionToName(removeExtensionFromName(name), extension);
    }

    public static File removeExtension(@Nonnull final File file) {
        // For a bare name getParentFile is null, and the result stays a relative bare name.
        return new File(file.getParentFile(), removeExtensionFromName(file.getName()));
    }

    public static String removeFileExtensionFromPath(final String fileName, final String separator) {
        // Only the part after the last separator loses its extension, so "dir.v2/file" with "/"
        // stays unchanged.
        int sep = fileName.lastIndexOf(separator);
        if (sep == -1) {
            return removeExtensionFromName(fileName);
        } else {
            return fileName.substring(0, sep) + separator + removeExtensionFromName(fileName.substring(sep + 1));
        }
    }

    public static File changeExtension(@Nonnull final File file, final String newExtension) {
        return new File(file.getParentFile(), addExtensionToName(removeExtensionFromName(file.getName()), newExtension));
    }

    public static File addExtension(@Nonnull final File file, final String newExtension) {
        return new File(file.getParentFile(), addExtensionToName(file.getName(), newExtension));
    }

    /**
     * Check whether a file matches a pattern, ignoring case on Windows.
     */
    public static boolean matchPath(String pattern, String file) {
        return matchPath(pattern, file, OSUtil.isWindows());
    }

    /**
     * Check whether a file matches a pattern
     */
    public static boolean matchPath(String pattern, String file, boolean ignoreCase) {
        // Backslashes become '/' in both pattern and file. StringTokenizer skips empty tokens, so
        // leading, trailing and doubled separators are ignored.
        pattern = pattern.replace('\\', '/');
        file = file.replace('\\', '/');

        StringTokenizer patternTokenizer = new StringTokenizer(pattern, "/");
        StringTokenizer fileTokenizer = new StringTokenizer(file, "/");

        while (patternTokenizer.hasMoreTokens()) {
            String patternToken = patternTokenizer.nextToken();
            if (!fileTokenizer.hasMoreTokens()) {
                // path must end in / or /** i.e. 'pool/acme/update/*'
                return (patternToken.equals("**") || patternToken.equals("*"));
            }
            String fileToken = fileTokenizer.nextToken();
            if (!StringUtil.strLike(fileToken, patternToken, ignoreCase)) {
                return false;
            }
            if (patternToken.equals("**")) {
                if (!patternTokenizer.hasMoreTokens()) {
                    return true;
                }
                // the ** selector matches multiple path components,
                // so skip to the last file token
                patternToken = patternTokenizer.nextToken();
                while (fileTokenizer.hasMoreTokens()) {
                    fileToken = fileTokenizer.nextToken();
                }
                // compare the next pattern token with the last token of the file
                return StringUtil.strLike(fileToken, patternToken, ignoreCase);
            }
            else {
                if (!patternTokenizer.hasMoreTokens()) {
                    if (fileTokenizer.hasMoreTokens()) //
                    {
                        // check if data left: abb/ccd/eee and abb/* -> false
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /*---------------------------------------------------------
     * Directories
     */

    /**
     * Get system's temporary directory.
     *
     * @return directory to tmp folder
     */
    public static File getSystemTempDir() {
        return new File(System.getProperty("java.io.tmpdir"));
    }

    /**
     * Checks that the name is not null and doesn't contain {@link File#pathSeparator}.
     * @param input File name portion, without any path information.
     * @return if true then file name ok
     */
    private static boolean isValidFileName(final String input) {
        return (null != input) && !input.contains(File.pathSeparator);
    }

    /**
     * Creates a new child directory under parent. If the name is taken, a random suffix is added.
     * <p/>
     * Pre-conditions: parent is good, and exists, in this file system.<br/> Post-conditions: parent exists, contains a good [new] child.
     *
     * @param parent existing parent directory
     * @param child  short name w/o file separators.
     * @return child dir or null if couldn't
     */
    public static File mkdirChild(File parent, String child) {
        // parent must be an existing, writable directory, and child, when given, must not contain
        // File.pathSeparator. Breaking either rule throws IllegalArgumentException, while running
        // out of free names returns null.
        if (null == parent || !parent.canWrite() || !parent.isDirectory()) {
            throw new IllegalArgumentException("Bad parent: " + parent);
        }

        if (null == child) {
            child = "makeNewChildDir";
        }
        else if (!isValidFileName(child)) {
            throw new IllegalArgumentException("bad child: " + child);
        }
        File result = new File(parent, child);

        //try to make a new unique name if it already exists.
        //add a random base32 string to the file name
        int safety = 1000; //maybe should be a global or argument
        String suffix = Base32Coder.generateKey(8); //use 8 Base32 characters as suffix
        // safety is decremented before the test, so at most 999 other names are tried. The first
        // probe is the plain child name, and each later one appends a fresh 8-character suffix.
        while (0 < --safety && result.exists()) {
            result = new File(parent, child + suffix);
            suffix = Base32Coder.generateKey(8);
        }

        if (result.exists()) {
            LOG.log(LogLevel.DEBUG_INFO, "Too many files for child dir in " + parent);
            return null;
        }

        // Another process can create the name between the exists check and mkdirs. mkdirs then
        // returns false and null is returned.
        return (result.mkdirs() && result.exists()) ? result : null;
    }

    /**
     * creates new directory under system's temporary root
     *
     * @param name semantic name of child directory under temp. must follow same rules as mkdirChild(File.separator,name);
     * @return tmp dir
     */
    public static File getTempDir(@Nonnull final String name) {

        // Unlike mkdirChild, a null or empty name is rejected here rather than given a default.
        if (StringUtil.isEmpty(name) || !isValidFileName(name)) {
            throw new IllegalArgumentException(" invalid: " + name);
        }
        final File parent = getSystemTempDir();
        return cleanupCheck(mkdirChild(parent, name));

    }


    /**
     * @return The system user's current working directory.
     */
    public static File getWorkingDir() {
        return new File(System.getProperty("user.dir"));
    }

    /**
     * @return The user desktop folder.
     */
    public static File getUserDesktop() {
        // The Desktop folder is neither created nor checked for existence here.
        if (OSUtil.isUnixDerivate()) {
            return new File(getUserHome(), "Desktop");
        }
        else {
            return ShellUtil.FILE_SYSTEM_VIEW.getHomeDirectory();
        }
    }

    /*---------------------------------------------------------
     * User home dir
     */

    /**
     * @return the system's user directory. This method will not create directory!
     */
    public static File getUserHome() {
        return new File(System.getProperty("user.home"));
    }

    /**
     * @return the system's user directory as a {@link Path}. This method will not create directory!
     */
    @Nonnull
    public static Path getUserHomePath() {
        return FileSystems.getDefault().getPath(System.getProperty("user.home"));
    }

    /**
     * @return the 'User'/.abacus dir. This method will not create directory!
     */
    public static File getUserHomeAbacus() {
        return new File(getUserHome(), ".abacus");
    }

    /**
     * @return the 'User'/.abacus dir as a {@link Path}. This method will not create directory!
     */
    @Nonnull
    public static Path getUserHomeAbacusPath() {
        return getUserHomePath().resolve(".abacus");
    }

    /**
     * The roaming data folder.
     *
     * @return the Abacus folder under APPDATA on Windows, else {@link #getUserHomeAbacus()}
     */
    public static File getUserRoamingAbacus() {
        if (OSUtil.isWindows()) {
            // An unset APPDATA gives a null parent, which File ignores, leaving the relative path
            // "Abacus".
            return new File(System.getenv("APPDATA"), "Abacus");
        }
        return getUserHomeAbacus();
    }

    /**
     * The local data folder is used to store local data.
     *
     * @return the Abacus folder under LOCALAPPDATA on Windows, else {@link #getUserHomeAbacus()}
     */
    public static File getUserLocalAbacus() {
        if (OSUtil.isWindows()) {
            return new File(System.getenv("LOCALAPPDATA"), "Abacus");
        }
        return getUserHomeAbacus();
    }

    /**
     * @return the .aba/log dir under the system's temporary directory. This method will not create directory!
     */
    public static File getUserLog() {
        return new File(getSystemTempDir(), ".aba/log");
    }

    /**
     * @return The dir pointed by JAVA_HOME system property.
     */
    public static File getJavaHome() {
        return new File(System.getProperty("java.home"));
    }

    /*---------------------------------------------------------
     * streams & pipes , cool things like that
     */

    /**
     * Drops binary data to a new temporary file.
     *
     * @param data bytes to write
     * @return the new temporary file, or null if it could not be created
     */
    public static File writeTempFile(@Nullable byte[] data) {
        final File dir = new File(getSystemTempDir(), ".aba");
        mkdirs(dir);
        // result is assigned before writing, so null comes back only when the file could not be
        // created. A failed write still returns the partly written file. Null or empty data leaves
        // an empty file.
        File result = null;
        try {
            result = File.createTempFile("abaTmp", ".bin", dir);
            try (FileOutputStream fout = new FileOutputStream(result)) {
                if (data != null && data.length > 0)
                    fout.write(data);
            }
        }
        catch (IOException exc) {
            LOG.log(Level.WARNING, "", exc);
        }
        return result;
    }

    /**
     * direct writing to binary file from stream
     *
     * @param fileName
     * @param in
     */
    public static void writeStreamToFile(@Nonnull final String fileName, @Nonnull final InputStream in) throws IOException {
        writeStreamToFile(new File(fileName), in);
    }

    /**
     * direct writing to binary file from stream
     *
     * @param file
     * @param in
     */
    public static void writeStreamToFile(@Nonnull final File file, @Nonnull final InputStream in) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            try {
                StreamUtil.copyStream(in, out);
            }
            catch (IOException e) {
                // Copy errors become unchecked, while failing to open file still throws
                // IOException.
                throw ExceptionUtil.toUnchecked(e, file);
            }
        }
    }

    /**
     * Writes a file to an {@link OutputStream}.
     *
     * @param fileName file name to send
     * @param out      destination stream
     * @throws IOException
     */
    public static void writeFileToStream(String fileName, @Nullable final OutputStream out) throws IOException {
        // create source stream
        try (FileInputStream in = new FileInputStream(fileName)) {
            StreamUtil.copyStream(in, out);
        }
    }

    /*---------------------------------------------------------
     * Creates temp files
     */

    /**
     * Creates a temporary File at the system standard temp directory. Note that you have to call {@link File#deleteOnExit()} to ensure its deletion after your
     * application exit.
     *
     * @return the new empty file
     */
    @Nonnull
    public static File createTempFile() {
        return createTempFile(null);
    }

    @Nonnull
    private static String prefix(@Nullable final String pattern) {
        String prefix = pattern != null ? StringUtil.leftOf(pattern, "*") : null;
        // File.createTempFile rejects prefixes shorter than three characters, so short prefixes
        // are padded. "aa*.txt" gives prefix "aatmp", and an empty prefix gives "tmp".
        return prefix == null ? "tmp" : (prefix.length() < 3 ? prefix + "tmp" : prefix);
    }

    /**
     * Creates a temporary File.
     *
     * @param pattern for the file name portion e.g.: aa*.txt, may be null.
     *                A pattern which starts with '*' will end up with 'tmp' e.g.: tmpusiuzn.txt, '*' has to match at least 1 character for the file name.
     * @return File on tmp directory
     */
    @Nonnull
    public static File createTempFile(@Nullable String pattern) {
        try {
            return cleanupCheck(File.createTempFile(prefix(pattern), StringUtil.rightOf(pattern, "*", "")));
        }
        catch (IOException exc) {
            throw ExceptionUtil.toUnchecked(exc, pattern);
        }
    }

    /**
     * Creates a temporary File which is created at the given directory.
     *
     * @param pattern for the file name portion, may be null
     * @param dir     the File wants to be placed
     * @return File on tmp directory
     */
    @Nonnull
    public static File createTempFile(@Nullable String pattern, File dir) {
        try {
            mkdirs(dir);
            // The directory is created first, so a missing dir does not fail the call.
            return cleanupCheck(File.createTempFile(prefix(pattern), StringUtil.rightOf(pattern, "*", ""), dir));
        }
        catch (IOException exc) {
            throw ExceptionUtil.toUnchecked(exc, dir + "/" + pattern);
        }
    }

    /**
     * Checks whether the name is a temporary file pattern, i.e. contains '*'.
     *
     * @param name
     * @return true on valid file name patter
     * @see #createTempFile(String)
     * @see java.io.File#createTempFile(String, String)
     */
    public static boolean isTempFilePattern(String name) {
        return name != null && name.indexOf('*') != -1;
    }

    /**
     * @return relative path of file within parent. "" if child is null
     */
    @Nonnull
    public static String getRelative(@Nullable File parent, @Nullable File child) {
        if (child == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        // File.equals compares path strings without resolving them, so a relative parent never
        // equals an absolute child. Parent "/a" and child "/a/b/c" give "b/c". If parent is never
        // reached, the walk ends at the root, whose name is empty, so child "/x/y" with parent
        // "/a" gives "/x/y". A child equal to parent gives "".
        while (!child.equals(parent)) {
            if (!sb.isEmpty()) {
                sb.insert(0, '/');
            }
            sb.insert(0, child.getName());
            child = child.getParentFile();
            if (child == null)
                break;
        }
        return sb.toString();
    }

    /**
     * @return relative path of file within parent. "" if child is empty
     */
    @Nonnull
    public static String getRelative(@Nullable String parent, @Nullable String child) {
        if (StringUtil.isEmpty(child))
            return "";
        List<String> cs = StringUtil.split(child.replace('\\', '/'), '/');
        List<String> ps = StringUtil.isEmpty(parent) ? CollectionUtil.emptyList() : StringUtil.split(parent.replace('\\', '/'), '/');
        StringBuilder sb = new StringBuilder();
        // Trailing segments are dropped one at a time until the lists match. If they never match,
        // the loop stops at the first segment and returns the whole child joined with '/'. Parent
        // "a/b" and child "a\\b\\c\\d" give "c/d".
        while (!cs.equals(ps)) {
            if (!sb.isEmpty()) {
                sb.insert(0, '/');
            }
            sb.insert(0, CollectionUtil.last(cs));
            if (cs.size() <= 1)
                break;
            cs = cs.subList(0, cs.size() - 1);
        }
        return sb.toString();
    }

    /**
     * Normalize a file extension, e.g., for adding it to a file object. If the extension is null, the extension is the empty string. If the string is not empty
     * and doesn't start with a dot, a dot is put in front. If the string starts with a dot, the string is return unchanged. An extension is not empty if there
     * is a character different from white space in it.
     *
     * @param extension string to normalize
     * @return non null extension
     */
    public static String normalizeExtension(final String extension) {
        // Only the blank check trims, so " txt" becomes ". txt".
        return (extension == null || extension.trim().isEmpty()) ? "" : (extension.startsWith(".") ? extension : "." + extension);
    }

    /**
     * Closes the random access file, logging any {@link IOException}.
     */
    public static void close(File f, RandomAccessFile file) {
        try {
            // An IOException on close is logged at INFO and not rethrown. f only names the file in
            // the log entry.
            file.close();
        }
        catch (IOException e) {
            LOG.log(Level.INFO, f.getPath(), e);
        }
    }

    public static boolean isZipFile(final File file) throws IOException {
        // BufferedInputStream supports mark and reset, which a bare FileInputStream does not.
        try (InputStream in = new BufferedInputStream(new FileInputStream(file), 2)) {
            return StreamUtil.isZipStream(in);
        }
    }
}
