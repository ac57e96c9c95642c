/*
 * Adds jars and folders to the running JVM's system class path, builds new class loaders, and
 * lists classes and packages that loaders can see. Class path text is split into items on ';' or
 * newline. Each item goes through processClassPathItem, which expands include patterns and '!'
 * exclusions, then addFileEx, and finally addURLToSystemClassLoader, which reaches into the system
 * loader by reflection. exportSystemClassPathFile writes the current entries back out.
 * startWithExternal reads a table of contents and hands it to startWithExternalJars, which
 * downloads SHA-1 checked jars into a cache folder and calls a main method in a fresh
 * URLClassLoader, reporting each stage to an optional ProgressReporter.
 */
package ch.abacus.java;

import ch.abacus.java.annotation.Reviewed;
import ch.abacus.java.build.StartParamCollector;
import ch.abacus.java.io.BufferedOutputStream;
import ch.abacus.java.io.ByteArrayOutputStream;
import ch.abacus.java.io.ForkedOutputStream;
import ch.abacus.java.io.MessageDigestOutputStream;
import ch.abacus.java.net.URLUtil;
import ch.abacus.java.security.CryptUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@Reviewed("false positive")
public final class ClassLoaderUtil {
	/**
	 * Receives stage events from the startWithExternal methods, such as "downloading", "reading",
	 * "exception", "urlClassLoader", "loading", "starting", "noMainClass" and "started". data
	 * carries that stage's payload, for example the downloaded File, the list of local jar URLs,
	 * the arguments holder or an exception cause.
	 */
	public interface ProgressReporter {
		void progress(@Nonnull String type, @Nullable String name, @Nullable Object data);
	}

	/**
	 * Read once when the class is initialised; it decides whether info() prints anything.
	 */
	private static final boolean SHOW_LOADING_INFO = PropertiesUtil.getSystemPropertyBool("ch.abacus.show.classloader.info");
	private static final Lazy<Logger> LOG = ObjectUtil.lazy(LogUtil::getLogger);

	private ClassLoaderUtil() {}

	/**
	 * A path that does not exist only produces a warning on stderr, so callers never see a failure
	 * for it.
	 */
	public static void addItemToSystemClassLoader(@Nonnull String item) {
		File f = new File(item);
		if (f.exists()) {
			addFileToSystemClassLoader(f);
		} else {
			System.err.println("[WARNING] Item '" + item + "' does not exist");
		}
	}

	/**
	 * A file that cannot be turned into a URL is dropped after a stderr warning instead of failing
	 * the whole class path.
	 */
	public static void addFileToSystemClassLoader(@Nonnull File file) {
		try {
			addURLToSystemClassLoader(file.toURI().toURL());
		} catch (MalformedURLException e) {
			System.err.println("[WARNING] Cannot convert '" + file + "' to URL");
		}
	}

	private static void info(String s) {
		if (SHOW_LOADING_INFO) {
			System.err.println("[INFO] " + s);
		}
	}

	@SuppressWarnings("java:S3011") // reflection is used as a workaround
	public static void addURLToSystemClassLoader(@Nonnull URL url) {
		ClassLoader systemClassLoader = ClassLoader.getSystemClassLoader();

		// When the system loader is a URLClassLoader, a URL already on its list is skipped by URL
		// equality, so the same item can be added repeatedly without duplicates.
		if (systemClassLoader instanceof URLClassLoader classLoader) {
			for (URL ucl : classLoader.getURLs()) {
				if (url.equals(ucl)) {
					info(url + " is already on system classpath");
					return;
				}
			}

			info(url.toString());

			Class<?> clazz = URLClassLoader.class;

			try {
				// addURL is protected in URLClassLoader, so it is called reflectively after
				// setAccessible; any reflective failure is rethrown as a RuntimeException.
				Method method = clazz.getDeclaredMethod("addURL", URL.class);
				method.setAccessible(true);
				method.invoke(classLoader, url);
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		} else {
			Method m;
			try {
				// When the loader is not a URLClassLoader, the method is looked up on the loader's
				// concrete class, and there is no duplicate check on this branch.
				m = systemClassLoader.getClass().getDeclaredMethod("appendToClassPathForInstrumentation", String.class);
			} catch (NoSuchMethodException e) {
				throw ExceptionUtil.toUnchecked(e);
			}

			m.setAccessible(true);
			try {
				// The JDK 9+ loader takes a file path, not a URL; java.class.path is kept in step as
				// instrumentation does, so exportSystemClassPathFile lists the entry.
				String path = new File(url.toURI()).getPath();
				m.invoke(systemClassLoader, path);
				System.setProperty("java.class.path", System.getProperty("java.class.path") + File.pathSeparator + path);
			} catch (IllegalAccessException | InvocationTargetException | URISyntaxException e) {
				throw ExceptionUtil.toUnchecked(e);
			}
		}
	}

	/**
	 * Splits on ';' and '\n' and drops empty pieces without trimming. For example "a;;b\n c" gives
	 * ["a", "b", " c"]. The index i is kept outside the loop so the text after the last separator
	 * can be added at the end.
	 */
	public static List<String> splitLines(String text) {
		if (StringUtil.isEmpty(text)) return Collections.emptyList();

		ArrayList<String> result = new ArrayList<>();

		int iStart = 0;
		int i;
		for (i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == ';' || c == '\n') {
				if (iStart < i) result.add(text.substring(iStart, i));
				iStart = i + 1;
			}
		}

		if (iStart < i) result.add(text.substring(iStart, i));

		return result;
	}

	/**
	 * negativePositiveList is the item split on '!'. With length 1 there are no exclusions.
	 * Otherwise element 1 holds comma-separated patterns, which are matched against the file name
	 * only, not its path.
	 */
	private static void addFileEx(File file, String[] negativePositiveList) {
		if (negativePositiveList.length == 1)
			addFileToSystemClassLoader(file);
		else {
			String[] negativeList = negativePositiveList[1].split(",");

			if (negativeList.length == 0) return;

			// skip the file if any exclusion pattern matches
			for (String ns : negativeList) {
				if (FileUtil.matches(file.getName(), ns, OSUtil.isWindows()))
					return;
			}
			addFileToSystemClassLoader(file);
		}
	}

	/**
	 * Descends depth first into every subdirectory. A file is passed to addFileEx once for each
	 * include pattern it matches.
	 */
	private static void addRecursive(File path, String[] positiveList, String[] negativePositiveList) {
		for (File f : FileUtil.listFiles(path)) {
			if (f.isDirectory()) {
				addRecursive(f, positiveList, negativePositiveList);
				continue;
			}

			for (String ps : positiveList)
				if (FileUtil.matches(f.getName(), ps, OSUtil.isWindows()))
					addFileEx(f, negativePositiveList);
		}
	}

	/**
	 * Each piece from splitLines is processed on its own, so an unusable entry is skipped and the
	 * rest are still added.
	 */
	public static void addClassPathDefinition(String def) {
		if (StringUtil.is(def)) {
			List<String> jarItems = splitLines(def);
			for (String jarItem : jarItems) {
				processClassPathItem(jarItem);
			}
		}
	}

	public static void processClassPathItem(String jarItem) {
		if (StringUtil.isEmpty(jarItem)) return; // empty lines
		info(jarItem);

		// An item with more than one '!' splits into three or more parts and is ignored entirely.
		String[] incAndExc = jarItem.trim().split("!");
		if (incAndExc.length != 1 && incAndExc.length != 2) return;

		String[] positiveList = incAndExc[0].split(",");
		if (positiveList.length == 0) return;

		String root = positiveList[0];
		File fr = new File(root);

		// An existing path, whether a jar or a folder, is added as is, but it still passes through
		// the exclusion check in addFileEx.
		if (fr.exists()) {
			addFileEx(fr, incAndExc);
		} else {
			File frParent = fr.getParentFile();
			// A root ending in "**" makes every entry of the parent folder go through
			// addRecursive, which matches files against the whole positiveList, including the root
			// entry itself.
			boolean recursive = "**".equals(fr.getName());

			for (File f : FileUtil.listFiles(frParent)) {
				if (recursive) {
					addRecursive(f, positiveList, incAndExc);
				} else if (f.isFile()) {
					if (FileUtil.matches(f.getName(), fr.getName(), OSUtil.isWindows())) {
						addFileEx(f, incAndExc);
					} else {
						// The extra include patterns are tried only when the root's name pattern
						// fails, and they match files in the same parent folder. A file matching
						// several of them is passed on once per match.
						for (int ip = 1; ip < positiveList.length; ip++) {
							if (FileUtil.matches(f.getName(), positiveList[ip], OSUtil.isWindows())) {
								addFileEx(f, incAndExc);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Splits on the same two separators as splitLines, but byte by byte. This works because in
	 * UTF-8 neither separator byte can occur inside a multi-byte character. Empty pieces are
	 * dropped later by processClassPathItem.
	 */
	public static void processClassPathFile(File classPathFile) throws IOException {
		info(String.valueOf(classPathFile));

		try (InputStream in = new BufferedInputStream(new FileInputStream(classPathFile))) {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			for (int read = in.read(); read != -1; read = in.read())
				if (read == '\n' || read == ';') {
					processClassPathItem(bout.toString("utf-8"));
					bout.reset();
				} else
					bout.write(read);
			// Flushes the last item when the file does not end with a separator.
			if (!bout.isEmpty())
				processClassPathItem(bout.toString("utf-8"));
		}
	}

	/**
	 * Prints one file path per line, which processClassPathFile can read back since it also splits
	 * on newlines.
	 */
	public static void exportSystemClassPathFile(PrintStream out) {
		exportSystemClassPathFile(out, null);
	}

	public static void exportSystemClassPathFile(PrintStream out, @Nullable Acceptable<URL> filter) {
		// On JDK 9+ the system loader is no URLClassLoader; its entries are read from java.class.path.
		URL[] urls;
		if (ClassLoader.getSystemClassLoader() instanceof URLClassLoader classLoader) {
			urls = classLoader.getURLs();
		} else {
			List<URL> list = new ArrayList<>();
			// Entries added through the non-URLClassLoader branch of addURLToSystemClassLoader
			// show up here because that branch also appends them to java.class.path.
			for (String item : System.getProperty("java.class.path").split(File.pathSeparator)) {
				try {
					list.add(new File(item).toURI().toURL());
				} catch (MalformedURLException e) {
					throw ExceptionUtil.toUnchecked(e, item);
				}
			}
			urls = list.toArray(new URL[0]);
		}
		for (URL url : urls) {
			info(url.toString());

			if ((filter == null || filter.accept(url))) {
				try {
					// A URL that is not a valid file URI makes File(URI) fail, so the raw URL path
					// is printed instead; percent escapes in it are not decoded.
					out.println(new File(url.toURI()));
				} catch (URISyntaxException | IllegalArgumentException e) {
					out.println(new File(url.getFile()));
				}
			}
		}
	}

	public static void exportSystemClassPathFile(File file) throws IOException {
		exportSystemClassPathFile(file, null);
	}

	public static void exportSystemClassPathFile(File file, @Nullable Acceptable<URL> filter) throws IOException {
		// Closing the PrintStream in try-with-resources also flushes the buffered file stream.
		try (PrintStream out = new PrintStream(new BufferedOutputStream(new FileOutputStream(file)))) {
			exportSystemClassPathFile(out, filter);
		}
	}

	public static boolean isClassFile(@Nullable String name) {
		// Names under META-INF/, such as versioned copies in multi-release jars, are not counted
		// as classes.
		return name != null && name.endsWith(".class") && !name.startsWith("META-INF/");
	}

	public static boolean isInnerClassFile(@Nullable String name) {
		// A '$' anywhere in the name counts, including in folder parts.
		return name != null && name.endsWith(".class") && name.indexOf('$') >= 0;
	}

	/**
	 * For file: URLs, the directory resource's content is read as one entry name per line. Names
	 * ending in ".class" become class names, and names without a dot are treated as subpackages
	 * and searched recursively. Example: pkg "a.b" with the lines "C.class", "C$1.class" and "d"
	 * reports "a.b.C" and recurses into "a.b.d".
	 */
	public static void listClassesInPackage(String pkg, Handler<String> classNameHandler) {
		try {
			if (pkg == null) return;

			String searchPkg = pkg.replace('.', '/');

			Enumeration<URL> resources = Thread.currentThread().getContextClassLoader().getResources(searchPkg);
			// The dot is appended only after searchPkg is computed. An empty pkg stands for the
			// default package and gets no prefix dot.
			if (!pkg.isEmpty()) pkg = pkg + ".";

			while (resources.hasMoreElements()) {
				URL url = resources.nextElement();

				if ("file".equals(url.getProtocol())) {
					for (String line : StreamUtil.lines((InputStream)url.getContent())) {
						if (isClassFile(line)) {
							if (!isInnerClassFile(line)) {
								line = line.substring(0, line.length() - 6).trim();
								classNameHandler.handle(pkg + line);
							}
						} else if (!line.contains(".")) {
							listClassesInPackage(pkg + line, classNameHandler);
						}
					}
				} else if ("jar".equals(url.getProtocol())) {
					// A jar URL path looks like "file:/x.jar!/a/b"; the part before '!' locates
					// the jar file. Every entry whose name starts with searchPkg is reported,
					// including subpackages and any sibling package sharing the prefix. The lambda
					// returns true so the listing goes on through the whole jar.
					List<String> fileAndEntry = StringUtil.split(url.getPath(), '!');
					if (fileAndEntry.size() == 2) {
						URL fu = new URL(fileAndEntry.get(0));
						FileUtil.listZipEntries(new File(fu.getFile()), zipEntry -> {
							if (zipEntry.getName().startsWith(searchPkg) && isClassFile(zipEntry.getName()) && !isInnerClassFile(zipEntry.getName())) {
								String className = zipEntry.getName().substring(0, zipEntry.getName().length() - 6).replace('/', '.');
								classNameHandler.handle(className);
							}
							return true;
						});
					} else {
						LOG.get().warning("Unknown Jar Resource" + url);
					}
				} else LOG.get().warning("Unknown Java Resource: " + url);
			}
		} catch (IOException e) {
			throw ExceptionUtil.toUnchecked(e, pkg);
		}
	}

	@Nonnull
	public static String removeClassSuffix(@Nonnull String classId) {
		// 6 is the length of ".class"; ids without that suffix are returned unchanged.
		return classId.endsWith(".class") ? classId.substring(0, classId.length() - 6) : classId;
	}

	@Nonnull
	public static String classIdToClassName(String id) {
		if (StringUtil.isEmpty(id)) return "";
		// Only names accepted by isClassFile lose the suffix. For example "a/b/C.class" becomes
		// "a.b.C", while "META-INF/x.class" becomes "META-INF.x.class".
		if (isClassFile(id)) id = id.substring(0, id.length() - 6);
		return id.replace('/', '.');
	}

	/**
	 * Builds the file name relative to the class's package by prefixing each enclosing class's
	 * simple name with '$'. For example Outer.Inner gives "Outer$Inner.class".
	 */
	@Nonnull
	public static String getClassFileName(@Nonnull Class<?> cls) {
		StringBuilder sb = new StringBuilder(cls.getSimpleName());

		for (Class<?> enclosingClass = cls.getEnclosingClass(); enclosingClass != null;
			 enclosingClass = enclosingClass.getEnclosingClass()) {
			sb.insert(0, '$');
			sb.insert(0, enclosingClass.getSimpleName());
		}

		sb.append(".class");

		return sb.toString();
	}

	@Nonnull
	public static byte[] getClassBytes(@Nonnull Class<?> cls) {
		String classFileName = getClassFileName(cls);

		// Class.getResourceAsStream resolves a relative name against the class's own package,
		// which is why getClassFileName leaves the package out.
		InputStream in = cls.getResourceAsStream(classFileName);
		if (in == null) throw new RuntimeException("Cannot find: '" + cls.getName() + "'");

		try {
			return StreamUtil.loadFully(in);
		} catch (IOException e) {
			throw new RuntimeException("Cannot load: '" + cls.getName() + "'", e);
		}
	}

	/**
	 * Each entry of jars is "name hash", where hash is the hex SHA-1 of the jar. Missing jars are
	 * downloaded from baseURL into jarCacheFolder and jars already there are reused without
	 * rehashing. Any I/O failure stops the whole start with false. After the jars, mainClass, if
	 * given, is loaded and its main method is called.
	 */
	public static boolean startWithExternalJars(@Nullable String mainClass, String[] args,
												@Nonnull File jarCacheFolder, @Nonnull String baseURL,
												@Nonnull Collection<String> jars, @Nullable ProgressReporter progressReporter) {
		ArrayList<URL> localJars = new ArrayList<>();

		for (String line : jars) {
			String jar = StringUtil.leftOf(line, " ");
			try {
				// Without a space the hash is null, and it then never equals a digest, so
				// downloading that jar always fails.
				String hash = StringUtil.rightOf(line, " ", null);

				URL url = new URL(baseURL + "/" + jar);

				// The remote stream is opened before the cache check, so every jar must be
				// reachable at baseURL even when a local copy exists.
				try (InputStream in = new BufferedInputStream(url.openStream(), 512 * 1024)) {
					// Rejects names that would leave the cache folder.
					File localFile = resolveInFolder(jarCacheFolder, jar);

					if (!localFile.exists()) {
						LOG.get().info("downloading " + url);
						if (progressReporter != null) progressReporter.progress("downloading", url.toString(), null);

						FileUtil.mkdirsParent(localFile);

						// mdOut receives the copied bytes alongside the file, so the SHA-1 is
						// computed in the same pass as the download.
						MessageDigestOutputStream mdOut = new MessageDigestOutputStream(CryptUtil.getSHA1Digest());
						try (OutputStream out = new BufferedOutputStream(new ForkedOutputStream(new FileOutputStream(localFile), mdOut), 512 * 1024)) {
							StreamUtil.copyStream(in, out);
						} catch (IOException e) {
							// Deleting the partial file keeps a later start from taking it as a
							// valid cached jar.
							localFile.delete();
							throw e;
						}

						// The comparison is an exact string match against getHexDigest, so the
						// hash in the list must use the same letter case.
						if (!mdOut.getHexDigest().equals(hash)) {
							localFile.delete();
							throw new IOException("bad hash for '" + jar + "'");
						}

						LOG.get().info("downloaded " + StringUtil.sizeToString(localFile.length()));
						if (progressReporter != null) progressReporter.progress("downloading", url.toString(), localFile);
					}

					localJars.add(localFile.toURI().toURL());
				}
			} catch (IOException e) {
				LOG.get().log(Level.WARNING, baseURL + "/" + jar, e);
				if (progressReporter != null) progressReporter.progress("exception", baseURL + "/" + jar, e);
				return false;
			}
		}

		if (progressReporter != null) progressReporter.progress("urlClassLoader", "classPath", localJars);

		if (!StringUtil.isEmpty(mainClass)) {
			// The loader uses the default parent and is not closed, since the started program goes
			// on using its classes.
			URLClassLoader uc = new URLClassLoader(localJars.toArray(new URL[0]));

			if (progressReporter != null) progressReporter.progress("loading", mainClass, null);

			Class<?> mainCls;
			try {
				mainCls = uc.loadClass(mainClass);
			} catch (ClassNotFoundException e) {
				LOG.get().warning("Class not found: '" + mainClass + "'");
				if (progressReporter != null) progressReporter.progress("exception", "Class not found: '" + mainClass + "'", null);
				return false;
			}

			Method mainMethod;
			try {
				// getDeclaredMethod needs main to be declared in mainClass itself; an inherited
				// main is reported as missing.
				mainMethod = mainCls.getDeclaredMethod("main", String[].class);
			} catch (NoSuchMethodException e) {
				LOG.get().warning("No main method found in: '" + mainClass + "'");
				if (progressReporter != null)
					progressReporter.progress("exception", "No main method found in: '" + mainClass + "'", null);
				return false;
			}

			// The reporter gets this holder at the "starting" stage, and the arguments are read
			// from it only afterwards, so a reporter can replace them.
			Mutable<String[]> arguments = new Mutable<>(args);

			if (progressReporter != null) progressReporter.progress("starting", "main", arguments);

			try {
				// The cast to Object passes the array as the single String[] argument instead of
				// spreading it as varargs.
				mainMethod.invoke(null, (Object)arguments.get());
			} catch (IllegalAccessException e) {
				LOG.get().severe("Cannot access main in '" + mainClass + "'");
				if (progressReporter != null) progressReporter.progress("exception", "Cannot access main in '" + mainClass + "'", null);
				return false;
			} catch (InvocationTargetException e) {
				// The exception thrown by main itself is logged and reported, not the reflective
				// wrapper. Because main runs on this thread, true is returned only after it
				// returns.
				LOG.get().log(Level.WARNING, mainClass + "#main", e.getCause());
				if (progressReporter != null) progressReporter.progress("exception",  mainClass + "#main", e.getCause());
				return false;
			}
		} else {
			LOG.get().info("No main class provided");
			if (progressReporter != null) progressReporter.progress("noMainClass", null, null);
		}

		if (progressReporter != null) progressReporter.progress("started", null, null);

		return true;
	}

	/**
	 * Example: with folder "/c", the name "../x.jar" normalises to "/x.jar", which lies outside
	 * "/c" and is rejected. "" or "." resolves to the folder itself and is also rejected. The
	 * returned File is built from the unnormalised name.
	 */
	private static File resolveInFolder(@Nonnull File folder, @Nonnull String name) throws IOException {
		try {
			Path base = folder.toPath().toAbsolutePath().normalize();
			Path resolved = base.resolve(name).normalize();
			if (!resolved.startsWith(base) || resolved.equals(base)) {
				throw new IOException("invalid jar location '" + name + "'");
			}
		} catch (InvalidPathException e) {
			throw new IOException("invalid jar location '" + name + "'", e);
		}
		return new File(folder, name);
	}

	public static boolean startWithExternal(@Nullable String mainClass, String[] args,
											@Nonnull File jarCacheFolder, @Nonnull String baseURL,
											@Nonnull String tocFileName, @Nullable ProgressReporter progressReporter) {
		String appURL = baseURL + "/" + tocFileName;
		ArrayList<String> jarLocations = new ArrayList<>();

		// The cached table of contents is keyed by the SHA-1 of the full URL, so each server and
		// file name gets its own cache entry.
		File cachedTocFile = new File(jarCacheFolder, ".abaJarFileCache_" + CryptUtil.sha1String(appURL) + ".toc");
		String toc;
		// Once cached, the table of contents is always read from disk and not fetched again.
		if (cachedTocFile.exists()) {
			if (progressReporter != null) progressReporter.progress("reading", cachedTocFile.toString(), null);
			toc = FileUtil.readStringFromFileUTF8(cachedTocFile.getPath());
		} else {
			if (progressReporter != null) progressReporter.progress("downloading", appURL, null);
			try {
				toc = URLUtil.GET_utf8String(appURL);
			} catch (IOException e) {
				LOG.get().log(Level.SEVERE, appURL, e);
				return false;
			}
		}

		for (String line : StringUtil.lines(toc)) {
			// Blank lines and lines whose trimmed text starts with '#' are comments.
			if (StringUtil.isEmpty(line) || line.trim().startsWith("#")) continue;
			jarLocations.add(line);
		}

		if (startWithExternalJars(mainClass, args, jarCacheFolder, baseURL, jarLocations, progressReporter)) {
			// The table of contents is cached only after a successful start, so a list that failed
			// is fetched again next time.
			if (!cachedTocFile.exists()) {
				try {
					FileUtil.writeStringToFileUTF8(cachedTocFile.getPath(), toc);
				} catch (IOException e) {
					LOG.get().log(Level.WARNING, cachedTocFile.getAbsolutePath(), e);
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * Reads the package folder's resource as a name listing and keeps only direct entries ending
	 * in ".class", inner classes included. Everything from the last dot on is cut off. A missing
	 * resource gives an empty set.
	 */
	@Nonnull
	public static Set<String> findAllClassesUsingClassLoader(String packageName) {
		InputStream stream = ClassLoader.getSystemClassLoader().getResourceAsStream(packageName.replaceAll("[.]", "/"));
		if (stream == null) return Set.of();

		//noinspection IOResourceOpenedButNotSafelyClosed
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		return reader.lines()
				.filter(line -> line.endsWith(".class"))
				.map(line -> packageName + "." + line.substring(0, line.lastIndexOf('.')))
				.collect(Collectors.toSet());
	}

	@Nonnull
	public static Set<String> collectSubPackagesUsingClassLoader(String packageName, @Nonnull ClassLoader classLoader) {
		// Trailing dots are removed first, so "a.b." and "a.b" give the same result. Every listed
		// name without a dot counts as a subpackage.
		String pn = StringUtil.rightTrim(packageName, '.');

		InputStream stream = classLoader.getResourceAsStream(pn.replaceAll("[.]", "/"));
		if (stream == null) return Set.of();

		//noinspection IOResourceOpenedButNotSafelyClosed
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		return reader.lines()
				.filter(line -> !line.contains("."))
				.map(line -> pn + "." + line)
				.collect(Collectors.toSet());
	}

	/**
	 * Visits depth first, adding each package after its own subpackages.
	 */
	private static void collectSubPackages(String packageName, @Nonnull ClassLoader classLoader, Set<String> result) {
		ClassLoaderUtil.collectSubPackagesUsingClassLoader(packageName, classLoader).forEach(pkg -> {
			collectSubPackages(pkg, classLoader, result);
			result.add(pkg);
		});
	}

	/**
	 * The TreeSet returns the names sorted. The starting package itself is not included.
	 */
	@Nonnull
	public static Set<String> collectSubPackagesRecursiveUsingClassLoader(String packageName, @Nonnull ClassLoader classLoader) {
		TreeSet<String> result = new TreeSet<>();
		collectSubPackages(packageName, classLoader, result);
		return result;
	}

	/**
	 * Collects every path ending in ".jar" under each subDir, following links because all
	 * FileVisitOption values are passed. Walk or URL errors are rethrown unchecked. With a parent,
	 * an unnamed loader delegating to it is built; otherwise the default parent is used.
	 */
	@Nonnull
	public static ClassLoader createFrom(@Nonnull Path basePath, @Nonnull Set<String> subDirs, @Nullable ClassLoader parent) {
		ArrayList<URL> urls = new ArrayList<>();

		for (String subDir : subDirs) {
			Path subPath = basePath.resolve(subDir);

			try (Stream<Path> stream = Files.walk(subPath, FileVisitOption.values())) {
				stream.filter(p -> p.toString().endsWith(".jar")).forEach(p -> {
					try {
						urls.add(new URL(p.toUri().toString()));
					} catch (MalformedURLException e) {
						throw ExceptionUtil.toUnchecked(e, p.toUri().toString());
					}
				});
			} catch (IOException e) {
				throw ExceptionUtil.toUnchecked(e, subPath);
			}
		}

		URL[] classLoaderUrls = urls.toArray(new URL[0]);

		return (parent != null)
				? new URLClassLoader(null, classLoaderUrls, parent)
				: new URLClassLoader(classLoaderUrls);
	}

	@Nonnull
	public static ClassLoader createFromFiles(@Nonnull Path basePath, @Nonnull Set<Path> files, @Nullable ClassLoader parent) {
		ArrayList<URL> urls = new ArrayList<>();

		files.forEach(p -> {
			try {
				urls.add(new URL(p.toUri().toString()));
			} catch (MalformedURLException e) {
				throw ExceptionUtil.toUnchecked(e, p.toUri().toString());
			}
		});

		URL[] classLoaderUrls = urls.toArray(new URL[0]);

		return (parent != null)
				? new URLClassLoader(null, classLoaderUrls, parent)
				: new URLClassLoader(classLoaderUrls);
	}

	@SuppressWarnings("unused")
	@Nonnull
	public static ClassLoader createFromAbacService(@Nonnull Path abacPath, @Nonnull String serviceName, @Nullable ClassLoader parent) {
		// Reads "<service name in lower case>.conf" from system/wrapper, resolves the collected
		// parameters against the system folder, and builds a loader from the class path keyed by
		// the upper-case service name.
		Path systemDir = abacPath.resolve("system");
		Path wrapperDir = systemDir.resolve("wrapper");
		Path javaDir = abacPath.resolve("java");

		StartParamCollector.JavaStartParams params = StartParamCollector.createDefault();
		StartParamCollector.parseConfFile(wrapperDir.resolve(serviceName.toLowerCase() + ".conf"), params);
		StartParamCollector.resolve(systemDir, params);

		return createFromFiles(javaDir, params.classPathPaths(serviceName.toUpperCase()), parent);
	}
}
