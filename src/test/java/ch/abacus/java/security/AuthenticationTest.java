/*
 * Writes a cUrl-style password file and uses it as the Authenticator of a connection to a loopback
 * server that demands Basic auth. It then checks BasicAuthentication lookup from Properties and
 * from files, and the errors for missing or malformed files. The server compares the Authorization
 * header with the value BasicAuthentication builds for the same user and password, so both classes
 * must encode alike.
 */
package ch.abacus.java.security;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** User and key pairs, and a password file in cUrl form answering a server's basic auth. */
class AuthenticationTest {

    @TempDir
    Path dir;

    @Test
    void passwordFileAnswersBasicAuthOfALocalServer() throws Exception {
        File pwd = dir.resolve("curl.pwd").toFile();
        // The colon inside the password checks that the file round trip keeps it in the password
        // instead of splitting there.
        PasswordFileAuthenticator.writeCurlPasswordAuthentication(pwd, "bob", "pa:ss".toCharArray());
        String expected = new BasicAuthentication("bob", "pa:ss").toBasicAuthString();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            if (expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.sendResponseHeaders(200, 5);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write("hello".getBytes());
                }
            } else {
                ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"test\"");
                // A 401 with a WWW-Authenticate challenge is what makes HttpURLConnection ask its
                // Authenticator and retry.
                ex.sendResponseHeaders(401, -1);
            }
            ex.close();
        });
        server.start();
        try {
            URI uri = URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/x");
            HttpURLConnection c = (HttpURLConnection) uri.toURL().openConnection();
            c.setAuthenticator(PasswordFileAuthenticator.createForCurlPwdFile(pwd.getPath()));
            // The first request is refused, the authenticator answers the challenge from the file,
            // and the retry gets 200.
            assertEquals(200, c.getResponseCode());
            assertEquals("hello", new String(c.getInputStream().readAllBytes()));
            // A connection without the authenticator stays at 401, so the accepted header came
            // from the file.
            assertEquals(401, ((HttpURLConnection) uri.toURL().openConnection()).getResponseCode());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void credentialsFromPropertiesAndFiles() throws Exception {
        Properties p = new Properties();
        p.setProperty("db.user", "u1");
        p.setProperty("db.authorization", "k1");
        p.setProperty("user", "u0");
        // The prefixed lookup reads db.user and db.authorization; the unprefixed call below reads
        // user, and p holds no plain authorization key.
        BasicAuthentication db = BasicAuthentication.fromProperties("db", p);
        assertEquals("Basic dTE6azE=", db.toBasicAuthString());
        // toString masks the authorization part.
        assertEquals("u1:***", db.toString());
        assertEquals("Basic dTA=", BasicAuthentication.fromProperties(p).toBasicAuthString());
        // A prefix with no user key throws, even though an unprefixed user exists.
        assertThrows(IllegalArgumentException.class, () -> BasicAuthentication.fromProperties("none", p));
        File props = dir.resolve("auth.properties").toFile();
        Files.writeString(props.toPath(), "x.user=u2\nx.authorization=k2\n");
        assertEquals(new BasicAuthentication("u2", "k2"), BasicAuthentication.fromProperties("x", props));
        // A missing properties file is reported as IllegalStateException rather than an I/O
        // exception.
        assertThrows(IllegalStateException.class, () -> BasicAuthentication.fromProperties("x", dir.resolve("none").toFile()));

        assertThrows(IllegalStateException.class, () -> PasswordFileAuthenticator.readCurlPasswordAuthentication(dir.resolve("none").toFile()));
        Files.writeString(dir.resolve("bad"), "nocolon\n");
        // A line without a colon and, below, an empty file both count as unreadable and throw the
        // same way as a missing file.
        assertThrows(IllegalStateException.class, () -> PasswordFileAuthenticator.readCurlPasswordAuthentication(dir.resolve("bad").toFile()));
        Files.writeString(dir.resolve("empty"), "");
        assertThrows(IllegalStateException.class, () -> PasswordFileAuthenticator.readCurlPasswordAuthentication(dir.resolve("empty").toFile()));
    }
}
