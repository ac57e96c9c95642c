/*
 * Static build helpers for CI and IDE runs. Env names the environment variables that the isSet,
 * isOn and get readers look up. Other groups of methods run svn, strip .svn folders, sign jars
 * through a remote signer (the HTTP client path or a curl path) and scan archives for Maven
 * artifacts that contain matching classes. Others verify ATK ini checksums, download CI workspace
 * artifacts and find the IDE project from the classpath. main exposes find, sign and rmrf on the
 * command line. The only shared state is the out and err streams and the constants, all fixed
 * during class initialisation.
 */
package ch.abacus.java.build;

import ch.abacus.java.ArrayUtil;
import ch.abacus.java.Base64Coder;
import ch.abacus.java.CollectionUtil;
import ch.abacus.java.ExceptionUtil;
import ch.abacus.java.FileUtil;
import ch.abacus.java.HexUtil;
import ch.abacus.java.IDEUtil;
import ch.abacus.java.IntUtil;
import ch.abacus.java.LogUtil;
import ch.abacus.java.MutableBoolean;
import ch.abacus.java.OSUtil;
import ch.abacus.java.ObjectUtil;
import ch.abacus.java.StreamUtil;
import ch.abacus.java.StringUtil;
import ch.abacus.java.SystemUtil;
import ch.abacus.java.annotation.Reviewed;
import ch.abacus.java.io.AsynchronousStreamCopy;
import ch.abacus.java.io.IniFile;
import ch.abacus.java.io.StringInputStream;
import ch.abacus.java.net.WebRuntimeException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.logging.LogManager;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@Reviewed("mx")
public final class BuildUtil {
	public static final int BASE_HOTFIX_UPDATE_VERSION = 9;
	public static final int NO_HOTFIX_UPDATE_VERSION = 0;
	public static final int BASE_BUILD_VERSION = 9999;
	public static final String SNAPSHOT = "SNAPSHOT";
	public static final String SIGNED_PREFIX = "signed_";

	public static final String ULC_CLIENT_JAR_NAME = "atk_ulc_client";
	public static final String ABACUS_CI = "https://ci.example";
	public static final Path IDEA_DEFAULT_CLASSES_REL_PATH = Path.of("target", "classes");
	public static final Path IDEA_DEFAULT_SRC_JAVA = Path.of("src", "main", "java");
	public static final Path IDEA_DEFAULT_TEST_JAVA = Path.of("src", "test", "java");
	public static final Path IDEA_DEFAULT_TEST_RES = Path.of("src", "test", "resources");

	/**
	 * Mutable public streams for build output, assigned once by the static block below.
	 */
	public static PrintStream out;
	public static PrintStream err;

	static {
		// Inside a Jenkins build, or when the ch.abacus.null.build.out system property is set,
		// both streams discard everything instead of using the process console.
		if (isInJenkinsBuild() || System.getProperty("ch.abacus.null.build.out") != null) {
			out = new PrintStream(StreamUtil.nullOutputStream());
			err = new PrintStream(StreamUtil.nullOutputStream());
		} else {
			out = System.out;
			err = System.err;
		}
	}

	/**
	 * svn runs through cmd.exe /c on Windows and directly on Unix; svn() appends the subcommand
	 * and parameters to a copy of one of these arrays.
	 */
	private static final String[] SVN_CMD_WIN = {"cmd.exe", "/c", "svn"};
	private static final String[] SVN_CMD_UX = {"svn"};

	/**
	 * TRUE when running in a junit run.
	 */
	public static final BooleanSupplier IN_JUNIT_RUN = ObjectUtil.lazyBool(() -> {
		// Reports true when JUnitCore appears anywhere in the current call stack, so it depends on
		// running under that runner class.
		StackTraceElement[] stes = ExceptionUtil.getStackTrace();
		for (StackTraceElement ste : stes) {
			if (ste.getClassName().equals("org.junit.runner.JUnitCore")) {
				return true;
			}
		}
		return false;
	});

	/**
	 * The signer endpoint comes from the ABABUILD_SIGNER environment property, else the
	 * ch.abacus.jar.signer.base system property, else the built-in default.
	 */
	public static final String ABA_SIGNER_BASE = SystemUtil
			.getEnvironmentProperty("ABABUILD_SIGNER", System
					.getProperty("ch.abacus.jar.signer.base",
							"https://signer.build.example:8009"));

	private BuildUtil() {
	}

	/**
	 * Environment variable names read by isSet, isOn and get; a constant looks up its own name
	 * unless it was given an alternative name.
	 */
	public enum Env {
		/**
		 * getEnvName returns "_" for this constant, not "_JDK11".
		 */
		_JDK11("_"),

		ABABUILD_ABACI_URL,
		ABABUILD_API_URL,
		ABABUILD_CLOUD_URL,
		ABABUILD_FLATTEN,
		ABABUILD_HOME,
		ABABUILD_HOST_ARCHITECTURE,
		ABABUILD_HOST_NAME,
		ABABUILD_HOST_PA,
		ABABUILD_HOST_PLATFORM,
		ABABUILD_NEXUS_URL,
		ABABUILD_SVN_URL,
		ABACUS_CI,
		ANDROID_HOME,
		ARTIFACT_REPO,
		ARTIFACT_REPOPATH,
		BASH_ENV,
		Branch,
		BUILD_CAUSE,
		BUILD_CAUSE_UPSTREAMTRIGGER,
		BUILD_DISPLAY_NAME,
		BUILD_FINAL,
		BUILD_FULLBASEVERSION,
		BUILD_ID,
		BUILD_NUMBER,
		BUILD_REQUESTOR,
		BUILD_SVN_BRANCH,
		BUILD_SVN_RO_URL,
		BUILD_SVN_URL,
		BUILD_TAG,
		BUILD_URL,
		BUILD_VERSION,
		BUILD_VERSION_ACT_REV,
		BUILD_VERSION_BUILD,
		BUILD_VERSION_CDDATE,
		BUILD_VERSION_MAJOR,
		BUILD_VERSION_MINOR,
		BUILD_VERSION_MVN,
		SNAPSHOT,
		BUILD_VERSION_PATCHDATE,
		BUILD_VERSION_RELEASE,
		BUILD_VERSION_VERSIONPREFIX,
		BuildProperties,
		DBUS_SESSION_BUS_ADDRESS,
		EDITOR,
		ELR_BASE,
		EXECUTOR_NUMBER,
		HOME,
		HUDSON_HOME,
		HUDSON_SERVER_COOKIE,
		HUDSON_URL,
		JAVA_HOME,
		JENKINS_HOME,
		JENKINS_SERVER_COOKIE,
		JENKINS_URL,
		JOB_BASE_NAME,
		JOB_NAME,
		JOB_URL,
		LANG,
		LD_LIBRARY_PATH,
		LOGNAME,
		MOTD_SHOWN,
		NODE_LABELS,
		java11,
		linux,
		uglify,
		v2022,
		NODE_NAME,
		OLDPWD,
		PartialBuild,
		M,
		PATH,
		PWD,
		REQ_PATH,
		ROOT_BUILD_CAUSE,
		ROOT_BUILD_CAUSE_MANUALTRIGGER,
		RUN_ARTIFACTS_DISPLAY_URL,
		RUN_CHANGES_DISPLAY_URL,
		RUN_DISPLAY_URL,
		RUN_TESTS_DISPLAY_URL,
		SHELL,
		SHLVL,
		SSH_CLIENT,
		SSH_CONNECTION,
		USER,
		WORKSPACE,
		XDG_RUNTIME_DIR,
		XDG_SESSION_CLASS,
		XDG_SESSION_ID,
		XDG_SESSION_TYPE,
		;

		private final String mAltName;

		Env() {
			mAltName = null;
		}

		Env(String altName) {
			mAltName = altName;
		}

		public boolean isAltNameAvailable() {
			return mAltName != null;
		}

		public String getEnvName() {
			return isAltNameAvailable() ? mAltName : name();
		}
	}

	/**
	 * Liefert das zuletzt bekannte CDRelease (sortiert nach Jahr, CD-Nummer und Branch).
	 *
	 * @return das zuletzt bekannte CDRelease
	 */
	public static CDRelease getLatestKnownCDRelease() {
		// values() returns a fresh array, so sorting it leaves the enum untouched; the comparator
		// orders by year, then CD number, then branch, and the last element is the newest. An enum
		// with no constants would make the index below throw ArrayIndexOutOfBoundsException.
		CDRelease[] cdReleases = CDRelease.values();
		Arrays.sort(cdReleases, (o1, o2) -> {
			int res = IntUtil.signum(o1.getYear() - o2.getYear());
			if (res == 0) {
				res = IntUtil.signum(o1.getCDNr() - o2.getCDNr());
			}
			if (res == 0) {
				res = IntUtil.signum(o1.getBranch() - o2.getBranch());
			}
			return res;
		});

		return cdReleases[cdReleases.length - 1];
	}

	public static boolean isSet(Env env) {
		return env != null && SystemUtil.getEnvironment().containsKey(env.getEnvName());
	}

	public static boolean isOn(Env env) {
		// True only when the variable is present and StringUtil.parseBoolean accepts its value; a
		// null env gives false.
		return env != null && StringUtil.parseBoolean(SystemUtil.getEnvironment().getProperty(env.getEnvName()));
	}

	public static boolean isInJenkinsBuild() {
		return isSet(Env.JENKINS_HOME);
	}

	public static String get(Env env, String defaultValue) {
		if (env == null) {
			return defaultValue;
		}
		// A missing variable yields defaultValue, and a null env also yields defaultValue instead
		// of failing.
		String result = SystemUtil.getEnvironment().getProperty(env.getEnvName(), defaultValue);
		return result == null ? defaultValue : result;
	}

	@Nonnull
	public static String get(@Nonnull Env env) {
		// Unlike the two-argument get, a missing variable throws IllegalArgumentException naming
		// the variable.
		String result = SystemUtil.getEnvironment().getProperty(env.getEnvName());
		if (result == null) {
			throw new IllegalArgumentException("Env." + env.getEnvName() + " is not available.");
		}
		return result;
	}

	public static String getBuildModuleName() {
		// Throws when the M variable is not set.
		return get(Env.M);
	}

	/**
	 * Returns true when {@link Env#BUILD_VERSION} is set and matches the pattern "_r*_".
	 */
	public static boolean isRBranchBuild() {
		return isSet(Env.BUILD_VERSION) && StringUtil.strLike(get(Env.BUILD_VERSION), "_r*_", false);
	}

	public static String getBuildYear() {
		return get(Env.BUILD_VERSION_MAJOR);
	}

	public static int getBuildYear(int defaultYear) {
		// The default year is used both when BUILD_VERSION_MAJOR is unset and as the fallback
		// passed to parseInt.
		return StringUtil.parseInt(get(Env.BUILD_VERSION_MAJOR, String.valueOf(defaultYear)), defaultYear);
	}

	public static int getBuildVersionMinor(int defaultVersion) {
		return StringUtil.parseInt(get(Env.BUILD_VERSION_MINOR, String.valueOf(defaultVersion)), defaultVersion);
	}

	public static boolean isTrunkBuild() {
		// Compares the Branch variable case-insensitively; an unset variable becomes "" and gives
		// false.
		return "trunk".equalsIgnoreCase(get(Env.Branch, ""));
	}

	public static void svn(@Nullable String command, String... params) {
		Runtime r = Runtime.getRuntime();
		try {
			Process p;
			if (OSUtil.isWindows()) {
				// An empty or null command is left out, so the call becomes "svn <params>";
				// otherwise it is "svn <command> <params>".
				p = r.exec(ArrayUtil.append(StringUtil.isEmpty(command) ? SVN_CMD_WIN : ArrayUtil.append(SVN_CMD_WIN, command), params));
			} else if (OSUtil.isUnixDerivate()) {
				p = r.exec(ArrayUtil.append(StringUtil.isEmpty(command) ? SVN_CMD_UX : ArrayUtil.append(SVN_CMD_UX, command), params));
			} else {
				throw new UnsupportedOperationException("Unsupported OS");
			}
			// Process output is copied to the console with a "[SVN] " prefix while waitFor blocks;
			// a nonzero exit code becomes a RuntimeException, and IOException or interruption is
			// rethrown unchecked.
			AsynchronousStreamCopy.toConsole(p, "[SVN] ");
			int exitCode = p.waitFor();
			if (exitCode != 0) {
				throw new RuntimeException("svn command failed: " + exitCode);
			}
		} catch (IOException | InterruptedException e) {
			throw ExceptionUtil.toUnchecked(e);
		}
	}

	public static void unSvn(@Nonnull Path path) throws IOException {
		// A .svn directory is deleted in preVisitDirectory, and SKIP_SUBTREE keeps the walker from
		// descending into the folder it just removed; other directories are walked normally.
		Files.walkFileTree(path, new SimpleFileVisitor<>() {
			@Override
			@Nonnull
			public FileVisitResult preVisitDirectory(@Nonnull Path dir, @Nonnull BasicFileAttributes attrs) {
				if (dir.getFileName().toString().equals(".svn")) {
					FileUtil.deleteRecursive(dir.toFile());
					return FileVisitResult.SKIP_SUBTREE;
				}
				return FileVisitResult.CONTINUE;
			}
		});
	}

	public static void signAbaClientJarCURL(File unsignedFile, File target) {
		// An existing target is deleted first, so the target holds only what the curl output
		// writes.
		if (target.exists()) {
			FileUtil.delete(target);
		}
		ProcessBuilder pb = new ProcessBuilder();
		if (OSUtil.isWindows()) {
			pb.command("cmd", "/c");
		} else if (OSUtil.isLinux() || OSUtil.isMac()) {
			// bash runs the script '"$@" > "$0"' with the target path as $0 and the curl arguments
			// added below as $@. The curl response therefore lands in the target file without the
			// shell splitting any argument.
			pb.command("bash", "-c", "\"$@\" > \"$0\"", target.getAbsolutePath());
		} else {
			throw new IllegalStateException("OS '" + OSUtil.getOSName() + "' is not supported!");
		}

		String sha1;
		try {
			sha1 = FileUtil.sha1(unsignedFile);
		} catch (IOException e) {
			throw ExceptionUtil.toUnchecked(e, unsignedFile);
		}

		// Both branches above leave pb.command() as a mutable list, so curl and its arguments are
		// appended after the shell prefix.
		pb.command().addAll(List.of("curl", ABA_SIGNER_BASE));

		if (OSUtil.isWindows()) {
			pb.command().add("-n");         // We expect to be baked into $HOME/.netrc
		} else {
			// When $HOME/.netrc exists, curl -n reads credentials from it; otherwise the trimmed
			// contents of ~/.ssh/sign-token go to -u, and an empty token throws.
			if (Files.exists(FileUtil.getUserHome().toPath().resolve(".netrc"))) {
				pb.command().add("-n");         // We expect to be baked into $HOME/.netrc
			} else {
				String userPwd = FileUtil.readStringFromFile(new File(FileUtil.getUserHome(), ".ssh/sign-token")).trim();
				if (StringUtil.isEmpty(userPwd)) {
					throw new IllegalStateException("Missing user for curl signing! (use .netrc or .ssh/sign-token)");
				}
				pb.command().add("-u");
				pb.command().add(userPwd);
			}
		}

		if (OSUtil.isWindows()) {
			// The Sign_Hash header carries the SHA-1 of the unsigned file. The file itself is
			// posted as the raw body through --data-binary @path.
			pb.command().addAll(List.of("-H", "\"Sign_Hash: " + sha1 + "\"",
					"--data-binary", "@" + unsignedFile.getAbsolutePath(),
					">", target.getAbsolutePath()));
		} else {
			pb.command().addAll(List.of("-H", "Sign_Hash: " + sha1,
					"--data-binary", "@" + unsignedFile.getAbsolutePath()));
		}
		run(pb);
	}

	public static void run(ProcessBuilder pb) {
		// hide the credentials passed with -u or -U
		List<String> shownCommand = new ArrayList<>(pb.command());
		// Only the argument after the later of -u or -U is masked in the printed copy;
		// pb.command() itself is not changed.
		int userPos = Math.max(shownCommand.indexOf("-U"), shownCommand.indexOf("-u"));
		if (userPos != -1 && userPos + 1 < shownCommand.size()) {
			shownCommand.set(userPos + 1, "***");
		}
		try {
			System.out.println("run\n" + CollectionUtil.toString(shownCommand, "", " ", "") + "\n");
			System.out.flush();
			// Blocks until the process ends while its output streams are copied to the console;
			// the exit code is only printed, and IOException or interruption is rethrown
			// unchecked.
			int returnCode = AsynchronousStreamCopy.toConsole(pb.start()).waitFor();
			System.out.println("returnCode " + returnCode);
			System.out.flush();
		} catch (InterruptedException | IOException e) {
			throw ExceptionUtil.toUnchecked(e, shownCommand.toString());
		}
	}

	public static void signAbaClientJar(String unsignedFilePath) {
		File unsignedFile = new File(unsignedFilePath);
		if (!unsignedFile.exists()) {
			throw new IllegalStateException("'" + unsignedFilePath + "' does not exist!");
		}
		// The signed copy goes next to the source with the signed_ prefix, so /x/a.jar becomes
		// /x/signed_a.jar.
		signAbaClientJar(unsignedFile, new File(unsignedFile.getParentFile(), SIGNED_PREFIX + unsignedFile.getName()));
	}

	public static void signAbaClientJar(File unsignedFile, File target) {
		signAbaClientJar(unsignedFile, target, null);
	}

	/**
	 * Certificate aliases for the signer. The constant's name, not the pem file name, goes out in
	 * the Sign-Alias request header.
	 */
	public enum SignAlias {
		abacus("abacusCodeSign_2021-2024.pem"),
		AbacusCodeSign("abacusCodeSign_2024-2027-new.pem"),
		/**
		 * Has no pem name and reports false from isAbaBuildSignerSupported.
		 */
		AbacusEV("", false), // not supported by aba buildSigner
		SilentHotfixCodeSign("abacusSHFSelfSigned.pem"),
		AbacusELTS("abacusCodeSign_2026-2056.pem"),
		;

		private final String pemName;
		private final boolean abaBuildSignerSupported;

		SignAlias(@Nonnull String pemName) {
			this.pemName = pemName;
			this.abaBuildSignerSupported = true;
		}

		SignAlias(@Nonnull String pemName, boolean abaBuildSignerSupported) {
			this.pemName = pemName;
			this.abaBuildSignerSupported = abaBuildSignerSupported;
		}

		/**
		 * Return full pem file name used for aba buildSigner
		 *
		 * @return The full pem file name (like abacusCodeSign_2024-2027-new.pem)
		 */
		@Nonnull
		public String getPemName() {
			return pemName;
		}

		public boolean isAbaBuildSignerSupported() {
			return abaBuildSignerSupported;
		}
	}

	public static void signAbaClientJar(File unsignedFile, File target, @Nullable SignAlias signAlias) {
		// When ABA_SIGNER_COPY_ONLY is true, the jar is copied to the target unchanged, replacing
		// any existing file, and no request is made.
		if (SystemUtil.getEnvironmentPropertyBool("ABA_SIGNER_COPY_ONLY", false)) {
			try {
				Files.copy(unsignedFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				throw ExceptionUtil.toUnchecked(e, unsignedFile + " -> " + target);
			}
			return;
		}

		URI uri = URI.create(ABA_SIGNER_BASE);
		LogUtil.info("Signer: " + uri + " Alias: " + signAlias);

		try {
			// Credentials are chosen in this order: a non-empty ABA_SIGNER_AUTH_STRING, then the
			// .netrc entry for the signer host, then the abasignerrc file, then ~/.ssh/sign-token.
			// Each later source is used only when the earlier ones gave nothing.
			String userPwd = SystemUtil.getEnvironmentProperty("ABA_SIGNER_AUTH_STRING", "");
			if (StringUtil.isEmpty(userPwd)) {
				userPwd = null;
			}
			PasswordAuthentication auth = SystemUtil.getNetrcAuth().get(uri.getHost());
			if (auth == null) {
				auth = SystemUtil.getCurlAuthFromNTFSUserSignerRc("abasignerrc");
				if (auth == null && userPwd == null) {
					userPwd = FileUtil.readStringFromFile(new File(FileUtil.getUserHome(), ".ssh/sign-token")).trim();
					if (StringUtil.isEmpty(userPwd)) {
						throw new IllegalStateException("Missing user for curl signing! (use .netrc or .ssh/sign-token)");
					}
				}
			}
			// Reached with userPwd null only when auth was found, so the user:password pair is
			// built from it for Basic authentication.
			if (userPwd == null) {
				userPwd = auth.getUserName() + ":" + new String(auth.getPassword());
			}

			HttpRequest.Builder builder = HttpRequest.newBuilder();
			builder.uri(uri);
			// The content type is form-urlencoded, but the body is the raw jar bytes. Sign_Hash
			// sends the file's SHA-1 so the signer can match it against the body.
			builder.header("Content-Type", "application/x-www-form-urlencoded").header("Authorization", "Basic " + Base64Coder.encodeUTF8(userPwd))
					.header("Sign_Hash", FileUtil.sha1(unsignedFile)).header("Accept", "*/*");
			if (signAlias != null) {
				builder.header("Sign-Alias", signAlias.name());
			}
			// The whole file is read into memory for the body; the request gives up after one
			// minute.
			builder.timeout(Duration.ofMinutes(1)).POST(HttpRequest.BodyPublishers.ofByteArray(FileUtil.readFile(unsignedFile)));

			HttpRequest request = builder.build();

			try {
				HttpResponse<Path> response;
				try (HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()) {
					// BodyHandlers.ofFile writes whatever body the server returns to the target
					// path, and only after that is the status compared with 200.
					response = client.send(request, HttpResponse.BodyHandlers.ofFile(target.toPath()));
					if (response.statusCode() != HttpURLConnection.HTTP_OK) {
						throw new WebRuntimeException(response.statusCode(), "Bad status code: " + response.statusCode());
					}
				}
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		} catch (IOException e) {
			throw ExceptionUtil.toUnchecked(e, uri.toString());
		}
	}

	private static void listProjectsOfFileByClassPatterns(@Nonnull File file, @Nonnull Collection<String> patterns, @Nonnull Consumer<String> consumer,
	                                                      boolean showVersion) throws IOException {
		// Normalises each pattern. For example, "ch.abacus.java.build.*" loses its trailing
		// asterisk, its dots become slashes because it has no slash, and its outer slashes are
		// trimmed. The asterisk is then put back, giving "ch/abacus/java/build*". A pattern that
		// already contains a slash keeps its dots.
		Set<String> normalizedPatterns = patterns.stream().map((s) -> {
			boolean asterisk = s.endsWith("*");
			s = StringUtil.rightTrim(s, '*');
			s = s.replace('\\', '/');
			if (!s.contains("/")) {
				s = s.replace('.', '/');
			}
			s = StringUtil.trim(s, '/');
			if (asterisk) {
				s = s + "*";
			}
			return s;
		}).collect(Collectors.toSet());
		TreeSet<String> mvnEntries = new TreeSet<>();
		MutableBoolean found = new MutableBoolean();

		FileUtil.processZipEntries(file, (zp) -> {
			ZipEntry ze = zp.getA();
			// Every pom.properties in the archive is recorded, whether or not a class in it
			// matched; dropping "version" lets showVersion control whether the artifact string
			// carries it.
			if (StringUtil.strLike(ze.getName(), "META-INF/maven/*/pom.properties", false)) {
				Properties p = new Properties();
				try {
					p.load(zp.getB());
				} catch (IOException e) {
					throw ExceptionUtil.toUnchecked(e, file + "->" + ze.getName());
				}
				if (!showVersion) {
					p.remove("version");
				}
				mvnEntries.add(MavenUtil.toMavenArtifactString(p));
			}
			String name = StringUtil.trim(ze.getName(), '/');
			// A class entry such as a/b/C.class is compared as a/b/C, so patterns never need the
			// extension.
			if (name.endsWith(CLASS_EXT)) {
				name = name.substring(0, name.length() - CLASS_EXT.length());
			}
			for (String pat : normalizedPatterns) {
				if (StringUtil.strLike(name, pat, false)) {
					found.set(true);
					break;
				}
			}
		});

		// All recorded artifacts are reported only if at least one entry matched a pattern.
		// Otherwise the archive contributes nothing.
		if (found.is()) {
			mvnEntries.forEach(consumer);
		}
	}

	/**
	 * List projects from a specific directory (or a single file), following the given class name patterns.
	 *
	 * @param dir         the start directory or a single archive file
	 * @param patterns    the class name patterns (dotted or path form, optionally ending with "*")
	 * @param consumer    a consumer, which receives the artifact name as maven string
	 * @param showVersion indicates if the version is added as maven string
	 */
	public static void listProjectsByClassPatterns(@Nonnull File dir, @Nonnull Collection<String> patterns, @Nonnull Consumer<String> consumer, boolean showVersion)
			throws IOException {
		// Throws IOException when the path does not exist; a path that is neither a directory nor
		// a regular file is ignored.
		BasicFileAttributes basicFileAttributes = Files.readAttributes(dir.toPath(), BasicFileAttributes.class);
		if (basicFileAttributes.isDirectory()) {
			// Artifacts from all files directly returned by listFiles are collected into a
			// TreeSet, so duplicates across jars are reported once and in sorted order.
			TreeSet<String> mvn = new TreeSet<>();
			for (File f : FileUtil.listFiles(dir)) {
				if (f.isFile()) {
					listProjectsOfFileByClassPatterns(f, patterns, mvn::add, showVersion);
				}
			}
			mvn.forEach(consumer);
		} else if (basicFileAttributes.isRegularFile()) {
			listProjectsOfFileByClassPatterns(dir, patterns, consumer, showVersion);
		}
	}

	public static void main(String[] args) throws IOException {
		// Switches off java.util.logging output so only the command's own printing appears.
		LogManager.getLogManager().readConfiguration(StringInputStream.utf8(".level=OFF"));
		SystemUtil.registerStartArguments(args);
		boolean showVersion = SystemUtil.hasStartArgument("showVersion");
		switch (SystemUtil.getStartArgument(0)) {
		case "find" -> {
			TreeSet<String> mvn = new TreeSet<>();
			// The third argument is a comma list. Each part is cut at '#' and trimmed, so
			// "ch.foo.* # core,org.bar.Baz" becomes ["ch.foo.*", "org.bar.Baz"].
			listProjectsByClassPatterns(new File(SystemUtil.getStartArgument(1)), StringUtil.split(SystemUtil.getStartArgument(2), ',').stream().map((s) -> {
						// cut all comment texts like "# this is a comment" and the blanks before them.
						int pos = s.indexOf('#');
						if (pos != -1) {
							s = s.substring(0, pos);
						}
						return s.trim();
					}).collect(Collectors
							.toList()), mvn::add, showVersion);
			mvn.forEach(System.out::println);
		}
		case "sign" -> {
			// The optional fourth argument must match a SignAlias constant name exactly;
			// SignAlias.valueOf throws IllegalArgumentException for any other name.
			String signAlias = SystemUtil.getStartArgument(3);
			if (StringUtil.isEmpty(signAlias)) {
				signAbaClientJar(new File(SystemUtil.getStartArgument(1)), new File(SystemUtil.getStartArgument(2)));
			} else {
				signAbaClientJar(new File(SystemUtil.getStartArgument(1)), new File(SystemUtil.getStartArgument(2)), SignAlias.valueOf(signAlias));
			}
		}
		case "rmrf" -> {
			String dir = SystemUtil.getStartArgument(1);
			// Deletes only when StringUtil.is accepts the given argument.
			if (StringUtil.is(dir)) {
				FileUtil.deleteRecursive(Path.of(dir));
			}
		}
		default ->
				System.out.println("usages:\n  BuildUtil find <dir> <pattern>\n  BuildUtil sign <sourceFile> <targetFile>");
		}
	}

	public static boolean isInAnyTestingEnvironment() {
		return isInJenkinsBuild() || IDEUtil.isInAbaTesting() || IDEUtil.isInIdeaRunning() || IDEUtil.isOnBambooRunning();
	}

	public static boolean isNightlyBuild() {
		// Nightly means BUILD_MASTERBUILD is exactly "1"; an unset variable counts as "0". Each
		// call logs the decision.
		LogUtil.getLogger().info(("1".equals(SystemUtil.getEnvironment().getProperty("BUILD_MASTERBUILD", "0")) ? "Nightly Build" : "NON nightly build") +
				" -> BUILD_MASTERBUILD=" + SystemUtil.getEnvironment().getProperty("BUILD_MASTERBUILD", "0"));
		return "1".equals(SystemUtil.getEnvironment().getProperty("BUILD_MASTERBUILD", "0"));
	}

	public static boolean isIgnoreDbJenkinsBuildCheck() {
		return "1".equals(SystemUtil.getEnvironment().getProperty("ABACUS_IGNORE_DB_JENKINS_BUILD_CHECK", "0"));
	}

	private static final String CLASS_EXT = ".class";
	public static final String CHECKSUM_SECRET = ";CHECKSUM_SECRET_PLACEHOLDER";
	public static final String RELEASE_STATE_RELEASED = "RELEASED";
	public static final String RELEASE_STATE_POINTPATCH = "POINTPATCH";


	public static String getATK_INIHash(String checkString) {
		try {
			// MD5 over the US-ASCII bytes, rendered as hex; any character outside ASCII is encoded
			// as '?' before hashing.
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			String result = HexUtil.bytesToHexString(md5.digest(checkString.getBytes(StandardCharsets.US_ASCII)));
			return result;
		} catch (NoSuchAlgorithmException e) {
			throw ExceptionUtil.toUnchecked(e);
		}
	}

	/**
	 * released is set only for the RELEASED hash, checksumOk for any matching hash, and
	 * unofficialRelease only for the POINTPATCH hash.
	 */
	public record ATKReleaseState(boolean released, boolean checksumOk, boolean unofficialRelease) {
	}

	public record ATKReleaseProperties(@Nullable String checkSum, String fullVersion, String buildTag, @Nullable String dateCDString, @Nullable String patchDateString) {
	}

	@Nonnull
	public static ATKReleaseProperties getPropertiesFromATK_INI(IniFile ini) {
		// All values come from the Version section; the checksum, CD date and patch date may be
		// absent and arrive as null.
		return new ATKReleaseProperties(ini.getValue("Version", "Checksum"),
				ini.getValue("Version", "FullVersion"),
				ini.getValue("Version", "BuildTag"),
				ini.getValue("Version", "CDDate"),
				ini.getValue("Version", "PatchDate")
		);
	}

	@Nonnull
	public static ATKReleaseState getATKReleaseState(@Nonnull ATKReleaseProperties properties) {
		return BuildUtil.getATKReleaseState(properties.checkSum(),
				properties.fullVersion(),
				properties.buildTag(),
				properties.dateCDString(),
				properties.patchDateString()
		);
	}

	@Nonnull
	public static ATKReleaseState getATKReleaseState(@Nullable String checkSum, String fullVersion, String buildTag, @Nullable String dateCDString,
	                                                 @Nullable String patchDateString) {
		// The check string is fullVersion,buildTag with ",dateCD" and ",patchDate" appended only
		// when present, followed by CHECKSUM_SECRET. For example, "v,t" with only a patch date p
		// becomes "v,t,p" plus the secret. Three variants end in "\n", ";RELEASED\n" or
		// ";POINTPATCH\n" and are hashed separately.
		if (!StringUtil.isEmpty(checkSum)) {
			String checkStringUnsigned = fullVersion + "," + buildTag;
			if (dateCDString != null) {
				checkStringUnsigned += "," + dateCDString;
			}
			if (patchDateString != null) {
				checkStringUnsigned += "," + patchDateString;
			}
			checkStringUnsigned += BuildUtil.CHECKSUM_SECRET;
			String checkStringSigned = checkStringUnsigned + ";" + BuildUtil.RELEASE_STATE_RELEASED + "\n";
			String checkStringSignedPointPatch = checkStringUnsigned + ";" + BuildUtil.RELEASE_STATE_POINTPATCH + "\n";
			checkStringUnsigned += "\n";

			String unsignedHash = BuildUtil.getATK_INIHash(checkStringUnsigned);
			String signedHash = BuildUtil.getATK_INIHash(checkStringSigned);
			String signedHashPointPatch = BuildUtil.getATK_INIHash(checkStringSignedPointPatch);

			// The checks run in order: signed release, then unsigned, then point patch. A point
			// patch counts as not released but checksum-valid and unofficial.
			if (checkSum.equals(signedHash)) {
				return new ATKReleaseState(true, true, false);
			}
			if (checkSum.equals(unsignedHash)) {
				return new ATKReleaseState(false, true, false);
			}
			if (checkSum.equals(signedHashPointPatch)) {
				return new ATKReleaseState(false, true, true);
			}
		}

		// An empty checksum or a checksum matching no variant gives all three flags false.
		return new ATKReleaseState(false, false, false);
	}

	public static boolean isFinalBuild() {
		return isOn(Env.BUILD_FINAL);
	}

	public static void unSVN(@Nonnull Path path) throws IOException {
		Files.walkFileTree(path, new SimpleFileVisitor<>() {
			@Override
			@Nonnull
			public FileVisitResult preVisitDirectory(@Nonnull Path dir, @Nonnull BasicFileAttributes attrs) {
				if (dir.getFileName().toString().equals(".svn")) {
					FileUtil.deleteRecursive(dir.toFile());
					return FileVisitResult.SKIP_SUBTREE;
				}
				return FileVisitResult.CONTINUE;
			}
		});
	}

	/**
	 * Compares dot-separated tokens with strLike. A pattern that runs out while the package still
	 * has tokens fails, and a package that runs out passes only if the current pattern token is
	 * "*" or "**".
	 */
	public static boolean matchPackage(String pattern, String pkg) {
		StringTokenizer patternTokenizer = new StringTokenizer(pattern, ".");
		StringTokenizer fileTokenizer = new StringTokenizer(pkg, ".");
		while (patternTokenizer.hasMoreTokens()) {
			String patternToken = patternTokenizer.nextToken();
			if (!fileTokenizer.hasMoreTokens()) {
				return patternToken.equals("**") || patternToken.equals("*");
			}
			String fileToken = fileTokenizer.nextToken();
			if (!StringUtil.strLike(fileToken, patternToken, false)) {
				return false;
			}
			// After "**", a trailing "**" accepts the rest. Otherwise only the next pattern token
			// is compared with the package's last token. For example, "ch.**.build" against
			// "ch.x.y.build" matches "ch", then compares "x" with "**", then compares "build" with
			// "build".
			if (patternToken.equals("**")) {
				if (!patternTokenizer.hasMoreTokens()) {
					return true; // since pattern ends with "**"
				} else {
					patternToken = patternTokenizer.nextToken();
					while (fileTokenizer.hasMoreTokens()) {
						fileToken = fileTokenizer.nextToken();
					}
					return StringUtil.strLike(fileToken, patternToken, false);
				}
			} else if (!patternTokenizer.hasMoreTokens() && fileTokenizer.hasMoreTokens()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Liefert den Pfad zum Workspace. <p>Wenn der Build auf Jenkins ausgeführt wird, ist dies ${Env.WORKSPACE}, sonst {@code new File("").getAbsoluteFile()}.
	 *
	 * @return der Pfad zum Workspace
	 */
	public static Path getWorkspacePath() {
		// In a Jenkins build the WORKSPACE variable must be set, or get throws; elsewhere the
		// current working directory is used.
		return BuildUtil.isInJenkinsBuild() ? Path.of(get(Env.WORKSPACE)) : new File("").getAbsoluteFile().toPath();
	}

	public static void downloadJenkinsTarget(String job, String artifact, Path targetFile, String authSessionCookieValue) {
		// Surrounding slashes are trimmed, so "/a/b/" and "a/b" produce the same URL.
		job = StringUtil.trim(job, '/');
		artifact = StringUtil.trim(artifact, '/');

		HttpRequest.Builder builder = HttpRequest.newBuilder().uri(URI.create(ABACUS_CI + "/job/" + job + "/target/" + artifact));
		// The value is sent as the whole Cookie header, so it must already be in name=value form.
		if (authSessionCookieValue != null) {
			builder.setHeader("Cookie", authSessionCookieValue);
		}

		HttpRequest get = builder.GET().build();

		try (HttpClient client = HttpClient.newHttpClient()) {

			HttpResponse<InputStream> response;
			try {
				response = client.send(get, HttpResponse.BodyHandlers.ofInputStream());
			} catch (IOException e) {
				throw ExceptionUtil.toUnchecked(e, get.toString());
			} catch (InterruptedException e) {
				throw ExceptionUtil.toUnchecked(e);
			}

			// Any status other than 200 throws before the target is written; otherwise the body
			// stream is copied to the target file.
			if (response.statusCode() != HttpURLConnection.HTTP_OK) {
				throw new IllegalStateException(get.toString() + " failed with: " + response.statusCode());
			}
			try {
				FileUtil.copyStreamToFile(response.body(), targetFile.toFile());
			} catch (IOException e) {
				throw ExceptionUtil.toUnchecked(e, targetFile);
			}
		}
	}

	/**
	 * Download ulc jar to targetDir.
	 *
	 * @param targetDir               the target directory
	 * @param version                 the ulc version
	 * @param authSessionCookieValue  the session cookie value (either SESSION=&lt;value&gt; or SESSION:&lt;value&gt;)
	 * @return a map with "shared", "client" and "server" as keys and the path of the jar files as values
	 */
	@Nonnull
	public static Map<String, Path> downloadULCFromJenkinsTarget(Path targetDir, String version, String authSessionCookieValue) {
		if (authSessionCookieValue != null) {
			// Every colon becomes '=', turning the SESSION:<value> form into SESSION=<value>.
			authSessionCookieValue = authSessionCookieValue.replace(':','=');
		}

		TreeMap<String, Path> result = new TreeMap<>();

		Path target = targetDir.resolve("ulc-core-shared-" + version + ".jar");
		result.put("shared", target);
		// For version "3" the file is saved as ulc-core-shared-3.jar, while the remote artifact is
		// ulc-core-shared-<CD year>.3.0-SNAPSHOT.jar. The three downloads run in sequence, so a
		// failure leaves the earlier files in place.
		downloadJenkinsTarget("ulc_trunk/ws/shared", "ulc-core-shared-" + CDRelease.THIS.getYear() + "." + version + ".0-SNAPSHOT.jar", target, authSessionCookieValue);

		target = targetDir.resolve("ulc-core-client-" + version + ".jar");
		result.put("client", target);
		downloadJenkinsTarget("ulc_trunk/ws/client", "ulc-core-client-" + CDRelease.THIS.getYear() + "." + version + ".0-SNAPSHOT.jar", target, authSessionCookieValue);

		target = targetDir.resolve("ulc-core-server-" + version + ".jar");
		result.put("server", target);
		downloadJenkinsTarget("ulc_trunk/ws/server", "ulc-core-server-" + CDRelease.THIS.getYear() + "." + version + ".0-SNAPSHOT.jar", target, authSessionCookieValue);

		return result;
	}

	@Nonnull
	public static Collection<Path> getSystemClasspath() {
		String javaClassPath = System.getProperty("java.class.path");
		if (StringUtil.isEmpty(javaClassPath)) {
			return Collections.emptyList();
		}
		// File.pathSeparator is ";" or ":", neither special in a regular expression, so split cuts
		// at each separator literally.
		String[] items = javaClassPath.split(File.pathSeparator);
		if (items.length == 0) {
			return Collections.emptyList();
		}
		return Arrays.stream(items).map(Path::of).toList();
	}

	/**
	 * Return the IDEA default classes output directory "target/classes".
	 *
	 * @return the IDEA default classes output directory "target/classes"
	 */
	@Nullable
	public static Path getIDEADefaultClassesOutputPath() {
		// Path.endsWith compares whole name elements, so /p/m/target/classes matches and
		// /p/mytarget/classes does not. With several matches, findAny may return any of them.
		return getSystemClasspath().stream().filter(p -> p.endsWith(IDEA_DEFAULT_CLASSES_REL_PATH)).findAny().orElse(null);
	}

	/**
	 * Liefert das ausführende Projekt-Root-Directory.
	 *
	 * @return das ausführende Projekt-Root-Directory
	 */
	@Nullable
	public static Path getIDEAProjectPath() {
		Path p = getIDEADefaultClassesOutputPath();
		// Goes two levels up from target/classes, so /p/m/target/classes gives /p/m.
		return p != null ? p.getParent().getParent() : null;
	}

	/**
	 * Liefert den pom.xml Pfad für das laufende Projekt.
	 *
	 * @return liefert den pom.xml Pfad für das laufende Projekt.
	 */
	@Nullable
	public static Path getIDEAProjectPom() {
		Path p = getIDEAProjectPath();
		return p != null ? p.resolve("pom.xml") : null;
	}

	@Nullable
	public static Path getPackageRelPath(@Nullable Class<?> cls) {
		if (cls == null) {
			return null;
		}
		Package pkg = cls.getPackage();
		if (pkg == null) {
			return null;
		}
		// The package name with dots turned into slashes, so a.b.c becomes the relative path
		// a/b/c.
		return Path.of(pkg.getName().replace('.', '/'));
	}

}
