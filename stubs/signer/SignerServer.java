/*
 * STAND-IN: a small replacement for the jar signing service that BuildUtil.signAbaClientJar
 * (command "BuildUtil sign") POSTs jars to. That service is an outside host that can't be had
 * here; this one runs on 127.0.0.1 and signs with a key pair that it makes at start (the JDK's
 * keytool) and the JDK's own jar-signing API (jdk.security.jarsigner.JarSigner).
 *
 * Start:  java stubs/signer/SignerServer.java [port] [user:password]
 *         (defaults: port 8009, credentials "signer:signer")
 * Point BuildUtil at it with -Dch.abacus.jar.signer.base=http://127.0.0.1:8009 (or the
 * environment variable ABABUILD_SIGNER) and give the same credentials, e.g. through
 * ABA_SIGNER_AUTH_STRING=signer:signer or ~/.netrc ("machine 127.0.0.1 login signer password signer").
 *
 * It checks the Basic credentials (401 otherwise), the Sign_Hash header against the SHA-1 of the
 * body (400 otherwise), then answers the signed jar (200).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import jdk.security.jarsigner.JarSigner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.zip.ZipFile;

public class SignerServer {

    private static final String ALIAS = "stubsigner";
    private static final char[] STORE_PASSWORD = "stubsigner".toCharArray();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8009;
        String credentials = args.length > 1 ? args[1] : "signer:signer";
        String expectedAuth = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));

        KeyStore keyStore = makeKeyStore();
        PrivateKey key = (PrivateKey) keyStore.getKey(ALIAS, STORE_PASSWORD);
        JarSigner signer = new JarSigner.Builder(key, CertificateFactory.getInstance("X.509")
                .generateCertPath(Arrays.asList(keyStore.getCertificateChain(ALIAS)))).signerName("STUBSIGN").build();

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange, expectedAuth, signer);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        server.start();
        System.out.println("Signer stand-in listening on http://127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange, String expectedAuth, JarSigner signer) throws Exception {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "POST a jar".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!expectedAuth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            answer(exchange, 401, "Bad credentials".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(body));
        if (!hash.equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Sign_Hash"))) {
            answer(exchange, 400, "Sign_Hash does not match the body".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Path unsigned = Files.createTempFile("unsigned", ".jar");
        try {
            Files.write(unsigned, body);
            ByteArrayOutputStream signed = new ByteArrayOutputStream();
            try (ZipFile zip = new ZipFile(unsigned.toFile())) {
                signer.sign(zip, signed);
            } catch (Exception e) {
                answer(exchange, 400, ("Not a jar: " + e).getBytes(StandardCharsets.UTF_8));
                return;
            }
            System.out.println("Signed " + body.length + " bytes, alias " + exchange.getRequestHeaders().getFirst("Sign-Alias"));
            answer(exchange, 200, signed.toByteArray());
        } finally {
            Files.deleteIfExists(unsigned);
        }
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Makes a new key pair with a self-signed certificate through the JDK's keytool. */
    private static KeyStore makeKeyStore() throws Exception {
        File dir = Files.createTempDirectory("stubsigner").toFile();
        File store = new File(dir, "signer.p12");
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-keystore", store.getPath(), "-storetype", "PKCS12",
                "-storepass", new String(STORE_PASSWORD), "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "30", "-dname", "CN=Stub Signer").inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, STORE_PASSWORD);
        }
        store.delete();
        dir.delete();
        return keyStore;
    }
}
