/*
 * Checks that jar files are signed by an accepted certificate, reports and names the certificates
 * found in jars, strips signatures from a jar, and maps a build release to a signing alias.
 * Accepted certificates come from PEM resources whose names are listed in a properties resource
 * and loaded lazily into the two known-name sets. The jar readers share one pattern: open the jar
 * with verification on, read every entry to its end so that the entry's certificates become
 * available, then split each entry's certificate array into chains with getAChain. A
 * release-to-certificate-name table is parsed once from a resource and kept sorted for binary
 * search.
 */
package ch.abacus.java.build;

import ch.abacus.java.CertUtil;
import ch.abacus.java.ExceptionUtil;
import ch.abacus.java.KeyValuePair;
import ch.abacus.java.Lazy;
import ch.abacus.java.LogUtil;
import ch.abacus.java.ObjectUtil;
import ch.abacus.java.StreamUtil;
import ch.abacus.java.StringUtil;
import ch.abacus.java.Version;
import ch.abacus.java.annotation.Reviewed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipFile;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * All members are static; the two lazily built name sets and the parsed release table are the only
 * shared state.
 */
@Reviewed("false positive: lazy is not mutable and returns an immutable object")
@SuppressWarnings("java:S2065")
public class JarValidator {

    private static final String KNOWN_PROPERTIES = "abacusKnownCerts.properties";
    /**
     * Each set is built on the first get() from the comma-separated value under its key in
     * KNOWN_PROPERTIES, so a missing resource or an empty value throws at that point and not at
     * class load.
     */
    private static final Lazy<Set<String>> ABACUS_KNOWN_CERTS = ObjectUtil.lazy(() -> getKnownCertsList("abacusCodeKnownCerts"));
    private static final Lazy<Set<String>> SHF_KNOWN_CERTS = ObjectUtil.lazy(() -> getKnownCertsList("abacusSHFKnownCerts"));

    /**
     * Entry names that verifyJar accepts without certificates, namely the manifest and the
     * signature files; any other entry lacking certificates fails verification.
     */
    private static final Set<String> UNSIGNED_FILES_IN_JAR = Set.of("META-INF/MANIFEST.MF",
            "META-INF/ABACUSCO.SF",
            "META-INF/ABACUSCO.EC",
            "META-INF/ABACUS.SF",
            "META-INF/ABACUS.RSA",
            "META-INF/SILENTHO.SF",
            "META-INF/SILENTHO.EC");

    /**
     * Orders by buildRelease only and ignores certNames, so getSignAlias can search with an empty
     * name and still match a stored release.
     */
    record BuildReleaseCertName(@Nonnull BuildRelease buildRelease, @Nonnull String certNames) implements Comparable<BuildReleaseCertName> {
        @Override
        public int compareTo(BuildReleaseCertName o) {
            return buildRelease.compareTo(o.buildRelease);
        }
    }

    /**
     * Parsed during class initialisation and already sorted by release, which the binary search in
     * getSignAlias requires.
     */
    static final List<BuildReleaseCertName> CERT_NAMES_MAP = Collections.unmodifiableList(parseCertNamesMap(StreamUtil.readAllAsUTF8(JarValidator.class.getResourceAsStream("cert_names_map.properties"))));

    @Nonnull
    private static Set<String> getKnownCertsList(String id) {
        final var properties = new Properties();
        try {
            // requireNonNull turns a missing resource into a NullPointerException, while the catch
            // below covers only read failures.
            properties.load(Objects.requireNonNull(JarValidator.class.getResourceAsStream(KNOWN_PROPERTIES)));
        } catch (@SuppressWarnings("java:S2139") IOException e) {
            throw new IllegalStateException("Resource '" + JarValidator.class.getName() + "#" + KNOWN_PROPERTIES + "' not found");
        }
        final String certNameList = properties.getProperty(id);
        if (StringUtil.isEmpty(certNameList)) {
            throw new IllegalStateException("No certificates found for id '" + id + "' in " + KNOWN_PROPERTIES);
        }
        final var certNames = new TreeSet<String>();
        StringUtil.split(certNameList, ',', certNames);
        return Collections.unmodifiableSet(certNames);
    }

    private final static String MANIFEST = "META-INF/MANIFEST.MF";
    private static final String SHF_POSTFIX = " (SHF only)";

    /**
     * Returns the longest run starting at startIndex in which each next certificate's subject
     * equals the current one's issuer, that is, one signer's chain from the leaf upward, or null
     * once startIndex passes the end. With certs [A issued by B, B issued by C, D], start 0 gives
     * [A, B] and start 2 gives [D]; start 3 gives null, which ends the caller's loop.
     */
    private static X509Certificate[] getAChain(Certificate[] certs, int startIndex) {
        if (startIndex > certs.length - 1) {
            return null;
        }
        int i;
        // The loop has an empty body and only advances i to the last index of the run.
        for (i = startIndex; i < certs.length - 1 && ((X509Certificate) certs[i + 1]).getSubjectX500Principal().equals(((X509Certificate) certs[i]).getIssuerX500Principal()); i++);
        int certChainSize = i - startIndex + 1;
        final var chain = new X509Certificate[certChainSize];
        for (int j = 0; j < certChainSize; j++) {
            chain[j] = (X509Certificate) certs[startIndex + j];
        }
        return chain;
    }

    /**
     * Throws SecurityException unless the jar has a manifest, its Class-Path holds no path
     * characters, and every non-directory entry outside UNSIGNED_FILES_IN_JAR is signed by a chain
     * whose leaf is in trustedCerts or passes certificatePredicate. Leaves accepted by the
     * predicate are added to trustedCerts, so a caller's set grows and later entries or calls skip
     * the predicate for them; a null set is replaced by a fresh local one.
     */
    public static void verifyJar(@Nonnull String filePath, @Nonnull Predicate<X509Certificate> certificatePredicate, @Nullable Set<X509Certificate> trustedCerts) throws SecurityException, IOException {
        final var file = new File(filePath);
        // The true flag turns on signature checking, so content that does not match its digest
        // surfaces as a SecurityException while an entry is read.
        try (JarFile jarFile = new JarFile(file, true)) {
            final var entriesList = new ArrayList<JarEntry>();
            final Manifest man = jarFile.getManifest();
            if (man == null) {
                throw new SecurityException("'" + filePath + "' is not signed");
            }
            final String classPath = man.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
            // Rejects any Class-Path value containing ':', '\\' or '/'; "a.jar b.jar" passes, but
            // "lib/a.jar" or "C:x.jar" fails, so only bare names are allowed.
            if (StringUtil.is(classPath) && (classPath.indexOf(':') >= 0 || classPath.indexOf('\\') >= 0 || classPath.indexOf('/') >= 0)) {
                throw new SecurityException("'" + filePath + "' contains a " + Attributes.Name.CLASS_PATH + " with invalid items");
            }
            // Scratch space for draining entries, capped at 0x200000 bytes and never larger than
            // the file.
            final byte[] buffer = new byte[Math.min((int) file.length(), 0x200000)];
            int classCount = 0;
            final Enumeration<?> entries = jarFile.entries();
            // read all entries
            while (entries.hasMoreElements()) {
                final JarEntry je = (JarEntry) entries.nextElement();
                if (je.isDirectory()) {
                    continue;
                }
                entriesList.add(je);
                if (!je.getName().startsWith("META-INF") && je.getName().endsWith(".class")) {
                    classCount++;
                }
                // Each entry has to be read to its end before getCertificates reports its signers;
                // the copy has no output stream, so the data itself is not kept.
                try (InputStream is = jarFile.getInputStream(je)) {
                    StreamUtil.copyStream(is, null, buffer);
                }
            }

            if (trustedCerts == null) {
                trustedCerts = new HashSet<>();
            }

            for (JarEntry je : entriesList) {
                final Certificate[] certs = je.getCertificates();
                // An entry without certificates is allowed only when its exact name is in
                // UNSIGNED_FILES_IN_JAR.
                if ((certs == null || certs.length == 0)) {
                    if (!UNSIGNED_FILES_IN_JAR.contains(je.getName())) {
                        throw new SecurityException("'" + filePath + "' has unsigned class files");
                    } else {
                        continue;
                    }
                }
                // verify the signatures
                boolean signedAsExpected = false;
                X509Certificate[] certChain;
                // Walks the signer chains one after another; the entry passes as soon as one
                // chain's leaf is already trusted or is accepted by the predicate, checked in that
                // order.
                for (int startIndex = 0; (certChain = getAChain(certs, startIndex)) != null; startIndex += certChain.length) {
                    if (trustedCerts.contains(certChain[0])) {
                        signedAsExpected = true;
                        break;
                    }
                    if (certificatePredicate.test(certChain[0])) {
                        trustedCerts.add(certChain[0]);
                        signedAsExpected = true;
                        break;
                    }
                }
                if (!signedAsExpected) {
                    throw new SecurityException("'" + filePath + "' is not signed by a trusted signer");
                }
            }
        }
    }

    @Nonnull
    public static Set<X509Certificate> getAbacusKnownCerts() {
        final var result = new HashSet<X509Certificate>();
        for (String certName : ABACUS_KNOWN_CERTS.get()) {
            loadCertificate(certName, result);
        }
        return result;
    }

    @Nonnull
    public static Set<X509Certificate> getAbacusSHFCerts() {
        final var result = new HashSet<X509Certificate>();
        for (String certName : SHF_KNOWN_CERTS.get()) {
            loadCertificate(certName, result);
        }
        return result;
    }

    /**
     * Resolves certName relative to this class's package and adds every certificate in that PEM
     * resource to result; a missing resource throws IllegalStateException, and a parse failure is
     * rethrown unchecked through ExceptionUtil.
     */
    private static void loadCertificate(String certName, Collection<X509Certificate> result) {
        final InputStream in = JarValidator.class.getResourceAsStream(certName);
        if (in == null) {
            throw new IllegalStateException("Missing: " + certName);
        }
        try {
            final X509Certificate[] certs = CertUtil.PEM.importCertsFromStream(in);
            result.addAll(Arrays.asList(certs));
        } catch (CertificateException e) {
            throw ExceptionUtil.toUnchecked(e, certName);
        }
    }

    public static boolean isValidAbacusCode(@Nonnull final String[] filePaths) {
        return isValidCode(filePaths, getAbacusKnownCerts());
    }

    public static boolean isValidSHFCode(@Nonnull final String[] filePaths) {
        return isValidCode(filePaths, getAbacusSHFCerts());
    }

    /**
     * Verifies all jars in parallel, one thread per path, against trustedCerts alone: the
     * predicate rejects everything, so the shared set is never added to. Returns true only if
     * every jar verified, and false for an empty array. For example, with three paths of which one
     * fails, that task logs and stops the pool, validCount ends at 2 or less, and the result is
     * false.
     */
    public static boolean isValidCode(@Nonnull final String[] filePaths, final @Nonnull Set<X509Certificate> trustedCerts) {
        if (filePaths.length == 0) {
            return false;
        }
        final int poolSize = filePaths.length;
        try (ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(poolSize)) {
            final var validCount = new AtomicInteger(0);
            for (String filePath : filePaths) {
                try {
                    executor.execute(() -> {
                        try {
                            JarValidator.verifyJar(filePath, x -> false, trustedCerts);
                            validCount.incrementAndGet();
                        } catch (@SuppressWarnings("java:S2142") IOException | SecurityException e) {
                            LogUtil.warning(e.toString());
                            // Stops the pool at the first failure, dropping queued tasks and
                            // interrupting running ones, because the result can no longer be true.
                            executor.shutdownNow();
                        }
                    });
                } catch (@SuppressWarnings("java:S2142") RejectedExecutionException e) {
                    break;
                }
            }
            executor.shutdown();
            try {
                // Polls until every running task has ended, so validCount is final before it is
                // compared.
                while (!executor.awaitTermination(1, TimeUnit.SECONDS)) {
                    // wait
                }
            } catch (InterruptedException e) {
                throw ExceptionUtil.toUnchecked(e);
            }
            return validCount.get() == filePaths.length;
        }
    }

    @Nonnull
    public static List<String> getSignatureEntries(final String source) throws IOException {
        try (ZipFile zip = new ZipFile(source)) {
            final Method getManifestAndSignatureRelatedFiles;
            try {
                getManifestAndSignatureRelatedFiles = ZipFile.class.getDeclaredMethod("getManifestAndSignatureRelatedFiles");
            } catch (NoSuchMethodException e) {
                throw ExceptionUtil.toUnchecked(e);
            }
            final List<String> signatureEntries;
            try {
                getManifestAndSignatureRelatedFiles.setAccessible(true);
                //noinspection unchecked
                signatureEntries = (List<String>) getManifestAndSignatureRelatedFiles.invoke(zip);
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw ExceptionUtil.toUnchecked(e);
            }
            if (signatureEntries != null) {
                return signatureEntries.stream().filter(s -> !MANIFEST.equals(s)).toList();
            } else {
                return List.of();
            }
        }
    }

    /**
     * Mounts the existing jar as a zip file system; create=false means the file must already
     * exist.
     */
    private static FileSystem newJarFileSystem(final @Nonnull Path path) throws IOException {
        final URI uri = URI.create("jar:" + path.toUri());
        return FileSystems.newFileSystem(uri, Map.of("create", false));
    }

    /**
     * Rewrites the jar in place so it carries no signature: it deletes each signature entry,
     * strips SHA-*-Digest attributes from the manifest's per-entry sections, then writes the
     * manifest back. The signature entry names are gathered before the file system is opened,
     * because getSignatureEntries opens the jar on its own.
     */
    public static void removeSignature(final String source) throws IOException {
        final List<String> signatureEntries = getSignatureEntries(source);
        try (FileSystem zip = newJarFileSystem(Path.of(source))) {
            for (String signatureEntry : signatureEntries) {
                Files.delete(zip.getPath(signatureEntry));
            }
            final Path manifestPath = zip.getPath(MANIFEST);
            final Manifest manifest;
            try (InputStream in = Files.newInputStream(manifestPath)) {
                manifest = new Manifest(in);
            }
            //remove any signature related manifest entries
            manifest.getEntries().entrySet().removeIf(me -> {
                // Names are collected first and removed afterwards, because removing while
                // iterating over the key set would throw ConcurrentModificationException.
                final var digests = new ArrayList<Attributes.Name>();
                me.getValue().keySet().forEach(o -> {
                    String k = String.valueOf(o);
                    if (k.startsWith("SHA-") && k.endsWith("-Digest")) {
                        digests.add((Attributes.Name) o);
                    }
                });
                digests.forEach(k -> me.getValue().remove(k));
                return me.getValue().isEmpty();
            });
            // The old manifest is deleted before writing because CREATE alone does not truncate,
            // so a shorter manifest written over the old file would leave old bytes at its end.
            Files.delete(manifestPath);
            try (OutputStream out = Files.newOutputStream(manifestPath, StandardOpenOption.CREATE)) {
                manifest.write(out);
            }
        }
    }

    /**
     * Prints to standard output each distinct first signer chain found across the jar's entries,
     * taking only the first chain of each entry and listing entries without certificates by name.
     * A missing file, a jar without a manifest or a read failure is reported as a message instead
     * of being thrown.
     */
    public static void showJarCertificates(@Nonnull String filePath) {
        final var file = new File(filePath);
        if (!file.exists()) {
            System.out.println("'" + filePath + "' does not exist");
            return;
        }
        // A set of lists drops duplicate chains, since entries signed alike produce equal lists.
        final var allChains = new HashSet<List<X509Certificate>>();
        try (JarFile jarFile = new JarFile(file, true)) {
            @SuppressWarnings("unused")
            final var procClasses = new ArrayList<Class<AnnotationProcessor>>();
            final Manifest man = jarFile.getManifest();
            if (man == null) {
                System.out.println("'" + filePath + "' is not signed");
                return;
            }
            final byte[] buffer = new byte[Math.min((int) file.length(), 0x200000)];
            final Enumeration<?> entries = jarFile.entries();
            // read all entries
            while (entries.hasMoreElements()) {
                final JarEntry je = (JarEntry) entries.nextElement();
                if (je.isDirectory()) {
                    continue;
                }
                // The entry must be read fully before getCertificates returns its signers.
                try (InputStream is = jarFile.getInputStream(je)) {
                    StreamUtil.copyStream(is, null, buffer);
                }
                final Certificate[] certs = je.getCertificates();
                if (certs == null) {
                    System.out.println("No certificate for " + je.getName());
                } else {
                    // getAChain returns null here only for an empty certificate array.
                    X509Certificate[] certChain = getAChain(certs, 0);
                    if (certChain == null) {
                        System.out.println("No X509Certificates for " + je.getName());
                    } else {
                        allChains.add(Arrays.asList(certChain));
                    }
                }
            }
        } catch (@SuppressWarnings("java:S2147") IOException e) {
            System.out.println("Cannot read '" + filePath + "': " + e.getMessage());
        }
        System.out.println("Found " + allChains.size() + " certificateChains");
        allChains.forEach(JarValidator::showChain);
    }

    @Nonnull
    public static Set<String> certificateNames(@Nonnull String filePath) {
        final var file = new File(filePath);
        if (!file.exists()) {
            return Set.of();
        }
        final var allChains = new HashSet<List<X509Certificate>>();
        try (JarFile jarFile = new JarFile(file, true)) {
            @SuppressWarnings("unused")
            final var procClasses = new ArrayList<Class<AnnotationProcessor>>();
            final Manifest man = jarFile.getManifest();
            if (man == null) {
                return Set.of();
            }
            final byte[] buffer = new byte[Math.min((int) file.length(), 0x200000)];
            final Enumeration<?> entries = jarFile.entries();
            // read all entries
            while (entries.hasMoreElements()) {
                final JarEntry je = (JarEntry) entries.nextElement();
                if (je.isDirectory()) {
                    continue;
                }
                try (InputStream is = jarFile.getInputStream(je)) {
                    StreamUtil.copyStream(is, null, buffer);
                }
                final Certificate[] certs = je.getCertificates();
                if (certs != null) {
                    X509Certificate[] certChain = getAChain(certs, 0);
                    if (certChain == null) {
                        continue;
                    }
                    allChains.add(Arrays.asList(certChain));
                }
            }
        } catch (@SuppressWarnings("java:S2147") IOException e) {
            return Set.of();
        }
        // Each listed resource is loaded separately so that a match can be traced back to its
        // resource name; a name found in both lists keeps a single map entry.
        final var allCerts = new HashMap<String, Set<X509Certificate>>();
        for (String certName : ABACUS_KNOWN_CERTS.get()) {
            final var result = new HashSet<X509Certificate>();
            loadCertificate(certName, result);
            allCerts.put(certName, result);
        }
        for (String certName : SHF_KNOWN_CERTS.get()) {
            final var result = new HashSet<X509Certificate>();
            loadCertificate(certName, result);
            allCerts.put(certName, result);
        }
        @SuppressWarnings("UnnecessaryLocalVariable") final var result = new TreeSet<String>();
        // Every chain is tested against every resource, and a name is added if any certificate in
        // the chain, leaf or issuer, is in that resource's set.
        allChains.forEach(chain -> {
            for (Map.Entry<String, Set<X509Certificate>> entry : allCerts.entrySet()) {
                chain.forEach(cert -> {
                    if (entry.getValue().contains(cert)) {
                        result.add(entry.getKey());
                    }
                });
            }
        });
        return result;
    }

    /**
     * Prints the subject, issuer and validity period of each certificate, in the collection's
     * iteration order.
     */
    public static void showChain(final Collection<X509Certificate> chain) {
        System.out.println("Chain of " + chain.size() + " certificates ->");
        chain.forEach(c -> System.out.println("  Subject:[" + c.getSubjectX500Principal() + "]\n  Issuer:[" + c.getIssuerX500Principal() + "]\n" + "  NoBefore:[" + c.getNotBefore() + "]\n  NoAfter:[" + c.getNotAfter() + "]\n"));
    }

    @SuppressWarnings("ExtractMethodRecommender")
    public static void showKnownCertificates() {
        final var certificateChains = new TreeMap<String, List<X509Certificate>>();
        for (String certName : ABACUS_KNOWN_CERTS.get()) {
            final var chain = new ArrayList<X509Certificate>();
            loadCertificate(certName, chain);
            certificateChains.put(certName, chain);
        }
        for (String certName : SHF_KNOWN_CERTS.get()) {
            if (!certificateChains.containsKey(certName) && !certificateChains.containsKey(certName + SHF_POSTFIX)) {
                final var chain = new ArrayList<X509Certificate>();
                loadCertificate(certName, chain);
                certificateChains.put(certName + SHF_POSTFIX, chain);
            }
        }
        certificateChains.forEach((k, c) -> {
            System.out.println(k);
            showChain(c);
        });
    }

    @Nonnull
    private static List<BuildReleaseCertName> parseCertNamesMap(@Nullable String text) {
        final var result = new ArrayList<BuildReleaseCertName>();
        StringUtil.lines(text).forEach(line -> {
            if (!StringUtil.isEmpty(line)) {
                final KeyValuePair<String, String> kvp = StringUtil.parseKeyValue(line);
                final String names = StringUtil.substring(kvp.getValue(), 1, kvp.getValue().length() - 1);
                result.add(new BuildReleaseCertName(BuildRelease.valueOf(kvp.getKey()), StringUtil.leftOf(names, ",")));
            }
        });
        result.trimToSize();
        result.sort(BuildReleaseCertName::compareTo);
        return result;
    }

    @Nullable
    public static BuildUtil.SignAlias getSignAlias(@Nonnull BuildRelease buildRelease) {
        int index = Collections.binarySearch(CERT_NAMES_MAP, new BuildReleaseCertName(buildRelease, ""));
        if (index < 0) {
            index = -index - 1;
            if (index >= CERT_NAMES_MAP.size()) {
                index = CERT_NAMES_MAP.size() - 1;
            } else if (index > 0) {
                --index;
            }
        }
        final BuildReleaseCertName brcn = CERT_NAMES_MAP.get(index);
        return Arrays.stream(BuildUtil.SignAlias.values()).filter(alias -> alias.getPemName().equals(brcn.certNames)).findAny().orElse(null);
    }

    @Nullable
    public static Version jdkVersion(@Nonnull String filePath) {
        final var file = new File(filePath);
        if (!file.exists()) {
            return null;
        }
        try (JarFile jarFile = new JarFile(file, true)) {
            @SuppressWarnings("unused") final var procClasses = new ArrayList<Class<AnnotationProcessor>>();
            final byte[] buffer = new byte[Math.min((int) file.length(), 0x200000)];
            final Enumeration<?> entries = jarFile.entries();
            // read all entries
            while (entries.hasMoreElements()) {
                final JarEntry je = (JarEntry) entries.nextElement();
                if (je.isDirectory() || je.getName().startsWith("META-INF") || !je.getName().endsWith(".class")) {
                    continue;
                }
                try (InputStream is = jarFile.getInputStream(je)) {
                    Version version = JavaClassVersion.fromStream(is);
                    // An entry without a valid header gives Version.EMPTY and is skipped in favour
                    // of the next class.
                    if (version.isEmpty()) {
                        continue;
                    }
                    return version;
                }
            }
        } catch (@SuppressWarnings("java:S2147") IOException e) {
            // no handling necessary
        }
        return null;
    }
}
