/*
 * Static helpers around Maven: reading artifact map files, the pom.properties inside jars and
 * parts of pom.xml files. They also run Maven to copy artifacts into folders, map artifacts to
 * local repository paths and turn a wrapper configuration's classpath into Maven coordinates. The
 * pom readers parse with DOMUtil and swallow parse and I/O errors, returning what was collected,
 * typically nothing. The export helpers start Maven as a child process, stream its output and wait
 * for it to end. createMvnClassPathFromConf chains processConfFileClassPath, a MavenArtifactMap
 * lookup and a printed output file.
 */
package ch.abacus.java.build;

import ch.abacus.java.Acceptable;
import ch.abacus.java.FileUtil;
import ch.abacus.java.LogUtil;
import ch.abacus.java.Mutable;
import ch.abacus.java.New;
import ch.abacus.java.OSUtil;
import ch.abacus.java.StringUtil;
import ch.abacus.java.SystemUtil;
import ch.abacus.java.io.AsynchronousStreamCopy;
import ch.abacus.java.io.BufferedOutputStream;
import ch.abacus.java.io.NewLineFilterOutputStream;
import ch.abacus.java.io.PrefixedAsynchronousStreamCopy;
import ch.abacus.java.io.SpyingInputStream;
import ch.abacus.java.xml.DOMUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class MavenUtil {

    private static final Logger LOG = Logger.getLogger(MavenUtil.class.getName());

    /**
     * Suffix of snapshot versions; main strips it from folder names to build its timestamp
     * pattern.
     */
    public static final String SNAPSHOT_POST_FIX = "-SNAPSHOT";

    /**
     * Prefix for Maven output echoed by the stream copiers here and in MavenProcessBuilder.
     */
    public static final String MVN_LOG_PREFIX = "[MVN] ";

    private MavenUtil() {
    }

    /**
     * Command line entry: argument 0 is a directory, and a second argument equal to delete (any
     * case) turns a listing-only run into a deleting one.
     */
    public static void main(String[] args) {
        if ( args.length > 0 ) {
            SystemUtil.registerStartArguments(args);
            File dir = new File(SystemUtil.getStartArgument(0));
            // equalsIgnoreCase is called on the literal, so a null second argument gives false and
            // the run only lists matches.
            boolean delete = "delete".equalsIgnoreCase(SystemUtil.getStartArgument(1));
            if ( dir.exists() && dir.isDirectory() ) {
                FileUtil.deleteRecursive(
                        file -> {
                            String parentName = file.getParentFile().getName();
                            if ( parentName.endsWith(SNAPSHOT_POST_FIX) ) {
                                String s = parentName.substring(0, parentName.length() - SNAPSHOT_POST_FIX.length());
                                Pattern pat = Pattern.compile("^.*-" + s + "-\\d{8}.\\d{6}-.*");
                                if ( pat.matcher(file.getName()).matches() ) {
                                    System.out.println(file);
                                    // Every match is printed; the filter answers with the delete
                                    // flag, so a run without delete still lists the timestamped
                                    // files.
                                    return delete;
                                }
                                else {
                                    return false;
                                }
                            }
                            else {
                                return false;
                            }
                        },
                        dir);
            }
            else {
                System.err.println("Directory '" + args[0] + "' not found!");
            }
        }
        else {
            System.err.println("Missing directory argument!");
        }
    }

    /**
     * Fills targetMap, or a new map when it is null. Unlike the File-only overload, a missing or
     * unreadable file surfaces as IOException.
     */
    @Nonnull
    public static MavenArtifactMap loadMap(File file, @Nullable MavenArtifactMap targetMap) throws IOException {
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            return loadMap(in, targetMap);
        }
    }

    @Nonnull
    public static MavenArtifactMap loadMap(@Nullable File file) {
        if ( file != null && file.exists() ) {
            try {
                try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
                    return loadMap(in, new MavenArtifactMap());
                }
            }
            catch (IOException e) {
                return new MavenArtifactMap();
            }
        }
        else {
            return new MavenArtifactMap();
        }
    }

    @Nonnull
    public static MavenArtifactMap loadMap(InputStream in, @Nullable MavenArtifactMap targetMap) throws IOException {
        if ( targetMap == null ) {
            targetMap = new MavenArtifactMap();
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            if ( !StringUtil.isEmpty(line) && !line.trim().startsWith("#") ) {
                String[] pair = StringUtil.splitToArray(line, '\t');
                // Anything other than exactly two fields is logged and skipped, so one bad line
                // does not stop the load.
                if ( pair.length == 2 ) {
                    MavenArtifact ma = MavenArtifact.valueOf(pair[0], null);
                    if ( ma != null ) {
                        // The path is passed through FileUtil.resolveRelatives before it is
                        // stored. Entries are put in file order, so a repeated artifact is left to
                        // MavenArtifactMap.put.
                        targetMap.put(ma, FileUtil.resolveRelatives(pair[1]));
                    }
                    else {
                        LOG.severe("Bad artifact in map file:\n" + line);
                    }
                }
                else {
                    LOG.severe("Bad artifact in map file:\n" + line);
                }
            }
        }
        // Trimmed once after all lines, also when the caller supplied its own map.
        targetMap.trimToSize();
        return targetMap;
    }

    @Nonnull
    public static List<Properties> readMavenProperties(File jarFile) throws IOException {
        ArrayList<Properties> result = new ArrayList<>();
        // The false argument turns off signature verification; only entries are read.
        try (JarFile jf = new JarFile(jarFile,false)) {
            for (Enumeration<JarEntry> ej = jf.entries(); ej.hasMoreElements(); ) {
                JarEntry je = ej.nextElement();
                if ( StringUtil.strLike(je.getName(),"META-INF/maven/*/pom.properties",false) ) {
                    Properties p = new Properties();
                    p.load(jf.getInputStream(je));
                    result.add(p);
                }
            }
        }
        // An empty result from the pom fallback is not added, so the list stays empty when neither
        // source has data.
        if ( result.isEmpty() ) {
            File xml = new File(jarFile.getParentFile(),FileUtil.removeExtensionFromName(jarFile.getName()) + ".pom");
            Properties p = readMavenArtifactItemsFromPom(xml);
            if ( ! p.isEmpty() ) {
                result.add(p);
            }
        }
        return result;
    }

    /**
     * Copies a tag's text into properties when its parent is project. With parentFallback, a value
     * under parent is taken only if the key is still unset. Project-level matches overwrite
     * unconditionally, so the project's own value wins over the parent's whichever comes first.
     */
    private static void readPomTag(@Nonnull Element element, @Nonnull String tagName, @Nonnull Properties properties, boolean parentFallback) {
        // getElementsByTagName searches the whole subtree, so groupIds of dependencies or plugins
        // are found too and left out by the parent checks below.
        NodeList nodeList = element.getElementsByTagName(tagName);
        for ( int i = 0; i < nodeList.getLength(); i++ ) {
            Node n = nodeList.item(i);
            if ( DOMUtil.isParent(n,"project") ) {
                String value = n.getTextContent();
                if ( !StringUtil.isEmpty(value) ) {
                    properties.setProperty(tagName,value);
                }
            }
            else if ( parentFallback ) {
                if ( DOMUtil.isParent(n, "parent") && ! properties.containsKey(tagName) ) {
                    String value = n.getTextContent();
                    if ( !StringUtil.isEmpty(value) ) {
                        properties.setProperty(tagName,value);
                    }
                }
            }
        }
    }

    /**
     * Reads the pom's own groupId, version and artifactId. The first two may come from the parent
     * block, but artifactId may not. The result is empty for a missing file or a parse error.
     */
    private static Properties readMavenArtifactItemsFromPom(File pomFile) {
        Properties result = new Properties();
        if ( pomFile.exists() ) {
            try (InputStream in = new BufferedInputStream(new FileInputStream(pomFile))) {
                Document doc = DOMUtil.getNormalizedDocument(in);
                Element root = doc.getDocumentElement();
                readPomTag(root,"groupId",result, true);
                readPomTag(root,"version",result, true);
                readPomTag(root,"artifactId",result,false);
            }
            catch (ParserConfigurationException | SAXException | IOException ignore) {
            }
        }
        return result;
    }

    /**
     * Appends one MavenDependencyItem per child of each dependencies element whose parent is
     * project, so dependencies nested elsewhere are skipped. Nothing is added for a missing file
     * or a parse error.
     */
    public static void readMavenDependenciesFromPom(@Nonnull File pomFile, @Nonnull List<MavenDependencyItem> dependencies) {
        if ( pomFile.exists() ) {
            try (InputStream in = new BufferedInputStream(new FileInputStream(pomFile))) {
                Document doc = DOMUtil.getNormalizedDocument(in);
                Element root = doc.getDocumentElement();
                for ( Element des : DOMUtil.getElements(root,"dependencies") ) {
                    if ( "project".equals(des.getParentNode().getNodeName()) ) {
                        for ( Element de : DOMUtil.childElements(des) ) {
                            // Values are taken as getElementText returns them; placeholders and
                            // versions defined elsewhere are not substituted.
                            MavenArtifact artifact = MavenArtifact.create(
                                    DOMUtil.getElementText(de,"groupId"),
                                    DOMUtil.getElementText(de,"artifactId"),
                                    DOMUtil.getElementText(de,"version"));
                            String scope = DOMUtil.getElementText(de,"scope");
                            ArrayList<MavenArtifact> exclusions = new ArrayList<>();
                            // All exclusions blocks of the dependency are flattened into one list,
                            // one artifact per child element.
                            for ( Element exes : DOMUtil.getElements(de,"exclusions") ) {
                                for ( Element exe : DOMUtil.childElements(exes) ) {
                                    exclusions.add(MavenArtifact.create(
                                            DOMUtil.getElementText(exe,"groupId"),
                                            DOMUtil.getElementText(exe,"artifactId"),
                                            DOMUtil.getElementText(exe,"version")));
                                }
                            }
                            dependencies.add(new MavenDependencyItem(artifact,scope,exclusions));
                        }
                    }
                }
            }
            catch ( ParserConfigurationException | SAXException | IOException ignore ) {
            }
        }
    }

    @Nonnull
    public static List<String> readModulesFromPom(@Nonnull File pomFile) {
        ArrayList<String> result = new ArrayList<>();
        if ( pomFile.exists() ) {
            try (InputStream in = new BufferedInputStream(new FileInputStream(pomFile))) {
                Document doc = DOMUtil.getNormalizedDocument(in);
                Element root = doc.getDocumentElement();
                for ( Element mods : DOMUtil.getElements(root,"modules") ) {
                    if ( "project".equals(mods.getParentNode().getNodeName()) ) {
                        for ( Element mod : DOMUtil.childElements(mods) ) {
                            if ( "module".equals(mod.getTagName()) ) {
                                result.add(mod.getTextContent());
                            }
                        }
                    }
                }
            }
            catch (ParserConfigurationException | SAXException | IOException ignore) {
            }
        }
        return result;
    }

    @Nonnull
    public static List<String> readAddOpensFromSureFirePlugin(@Nonnull File pomFile) {
        if ( pomFile.exists() ) {
            try {
                try (InputStream in = new BufferedInputStream(new FileInputStream(pomFile))) {
                    Document doc = DOMUtil.getNormalizedDocument(in);
                    Element root = doc.getDocumentElement();
                    for ( Element plugin : DOMUtil.getElements(root,"build","plugins","plugin") ) {
                        // A plugin qualifies if any artifactId child matches, and the second pass
                        // over the children lets configuration come before artifactId.
                        boolean isSureFilePlugin = false;
                        for ( Element pluginItems : DOMUtil.childElements(plugin) ) {
                            if ( "artifactId".equals(pluginItems.getTagName()) && "maven-surefire-plugin".equals(pluginItems.getTextContent()) ) {
                                isSureFilePlugin = true;
                            }
                        }
                        if ( isSureFilePlugin )  {
                            for ( Element pluginItems : DOMUtil.childElements(plugin) ) {
                                if ( "configuration".equals(pluginItems.getTagName()) ) {
                                    for ( Element configs : DOMUtil.childElements(pluginItems)) {
                                        if ( "argLine".equals(configs.getTagName()) ) {
                                            ArrayList<String> addOpens = new ArrayList<>();
                                            StringUtil.lines(configs.getTextContent()).forEach(
                                                    line -> {
                                                        if ( StringUtil.is(line) ) {
                                                            line = line.trim();
                                                            if ( line.startsWith("--add-opens") ) {
                                                                addOpens.add(line.trim());
                                                            }
                                                        }
                                                    }
                                            );
                                            // Returns at the first argLine found, even an empty
                                            // result; later plugins are not examined.
                                            return addOpens;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch (ParserConfigurationException | SAXException | IOException ignore) {
            }
        }
        // An immutable empty list for a missing file, no matching argLine or a read error.
        return List.of();
    }

    /**
     * Gives null when the pom is missing or has none of the three values.
     */
    public static String readMavenArtifactStringFromPom(File pomFile) {
        return toMavenArtifactString(readMavenArtifactItemsFromPom(pomFile));
    }

    /**
     * Joins groupId, artifactId and version with colons, skipping empty ones without stray
     * separators. So g, a, 1.0 gives g:a:1.0, a missing groupId gives a:1.0, and empty properties
     * give null.
     */
    public static String toMavenArtifactString(Properties p) {
        String result = null;
        String s = p.getProperty("groupId");
        if ( ! StringUtil.isEmpty(s) ) {
            result = s;
        }
        s = p.getProperty("artifactId");
        if ( ! StringUtil.isEmpty(s) ) {
            if ( result != null ) {
                result += ":";
            }
            result = result != null ? result + s : s;
        }
        s = p.getProperty("version");
        if ( ! StringUtil.isEmpty(s) ) {
            if ( result != null ) {
                result += ":";
            }
            result = result != null ? result + s : s;
        }
        return result;
    }

    /**
     * Runs the dependency plugin's copy goal, at a pinned plugin version, for a coordinate string
     * and writes into toTempDir. Its output goes to the console, and a non-zero exit code raises
     * IllegalStateException. No working directory is set, so the child uses this JVM's.
     */
    public static void exportArtifactToDir(@Nonnull File toTempDir, @Nonnull String coordinates) throws Exception {
        List<String> mavenCmd = New.arrayList();
        mavenCmd.add("mvn");
        mavenCmd.add("--no-transfer-progress");
        mavenCmd.add("org.apache.maven.plugins:maven-dependency-plugin:2.10:copy");
        mavenCmd.add("-Dartifact=" + coordinates);
        // The canonical path keeps the output folder independent of the child's working directory.
        mavenCmd.add("-DoutputDirectory=" + toTempDir.getCanonicalPath());
        List<String> cmd = New.arrayList();
        if ( OSUtil.isWindows() ) {
            cmd.add("cmd");
            cmd.add("/c");
            // On Windows the whole Maven command is joined with spaces into one quoted argument
            // for cmd /c.
            cmd.add("\"" + StringUtil.listToString(mavenCmd," ") + "\"");
        }
        else {
            cmd.add("bash");
            cmd.add("-c");
            // arguments are passed positionally so the shell does not interpret them
            cmd.add("\"$0\" \"$@\"");
            // The first Maven token, mvn, becomes $0 and the others fill $@, so each stays a
            // separate word.
            cmd.addAll(mavenCmd);
        }
        Process process = new ProcessBuilder(cmd).start();
        AsynchronousStreamCopy.toConsole(process);
        int status = process.waitFor();
        if ( status != 0 ) {
            throw new IllegalStateException("Maven exit with " + status);
        }
    }

    /**
     * Copies one artifact, without its dependencies and in batch mode, by running Maven inside
     * toTempDir with output '.'. It then renames the copied file to mavenArtifact.toFileName().
     * The copied file's path comes from Maven's own Copying line on standard output, read while
     * that output is echoed with the Maven prefix.
     */
    public static void exportJarArtifactToDir(@Nonnull File toTempDir, @Nonnull MavenArtifact mavenArtifact) throws Exception {
        LOG.info(mavenArtifact + " -> " + toTempDir);

        MavenProcessBuilder mpb = new MavenProcessBuilder(toTempDir);
        mpb.dependencyCopy().
                artifact(mavenArtifact).transitive(false).noTransferProgress().batchMode().outputDirectoryWorkingDirectory();

        Process p = mpb.start();
        MavenProcessBuilder.toSystemErr(p);

        // Example: if jarPackaging().toFileName() is x-1.0.jar, the watched line is '[INFO]
        // Copying x-1.0.jar to ' followed by the destination path, which becomes the file to
        // rename.
        String lineMatch = "[INFO] Copying " + mavenArtifact.jarPackaging().toFileName() + " to ";

        // Set from the line consumer while output is copied, and read only after asc.waitFor has
        // returned.
        Mutable<File> file = new Mutable<>();

        // Standard output is wrapped so each line also reaches the consumer below while being
        // copied to System.out with the Maven prefix.
        PrefixedAsynchronousStreamCopy asc = new PrefixedAsynchronousStreamCopy(
                MVN_LOG_PREFIX,
                new SpyingInputStream(
                        p.getInputStream(),
                        new NewLineFilterOutputStream().consumer(
                                line -> {
                                    line = line.trim();
                                    if ( line.startsWith(lineMatch) ) {
                                        file.set(
                                                new File(line.substring(lineMatch.length())));
                                    }
                                }
                        )
                ),
                true,
                System.out,
                false
        );
        asc.start();

        // Both waits are needed: the process can end before its last lines have been copied and
        // parsed, and file would then still be unset.
        p.waitFor();
        asc.waitFor();

        File targetFile = file.get();

        // When no Copying line was seen or the file no longer exists, nothing is renamed and the
        // method returns normally.
        if ( targetFile != null && targetFile.exists() ) {

            // Renamed within the same folder to the artifact's own file name, which can differ
            // from the jar packaging name Maven printed.
            File expectedFile = new File(targetFile.getParentFile(), mavenArtifact.toFileName());

            if ( ! targetFile.renameTo(expectedFile) ) {
                LOG.warning("Could not rename '" + targetFile + "' to '" + expectedFile + "'");
            }
        }
    }

    /**
     * Exports through exportArtifactToDir into a fresh temporary folder, which must then hold
     * exactly one file. That file is moved to toFile and the folder deleted; with zero or several
     * files an IllegalStateException is thrown.
     */
    public static void exportArtifact(@Nonnull File toFile, @Nonnull String coordinates) throws Exception {
        File tempDir = FileUtil.createTempDir("maven-util");
        exportArtifactToDir(tempDir, coordinates);
        File[] fs = FileUtil.listFiles(tempDir);
        if ( fs.length != 1 ) {
            throw new IllegalStateException("Could not export " + coordinates);
        }
        File artifact = fs[0];
        FileUtil.renameToSafe(artifact, toFile);
        
        FileUtil.deleteSafe(tempDir);
    }

    public static File getMavenRepository() {
        // A fixed location under the user home.
        return new File(FileUtil.getUserHome(), ".m2/repository");
    }

    /**
     * Dots in groupId become path separators, e.g. org.foo, bar, 1.0 gives org/foo/bar/1.0; the
     * artifactId is kept as it is, as in a Maven repository. A slash is added only if the path
     * does not already end with one.
     */
    public static File getMavenArtifactFolder(@Nonnull File mavenRepository, @Nonnull MavenArtifact artifact) {
        StringBuilder path = new StringBuilder();
        path.append(artifact.getGroupId().replace('.','/'));
        if ( !StringUtil.endsWith(path,'/') ) {
            path.append('/');
        }
        path.append(artifact.getArtifactId());
        if ( !StringUtil.endsWith(path,'/') ) {
            path.append('/');
        }
        path.append(artifact.getVersion());
        return new File(mavenRepository, path.toString());
    }

    /**
     * With a version, the file name comes from artifact.toFileName(). Without one it is artifactId
     * plus its packaging or jar, e.g. bar with no packaging gives bar.jar in the folder from
     * getMavenArtifactFolder.
     */
    public static File getMavenArtifactFile(@Nonnull File mavenRepository, @Nonnull MavenArtifact artifact) {
        File folder = getMavenArtifactFolder(mavenRepository, artifact);
        if ( artifact.hasVersion() ) {
            return new File(folder, artifact.toFileName());
        }
        else {
            return new File(folder, String.format("%s.%s", artifact.getArtifactId(), artifact.hasPackaging() ? artifact.getPackaging() : "jar"));
        }
    }

    public static void processConfFileClassPath(@Nonnull File confFile, Acceptable<String> acceptable) {
        for ( String pn : FileUtil.lines(confFile) ) {
            pn = pn.trim();
            if ( pn.startsWith("wrapper.java.classpath") ) {
                String pathPattern = StringUtil.rightOf(pn,'=',null);
                if ( StringUtil.is(pathPattern) ) {
                    if ( ! acceptable.accept(pathPattern) ) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Writes a file beside f, named as f without its extension plus .mvn.classpath. It holds one
     * wrapper.mvn.classpath=<artifact> line for each classpath file that maps to a known artifact.
     * Each pattern is expanded relative to baseDir, made canonical, made relative to javaDir and
     * looked up in map. Files that fail are added to unresolved when it is given, otherwise
     * logged.
     */
    public static void createMvnClassPathFromConf(File baseDir, File javaDir, MavenArtifactMap map, File f, boolean omitVersion, @Nullable Set<File> unresolved) {
        File mvnFile = new File(f.getParentFile(),FileUtil.removeExtensionFromName(f.getName()) + ".mvn.classpath");
        if ( mvnFile.exists() ) {
            FileUtil.delete(mvnFile);
        }
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(mvnFile))) {
            PrintStream ps = new PrintStream(out);
            processConfFileClassPath(f, p -> {
                Iterator<File> i = FileUtil.filesRel(baseDir,p).iterator();
                i.forEachRemaining(
                        lf -> {
                            File lfc;
                            try {
                                lfc = lf.getCanonicalFile();
                            } catch (IOException e1) {
                                if ( unresolved != null ) {
                                    unresolved.add(lf);
                                }
                                else {
                                    LogUtil.warningFmt(LOG,"[ERROR] Could not resolve path: %s",lf);
                                }
                                // Skips only this file; the other files of the pattern are still
                                // handled.
                                return;
                            }
                            String rp = FileUtil.getRelative(javaDir,lfc);
                            MavenArtifact ma = map.getArtifactByPath(rp);
                            if ( ma == null ) {
                                if ( unresolved != null ) {
                                    unresolved.add(lf);
                                }
                                else {
                                    LogUtil.warningFmt(LOG,"[ERROR] Could not resolve relative path: %s (%s)",rp,lf);
                                }
                            }
                            else {
                                if ( omitVersion ) {
                                    // When requested, the version is dropped before the artifact
                                    // is printed.
                                    ma = ma.removeVersion();
                                }
                                ps.println("wrapper.mvn.classpath=" + ma);
                            }
                        }
                );
                // Always true, so every classpath line of the conf file is processed.
                return true;
            });
        }
        catch (IOException e) {
            // Reached only when the output file cannot be opened or written; per-file problems are
            // handled above.
            LogUtil.warning(LOG,mvnFile.toString(),e);
        }
    }

    public static MavenProcessBuilder mavenProcessBuilder(@Nonnull File workingDir) {
        return new MavenProcessBuilder(workingDir);
    }

    @Nonnull
    public static Properties readPropertiesFromPom(Path path) {
        Properties result = new Properties();
        if ( path != null && Files.exists(path) ) {
            try (InputStream in = new BufferedInputStream(Files.newInputStream(path))) {
                DOMUtil.elements(DOMUtil.getNormalizedDocument(in),"properties").
                        forEach(e -> DOMUtil.childElements(e).
                                forEach(ec -> result.put(ec.getNodeName(), ec.getTextContent())));
            }
            catch (ParserConfigurationException | SAXException | IOException ignore) {
            }
        }
        return result;
    }

}
