/*
 * Tests network access by requesting fixed check URLs that should answer with HTTP 204 No Content.
 * check204Proxy reports one URL's outcome: null on success, otherwise a message naming the
 * failure, with a logged warning. isProxyOK runs it over the plain-HTTP list and then the HTTPS
 * list, and stops at the first failure.
 */
package ch.abacus.java.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import javax.annotation.Nullable;

public class ProxyCheck {
    private static final Logger LOG = Logger.getLogger(ProxyCheck.class.getSimpleName());

    public static final List<String> URLS_204_HTTP = Collections.unmodifiableList(Arrays.asList(
            "http://www.gstatic.com/generate_204",
            "http://clients1.google.com/generate_204",
            "http://connectivitycheck.company.example/generate_204"));
    public static final List<String> URLS_204_HTTPS = Collections.unmodifiableList(Arrays.asList(
            "https://www.gstatic.com/generate_204",
            "https://clients1.google.com/generate_204",
            "https://connectivitycheck.company.example/generate_204"));

    /**
     * Check if we can access the given url.
     *
     * @return null if ok else the exception message.
     */
    @Nullable
    public static String check204Proxy(String location) {
        URL url;
        try {
            // A string with no known scheme or bad syntax fails here, before any network access.
            url = new URL(location);
        } catch (MalformedURLException e) {
            LOG.warning(location + " => " + e);
            return "MalformedURL: " + location;
        }
        URLConnection uc;
        try {
            uc = url.openConnection();
        } catch (IOException e) {
            LOG.warning("open: " + location + " => " + e);
            return e.getMessage() + ": " + location;
        }
        int response;
        try {
            // getResponseCode sends the request and waits for the status line, so connection and
            // I/O failures surface here as IOException.
            response = ((HttpURLConnection) uc).getResponseCode();
        } catch (IOException e) {
            LOG.warning("getResponse: " + location + " => " + e);
            return e.getMessage() + ": " + location;
        }
        // Only 204 counts as success; any other status fails, e.g. 200 yields "Bad response: 200".
        if (response == HttpURLConnection.HTTP_NO_CONTENT) {
            LOG.info("proxy OK: " + location);
            return null;
        }
        LOG.warning("bad response(" + response + "): " + location);
        return "Bad response: " + response;
    }

    /**
     *
     * @return true if all of the check URLs are ok, false otherwise.
     */
    public static boolean isProxyOK() {
        // The first non-null result ends the check, so the remaining URLs, including every HTTPS
        // one, are not contacted.
        for (String url : URLS_204_HTTP) {
            if (check204Proxy(url) != null) {
                return false;
            }
        }
        for (String url : URLS_204_HTTPS) {
            if (check204Proxy(url) != null) {
                return false;
            }
        }
        return true;
    }
}
