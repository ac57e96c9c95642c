/*
 * Exercises the URL helpers against a loopback HTTP server and against parsed strings. It covers
 * AbaURI requests, query encoding and fragments, Query parsing and form output, URIBuilder
 * assembly and MailTo recipient parsing. The server echoes the method, the raw query and the body
 * in one reply, so each request is checked by a single string comparison.
 */
package ch.abacus.java.net;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

/** AbaURI, Query, URIBuilder, URLUtil and MailTo. */
class UrlTest {

    @Test
    void abaUriPutsToLocalServer() throws Exception {
        // Port 0 lets the system pick a free port, and the real port is read back from
        // getAddress() once the server has started.
        HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        srv.createContext("/", ex -> {
            // The reply joins method, raw query and body with spaces, so "GET null " means a GET
            // with no query and an empty body.
            byte[] out = (ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " "
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            // The path /err answers 500 so the failing put can be checked; every other path
            // answers 200 with the echo's length.
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/err") ? 500 : 200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        srv.start();
        try {
            String base = "http://127.0.0.1:" + srv.getAddress().getPort();
            // Traced: add("k", "a b") becomes the query k=a+b, and put writes "payload" through
            // the Writer, so the echo is "PUT k=a+b payload".
            assertEquals("PUT k=a+b payload", AbaURI.createAbaURI(base + "/put").add("k", "a b").put(w -> write(w, "payload")));
            // A 500 reply surfaces as HttpStatusRuntimeException carrying the status, not as a
            // returned body.
            assertEquals(500, assertThrows(HttpStatusRuntimeException.class, () -> AbaURI.createAbaURI(base + "/err").put()).getStatus());
            assertEquals("GET null ", URLUtil.GET_utf8String(base + "/x"));
        } finally {
            // Stopping in finally frees the listener even when an assertion fails.
            srv.stop(0);
        }
    }

    /**
     * Wraps the checked IOException so the helper fits a Writer callback that declares no
     * exceptions.
     */
    private static void write(Writer w, String s) {
        try {
            w.write(s);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    @Test
    void abaUriKeepsQueryEncodedOnceAndFragment() {
        // The slash before '?', the encoded '&' inside a value, the valueless flag and the
        // fragment each test one part of parsing.
        AbaURI uri = AbaURI.createAbaURI("http://host:8080/a/?x=1%262&flag#frag");
        // getQuery decodes %26 to '&' within the value, so "1&2" stays one value instead of
        // splitting the pair.
        assertEquals("1&2", uri.getQuery().get("x"));
        // toString drops the slash before the query and keeps %26 encoded once, not twice.
        assertEquals("http://host:8080/a?x=1%262&flag#frag", uri.toString());
        assertEquals(URI.create("http://host:8080/a?x=1%262&flag#frag"), uri.toURI());
        assertEquals(URI.create("https://h/p"), AbaURI.createAbaURI("https://h/p").toURI());
        // A relative form keeps no scheme or host, and the space in the value comes out as '+'.
        assertEquals("rel/path?k=v+w", AbaURI.createRelative("rel/path?k=v w").toString());
    }

    @Test
    void queryBuilderAndMailTo() {
        Query q = new Query("b=2&a=1&b=1&=x&flag&&c=");
        assertEquals("b=2&a=1&b=1&flag&c=", q.toString());
        assertArrayEquals(new String[] {"1", "2"}, q.getMultiple("b"));
        assertEquals(9, q.getInt("zz", 9));
        assertThrows(NumberFormatException.class, () -> q.getInt("flag", 1));
        assertEquals("b=2&a=1&b=1&flag=&c=", q.asFormDataString());

        URI built = new URIBuilder().http().localhost().port(8080).pathSegments("/api/", "v1", "", "x").query("a b", "c").build();
        assertEquals("http://localhost:8080/api/v1/x?a%20b=c", built.toString());
        assertThrows(RuntimeException.class, () -> new URIBuilder().host("h").path("noslash").build());

        MailTo m = MailTo.parse("mailto:a@x; b@y,,c@z?to=d@w&cc=&subject=Hi%20there");
        assertEquals(List.of("a@x", "b@y", "c@z", "d@w"), m.getTo());
        assertEquals(List.of(), m.getCc());
        assertEquals("Hi there", m.getSubject());
        // Recipients before '?' are percent-decoded like those after it, with or without a query.
        assertEquals(List.of("a@x"), MailTo.parse("mailto:a%40x?cc=b%40y").getTo());
        assertEquals(List.of("a@x", "c@z"), MailTo.parse("mailto:a%40x,%20c%40z").getTo());
        // Before '?' a '+' is part of the address; after it, it is a space.
        MailTo plus = MailTo.parse("mailto:john+news@x.example,a%40y.example?subject=a+b");
        assertEquals(List.of("john+news@x.example", "a@y.example"), plus.getTo());
        assertEquals("a b", plus.getSubject());
        assertThrows(IllegalArgumentException.class, () -> MailTo.parse("MAILTO:x@y"));
    }
}
