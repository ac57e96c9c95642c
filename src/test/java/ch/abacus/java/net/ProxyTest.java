package ch.abacus.java.net;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** ProxyCheck against a server on 127.0.0.1, ProxySettings, ProxyHealth, connection handlers. */
class ProxyTest {

    @Test
    void checksAndHandlersAgainstLocalServer() throws Exception {
        // Port 0 lets the system pick a free port. The handler records the X-T header, answers 204
        // only for /generate_204 and 200 otherwise, and sends no body (-1).
        HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> headers = Collections.synchronizedList(new ArrayList<>());
        srv.createContext("/", ex -> {
            headers.add(String.valueOf(ex.getRequestHeaders().getFirst("X-T")));
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/generate_204") ? 204 : 200, -1);
            ex.close();
        });
        srv.start();
        try {
            String base = "http://127.0.0.1:" + srv.getAddress().getPort();
            // null means the check succeeded; any problem comes back as a message.
            assertNull(ProxyCheck.check204Proxy(base + "/generate_204"));
            assertEquals("Bad response: 200", ProxyCheck.check204Proxy(base + "/ok"));
            assertEquals("MalformedURL: nope//x", ProxyCheck.check204Proxy("nope//x"));
            // Nothing listens on this free port, so the connection fails, and the message ends
            // with ": " followed by the URL.
            int free = AbaSocketFactory.findFreeListeningPorts(1)[0];
            assertTrue(ProxyCheck.check204Proxy("http://127.0.0.1:" + free + "/generate_204").endsWith(": http://127.0.0.1:" + free + "/generate_204"));

            // This handler throws, yet the next handler still runs, as the recorded header shows.
            LocalHttpConnectionHandlers.register(c -> {
                throw new IllegalStateException("a failing handler is only logged");
            });
            LocalHttpConnectionHandlers.register(c -> c.setRequestProperty("X-T", "set"));
            URLConnection conn = URI.create(base + "/h").toURL().openConnection();
            LocalHttpConnectionHandlers.beforeConnect(conn);
            // A null connection returns without an exception.
            LocalHttpConnectionHandlers.beforeConnect(null);
            conn.getInputStream().close();
            assertEquals("set", headers.get(headers.size() - 1));
        } finally {
            srv.stop(0);
        }
    }

    @Test
    void settingsAndHealth() {
        MutableProxySettings m = new MutableProxySettings();
        m.setHttpHost("127.0.0.1");
        m.setHttpPort(3128);
        List<String> noProxy = new ArrayList<>(List.of("a", "b", "a"));
        m.setNoProxyFor(noProxy);
        // The settings keep their own copy of the list without duplicates, so adding "c"
        // afterwards does not show.
        ProxySettings ps = new ProxySettings(m);
        noProxy.add("c");
        assertEquals(Set.of("a", "b"), ps.getNoProxyFor());
        // The human-readable form is split on "|" and ",", with spaces trimmed.
        assertEquals(Set.of("a.com", "b.com", "c"), Set.copyOf(ProxySettings.parseHumanReadableNoProxyFor("a.com | b.com,c")));
        assertEquals(",b", ProxySettings.makeNoProxyForHumanReadable(List.of("", "b")));   // an empty first entry keeps its delimiter
        assertEquals(Set.of("localhost", "127.0.0.1"), ProxySettings.createSimple("127.0.0.1", 8080).getNoProxyFor());
        assertTrue(ProxySettings.createNoProxy().isDirect());

        List<ProxyHealth> hs = new ArrayList<>(List.of(new ProxyHealth(new ProxyTo("p1", "k1"), new Health(true, 60)),
                new ProxyHealth(new ProxyTo("p2", "k2"), new Health(false, 49))));
        Collections.sort(hs);
        // Sorting puts the unhealthy entry first. toString prints as "name (key) -> unhealthy
        // percent%".
        assertEquals("p2 (k2) -> unhealthy 49%", hs.get(0).toString());
        assertEquals(3600, hs.get(1).getWeightedShare());
    }
}
