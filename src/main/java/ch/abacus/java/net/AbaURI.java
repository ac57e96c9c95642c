/*
 * Holds a mutable URI as separate scheme, host, port, path, query and fragment parts. These can be
 * parsed from a java.net.URI or a relative path string, edited with setters and chained add calls,
 * and turned back into text or a URI. The Query object is shared through getQuery, so changes made
 * on it show in this object. toString builds the text directly, while getURI lets the URI
 * constructor quote path and fragment but appends the query as it is held. The deprecated put
 * sends an HTTP PUT to the address built by toString.
 */
package ch.abacus.java.net;

import ch.abacus.java.ExceptionUtil;
import ch.abacus.java.StreamUtil;
import ch.abacus.java.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AbaURI
{

	protected static final String SCHEME_SEPARATOR = "://";

	protected static final String PORT_SEPARATOR = ":";
	protected static final String PATH_SEPARATOR = "/";
	protected static final char PATH_SEPARATOR_CHAR = PATH_SEPARATOR.charAt(0);
	protected static final String QUERY_SEPARATOR = "?";

	private String mScheme;
	private String mHost;
	private int mPort;

	private String mPath;
	private String mFragment;

	private final Query mQuery;

	@Nonnull
	public static AbaURI createAbaURI(String link)
	{
		// URI.create throws IllegalArgumentException for text that does not parse.
		return new AbaURI(URI.create(link));
	}

	public static AbaURI createRelative(String path)
	{
		Query query = null;

		// Everything after the first '?' becomes the query, and a path without '?' gets an empty
		// query from the constructor. Example: "a/b?x=1" gives path "a/b" and query text "x=1".
		int q = path.indexOf(QUERY_SEPARATOR);
		if(q != -1)
		{
			query = new Query(path.substring(q + 1));
			path = path.substring(0, q);
		}

		return new AbaURI(null, null, 0, path, query);
	}

	public AbaURI(URI uri)
	{
		mScheme = uri.getScheme();
		mHost = uri.getHost();
		// URI.getPort gives -1 when no port is present, which isPortAvailable treats as absent;
		// getRawQuery keeps the query's percent-encoding.
		mPort = uri.getPort();
		setPath(uri.getPath());
		mQuery = new Query(uri.getRawQuery());
		mFragment = uri.getFragment();
	}

	public AbaURI(String scheme, String host, int port, String path, @Nullable Query query)
	{
		mScheme = scheme;
		mHost = host;
		mPort = port;
		setPath(path);
		mQuery = query == null ? new Query() : query;
	}

	public String getScheme()
	{
		return mScheme;
	}

	public void setScheme(String scheme)
	{
		mScheme = scheme;
	}

	public void setHost(String host)
	{
		mHost = host;
	}

	public void setPort(int port)
	{
		mPort = port;
	}

	public String getHost()
	{
		return mHost;
	}

	public int getPort()
	{
		return mPort;
	}

	public String getPath()
	{
		return mPath;
	}

	public final void setPath(String path)
	{
		// Whitespace is trimmed and the result passed through StringUtil.rightTrim with the slash
		// character; null becomes an empty string, so mPath is never null after this.
		mPath = path != null ? StringUtil.rightTrim(path.trim(), PATH_SEPARATOR_CHAR) : "";
	}

	public void addPath(String pathFragment)
	{
		if(pathFragment == null)
		{
			return;
		}
		if(mPath == null || mPath.isEmpty())
		{
			setPath(pathFragment);
		}
		else
		{
			// One separator is added between the old path and the fragment, after the fragment is
			// passed through StringUtil.trim with the slash character.
			mPath += PATH_SEPARATOR + StringUtil.trim(pathFragment.trim(), PATH_SEPARATOR_CHAR);
		}
	}

	public Query getQuery()
	{
		return mQuery;
	}

	public boolean isRelativePath()
	{
		// True only when both scheme and host are null, as createRelative produces.
		return mScheme == null && mHost == null;
	}

	public boolean isPortAvailable()
	{
		return mPort > 0;
	}

	public boolean isPathAvailable()
	{
		return !StringUtil.isEmpty(mPath);
	}

	@Nonnull
	public String getAuthority()
	{
		if(mHost != null)
		{
			if(isPortAvailable())
			{
				// The port is left out when it equals the scheme's default. Example: https with
				// 443 gives "host" and with 8443 gives "host:8443"; a port of zero or below also
				// gives just the host.
				if(mPort == getSchemeDefaultPort(mScheme))
				{
					return mHost;
				}
				return mHost + PORT_SEPARATOR + mPort;
			}
			return mHost;
		}
		return "";
	}

	/**
	 * Only http and https have defaults; the -1 returned otherwise never matches, since
	 * isPortAvailable requires a positive port.
	 */
	private static int getSchemeDefaultPort(String scheme)
	{
		if(scheme == null)
		{
			return -1;
		}
		if("http".equals(scheme))
		{
			return 80;
		}
		if("https".equals(scheme))
		{
			return 443;
		}
		return -1;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(256);

		if(!isRelativePath())
		{
			sb.append(mScheme).append(SCHEME_SEPARATOR).append(getAuthority());
		}

		if(isPathAvailable())
		{
			if(!isRelativePath() && !StringUtil.endsWith(sb, PATH_SEPARATOR) && !mPath.startsWith(PATH_SEPARATOR))
			{
				sb.append(PATH_SEPARATOR);
			}

			sb.append(mPath);
		}

		if(mQuery.isEmpty() == false)
		{
			// The query is appended through its toString, without further encoding.
			sb.append(QUERY_SEPARATOR).append(mQuery);
		}

		if(StringUtil.isEmpty(mFragment) == false)
		{
			sb.append("#").append(mFragment);
		}

		return sb.toString();
	}

	public AbaURI add(String param, String value)
	{
		getQuery().add(param, value);
		return this;
	}

	public AbaURI add(String param, int value)
	{
		return add(param, String.valueOf(value));
	}

	public AbaURI add(String param, long value)
	{
		return add(param, String.valueOf(value));
	}

	public AbaURI add(String param, Object value)
	{
		// String.valueOf turns a null value into the text "null".
		return add(param, String.valueOf(value));
	}

	public URI getURI() throws URISyntaxException
	{
		// the query is kept encoded already: append it raw, so that it is not encoded twice
		String base = new URI(mScheme, null, mHost, mPort, getURIPath(), null, null).toString();
		// A URI holding only a fragment renders as "#" plus the quoted fragment, or as an empty
		// string when the fragment is null.
		String fragment = new URI(null, null, null, -1, null, null, mFragment).toString();
		return new URI(base + (mQuery.isEmpty() ? "" : QUERY_SEPARATOR + mQuery) + fragment);
	}

	/**
	 * @return path, ensured to start with {@link #PATH_SEPARATOR}
	 */
	@Nonnull
	public String getURIPath()
	{
		if(mPath == null)
		{
			return PATH_SEPARATOR;
		}
		// Example: "a/b" gives "/a/b" and an empty path gives "/".
		return mPath.startsWith(PATH_SEPARATOR) ? mPath : PATH_SEPARATOR + mPath;
	}

	public URI toURI()
	{
		try
		{
			return getURI();
		}
		catch(URISyntaxException e)
		{
			// The checked exception is converted through ExceptionUtil.toUnchecked, given the
			// toString text of this URI.
			throw ExceptionUtil.toUnchecked(e, toString());
		}
	}

	public String getFragment()
	{
		return mFragment;
	}

	public void setFragment(String fragment)
	{
		mFragment = fragment;
	}

	public AbaURI add(QueryParam qi)
	{
		getQuery().addParam(qi);
		return this;
	}

	public AbaURI removeQuery()
	{
		// Builds a copy with an empty query; the fragment is not passed on, and this object keeps
		// its own query.
		return new AbaURI(getScheme(), getHost(), getPort(), getPath(), null);
	}

	@Deprecated
	public String put()
	{
		// Sends the PUT with no request body.
		return put(null);
	}

	@Deprecated
	public String put(@Nullable Consumer<Writer> streamSender)
	{
		URL url;
		try
		{
			// The URL is parsed from toString, so path and fragment are used as stored rather than
			// quoted as in getURI.
			url = new URL(toString());
		}
		catch(MalformedURLException e)
		{
			throw ExceptionUtil.toUnchecked(e);
		}
		HttpURLConnection conn;
		try
		{
			conn = (HttpURLConnection)url.openConnection();
		}
		catch(IOException e)
		{
			throw ExceptionUtil.toUnchecked(e);
		}
		conn.setDoOutput(true);
		try
		{
			conn.setRequestMethod("PUT");
		}
		catch(ProtocolException e)
		{
			throw ExceptionUtil.toUnchecked(e);
		}
		if(streamSender != null)
		{
			// The writer encodes as UTF-8 and is closed before the response code is read, which
			// ends the request body.
			try(Writer out = new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8))
			{
				streamSender.accept(out);
			}
			catch(IOException e)
			{
				throw ExceptionUtil.toUnchecked(e);
			}
		}
		int status;
		try
		{
			status = conn.getResponseCode();
		}
		catch(IOException e)
		{
			throw ExceptionUtil.toUnchecked(e);
		}
		// Success codes that carry a body return it read as UTF-8, 204 and 205 return an empty
		// string, and any other status throws HttpStatusRuntimeException with the code.
		switch(status)
		{
			case HttpURLConnection.HTTP_OK:
			case HttpURLConnection.HTTP_CREATED:
			case HttpURLConnection.HTTP_ACCEPTED:
			case HttpURLConnection.HTTP_NOT_AUTHORITATIVE:
			case HttpURLConnection.HTTP_PARTIAL:
			{
				try(InputStream in = conn.getInputStream())
				{
					return StreamUtil.readAllAsUTF8(in);
				}
				catch(IOException e)
				{
					throw ExceptionUtil.toUnchecked(e);
				}
			}
			case HttpURLConnection.HTTP_NO_CONTENT:
			case HttpURLConnection.HTTP_RESET:
				return "";
			default:
				throw new HttpStatusRuntimeException(status);
		}
	}

}
