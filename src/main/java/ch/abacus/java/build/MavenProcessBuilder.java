/*
 * Assembles a command line for the mvn launcher on top of a single ProcessBuilder and starts it in
 * a given working directory. The constructor seeds the command, with cmd /c in front on Windows.
 * Every fluent method then appends one more argument through add, so arguments appear in the order
 * the calls are made. start launches a process with whatever has been appended so far. toSystemErr
 * can then forward that process's error stream to standard error with the Maven log prefix.
 */
package ch.abacus.java.build;

import ch.abacus.java.OSUtil;
import ch.abacus.java.io.AsynchronousStreamCopy;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import javax.annotation.Nonnull;

public final class MavenProcessBuilder {

    /**
     * Goals of the dependency plugin; dependency() uses the constant's name verbatim, so renaming
     * a constant changes the goal sent to Maven, e.g. tree gives dependency:tree.
     */
    public enum Dependency {
        copy,
        tree,
        resolve,
        list,

    }

    /**
     * Holds the working directory and the growing argument list; nothing resets it, so every call
     * on this builder keeps adding to the same command.
     */
    private final ProcessBuilder mBuilder = new ProcessBuilder();

    public MavenProcessBuilder(@Nonnull File workingDir) {
        mBuilder.directory(workingDir);
        if ( OSUtil.isWindows() ) {
            // On Windows the launcher is run through the command interpreter, so the list starts
            // with cmd /c and mvn follows as its argument.
            mBuilder.command("cmd", "/c");
        }
        // Appended to the live list returned by command(), which holds the Windows prefix or is
        // still empty at this point.
        mBuilder.command().add("mvn");
    }

    public File workingDir() {
        return mBuilder.directory();
    }

    /**
     * The string is appended unchanged as one list element, with no splitting or quoting of its
     * own.
     */
    public MavenProcessBuilder add(String command) {
        mBuilder.command().add(command);
        return this;
    }

    public MavenProcessBuilder printVersion() {
        return add("--version");
    }

    public MavenProcessBuilder noTransferProgress() {
        return add("--no-transfer-progress");
    }

    public MavenProcessBuilder dependency(@Nonnull Dependency dependency) {
        return add("dependency:" + dependency.name());
    }

    public MavenProcessBuilder dependencyCopy() {
        return dependency(Dependency.copy);
    }

    public MavenProcessBuilder dependencyTree() {
        return dependency(Dependency.tree);
    }

    public MavenProcessBuilder dependencyResolve() {
        return dependency(Dependency.resolve);
    }

    public MavenProcessBuilder batchMode() {
        return add("-B");
    }

    public MavenProcessBuilder updateSnapshots() {
        return add("-U");
    }

    public MavenProcessBuilder quiet() {
        return add("--quiet");
    }

    public MavenProcessBuilder sort() {
        return add("-Dsort");
    }

    public MavenProcessBuilder artifact(@Nonnull MavenArtifact artifact) {
        return add("-Dartifact=" + artifact);
    }

    public MavenProcessBuilder transitive(boolean value) {
        // The boolean is written out explicitly, e.g. transitive(false) yields -Dtransitive=false.
        return add("-Dtransitive=" + (value ? "true" : "false"));
    }

    public MavenProcessBuilder overWriteIfNewer(boolean value) {
        return add("-DoverWriteIfNewer=" + (value ? "true" : "false"));
    }

    public MavenProcessBuilder outputDirectory(@Nonnull File file) {
        // The absolute path keeps the value independent of the working directory set in the
        // constructor.
        return add("-DoutputDirectory=" + file.getAbsolutePath());
    }
    
    public MavenProcessBuilder outputDirectory(@Nonnull Path path) {
        return add("-DoutputDirectory=" + path.toAbsolutePath());
    }

    public MavenProcessBuilder outputDirectoryWorkingDirectory() {
        // A relative '.' rather than an absolute path; exportJarArtifactToDir combines this with a
        // working directory equal to its target folder.
        return add("-DoutputDirectory=.");
    }

    /**
     * Each call starts a new process with the arguments gathered so far.
     */
    public Process start() throws IOException {
        return mBuilder.start();
    }

    /**
     * Only the error stream is forwarded; standard output must still be consumed by the caller, as
     * exportJarArtifactToDir does.
     */
    public static void toSystemErr(@Nonnull Process process) {
        AsynchronousStreamCopy.toSystemErr(process.getErrorStream(), MavenUtil.MVN_LOG_PREFIX);
    }

}
