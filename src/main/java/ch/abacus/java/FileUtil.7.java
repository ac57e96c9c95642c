package ch.abacus.java;
import ch.abacus.java.annotation.Reviewed;
import ch.abacus.java.annotation.TestOnly;
import ch.abacus.java.io.BufferedOutputStream;
import ch.abacus.java.io.ByteArrayOutputStream;
import ch.abacus.java.io.CountingOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOError;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.PasswordAuthentication;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@Reviewed("mk")
public final class FileUtil {

	private static final LinkOption[] NO_FOLLOW_LINKS = new LinkOption[] { LinkOption.NOFOLLOW_LINKS };

	private static final Logger LOG = Logger.getLogger(FileUtil.class.getName());

	private static final ArrayList<File> mTempFileToCleanup = new ArrayList<>();
	private static boolean mCheckForTempFileCleanup;

	static {
		Cleanups.onShutdown().add(() -> {
			ArrayList<File> files;
			synchronized (mTempFileToCleanup) {
				// The list is copied under the lock so that deletion runs without holding it.
				files = new ArrayList<>(mTempFileToCleanup);
			}
			if (!files.isEmpty()) {
				LOG.info("Cleaning up " + files.size() + " temp files.");
				for (File f : files) {
					if (f.isDirectory()) {
						// Content is removed first so the directory is empty when delete(f) runs.
						deleteContent(f);
					}
					delete(f);
				}
			}
		});
	}

	@Nonnull
	public static Path toRealPath(@Nonnull Path path) {
		Path absPath = path;
		try {
			// NOFOLLOW_LINKS keeps a trailing symlink unresolved. On failure the input is returned
			// unchanged, possibly still relative.
			absPath = path.toRealPath(NO_FOLLOW_LINKS);
		} catch (IOError | IOException e) {
			LogUtil.debugInfo("Unable to get real/canonical path for {}", path, e);
		}
		return absPath;
	}

	/**
	 * Return true to stop reading in the given direction. pos is the absolute file position of
	 * dataByte.
	 */
	public interface RangeLimiter {
		boolean accept(long pos, byte dataByte, boolean forward);
	}

	private static File cleanupCheck(File file) {
		// Files are registered only after cleanupAllTempFilesOnShutdown was called. null is passed
		// through unregistered.
		if (mCheckForTempFileCleanup && file != null) {
			synchronized (mTempFileToCleanup) {
				mTempFileToCleanup.add(file);
			}
		}
		return file;
	}

	@TestOnly
	public static void cleanupAllTempFilesOnShutdown() {
		mCheckForTempFileCleanup = true;
	}

	private static final String NETRC_MACHINE_TAG = "machine";
	private static final String NETRC_LOGIN_TAG = "login";
	private static final String NETRC_PASSWORD_TAG = "password";

	@Nullable
	public static PasswordAuthentication getCurlUserPwdFromNTFSStream(@Nullable File f) {
		if (f != null && f.exists()) {
			// The ':userpwd' suffix addresses an NTFS alternate data stream of f. The result is
			// null when f is missing or the stream is empty.
			String s = readStringFromFile(
			        new File(f.getParentFile(), f.getName() + ":userpwd"));
			if (StringUtil.isEmpty(s)) {
				return null;
			}
			return StringUtil.getCurlUserPwd(s);
		}
		return null;
	}

	public static void storeUserPwdToNTFSStream(@Nonnull File f, PasswordAuthentication passwordAuthentication) {
		File pwdStream = new File(f.getParentFile(), f.getName() + ":userpwd");
		try {
			// The main file gets only the user name, and the stream gets 'user:password'.
			writeStringToFile(f.getAbsolutePath(), passwordAuthentication.getUserName());
			writeStringToFile(pwdStream.getAbsolutePath(), passwordAuthentication.getUserName() + ":"
			        + new String(passwordAuthentication.getPassword()));
		} catch (IOException e) {
			throw ExceptionUtil.toUnchecked(e, pwdStream);
		}
	}

	@Nonnull
	public static Map<String, PasswordAuthentication> readNetrcFile(@Nullable File f) {
		final TreeMap<String, PasswordAuthentication> result = new TreeMap<>();
		if (f != null && f.exists()) {

			LineIterator li = FileUtil.lines(f);
			li.setAutoTrim(true);
			li.setSkipEmptyLines(true);
			li.setCloseStreamOnFinish(true);
			String machine = null;
			String login = null;
			String password = null;

			while (li.hasNext()) {
				String line = li.next();
				// The format is one tag per line. An entry is stored when the next machine line
				// appears and again at end of file. An entry without a login is dropped, and a
				// missing password becomes an empty array. With the TreeMap, a repeated machine
				// keeps its last entry.
				if (line.startsWith(NETRC_MACHINE_TAG)) {
					if (machine != null) {
						if (login != null) {
							result.put(machine,
							        new PasswordAuthentication(login,
							                (password != null) ? password.toCharArray()
							                        : ArrayUtil.EMPTY_CHAR_ARRAY));
						}
						login = null;
						password = null;
					}
					// The + 1 skips the single separator after the tag.
					machine = line.substring(NETRC_MACHINE_TAG.length() + 1).trim();
				} else if (line.startsWith(NETRC_LOGIN_TAG)) {
					login = line.substring(NETRC_LOGIN_TAG.length() + 1).trim();
				} else if (line.startsWith(NETRC_PASSWORD_TAG)) {
					password = line.substring(NETRC_PASSWORD_TAG.length() + 1).trim();
				}
			}
			if (machine != null && login != null) {
				result.put(machine,
				        new PasswordAuthentication(login,
				                (password != null) ? password.toCharArray() : ArrayUtil.EMPTY_CHAR_ARRAY));
			}

		}
		return result;
	}

	public static void writeNetrcFile(File f, Map<String, PasswordAuthentication> pwds) throws IOException {
		// Overwrites the file with the same one-tag-per-line layout that readNetrcFile parses. It
		// uses the platform charset and line separator.
		try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(f))) {
			for (Map.Entry<String, PasswordAuthentication> me : pwds.entrySet()) {
				out.write(NETRC_MACHINE_TAG.getBytes());
				out.write(" ".getBytes());
				out.write(me.getKey().getBytes());
				out.write(StringUtil.SYSTEM_LINE_SEPARATOR.getBytes());
				out.write(NETRC_LOGIN_TAG.getBytes());
				out.write(" ".getBytes());
				out.write(me.getValue().getUserName().getBytes());
				out.write(StringUtil.SYSTEM_LINE_SEPARATOR.getBytes());
				out.write(NETRC_PASSWORD_TAG.getBytes());
				out.write(" ".getBytes());
				out.write(new String(me.getValue().getPassword()).getBytes());
				out.write(StringUtil.SYSTEM_LINE_SEPARATOR.getBytes());
			}
		}
	}

	public static void requireExistingFile(@Nullable File file) throws IOException {
		// null raises NullPointerException. A missing path raises FileNotFoundException, and an
		// existing non-file raises a plain IOException.
		Objects.requireNonNull(file);
		if (!file.exists()) {
			throw new FileNotFoundException(file + " does not exist");
		}
		if (!file.isFile()) {
			throw new IOException(file + " is not a file");
		}
	}

	public static void prefixFilesByDateOrder(@Nonnull File dir, @Nullable String prefix, @Nullable String postfix,
	        boolean insertOriginalName) {
		File files[] = listFiles(dir);
		if (files.length > 0) {
			if (prefix == null) {
				prefix = "";
			}
			if (postfix == null) {
				postfix = "";
			}
			// Sorted oldest first. Numbers are zero-padded to the digit count of the file count,
			// so 120 files give 001 to 120.
			Arrays.sort(files, Comparator.comparing(File::lastModified));
			int count = 1;
			for (File f : files) {
				File newFile = new File(f.getParentFile(),
				        prefix + StringUtil.zeroPad(count, String.valueOf(files.length).length()) + "_"
				                + (insertOriginalName ? f.getName() : "") + postfix);
				if (!f.renameTo(newFile)) {
					LOG.info("Could not rename\n" + "    " + f + "\n" + "to  " + newFile);
				}
				// Advances even after a failed rename, so each number stays tied to its file's age
				// rank.
				count++;
			}

		}
	}

	public static FileTime latestFileModification(File dir) throws IOException {
		if (dir == null) {
			// A null dir yields the epoch.
			return FileTime.fromMillis(0);
		}
		BasicFileAttributes attributes = Files.readAttributes(dir.toPath(), BasicFileAttributes.class);
		if (attributes.isRegularFile()) {
			return attributes.lastModifiedTime();
		}

		// Starts from dir's own time. Directories count as well as files, through
		// preVisitDirectory.
		final MutableLong result = new MutableLong(dir.lastModified());
		Files.walkFileTree(dir.toPath(), new SimpleFileVisitor<Path>() {
			@Override
			@Nonnull
			public FileVisitResult preVisitDirectory(@Nonnull Path dir, @Nonnull BasicFileAttributes attrs) {
				return visitFile(dir, attrs);
			}

			@Override
			@Nonnull
			public FileVisitResult visitFile(@Nonnull Path file, @Nonnull BasicFileAttributes attrs) {
				result.setIfGreater(attrs.lastModifiedTime().toMillis());
				return FileVisitResult.CONTINUE;
			}
		});

		return FileTime.fromMillis(result.get());
	}

	public static long contentSize(Path directory) {
		return contentSize(directory, false);
	}

	public static long contentSize(Path directory, final boolean countByReading) {
		if (directory == null) {
			return 0;
		}

		// A single unreadable file yields 0.
		if (Files.isRegularFile(directory)) {
			try {
				if (countByReading) {
					try (InputStream in = Files.newInputStream(directory)) {
						CountingOutputStream countingOutputStream = new CountingOutputStream();
						StreamUtil.copyStream(in, countingOutputStream);
						return countingOutputStream.getWritten();
					}
				} else {
					return Files.size(directory);
				}
			} catch (IOException e) {
				// ignore
				return 0;
			}
		}

		final MutableLong size = new MutableLong();
		try {
			Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {
				@Override
				@Nonnull
				public FileVisitResult visitFile(@Nonnull Path file, @Nonnull BasicFileAttributes attrs) {
					if (countByReading) {
						try (InputStream in = Files.newInputStream(file)) {
							CountingOutputStream countingOutputStream = new CountingOutputStream();
							StreamUtil.copyStream(in, countingOutputStream);
							size.incrementNoOverflow(countingOutputStream.getWritten());
						} catch (IOException e) {
							// ignore
						}
					} else {
						size.incrementNoOverflow(attrs.size());
					}
					return FileVisitResult.CONTINUE;
				}
			});
		} catch (IOException e) {
			return 0L;
		}
		return size.get();
	}

	public static void backed(@Nonnull Throwing runner, File... files) {
		ArrayList<Pair<File, File>> backed = new ArrayList<>();
		if (files != null) {
			for (File file : files) {
				try {
					// Every backup is made before the runner starts. If one fails, the runner
					// never runs.
					backed.add(new Pair<>(file, FileUtil.backupCopy(file)));
				} catch (IOException e) {
					throw ExceptionUtil.toUnchecked(e, file);
				}
			}
		}
		try {
			runner.run();
		} catch (Exception e) {
			throw ExceptionUtil.toUnchecked(e);
		} finally {
			// Runs whether or not the runner failed, so each file is put back as it was before the
			// call. A file that had no backup is deleted, which removes whatever the runner
			// created.
			backed.forEach(p -> {
				if (p.getB() != null) {
					delete(p.getA());
					renameToOverwrite(p.getB(), p.getA());
				} else {
					delete(p.getA());
				}
			});
		}
	}

	public static boolean isEmptyDirectory(@Nullable File source) {
		if (source != null && source.exists()) {
			if (source.isFile()) {
				return false;
			}
			Path sourcePath = source.toPath();
			// With depth 1 the stream yields the directory itself first, then its direct children.
			try (Stream<Path> sp = Files.walk(sourcePath, 1)) {
				Iterator<Path> ip = sp.iterator();
				if (!ip.hasNext()) {
					return true;
				}
				Path firstPath = ip.next();
				if (firstPath.equals(sourcePath)) {
					// empty if nothing follows the directory itself
					return !ip.hasNext();
				}
				return false;
			} catch (IOException e) {
				return false;// not accessible
			}

		}
		// A null or missing source counts as empty, a regular file does not, and an unreadable
		// directory does not.
		return true;// source is not there
	}

	public static final class LinesRange implements RangeLimiter {

		private final int mLineRange;
		private int mBCount;
		private int mFCount;
		private long mFirstPos;
		private long mLastPos;
		private long mFirstScanPos = -1;

		public LinesRange(int lineRange) {
			this.mLineRange = lineRange;
		}

		@Override
		public boolean accept(final long pos, final byte dataByte, final boolean forward) {
			if (mFirstScanPos == -1) {
				mFirstScanPos = pos;
			}
			if (forward) {
				mLastPos = pos;
				if (dataByte == '\n') {
					mFCount++;
				}
				// The scan stops at the lineRange-th newline or after more than lineRange * 1000
				// bytes. With lineRange 3, that is 3 newlines or more than 3000 bytes past the
				// first scanned position. readPart keeps neither the newline nor the byte that
				// stopped the scan.
				return mFCount >= mLineRange || (pos - mFirstScanPos) > (mLineRange * 1000L);
			} else {
				// Ends up as the last position tested going backwards. That is the newline in
				// front of the first returned line, or 0 if none was hit.
				mFirstPos = pos;
				if (dataByte == '\n') {
					mBCount++;
				}
				return mBCount >= mLineRange || (mFirstScanPos - pos) > (mLineRange * 1000L);
			}
		}

		public int getBCount() {
			return mBCount;
		}

		public int getFCount() {
			return mFCount;
		}

		public int getLineRange() {
			return mLineRange;
		}

		public long getFirstPos() {
			return mFirstPos;
		}

		public long getLastPos() {
			return mLastPos;
		}

		public long getFirstScanPos() {
			return mFirstScanPos;
		}

	}

	/**
	 * @param offset negative values are treated as 0.
	 */
	@Nonnull
	public static ByteArrayOutputStream readPart(@Nonnull Path file, long offset, @Nullable RangeLimiter rangeLimiter) {
		final ByteArrayOutputStream result = new ByteArrayOutputStream();
		if (offset < 0) {
			offset = 0;
		}
		if (rangeLimiter == null) {
			rangeLimiter = FULL_RANGE;
		}
		try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "r")) {
			// The backward pass runs first and prepends bytes starting at offset - 1. The forward
			// pass then appends from offset, so the byte at offset belongs to the forward side.
			long readOffset = offset - 1;
			while (readOffset >= 0) {
				raf.seek(readOffset);
				byte dateByte = raf.readByte();
				// accept returning true stops the scan in that direction, and the byte it saw is
				// not added.
				if (rangeLimiter.accept(readOffset, dateByte, false)) {
					break;
				}
				result.insert(0, new byte[] { dateByte });
				readOffset--;
			}
			readOffset = offset;
			raf.seek(readOffset);

			while (readOffset < raf.length()) {
				byte dateByte = raf.readByte();
				if (rangeLimiter.accept(readOffset, dateByte, true)) {
					break;
				}
				result.writeByte(dateByte);
				readOffset++;
			}
		} catch (IOException e) {
			// ignore
		}
		return result;
	}

	public static final RangeLimiter FULL_RANGE = (final long pos, final byte dataByte, final boolean forward) -> true;

	@Nonnull
	public static String extractInfoLines(@Nonnull Path file, long offset, int lineRange) {
		if (offset < 0 || lineRange < 1) {
			return "";
		}
		final StringBuilder result = new StringBuilder();
		final LinesRange lr = new LinesRange(lineRange);
		List<String> lines = readPart(file, offset, lr).linesAsList();
		// With lineRange 1, offset 10 and the preceding newline at 6, the line starts at 7 and
		// offsetCount is 4. This pads 3 dots before the '^' under column 3.
		final MutableInt offsetCount = new MutableInt(IntUtil.asInt(offset - lr.getFirstPos()));
		final Once showPos = new Once(() -> result.append(StringUtil.pad(".", (offsetCount.get() - 1))
				.append("^").append('\n')));
		lines.forEach(line -> {
			result.append(line).append('\n');
			// Each line uses len + 1 characters, which counts the stripped newline. The marker
			// goes under the first line whose span passes the remaining count. Once keeps it from
			// being printed twice.
			if (offsetCount.get() - (line.length() + 1) < 0) {
				// mark the offset position below its line
				showPos.run();
			}
			offsetCount.decrement(line.length() + 1);

		});
		return result.toString();
	}

	@Nonnull
	public static List<String> loadStringListFile(File listFile) {
		LOG.info("Loading '" + listFile + "'");
		ArrayList<String> result = new ArrayList<>();
		for (String line : FileUtil.linesUTF8(listFile)) {
			if (StringUtil.isEmpty(line)) {
				continue;
			}
			line = StringUtil.trim(line);
			// Lines are trimmed first, so an indented '#' line is skipped too.
			if (!line.startsWith("#")) {
				result.add(line);
			}
		}
		if (result.isEmpty()) {
			LOG.warning("No mappings in '" + listFile + "' found. Jetty will not find any service.");
		}
		return result;
	}

	/**
	 * use with care
	 */
	public static String resolveRelatives(String relPath) {
		List<String> segments = StringUtil.split(relPath, '/');
		// Iterates from the end so removals do not shift unvisited indices. '..' removes itself
		// and the segment before it, so 'a/./b/../c' gives 'a/c'.
		for (int i = segments.size() - 1; i >= 0; i--) {
			String segment = segments.get(i);
			if (".".equals(segment)) {
				segments.remove(i);
			} else if ("..".equals(segment)) {
				segments.remove(i--);
				// A leading '..' has nothing to cancel, so the input is returned as is.
				if (i < 0) {
					// undefined result
					return relPath;
				} else {
					segments.remove(i);
				}
			}
		}
		return CollectionUtil.toString(segments, null, "/", null);
	}

	@Nonnull
	public static String getRelative(@Nullable Path parent, @Nullable Path child) {
		StringBuilder result = new StringBuilder();
		if (child != null) {
			// Prepends the segments of child until parent is reached, joined with '/' on every
			// platform. If parent is not an ancestor, all segments up to the root are returned. A
			// null child, or one equal to parent, gives "".
			do {
				if (child.equals(parent)) {
					break;
				}
				if (result.isEmpty()) {
					result.append(lastSegment(child));
				} else {
					result.insert(0, '/');
					result.insert(0, lastSegment(child));
				}
				child = child.getParent();
			} while (child != null);
		}
		return result.toString();
	}

	@FunctionalInterface
	public interface EqualPath {

		boolean pathEquals(Path first, Path second) throws IOException;
	}

	public static final EqualPath DEFAULT_EQUALS = (p, o) -> {
		// Any two directories count as equal here, because their contents are compared by the
		// walk. Entries that are neither directories nor regular files always count as equal.
		if (Files.isDirectory(p)) {
			return Files.isDirectory(o);
		}
		if (Files.isRegularFile(p)) {
			if (!Files.exists(o) || !Files.isRegularFile(o)) {
				return false;
			}
			return equalContent(p.toFile(), o.toFile());
		}
		// links or others... not compared
		return true;
	};

	public static final EqualPath DEFAULT_EQUAL_SIZE_ONLY = (p, o) -> {
		if (Files.isDirectory(p)) {
			return Files.isDirectory(o);
		}
		if (Files.isRegularFile(p)) {
			if (!Files.exists(o) || !Files.isRegularFile(o)) {
				return false;
			}
			return Files.size(p) == Files.size(o);
		}
		// links or others... not compared
		return true;
	};

	public static void walkFileTreeDiff(@Nonnull Path src, @Nonnull Path dst, @Nonnull FileVisitor<Path> visitor)
	        throws IOException {
		walkFileTreeDiff(src, dst, visitor, Set.of(), DEFAULT_EQUALS);
	}

	/**
	 * src is used to determine candidates for deletion. So this method also reports target files that are not in src.
	 * 
	 * @param dst    typically the target but could be anything that is traversable
	 * @param src    must always be a directory that can be traversed.
	 * @param excluded directories and files in that list will be ignored (for example if they are mounted volumes and
	 *               so on)
	 * @param equal  can be used to control which file should be assumed equal. This can be used among others to compare
	 *               the files by modification times if the paths are not local and no changes to the source and target
	 *               path are allowed or possible. However be warned that a check of modification is not very good. It
	 *               could just be a different copy of it somewhere with the same modification date.
	 */
	public static void walkFileTreeDiff(@Nonnull final Path src, @Nonnull final Path dst,
	        @Nonnull final FileVisitor<Path> visitor, @Nonnull Set<Path> excluded, @Nonnull EqualPath equal)
	        throws IOException {
		// Holds, for each source directory currently open, the relative paths already seen in it.
		// postVisitDirectory pops that set to skip those names when listing the target, so it
		// reports only target entries missing from src. A push happens only when preVisitDirectory
		// returns CONTINUE, which keeps it balanced with the pop.
		Stack<Set<Path>> pathStack = new Stack<>();

		Files.walkFileTree(src, new FileVisitor<Path>() {

			@Override
			@Nonnull
			public FileVisitResult preVisitDirectory(@Nonnull Path dir, @Nonnull BasicFileAttributes attrs)
			        throws IOException {
				if (excluded.contains(dir)) {
					return FileVisitResult.SKIP_SUBTREE;
				}
				Path relPath = src.relativize(dir);
				if (excluded.contains(relPath)) {
					return FileVisitResult.SKIP_SUBTREE;
				}

				Path targetDir = dst.resolve(relPath);
				if (excluded.contains(targetDir)) {
					return FileVisitResult.SKIP_SUBTREE;
				}

				// A directory that differs from its target is reported as a whole through
				// preVisitDirectory and then postVisitDirectory with a null exception. Its subtree
				// is never walked, so the visitor sees no entries below it.
				if (!equal.pathEquals(dir, targetDir)) {
					FileVisitResult res = visitor.preVisitDirectory(dir, attrs);
					if (res == FileVisitResult.TERMINATE) {
						return res;
					}
					if (res != FileVisitResult.SKIP_SUBTREE) {
						res = visitor.postVisitDirectory(dir, null);
						if (res == FileVisitResult.TERMINATE) {
							return res;
						}
					}
					return FileVisitResult.SKIP_SUBTREE;
				}
				// The root is pushed but never recorded, because it has no entry in any parent
				// set.
				if (!src.equals(dir)) {
					Path rel = src.relativize(dir);
					pathStack.peek().add(rel);
				}
				pathStack.push(new HashSet<>());
				return FileVisitResult.CONTINUE;
			}

			@Override
			@Nonnull
			public FileVisitResult visitFile(@Nonnull Path file, @Nonnull BasicFileAttributes attrs) throws IOException {
				if (excluded.contains(file)) {
					return FileVisitResult.CONTINUE;
				}
				Path rel = src.relativize(file);
				if (excluded.contains(rel)) {
					return FileVisitResult.CONTINUE;
				}
				// Recorded before the target exclusion check, so an excluded target file is also
				// kept out of the target-only listing.
				pathStack.peek().add(rel);
				Path targetFile = dst.resolve(rel);
				if (excluded.contains(targetFile)) {
					return FileVisitResult.CONTINUE;
				}
				if (!equal.pathEquals(file, targetFile)) {
					return visitor.visitFile(file, attrs);
				}
				return FileVisitResult.CONTINUE;
			}

			@Override
			@Nonnull
			public FileVisitResult visitFileFailed(Path file, @Nonnull IOException exc) throws IOException {
				return visitor.visitFileFailed(file, exc);
			}

			@Override
			@Nonnull
			public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
				if (excluded.contains(dir)) {
					return FileVisitResult.CONTINUE;
				}
				Path rel = src.relativize(dir);
				if (excluded.contains(rel)) {
					return FileVisitResult.CONTINUE;
				}

				Path targetDir = dst.resolve(rel);
				if (excluded.contains(targetDir)) {
					return FileVisitResult.CONTINUE;
				}

				Mutable<FileVisitResult> result = new Mutable<>(FileVisitResult.CONTINUE);
				Set<Path> currentDirFiles = pathStack.pop();
				// custom walkFileTree for target. We do not want to walk the dirs that are in src
				// already walked.
				try (Stream<Path> sp = Files.list(targetDir)) {
					sp.filter(p -> {
						if (excluded.contains(p)) {
							return false;
						}
						// exclude equal paths in source and target. They have been used by current dir
						// iteration already
						Path relInList = dst.relativize(p);
						if (excluded.contains(relInList)) {
							return false;
						}
						return !currentDirFiles.contains(relInList);
					}).forEach(p -> {
						try {
							if (Files.isDirectory(p)) {
								FileVisitResult res = visitor.preVisitDirectory(p,
								        Files.readAttributes(p, BasicFileAttributes.class));
								if (res == FileVisitResult.TERMINATE || res == FileVisitResult.SKIP_SIBLINGS) {
									result.set(res);
									// forEach cannot return a FileVisitResult, so the walk is left
									// by throwing. SKIP_SIBLINGS from visitFile stops the listing
									// without setting a result, so the walk continues with
									// CONTINUE.
									ControlFlowBreakRuntimeException.throwIt();
								}
								if (res != FileVisitResult.SKIP_SUBTREE) {
									res = visitor.postVisitDirectory(p, null);
									if (res == FileVisitResult.TERMINATE) {
										result.set(res);
										ControlFlowBreakRuntimeException.throwIt();
									}
								}
							} else {
								FileVisitResult res = visitor.visitFile(p,
								        Files.readAttributes(p, BasicFileAttributes.class));
								if (res == FileVisitResult.SKIP_SIBLINGS) {
									ControlFlowBreakRuntimeException.throwIt();
								} else if (res == FileVisitResult.TERMINATE) {
									result.set(res);
									ControlFlowBreakRuntimeException.throwIt();
								}
							}
						} catch (IOException e) {
							// The lambda cannot throw a checked IOException, so it is wrapped.
							throw ExceptionUtil.toUnchecked(e, p);
						}
					});
				} catch (ControlFlowBreakRuntimeException e) {
					return result.onNull(FileVisitResult.CONTINUE);
				}
				return FileVisitResult.CONTINUE;
			}

		});
	}

	private static final Map<String, ?> FS_CREATE_MAP = Map.of("create", true);
	private static final Map<String, ?> FS_NO_CREATE_MAP = Map.of("create", false);

}
