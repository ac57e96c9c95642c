package ch.abacus.java;
import ch.abacus.java.annotation.Reviewed;
import ch.abacus.java.io.BufferedOutputStream;
import ch.abacus.java.io.LazyFileOutputStream;
import ch.abacus.java.zip.ZipInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Utility class for common file operations
 */
@Reviewed("dp")
public final class FileUtil {

	private static final Logger LOG = Logger.getLogger(FileUtil.class.getName());

	/**
	 * Entpackt ein Element aus der uebergebenen Zip-Datei
	 *
	 * @param inputStream Zip-Datei
	 * @param name        Name des zu entpackenden Elements
	 */
	@Nonnull
	public static byte[] unzipFile(@Nonnull InputStream inputStream, @Nonnull String name) throws IOException {
		try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(inputStream))) {
			ZipEntry ze = zin.getNextEntry();
			while (ze != null) {
				try {
					if (!ze.isDirectory() && name.equals(ze.getName())) {
						return StreamUtil.readFully(zin);
					}
				} finally {
					// Runs on every path, including the return above.
					zin.closeEntry();
				}
				ze = zin.getNextEntry();
			}
		}
		// A name that is not found yields an empty array, never null; directory entries with a
		// matching name are skipped.
		return ArrayUtil.emptyByteArray();
	}

	public static void listZipEntries(@Nullable File zipFile, @Nonnull Acceptable<ZipEntry> acceptable) throws IOException {
		if (zipFile != null) {
			try (FileInputStream fin = new FileInputStream(zipFile)) {
				listZipEntries(fin, acceptable);
			}
		}
	}

	/**
	 * @param inputStream Zip-Datei
	 * @param acceptable  stop handler, im Fall von {@link Acceptable#accept(Object)} == false wird die
	 *                    Methode umgehend beendet
	 */
	public static void listZipEntries(@Nonnull InputStream inputStream, @Nonnull Acceptable<ZipEntry> acceptable)
			throws IOException {
		try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(inputStream))) {
			ZipEntry ze = zin.getNextEntry();
			while (ze != null) {
				try {
					// Returning false stops the scan at once; later entries are never read.
					if (!acceptable.accept(ze)) {
						return;
					}
				} finally {
					zin.closeEntry();
				}
				ze = zin.getNextEntry();
			}
		}
	}

	/**
	 * Verarbeitet die einzelnen Eintraege einer Zip-Datei
	 *
	 * @param zipFile           Zip-Datei
	 * @param streamConsumer Handler der die Zip-Eintraege verarbeitet.
	 */
	public static void processZipEntries(@Nullable File zipFile,
											   @Nonnull Consumer<Pair<ZipEntry, ZipInputStream>> streamConsumer)
			throws IOException {

		// A null or missing file is treated as an archive with no entries.
		if (zipFile != null && zipFile.exists()) {
			try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
				ZipEntry ze = zin.getNextEntry();
				while (ze != null) {
					try {
						// Every Pair shares the one ZipInputStream, positioned at this entry's
						// data. The consumer must read it inside accept, because the entry is
						// closed right after, and must not close the stream, or the next
						// getNextEntry fails.
						streamConsumer.accept(new Pair<>(ze, zin));
					} finally {
						zin.closeEntry();
					}
					ze = zin.getNextEntry();
				}
			}
		}
	}

	/**
	 * Liest einen String (in vorgegebener Zeichensatzkodierung) aus dem Dateisystem
	 *
	 * @param filename die Datei, aus der gelesen werden soll
	 * @param encoding Zeichensatzkodierung, die verwendet werden soll (z.B. "ISO-8859-1", "UTF-8", "UTF-16BE").
	 *                 Wenn <code>null</code> werden die Standardeinstellungen des Betriebssystems verwendet
	 * @param def      Default-Wert, der zurueckgegeben wird, wenn die Datei nicht gelesen werden konnte
	 * @return Inhalt der Datei als String
	 */
	public static String readStringFromFile(String filename, String encoding, String def) {
		try {
			char[] buffer = new char[65536];
			StringBuilder s = new StringBuilder();
			// Opened outside the resource block so its FileNotFoundException reaches the outer
			// catch and yields def; closing the reader closes this stream too.
			FileInputStream f = new FileInputStream(filename);
			try (InputStreamReader isr = encoding != null
												 ? new InputStreamReader(f, encoding)
												 : new InputStreamReader(f)) {

				int read = isr.read(buffer);
				while (read != -1) {
					if (read > 0) {
						s.append(buffer, 0, read);
					}
					read = isr.read(buffer);
				}
			} catch (IOException e) {
				// An unknown encoding name or a read error is logged at FINE only and returns def,
				// dropping anything read so far.
				LOG.log(Level.FINE, filename, e);
				return def;
			}
			return s.toString();
		} catch (FileNotFoundException e) {
			LOG.fine(filename + " not found!");
			return def;
		}
	}

	/**
	 * Liest einen String aus dem Dateisystem
	 *
	 * @param filename die Datei, aus der gelesen werden soll
	 * @return Inhalt der Datei als String
	 */
	@Nonnull
	public static String readStringFromFile(String filename) {
		// ISO-8859-1 maps every byte to one char, so decoding never fails.
		return readStringFromFile(filename, "ISO-8859-1", "");
	}

	/**
	 * Liest einen String aus dem Dateisystem
	 *
	 * @param file die Datei, aus der gelesen werden soll
	 * @return Inhalt der Datei als String
	 */
	@Nonnull
	public static String readStringFromFile(@Nullable File file) {
		return (file != null) ? readStringFromFile(file.getPath(), "ISO-8859-1", "") : "";
	}

	/**
	 * Liest einen UTF-8 Encoding String aus dem Dateisystem
	 *
	 * @param filename die Datei, aus der gelesen werden soll
	 * @return Inhalt der Datei als String
	 */
	@Nonnull
	public static String readStringFromFileUTF8(String filename) {
		return readStringFromFile(filename, "UTF-8", "");
	}

	public static String extractFileName(String fileName) {
		// Only the platform separator is recognised. Example with '/': "dir/sub/a.txt" gives
		// "a.txt"; a name without separator comes back unchanged.
		int separatorPos = fileName.lastIndexOf(File.separator);
		return separatorPos != -1 ? fileName.substring(separatorPos + 1) : fileName;
	}

	public static void writeStringToFile(String fileName, @Nullable String content) throws IOException {
		// Null or empty content returns before anything is touched: no directories are made and an
		// existing file keeps its old content.
		if (StringUtil.isEmpty(content)) {
			return;
		}
		File file = new File(fileName);
		FileUtil.mkdirsParent(file);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Encodes with the platform default charset.
			out.write(content.getBytes());
		}
	}

	/**
	 * Schreibt eine Datei
	 *
	 * @param fileName Dateiname
	 * @param content  Inhalt
	 * @param encoding Zeichensatzkodierung, die verwendet werden soll (z.B. "ISO-8859-1", "UTF-8", "UTF-16BE")
	 */
	public static void writeStringToFile(String fileName, String content, String encoding) throws IOException {
		// Unlike the two-argument form, this creates no parent directories and writes even empty
		// content, truncating the file.
		try (FileOutputStream out = new FileOutputStream(fileName)) {
			out.write(content.getBytes(encoding));
		}
	}

	/**
	 * Schreibt eine UTF-8 Datei
	 *
	 * @param fileName Dateiname
	 * @param content  Inhalt
	 */
	public static void writeStringToFileUTF8(String fileName, String content) throws IOException {
		writeStringToFile(fileName, content, "UTF-8");
	}

	/**
	 * Letters, digits, space and a few punctuation marks; the path separators, ':', '*', '?', '"',
	 * '<', '>' and '|' are not in it.
	 */
	public static final CharPot RESTRICTED_FILENAME_CHARACTERS =
			new CharPot(" "
								+ "~!#$'()+,-.0123456789;@"
								+ "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
								+ "[]_"
								+ "abcdefghijklmnopqrstuvwxyz"
								+ "{}"
			);

	/**
	 * Adds U+00C0 to U+00FF except U+00D7.
	 */
	public static final CharPot FILENAME_CHARACTERS =
			new CharPot(FileUtil.RESTRICTED_FILENAME_CHARACTERS
								+ "\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf"
								+ "\u00d0\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d8\u00d9\u00da\u00db\u00dc\u00dd\u00de\u00df"
								+ "\u00e0\u00e1\u00e2\u00e3\u00e4\u00e5\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef"
								+ "\u00f0\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f7\u00f8\u00f9\u00fa\u00fb\u00fc\u00fd\u00fe\u00ff"
			);

	private static boolean isOnlyDotsOrSpaces(String value) {
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '.' || c == ' ') {
				continue;
			}
			return false;
		}
		return true;
	}

	/**
	 * Allows up to 254 chars, counted as chars, not bytes; blank names and names of only dots and
	 * spaces, such as "." or ". .", fail.
	 */
	private static boolean isValidFilenameParam(String filename) {
		return filename != null
					   && !filename.trim().isEmpty()
					   && filename.length() < 255
					   && !isOnlyDotsOrSpaces(filename);
	}

	public static boolean isValidFilename(String filename) {
		if (!isValidFilenameParam(filename)) {
			return false;
		}
		for (int i = 0; i < filename.length(); i++) {
			if (!FILENAME_CHARACTERS.contains(filename.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Liefert Filename korrigiert um illegale Zeichen
	 *
	 * @param filename Filename
	 */
	@Nullable
	public static String getValidFilename(@Nullable String filename) {
		if (!isValidFilenameParam(filename)) {
			return null;
		}
		StringBuilder stringBuilder = new StringBuilder();
		for (int i = 0; i < filename.length(); i++) {
			char c = filename.charAt(i);
			// Invalid characters are dropped, not replaced: "a/b:c.txt" becomes "abc.txt". Null
			// when nothing remains.
			if (FILENAME_CHARACTERS.contains(c)) {
				stringBuilder.append(c);
			}
		}
		if (!stringBuilder.isEmpty()) {
			return stringBuilder.toString();
		}
		return null;
	}

	@Nullable
	public static String replaceInvalidFileNameChars(
			@Nullable String filename, char replacementForInvalidChars) {
		// Checked before the filename, so an illegal replacement throws even for a null name.
		if (!FILENAME_CHARACTERS.contains(replacementForInvalidChars)) {
			throw new IllegalArgumentException("replacement must be a allowed filename character!");
		}
		if (!isValidFilenameParam(filename)) {
			return null;
		}
		return FILENAME_CHARACTERS.replaceMissingCharsTo(filename, replacementForInvalidChars);
	}

	public static boolean isValidRestrictedFilename(String filename) {
		if (!isValidFilenameParam(filename)) {
			return false;
		}
		for (int i = 0; i < filename.length(); i++) {
			if (!RESTRICTED_FILENAME_CHARACTERS.contains(filename.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Ladet eine Properties Datei
	 *
	 * @param file Properties Datei
	 */
	public static Properties loadPropertiesFile(File file) {
		return loadPropertiesFile(file, new Properties());
	}

	/**
	 * Ladet eine Properties Datei und nimmt bestehende Properties in die neue Properties auf.
	 * Diese haben aber nachrangigkeit.
	 *
	 * @param file Properties Datei
	 * @param p    rueckgabe Element. Enthaelt nach diesem Aufruf auch wenn keine Datei existiert evtl. bereits bestehende Properties.
	 */
	public static Properties loadPropertiesFile(File file, @Nonnull Properties p) {
		// file must not be null. Values from the file overwrite keys already in p; on a read error
		// p is still returned and the error only logged.
		if (file.exists()) {
			try (FileInputStream fin = new FileInputStream(file)) {
				p.load(fin);
			} catch (IOException e) {
				LOG.log(Level.WARNING, file.getPath(), e);
			}
		}
		return p;
	}

	public static void storePropertiesFile(File file, Properties p) throws IOException {
		try (FileOutputStream fout = new FileOutputStream(file)) {
			// Overwrites the file; Properties.store also writes a timestamp line after this
			// comment.
			p.store(fout, "No Comment");
		}
	}

	/**
	 * Kopiert einen Baum rekursiv an einen anderen Ort
	 *
	 * @param files       Elemente die kopiert werden soll (oder Array mit null)
	 * @param destination Zielordner
	 */
	public static void copyTree(@Nullable File[] files, String destination) throws IOException {
		// A null array, as listFiles returns for a non-directory or on an I/O error, copies
		// nothing.
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					copyTree(file.listFiles(), destination + File.separator + file.getName());
				} else {
					copy(file, destination);
				}
			}
		}
	}

	/**
	 * Kopiert einen Baum rekursiv an einen anderen Ort
	 *
	 * @param path        Ordner, der kopiert werden soll
	 * @param destination Zielordner
	 */
	public static void copyTree(String path, String destination) throws IOException {
		File dir = new File(path);
		if (!dir.exists() || !dir.isDirectory()) {
			throw new FileNotFoundException(path);
		}
		copyTree(dir.listFiles(), destination);
	}

	/**
	 * Kopiert einen Baum rekursiv an einen anderen Ort
	 *
	 * @param files          Liste mit Dateien oder Ordner die kopiert werden sollen
	 * @param destination    Zielordner
	 * @param filenameFilter optionaler Filenamefilter, welche Dateien kopiert werden sollen
	 * @param progress       Beobachter, der ueber den Ausgang des Kopiervorganges informiert wird
	 * @param copyBuffer 	 buffer used for copying the file contents
	 * @return Anzahl kopierter Dateien
	 */
	private static int copyTree(File[] files,
								String destination,
								FilenameFilter filenameFilter,
								CopyProgressInterface progress,
								CopyBuffer copyBuffer) throws IOException {
		int fileCount = 0;
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					// The filter is applied at every level, to directories as well as files, so a
					// filter that rejects a directory name skips its whole subtree. When an
					// observer is given, target directory names go through renameDirectory.
					fileCount += copyTree(file.listFiles(filenameFilter),
										  destination + File.separator +
												  (progress != null ? progress.renameDirectory(file.getName())
																	: file.getName()),
										  filenameFilter,
										  progress,
										  copyBuffer
					);
				} else {
					// Only files for which copy reports true are counted; files refused by start,
					// skipped as existing or cancelled are not.
					if (copy(file, destination, progress, copyBuffer)) {
						++fileCount;
					}
				}
				// Asked after every entry, including after a whole subdirectory returns. While it
				// keeps returning false, each enclosing level stops too and returns the count so
				// far.
				if (progress != null && !progress.continueFileCopy()) {
					break;
				}
			}
		}
		return fileCount;
	}


	private static class CopyBuffer {

		private final static AtomicInteger referenceCount = new AtomicInteger();
		private byte[] mBuffer = new byte[65536];

		public CopyBuffer() {
			referenceCount.incrementAndGet();
		}

		public byte[] getBuffer(final int preferredSize) {
			// Sizes the buffer at a quarter of the file size, capped by free heap split across all
			// live CopyBuffer instances, because the count is static and shared. Example: a
			// 1,048,576-byte file asks for 262,144 bytes; with 100,000,000 bytes free and two
			// copies running the cap is 25,000,000, so 262,144 wins. Must not be called after
			// close(), where the count can reach zero and the division would throw.
			int size = Math.min(preferredSize / 4, (int) (Runtime.getRuntime().freeMemory() / (referenceCount.get() * 2)));
			// The buffer only grows. It starts at 65,536 bytes, so files under 262,144 bytes reuse
			// it, and a larger buffer made for one file is kept for the rest of the tree.
			if (mBuffer.length < size) {
				mBuffer = new byte[size];
			}
			return mBuffer;
		}

		public void close() {
			referenceCount.decrementAndGet();
		}
	}

	/**
	 * Kopiert einen Baum rekursiv an einen anderen Ort
	 *
	 * @param directory      Directory das kopiert werden soll
	 * @param destination    Zielordner
	 * @param filenameFilter optionaler Filenamefilter, welche Dateien kopiert werden sollen
	 * @param progress       Beobachter, der ueber den Ausgang des Kopiervorganges informiert wird
	 * @return Anzahl kopierter Dateien
	 */
	public static int copyTree(String directory,
							   String destination,
							   FilenameFilter filenameFilter,
							   @Nullable CopyProgressInterface progress) throws IOException {
		File dir = new File(directory);
		if (!dir.exists()) {
			throw new FileNotFoundException(directory);
		}
		if (!dir.isDirectory()) {
			throw new IOException("path '" + directory + "' must be a directory!");
		}
		// Each CopyBuffer raises the shared count that getBuffer divides by; the finally releases
		// it even when copying throws.
		CopyBuffer cb = new CopyBuffer();
		try {
			return copyTree(dir.listFiles(filenameFilter), destination, filenameFilter, progress, cb);
		} finally {
			cb.close();
		}
	}

	/**
	 * Kopiert eine Datei in ein anderes Verzeichnis
	 *
	 * @param file        Datei
	 * @param destination Zielordner, Zielordner wird angelegt wenn noetig
	 */
	private static boolean copy(@Nonnull File file,
								@Nonnull String destination,
								@Nullable CopyProgressInterface progress,
								@Nonnull CopyBuffer copyBuffer) throws IOException {
		// The source is opened first, so a missing source throws before any target directory is
		// made. Target directories are created here, per file, so a source directory appears in
		// the target only once a file inside reaches this point.
		try (FileInputStream in = new FileInputStream(file)) {
			File dest = new File(destination);
			if (!dest.exists()) {
				if (!dest.mkdirs()) {
					throw new DirectoryCreationException(dest);
				}
			}
			File newFile =
					new File(dest.getAbsoluteFile(), progress != null ? progress.renameFile(file.getName()) :
							file.getName());

			// The name has already gone through renameFile, so start and skipExistingFile see the
			// final target.
			if (progress != null && !progress.start(file, newFile)) {

				// returns false because nothing has been copied

				return false;
			}

			// Consulted only when the target exists; without an observer an existing target is
			// overwritten.
			if (progress != null && newFile.exists() && progress.skipExistingFile(newFile)) {

				// returns false because nothing has been copied

				return false;
			}

			BasicFileAttributes fileAttributes = Files.readAttributes(file.toPath(), BasicFileAttributes.class);

			try (FileOutputStream out = new FileOutputStream(newFile)) {

				// read from 'in' then write to 'out'

				byte[] b = copyBuffer.getBuffer(IntUtil.asInt(fileAttributes.size()));
				int read = in.read(b);
				while (read > 0) {
					out.write(b, 0, read);
					// On cancel the bytes written so far stay in the target, and its modification
					// time is not copied.
					if (progress != null && !progress.progress(read)) {

						// returns false because copy has been cancelled

						return false;
					}
					if (read == b.length) {

						// a full buffer means there may be more bytes to read

						read = in.read(b);
					} else {
						break;
					}
				}
			}
			// A failure to copy the modification time is only logged, and the file still counts as
			// copied.
			if (!newFile.setLastModified(fileAttributes.lastModifiedTime().toMillis())) {
				LOG.log(LogLevel.DEBUG_INFO, "Could not set 'LastModified' on " + newFile);
			}
		}
		return true;
	}

	/**
	 * Kopiert eine Datei in ein anderes Verzeichnis
	 *
	 * @param file        Datei
	 * @param destination Zielordner
	 */
	public static void copy(File file, String destination) throws IOException {
		copy(file, new File(destination, file.getName()));
	}

	/**
	 * Exception die geworfen wird, wenn ein Verzeichnis nicht erzeugt werden konnte
	 */
	public static class DirectoryCreationException extends IOException {

		public DirectoryCreationException(File directory) {
			super(directory.getPath());
		}

		public DirectoryCreationException(String message) {
			super(message);
		}
	}


	/**
	 * Observer for the copyTree overload with progress: rename methods map source names to target
	 * names, start and progress can refuse or cancel a file, and continueFileCopy is asked after
	 * each entry.
	 */
	public interface CopyProgressInterface {

		/**
		 * Start the file copy. If the method returns false this file is not copied
		 *
		 * @return continue operation
		 */
		boolean start(File source, File target);

		/**
		 * @param bytesRead progress of copy
		 * @return true if file copy should be continued otherwise false
		 */
		boolean progress(int bytesRead);

		String renameFile(String name);

		String renameDirectory(String name);

		boolean skipExistingFile(File file);

		boolean continueFileCopy();
	}

	/**
	 * Class for rolling files
	 */
	public static class RollingFiles implements Iterable<File> {

		private final File mDir;
		private final String mPrefix;
		private final String mSuffix;
		private final int mRadix;
		private final int mMaxFileSize;

		private RollingFiles(File dir, String prefix, String suffix, int radix, int maxFileSize) {
			this.mDir = dir;
			this.mPrefix = prefix;
			this.mSuffix = suffix;
			this.mRadix = radix;
			this.mMaxFileSize = maxFileSize;
		}

		public File getDir() {
			return mDir;
		}

		public String getPrefix() {
			return mPrefix;
		}

		public String getSuffix() {
			return mSuffix;
		}

		public int getRadix() {
			return mRadix;
		}

		public int getMaxFileSize() {
			return mMaxFileSize;
		}

		/**
		 * Example: prefix "log", suffix ".txt" and i = 3 give "log3.txt" in mDir.
		 */
		public File getFile(int i) {
			return new File(mDir, mPrefix + i + mSuffix);
		}

		public File getCurrentFile() {
			IntSet used = getFilesSet();
			int no = used.last(-1);
			// No numbered file yet: start with index 1.
			if (no < 1) {
				return getFile(1);
			} else {
				// Returns the lowest index from 1 up that is missing or below mMaxFileSize, so
				// gaps are filled before a new file is started. Example with max 100: file 1 at
				// 100 bytes, 2 missing, 3 at 100 bytes gives 2; if 1 to 3 are all full, 4.
				for (int i = 1; i <= no; i++) {
					final File file = getFile(i);
					if (!file.exists()) {
						return file;
					}
					if (file.length() < mMaxFileSize) {
						// current rolling-file is not full
						return file;
					}
				}
				return getFile(no + 1);
			}
		}

		private IntSet getFilesSet() {
			IntSet used = new IntSet();
			for (File f : listFiles(mDir)) {
				String name = f.getName();
				// Only names with both prefix and suffix whose middle parses in mRadix to a
				// positive number count; anything else in the directory is ignored.
				if (name.startsWith(mPrefix) && name.endsWith(mSuffix)) {
					int no = StringUtil.parseInt(name.substring(mPrefix.length(),
																name.length() - mSuffix.length()), mRadix, -1);
					if (no > 0) {
						used.add(no);
					}
				}
			}
			return used;
		}

		@Nonnull
		@Override
		public Iterator<File> iterator() {
			return new Iterator<File>() {

				// Snapshot taken when the iterator is made; files added later are not seen.
				private final IntSet mFilesSet = getFilesSet();
				int pos = 0;

				@Override
				public boolean hasNext() {
					return pos < mFilesSet.size();
				}

				@Override
				public File next() {
					// Past the end this returns null instead of throwing.
					if (!hasNext()) {
						return null;
					}
					return getFile(mFilesSet.getByIndex(pos++));
				}

				@Override
				public void remove() {
					delete(getFile(mFilesSet.getByIndex(pos)));
				}
			};
		}
	}

	/**
	 * Create a set of numbered <code>File</code>'s in a directory that persist over system startups.
	 * Useful to store rolling files that do not get deleted automatically.
	 *
	 * @param dir         the path to the files
	 * @param prefix      the prefix of the filename without an index
	 * @param suffix      the suffix of the filename that is appended after the index ( e.g. an extension )
	 * @param radix       the numeric-radix of the index, e.g. 10
	 * @param maxFileSize the max allowed file size. If a file reaches this size the next file is used
	 * @return a persistent collection of files that can be queried and iterated.
	 */
	@Nonnull
	public static RollingFiles rollingFiles(
			@Nonnull File dir, @Nonnull String prefix, @Nonnull String suffix, int radix, int maxFileSize) {
		return new RollingFiles(dir, prefix, suffix, radix, maxFileSize);
	}

	/**
	 * checks the start-mark of a file for equality with a byte array
	 *
	 * @param file          file to check
	 * @param expectedPrefix array to check
	 *
	 * @throws IllegalArgumentException if the start-mark array is empty
	 */
	public static boolean checkFileStartMark(@Nonnull File file,
											 @Nonnull byte[] expectedPrefix) throws IllegalArgumentException {
		// An empty prefix would match every file.
		if (expectedPrefix.length == 0) {
			throw new IllegalArgumentException("empty prefix");
		}
		byte[] buffer = new byte[expectedPrefix.length];
		try {
			FileInputStream fin = new FileInputStream(file);
			try {
				StreamUtil.readFully(fin, buffer);
			} finally {
				StreamUtil.close(fin);
			}
		} catch (IOException e) {
			// Any failure to open or read the file counts as no match.
			return false;
		}
		return Arrays.equals(expectedPrefix, buffer);
	}

	/**
	 * Saves an InputStream to filesystem
	 *
	 * @param in         input-stream to copy
	 * @param targetFile target-file
	 */
	public static boolean streamToFile(@Nullable InputStream in, @Nullable File targetFile) {
		return targetFile != null && streamToFile(in, targetFile.getPath());
	}

	/**
	 * Saves an InputStream to filesystem
	 *
	 * @param in         input-stream to copy
	 * @param targetFile target-filename
	 */
	public static boolean streamToFile(@Nullable InputStream in, @Nullable String targetFile) {
		// Both null checks return before the try, so in those cases the stream is left open. Past
		// them, in is closed on every path, also when the target cannot be opened.
		if (in == null) {
			return false;
		}
		if (targetFile == null) {
			return false;
		}
		try {
			// Creates or truncates the target; its parent directory must already exist.
			FileOutputStream fout = new FileOutputStream(targetFile);
			try {
				StreamUtil.copyStream(in, fout);
				return true;
			} catch (IOException io) {
				LOG.log(Level.WARNING, targetFile, io);
			} finally {
				StreamUtil.close(fout);
			}
		} catch (FileNotFoundException e) {
			LOG.log(Level.WARNING, targetFile, e);
		} finally {
			StreamUtil.close(in);
		}
		return false;
	}

	public static boolean equalContent(@Nonnull File f1, @Nonnull File f2) throws IOException {
		if (f1.isDirectory()) {
			// Holds the files already matched under f1. The second loop maps each file of f2 back
			// to f1 and fails on any that was not matched, so extra files in f2 make the trees
			// unequal. File equality compares path strings, so both loops must build paths the
			// same way.
			HashSet<File> checkedFiles = new HashSet<>();
			for (File f : files(f1)) {
				File targetFile = new File(f2, FileUtil.getRelative(f1, f));
				if (!targetFile.exists()) {
					return false;
				}
				if (!equalContent(f, targetFile, 8192)) {
					return false;
				}
				checkedFiles.add(f);
			}
			for (File f : files(f2)) {
				File targetFile = new File(f1, FileUtil.getRelative(f2, f));
				if (!checkedFiles.contains(targetFile)) {
					return false;
				}
				// files erfolgreich abgeglichen
			}
			return true;
		} else {
			return equalContent(f1, f2, 8192);
		}
	}

	public static boolean equalContent(
			@Nonnull File f1, @Nonnull File f2, int compareBufferSize) throws IOException {
		// ---- file versus file ----
		InputStream in1 = new FileInputStream(f1);
		try {
			// If f2 cannot be opened, the outer finally still closes in1.
			InputStream in2 = new FileInputStream(f2);
			try {
				return StreamUtil.equalContent(in1, in2, compareBufferSize);
			} finally {
				StreamUtil.close(in2);
			}
		} finally {
			StreamUtil.close(in1);
		}
	}

	public static boolean equalContent(
			@Nonnull File f1, @Nonnull InputStream in2) throws IOException {
		return equalContent(f1, in2, 8192);
	}

	/**
	 * compares content of a file and a stream
	 *
	 * @param f1                first file to compare
	 * @param in2               second stream to compare
	 * @param compareBufferSize byte count to keep in buffers. If compared content exceeds this value the
	 *                          content is loaded from the corresponding streams.
	 */
	public static boolean equalContent(
			@Nonnull File f1, @Nonnull InputStream in2, int compareBufferSize) throws IOException {
		// ---- file versus stream ----
		InputStream in1 = new FileInputStream(f1);
		try {
			return StreamUtil.equalContent(in1, in2, compareBufferSize);
		} finally {
			// This overload closes the caller's stream in2 as well.
			StreamUtil.close(in2);
			StreamUtil.close(in1);
		}
	}

	private static final String UP_PATTERN = ".." + File.separator;

	public static boolean isRelativePath(String path) {
		// Absolute means starting with the separator or having ':' at index 1, as in "C:\x"; the
		// drive-letter test applies on every platform.
		return !path.startsWith(File.separator)
					   && (path.length() < 2 || path.charAt(1) != ':');
	}

	/**
	 * @param parent base path to resolve relative paths to.
	 * @param path   the path to an absolute or relative file
	 * @return a new {@link File} @ the path fully resolved
	 */
	public static File toAbsolute(File parent, String path) {

		// Only ".." followed by the separator is resolved; a trailing ".." and "." segments stay
		// in the path. Each match moves the base one level above the part before it. Example with
		// '/': parent "/home/u" and "a/../b.txt" give "/home/u/b.txt"; "../x" gives "/home/x".
		int i = path.indexOf(UP_PATTERN);
		boolean isRel = isRelativePath(path);
		if (i >= 0) {
			do {
				if (isRel) {
					// getParentFile returns null above the root, and new File(null, path) then
					// keeps just path.
					parent = new File(parent, path.substring(0, i)).getParentFile();
				} else {
					parent = new File(path.substring(0, i)).getParentFile();
				}
				path = path.substring(i + UP_PATTERN.length());
				i = path.indexOf(UP_PATTERN);
			} while (i >= 0);
			return new File(parent, path);
		}

		if (isRel) {
			return new File(parent, path);
		}
		return new File(path);
	}

	/**
	 * Return a {@link LineIterator} for all lines in this file. In case the file is null or does not exist an empty
	 * {@link LineIterator} is returned.
	 *
	 * @param file to be used for this iterator. MUST be a file and not a directory.
	 * @return a {@link LineIterator} for all lines in <code>file</code>.
	 */
	public static LineIterator lines(@Nullable String file) {
		return lines(file, null);
	}

	@Nullable
	public static String firstLine(@Nullable Path path) {
		if (path == null) {
			return null;
		}
		// finish() in the finally releases the file even when only the first line is read.
		LineIterator iterator = lines(path.toFile(), null);
		try {
			if (iterator.hasNext()) {
				return iterator.next();
			}
			return null;
		} finally {
			iterator.finish();
		}
	}

	/**
	 * Return a {@link LineIterator} for all lines in this file. In case the file is null or does not exist an empty
	 * {@link LineIterator} is returned.
	 *
	 * @param file to be used for this iterator. MUST be a file and not a directory.
	 * @return a {@link LineIterator} for all lines in <code>file</code>.
	 */
	public static LineIterator lines(@Nullable File file) {
		return lines(file, null);

	}

	public static LineIterator lines(@Nullable String file, @Nullable String charset) {
		if (StringUtil.isEmpty(file)) {
			return LineIterator.EMPTY;
		} else {
			return lines(new File(file), charset);
		}
	}

	public static LineIterator lines(@Nullable File file, @Nullable String charset) {
		// Null or missing files give the shared empty iterator instead of failing.
		if (file == null || !file.exists()) {
			return LineIterator.EMPTY;
		} else {
			try {
				FileInputStream fin = new FileInputStream(file);
				// The file stream is closed through this callback, not here, so callers that stop
				// early should call finish(), as firstLine does.
				return StreamUtil.lines(fin, charset, () -> StreamUtil.close(fin));
			} catch (FileNotFoundException e) {
				return LineIterator.EMPTY;
			}
		}
	}

	public static LineIterator linesUTF8(@Nullable File file) {
		return lines(file, "UTF-8");
	}

	public static ArrayList<File> filesFromRoot(File file) {
		ArrayList<File> result = new ArrayList<>();
		while (file != null) {
			// Root first: "/a/b" gives "/", "/a", "/a/b"; a relative "a/b" gives "a", "a/b".
			result.addFirst(file);
			file = file.getParentFile();
		}
		return result;
	}

	public static PrintStream createFilePrintStream(@Nullable File file) {
		if (file == null) {
			// A null file gives a stream that discards output, so callers need no null check.
			return new PrintStream(StreamUtil.nullOutputStream());
		}
		BufferedOutputStream bos = new BufferedOutputStream(new LazyFileOutputStream(file));
		// Made without autoflush; flush or close it when done.
		return new PrintStream(bos);
	}

	public static PrintStream createFilePrintStream(@Nullable String file) {
		return StringUtil.isEmpty(file) ? new PrintStream(StreamUtil.nullOutputStream()) : createFilePrintStream(new File(file));
	}
}
