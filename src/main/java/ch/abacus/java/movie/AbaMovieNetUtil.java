/*
 * Talks HTTP to an Abacus server on behalf of test tooling. It downloads the ULC application's JAR
 * list and the JARs themselves, either sequentially or on an executor, with optional retries on
 * the list request. It also POSTs for the JVM add-opens arguments. Separately, it classifies HTML
 * page text as an Abacus home page, an Abacus or Vaadin/Jetty error page, a blank page or a
 * Chromium HTTP error page, using fixed marker substrings. The two add-opens header constants are
 * the only headers this class sends itself. Nothing is shared between calls except system
 * properties, which are read on each call.
 */
package ch.abacus.java.movie;

import ch.abacus.java.ExceptionUtil;
import ch.abacus.java.FileUtil;
import ch.abacus.java.ManifestUtil;
import ch.abacus.java.New;
import ch.abacus.java.OSUtil;
import ch.abacus.java.StreamUtil;
import ch.abacus.java.StringUtil;
import ch.abacus.java.ThreadUtil;
import ch.abacus.java.io.ByteArrayOutputStream;
import ch.abacus.java.net.InsecureHostnameVerifier;
import ch.abacus.java.net.InsecureTrustManager;
import ch.abacus.java.net.URLUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.net.ssl.HttpsURLConnection;

public final class AbaMovieNetUtil
{
	/**
	 * The HTTP header (request property) to turn on load test recording
	 */
	public static final String ABA_LOAD_TEST_RECORDING_HEADER = "x-abacus-loadtest-recording-on";

	/**
	 * The HTTP header (request property) to turn on load test replay
	 */
	public static final String ABA_LOAD_TEST_RUNNING_HEADER = "x-abacus-loadtest-playing-on";

	/**
	 * The HTTP header (request property) to turn on function test recording
	 */
	public static final String ABA_FUNC_TEST_RECORDING_HEADER = "x-abacus-functest-recording-on";

	/**
	 * The HTTP header (request property) to turn on function test playing
	 */
	public static final String ABA_FUNC_TEST_RUNNING_HEADER = "x-abacus-functest-playing-on";

	/**
	 * HTTP header (request property), which requests the server to return the JVM arguments <code>addOpens</code>;
	 * see {@link #getAddOpensJvmArgs(String)}.
	 */
	public static final String ABA_ADD_OPENS_HEADER = "x-abacus-abamovie-addopens";

	/**
	 * HTTP header, that <code>addOpens</code> should also be returned on Windows; see {@link #ABA_ADD_OPENS_HEADER}.<br>
	 * <em>Hint:</em> This header is only evaluated when {@link #ABA_ADD_OPENS_HEADER} is set too.
	 */
	public static final String ABA_ADD_OPENS_INCLUDE_WINDOWS_HEADER = "x-abacus-abamovie-addopens-include-windows";

	private AbaMovieNetUtil()
	{
	}

	/**
	 * Downloads all JAR files of the ULC application from the given URL to the given directory
	 */
	public static void downloadULCJars(@Nonnull String urlToAbacus, @Nonnull File destinationFolder, @Nullable ExecutorService executor, boolean allowRetry)
			throws IOException
	{
		// The list is parsed by plain string handling, not a JSON parser. For example,
		// ["ulc/lib/a.jar","ulc/lib/b.jar"] loses its leading [" and trailing "], leaving
		// ulc/lib/a.jar","ulc/lib/b.jar. Splitting on "," then yields the two entries.
		URL jarsUrl = new URL(urlToAbacus + "/ulc/application/jars");
		String jarList = downloadJarList(jarsUrl, allowRetry);
		if(jarList.startsWith("[\""))
			jarList = jarList.substring(2);
		if(jarList.endsWith("\"]"))
			jarList = jarList.substring(0, jarList.length() - 2);

		String[] jars = jarList.split("\",\"");
		if(jars.length == 0)
			throw new IOException("no jars found in: " + jarsUrl);

		if(executor != null)
		{
			// One task per JAR is built and handed to ThreadUtil.invokeAllAndWait. An interrupt
			// while waiting is rethrown as an IOException wrapping the InterruptedException.
			List<Callable<Object>> calls = New.arrayList(jars.length);
			for(String jar : jars)
			{
				calls.add(() -> {
					copyUrl(urlToAbacus, jar, destinationFolder);
					return null;
				});
			}

			try
			{
				ThreadUtil.invokeAllAndWait(executor, calls);
			}
			catch(InterruptedException e)
			{
				throw new IOException(e);
			}
		}
		else
		{
			// Without an executor, JARs are copied one after another, and the first failing copy
			// ends the method.
			for(String jar : jars)
			{
				copyUrl(urlToAbacus, jar, destinationFolder);
			}
		}
	}

	private static void copyUrl(@Nonnull String urlToAbacus, @Nonnull String jar, @Nonnull File destinationFolder) throws IOException
	{
		// Each entry is resolved against the base URL, for example base + "/" + "ulc/lib/a.jar".
		// The local name is the entry after StringUtil.removePrefix with "ulc/lib/", taken
		// relative to destinationFolder.
		URL url = URLUtil.toURL(urlToAbacus + "/" + jar);
		final File dest = new File(destinationFolder, StringUtil.removePrefix("ulc/lib/", jar));
		copyJarFromUrl(url, dest);
	}

	public static void copyJarFromUrl(@Nonnull URL url, @Nonnull File destFile) throws IOException
	{
		final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		setAllowSelfSigned(conn);
		FileUtil.copyURL(conn, destFile);
	}

	private static @Nonnull String downloadJarList(final @Nonnull URL jarsUrl, final boolean allowRetry) throws IOException
	{
		if(!allowRetry)
			return downloadJarListImpl(jarsUrl);

		// Both values come from system properties and default to 30 tries and 10 seconds. With the
		// defaults, up to 29 sleeps of 10 s, about 290 s in total plus request time, pass before
		// the last failure is rethrown.
		final int maxTryCount = StringUtil.parseInt(System.getProperty("ch.abacus.AbaMovieNetUtil.retryCount"), 30);
		final int sleepSeconds = StringUtil.parseInt(System.getProperty("ch.abacus.AbaMovieNetUtil.retrySleep"), 10);
		for(int i = 1; i <= maxTryCount; i++)
		{
			try
			{
				return downloadJarListImpl(jarsUrl);
			}
			catch(Exception e)
			{
				// Only the exception from the final try escapes, passed through
				// ExceptionUtil.toUnchecked. Earlier failures are logged at info level with their
				// message only.
				if(i == maxTryCount)
				{
					throw ExceptionUtil.toUnchecked(e);
				}
				else
				{
					getLogger().info(
							String.format("Could not download JARs from %s. Wait %s seconds an try again. (Try %s of %s, reason: %s)", jarsUrl, sleepSeconds, i, maxTryCount, e.getMessage()));
					ThreadUtil.sleepSafe(sleepSeconds * 1000L);
				}
			}
		}
		// This line is reached only when maxTryCount is below 1, because then the loop body never
		// runs.
		throw new IllegalStateException();
	}

	private static @Nonnull String downloadJarListImpl(final @Nonnull URL jarsUrl) throws IOException
	{
		final HttpURLConnection conn = (HttpURLConnection) jarsUrl.openConnection();

		setAllowSelfSigned(conn);
		// The User-Agent header is set on the list request only; copyJarFromUrl does not set it.
		setUserAgent(conn);

		// Any status other than 200 throws IllegalStateException. In retry mode, the loop in
		// downloadJarList catches it like any other failure. The body is decoded as UTF-8.
		final int status = conn.getResponseCode();
		if(status == HttpURLConnection.HTTP_OK)
		{
			try(InputStream in = conn.getInputStream())
			{
				return ByteArrayOutputStream.copy(in).toStringUTF8();
			}
		}
		else
		{
			throw new IllegalStateException(String.format("Unexpected HTTP status %s for url %s", status, jarsUrl));
		}
	}

	private static void setAllowSelfSigned(@Nonnull HttpURLConnection conn)
	{
		if(conn instanceof HttpsURLConnection ssl)
		{
			ssl.setSSLSocketFactory(InsecureTrustManager.createInsecureSocketFactory());
			ssl.setHostnameVerifier(new InsecureHostnameVerifier());
		}
	}

	private static void setUserAgent(@Nonnull HttpURLConnection conn)
	{
		// This yields for example "Abacus_<BuildVersion> (<platform string>)", using the
		// BuildVersion manifest attribute read for OSUtil's class, with "UnknownVersion" passed as
		// the default.
		String version = ManifestUtil.getAttributeForClass(OSUtil.class, null, "BuildVersion", "UnknownVersion");
		conn.addRequestProperty("User-Agent", "Abacus_" + version + " (" + OSUtil.getPlatformString() + ")");
	}

	/**
	 * Checks if the given page is an error page.
	 * @return a description of the error or null when the page is no error page
	 */
	@Nullable
	public static String isVaadinErrorPage(@Nullable String page)
	{
		// The checks run from most to least specific. The Jetty handler marker is tested first,
		// and the plain "HTTP ERROR" heading is a fallback. Any other text, and null, gives null.
		if(page == null)
			return null;

		if(page.contains("<!-- origin: JettyErrorHandler.java -->"))
		{
			// Only when both the connection failure text and the OpenID configuration path appear
			// is the more specific message returned.
			if(page.contains("Server cannot connect to") && page.contains("/.well-known/openid-configuration"))
				return "A error page is loaded. There might be a problem with AbaApplicationServer";
			return "A error page is loaded";
		}
		else if(page.contains("<body><h2>HTTP ERROR"))
		{
			return "A error page is loaded";
		}
		return null;
	}

	/**
	 * Checks if the given page is an ABACUS- welcome page.
	 * @see #isAbacusErrorPage(String)
	 */
	public static boolean isAbacusHomePage(@Nullable String page)
	{
		// Either variant is enough. The newer check runs first, and || skips the older check when
		// the newer one matches.
		return isAbacusHomePageNew(page) || isAbacusHomePageOld(page);
	}

	private static boolean isAbacusHomePageNew(@Nullable String page)
	{
		if(page == null)
			return false;

		// Error pages are rejected before any title is tested. This check is case-sensitive and
		// expects "ABACUS" in capitals, which differs from the home page titles below.
		if(isAbacusErrorPage(page))
			return false;

		//@formatter:off
		
		// en, de, fr, it
		if(page.contains("<title>Abacus Research AG</title>"))
			return true;
		
		if(page.contains("<title>Your Abacus platform</title>"))
			return true;
		
		if(page.contains("<title>Ihre Abacus-Plattform</title>"))
			return true;
		
		if(page.contains("<title>Votre plate-forme Abacus</title>"))
			return true;
		
		if(page.contains("<title>La piattaforma Abacus</title>"))
			return true;
		
		//@formatter:on

		return false;
	}

	private static boolean isAbacusHomePageOld(@Nullable String page)
	{
		if(page == null)
			return false;

		// All four markers must be present. Unlike the newer check, this one does not call
		// isAbacusErrorPage.
		if(!page.contains("<title>Abacus Research AG</title>"))
			return false;

		if(!page.contains("<!-- if card"))
			return false;

		if(!page.contains("js/abahome.js"))
			return false;

		if(!page.contains("css/abahome.css"))
			return false;

		return true;
	}

	/**
	 * Checks if the given page is an ABACUS error page
	 */
	public static boolean isAbacusErrorPage(@Nullable String page)
	{
		if(page == null)
			return false;

		if(!page.contains("<title>ABACUS Research AG</title>"))
			return false;

		if(!page.contains("<!-- origin: error_template.html -->"))
			return false;

		return true;
	}

	public static boolean isBlankPage(@Nullable String page)
	{
		// This is an exact string comparison, so null, extra whitespace or different casing all
		// give false.
		return "<html><head></head><body></body></html>".equals(page);
	}

	/**
	 * Checks if the given page is a Chromium page showing an HTTP error
	 */
	public static boolean isChromiumErrorPage(@Nullable String page)
	{
		if(page == null)
			return false;

		if(!page.contains("<title>localhost</title>"))
			return false;

		if(!page.contains("The Chromium Authors."))
			return false;

		if(!page.contains("This page isn\u2019t working"))
			return false;

		if(!page.contains("HTTP ERROR "))
			return false;

		return true;
	}

	/**
	 * Requests an POST on the server & retrieves the list of JVM arguments.<br>
	 * Returns the entries <code>addOpens</code>, which the ULC application needs to start Java.
	 *
	 * @return the JVM options returned by the server
	 * @see #ABA_ADD_OPENS_HEADER
	 */
	@Nonnull
	public static Set<String> getAddOpensJvmArgs(@Nonnull String urlToAbacus) throws IOException
	{
		String sUrl = urlToAbacus + "/ulcdownload";
		final URL url = new URL(sUrl);
		final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try
		{
			// No request body is written. The request is actually sent when getResponseCode is
			// called below.
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty(ABA_ADD_OPENS_HEADER, "true");
			// The header value is "true" or "false" depending on the local OS. Per
			// ABA_ADD_OPENS_INCLUDE_WINDOWS_HEADER, it only counts because ABA_ADD_OPENS_HEADER is
			// set as well.
			conn.setRequestProperty(ABA_ADD_OPENS_INCLUDE_WINDOWS_HEADER, Boolean.toString(OSUtil.isWindows()));
			AbaMovieNetUtil.setAllowSelfSigned(conn);
			final int status = conn.getResponseCode();
			if(status != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP status " + status + " for URL: " + sUrl);

			try(InputStream in = conn.getInputStream())
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				StreamUtil.copyStream(in, out);
				// The body is decoded as US-ASCII, and CRLF and bare CR are normalised to LF so
				// every line ending splits the same way. For example, "a\r\nb\r\n" gives {a, b},
				// because split drops trailing empty strings. Duplicate lines collapse in the set,
				// and an empty body gives a set holding one empty string.
				String content = StringUtil.fromUS_ASCII(out.toByteArray());
				content = content.replace("\r\n", "\n").replace("\r", "\n");
				return New.asHashSet(content.split("\n"));
			}
		}
		finally
		{
			// disconnect runs on every path, including a non-200 status and read failures.
			conn.disconnect();
		}
	}

	@Nonnull
	private static Logger getLogger()
	{
		return Logger.getLogger(AbaMovieNetUtil.class.getName());
	}
}
