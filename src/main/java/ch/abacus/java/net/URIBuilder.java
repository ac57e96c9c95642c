/*
 * Collects URI parts through chainable setters and assembles them into a java.net.URI in build,
 * which defaults the scheme to https. Query parameters are kept as raw name=value strings in a
 * list. They are joined with '&' for the URI or URL-encoded pair by pair for form bodies. A
 * builder can be seeded from an existing URI, whose query is split on '&'.
 */
package ch.abacus.java.net;

import ch.abacus.java.ExceptionUtil;
import ch.abacus.java.StringUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.annotation.Nullable;

public class URIBuilder
{
	private String mScheme;
	private String mUserInfo;
	private String mHost;
	/**
	 * -1 means no port, the same value URI uses for an undefined port.
	 */
	private int mPort = -1;
	private String mPath;
	/**
	 * Null means no query; an empty list also yields no query.
	 */
	private ArrayList<String> mQueries;
	private String mFragment;

	public URIBuilder()
	{
	}

	public URIBuilder(@Nullable URI inInitial)
	{
		if (inInitial != null)
		{
			mScheme = inInitial.getScheme();
			mUserInfo = inInitial.getUserInfo();
			mHost = inInitial.getHost();
			mPort = inInitial.getPort();
			mPath = inInitial.getPath();
			mQueries = new ArrayList<>();
			// getQuery returns the decoded query, so entries hold decoded text and the URI
			// constructor in build quotes them again.
			StringUtil.split(inInitial.getQuery(), '&', mQueries);
			mFragment = inInitial.getFragment();
		}
	}

	public URIBuilder scheme(String inScheme)
	{
		mScheme = inScheme;
		return this;
	}

	public URIBuilder userInfo(String inUserInfo)
	{
		mUserInfo = inUserInfo;
		return this;
	}

	public URIBuilder host(String inHost)
	{
		mHost = inHost;
		return this;
	}

	public URIBuilder port(int inPort)
	{
		mPort = inPort;
		return this;
	}

	public URIBuilder path(String inPath)
	{
		mPath = inPath;
		return this;
	}

	/**
	 * The first segment is stored as given, keeping any leading slash. Later segments lose outer
	 * slashes and are joined with one '/', so a path of "/api/" plus "/v1/" gives "/api/v1". Empty
	 * segments are ignored.
	 */
	public URIBuilder pathSegment(String inPathSegment)
	{
		if (!StringUtil.isEmpty(inPathSegment))
		{
			if (mPath == null)
			{
				mPath = inPathSegment;
			}
			else
			{
				inPathSegment = StringUtil.trim(inPathSegment, '/');
				if (mPath.endsWith("/"))
				{
					mPath += inPathSegment;
				}
				else
				{
					mPath += "/" + inPathSegment;
				}
			}
		}
		return this;
	}

	public URIBuilder pathSegments(String ... inPathSegments)
	{
		if (inPathSegments != null)
		{
			for (String pathSegment : inPathSegments)
			{
				pathSegment(pathSegment);
			}
		}
		return this;
	}

	public URIBuilder fragment(String inFragment)
	{
		mFragment = inFragment;
		return this;
	}

	public URIBuilder clearQuery()
	{
		mQueries = null;
		return this;
	}

	public URIBuilder query(String inName, String inValue)
	{
		if (mQueries == null)
		{
			mQueries = new ArrayList<>();
		}
		// Name and value are stored unencoded; duplicates are kept in insertion order.
		mQueries.add(inName + '=' + inValue);
		return this;
	}

	public URIBuilder http()
	{
		return scheme("http");
	}

	public URIBuilder https()
	{
		return scheme("https");
	}

	public URIBuilder localhost()
	{
		return host("localhost");
	}

	/**
	 * Returns null both when no list exists and when the joined entries are empty.
	 */
	@Nullable public String getQuery()
	{
		if (mQueries == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder();
		mQueries.forEach(query ->
		{
			if (!(sb.isEmpty()))
			{
				sb.append('&');
			}
			sb.append(query);
		});
		if (sb.isEmpty())
		{
			return null;
		}
		return sb.toString();
	}

	public String getQueryAsFormDataString()
	{
		StringBuilder sb = new StringBuilder();
		// Requires a non-null query list. Each entry is split at its first '=', so a value may
		// contain further '=' signs. Both sides are encoded with URLEncoder in UTF-8, which turns
		// spaces into '+'.
		mQueries.forEach(query ->
		{
			if (!StringUtil.isEmpty(query))
			{
				if (!(sb.isEmpty()))
				{
					sb.append('&');
				}
				int sep = query.indexOf('=');
				if (sep != -1)
				{
					sb.append(URLEncoder.encode(query.substring(0, sep), StandardCharsets.UTF_8));
					sb.append('=');
					sb.append(URLEncoder.encode(query.substring(sep + 1), StandardCharsets.UTF_8));
				}
			}
		});
		return sb.toString();
	}

	public URI build()
	{
		String scheme = mScheme;
		if (scheme == null)
		{
			scheme = "https";
		}
		try
		{
			// This constructor quotes illegal characters per component. A URISyntaxException, for
			// example from a relative path while a host is set, is rethrown unchecked.
			return new URI(scheme, mUserInfo, mHost, mPort, mPath, getQuery(), mFragment);
		}
		catch (URISyntaxException e)
		{
			throw ExceptionUtil.toUnchecked(e);
		}
	}

}
