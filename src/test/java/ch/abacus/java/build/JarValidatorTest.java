/*
 * Creates a key pair and a set of jars once per class with the JDK's own keytool and jarsigner,
 * then checks JarValidator and JnlpValidator against them. The jars are a plain one, a copy signed
 * under the accepted signature file name, a copy signed under jarsigner's default name, a tampered
 * copy, and a jar whose Class-Path points outside its folder. The static fields filled by
 * makeSignedJars are shared by every test, so tests that change a jar work on a copy. The
 * certificate and private key read back from the keystore also sign a JNLP document.
 */
package ch.abacus.java.build;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Jar and JNLP signature checks with a key and jars this test makes with the JDK's keytool and
 * jarsigner. No signer is known to the project (abacusKnownCerts.properties lists none), so its own
 * checks refuse; the public methods that take a certificate set get the test's own.
 */
class JarValidatorTest {

    @TempDir
    static Path dir;
    static Path plain, signed, otherName;
    static X509Certificate cert;
    static PrivateKey key;

    /**
     * Starts the tool from the running JDK's java.home/bin, so it does not depend on PATH and
     * always matches the JDK under test. Error output is merged into the captured text so a
     * failing command shows it in the assertion message.
     */
    private static void run(String tool, String... args) throws Exception {
        List<String> cmd = new java.util.ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", tool).toString()));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // All output is read before waitFor, so a child that fills the pipe buffer cannot block
        // forever.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
    }

    @BeforeAll
    static void makeSignedJars() throws Exception {
        String ks = dir.resolve("ks.p12").toString();
        // The EC key's certificate is valid for only two days, which is enough for one test run.
        run("keytool", "-genkeypair", "-keystore", ks, "-storetype", "PKCS12", "-storepass", "secret1", "-alias", "signer",
                "-keyalg", "EC", "-dname", "CN=TestSigner", "-validity", "2");
        plain = dir.resolve("plain.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(plain), new Manifest())) {
            out.putNextEntry(new ZipEntry("a/V.class"));
            // A real class file is stored so that jdkVersion has a class header to read. The
            // assertion in jarSignedByAcceptedSignerPasses reads the same resource for comparison.
            try (InputStream in = JavaClassVersion.class.getResourceAsStream("JavaClassVersion.class")) {
                in.transferTo(out);
            }
            out.putNextEntry(new ZipEntry("a/x.txt"));
            out.write("hello".getBytes());
        }
        signed = dir.resolve("signed.jar");
        otherName = dir.resolve("other.jar");
        // Both signed jars start as copies of plain, so they differ from it only by their
        // signature entries.
        Files.copy(plain, signed);
        Files.copy(plain, otherName);
        // the signature file name must be one that JarValidator lets go unsigned
        run("jarsigner", "-sigfile", "ABACUSCO", "-keystore", ks, "-storepass", "secret1", signed.toString(), "signer");
        // Without -sigfile, jarsigner takes the signature file name from the alias. verifyJar
        // refuses this jar even when every certificate is accepted, so the signature name alone
        // decides it.
        run("jarsigner", "-keystore", ks, "-storepass", "secret1", otherName.toString(), "signer");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(ks))) {
            store.load(in, "secret1".toCharArray());
        }
        cert = (X509Certificate) store.getCertificate("signer");
        key = (PrivateKey) store.getKey("signer", "secret1".toCharArray());
    }

    @Test
    void jarSignedByAcceptedSignerPasses() throws Exception {
        Set<X509Certificate> trusted = new HashSet<>();
        // The predicate accepts exactly the test certificate, and verifyJar adds each accepted
        // signer to the set it is given. The set therefore ends up holding only cert.
        JarValidator.verifyJar(signed.toString(), c -> c.equals(cert), trusted);
        assertEquals(Set.of(cert), trusted);
        // The same path is given twice, and isValidCode still passes with the collected set.
        assertTrue(JarValidator.isValidCode(new String[] {signed.toString(), signed.toString()}, trusted));
        assertEquals(JavaClassVersion.fromStream(JavaClassVersion.class.getResourceAsStream("JavaClassVersion.class")),
                JarValidator.jdkVersion(signed.toString()));
    }

    @Test
    void unknownUnsignedOrChangedJarsAreRefused() throws Exception {
        String s = signed.toString();
        // A null certificate set is enough here, because each of these calls is expected to throw
        // before anything is collected.
        assertThrows(SecurityException.class, () -> JarValidator.verifyJar(s, c -> false, null));
        // isValidCode reports an unknown signer as false instead of throwing.
        assertFalse(JarValidator.isValidCode(new String[] {s}, new HashSet<>()));
        assertThrows(SecurityException.class, () -> JarValidator.verifyJar(plain.toString(), c -> true, null));
        assertThrows(SecurityException.class, () -> JarValidator.verifyJar(otherName.toString(), c -> true, null));
        // the project's own known-signer list is empty, so its checks refuse every signer
        assertThrows(IllegalStateException.class, () -> JarValidator.isValidAbacusCode(new String[] {s}));
        // certificateNames also fails with IllegalStateException, not SecurityException, when the
        // known-signer list is empty.
        assertThrows(IllegalStateException.class, () -> JarValidator.certificateNames(s));

        Path changed = dir.resolve("changed.jar");
        // The signed jar is copied entry by entry, with only a/x.txt given new bytes. The manifest
        // digests and signature files are kept, so verification must detect the digest mismatch.
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(signed)); ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(changed))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                // A fresh ZipEntry carries no size or CRC from the source, so the stream computes
                // them for the new content.
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(e.getName().equals("a/x.txt") ? "HELLO".getBytes() : in.readAllBytes());
            }
        }
        assertThrows(SecurityException.class, () -> JarValidator.verifyJar(changed.toString(), c -> true, null));

        Path classPath = dir.resolve("classpath.jar");
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        mf.getMainAttributes().put(Attributes.Name.CLASS_PATH, "../outside.jar");
        // This jar holds only a manifest. The message check shows that the Class-Path rule is what
        // refuses it, not the missing signature.
        new JarOutputStream(Files.newOutputStream(classPath), mf).close();
        SecurityException e = assertThrows(SecurityException.class, () -> JarValidator.verifyJar(classPath.toString(), c -> true, null));
        assertTrue(e.getMessage().contains("Class-Path"));
    }

    @Test
    void removeSignatureLeavesAPlainJar() throws Exception {
        // removeSignature needs reflective access to java.util.zip internals, so without that
        // module opening the test is skipped instead of failing.
        Assumptions.assumeTrue(Object.class.getModule().isOpen("java.util.zip", JarValidator.class.getModule()),
                "needs --add-opens java.base/java.util.zip=ALL-UNNAMED");
        Path copy = dir.resolve("unsign.jar");
        Files.copy(signed, copy);
        // The signature file comes first, then the EC signature block named after the key
        // algorithm.
        assertEquals(List.of("META-INF/ABACUSCO.SF", "META-INF/ABACUSCO.EC"), JarValidator.getSignatureEntries(copy.toString()));
        JarValidator.removeSignature(copy.toString());
        assertEquals(List.of(), JarValidator.getSignatureEntries(copy.toString()));
        try (ZipFile zip = new ZipFile(copy.toFile())) {
            assertNotNull(zip.getEntry("a/x.txt"));
            // Removing the signature also empties the manifest's per-entry sections that held the
            // digests.
            assertTrue(new Manifest(zip.getInputStream(zip.getEntry("META-INF/MANIFEST.MF"))).getEntries().isEmpty());
        }
        // The unsigned result is refused like any other unsigned jar.
        assertThrows(SecurityException.class, () -> JarValidator.verifyJar(copy.toString(), c -> true, null));
    }

    @Test
    void jnlpWithoutOrWithUnknownSignatureIsRefused() throws Exception {
        File unsigned = dir.resolve("app.jnlp").toFile();
        Files.writeString(unsigned.toPath(), "<jnlp spec=\"1.0\"><information><title>t</title></information></jnlp>");
        Exception e = assertThrows(Exception.class, () -> JnlpValidator.validateJnlp(unsigned));
        assertEquals("No XML Signature found", e.getMessage());

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for the XML Signature DOM API to find and write its
        // elements.
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(unsigned);
        XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
        // An empty URI with the enveloped transform signs the whole document except the signature
        // element itself.
        Reference ref = f.newReference("", f.newDigestMethod(DigestMethod.SHA256, null),
                List.of(f.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
        SignedInfo si = f.newSignedInfo(f.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                f.newSignatureMethod(SignatureMethod.ECDSA_SHA256, null), List.of(ref));
        KeyInfoFactory kif = f.getKeyInfoFactory();
        // The signature is appended to the root element, and KeyInfo carries the test certificate.
        // The refusal that follows therefore comes from the signer check, not from a missing
        // signature.
        f.newXMLSignature(si, kif.newKeyInfo(List.of(kif.newX509Data(List.of(cert))))).sign(new DOMSignContext(key, doc.getDocumentElement()));
        File signedJnlp = dir.resolve("signed.jnlp").toFile();
        try (OutputStream out = Files.newOutputStream(signedJnlp.toPath())) {
            // An identity transformer writes the signed DOM to the file unchanged.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        }
        e = assertThrows(IllegalStateException.class, () -> JnlpValidator.validateJnlp(signedJnlp));
        assertTrue(e.getMessage().startsWith("No certificates found"), e.getMessage());
    }
}
