/*
 * Answers questions about the runtime environment, mostly from system properties, sometimes from
 * marker files, jar manifests or stack traces. IDE detection and the new-cloud and new-LB flags
 * are served through LazyLoaded holders built by ObjectUtil.lazyLoaded around their Impl methods.
 * The other checks reread their properties on each call.
 */
package ch.abacus.java;

import ch.abacus.java.annotation.Reviewed;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.List;
import java.util.jar.Manifest;

import javax.annotation.Nullable;

/**
 * IDEUtil provides utility methods regarding IDE detection
 */
public final class IDEUtil {
    /**
     * isULCServerEnvironment reads this property and requires the exact string "true".
     */
    public static final String ULC_SEVER_ENV_PROPERTY = "ch.abacus.ulc.server.util.ULCServerEnvironment";

    @Reviewed("CR-ATK-183")
    private static final LazyLoaded<Boolean> NEW_CLOUD = ObjectUtil.lazyLoaded(IDEUtil::isNewCloudImpl);
    @Reviewed("CR-ATK-183")
    private static final LazyLoaded<Boolean> NEW_LB = ObjectUtil.lazyLoaded(IDEUtil::isNewLBImpl);
    @Reviewed("CR-ATK-183")
    private static final LazyLoaded<Boolean> IN_IDEA_RUNNING = ObjectUtil.lazyLoaded(IDEUtil::isInIdeaRunningImpl);

    public static boolean isInAbaJVM() {
        // Only presence matters: any value of the property counts.
        return System.getProperty("ch.abacus.abajvm.vmgroup", null) != null;
    }

    private IDEUtil() {
    }

    public static boolean isInIdeaRunning() {
        return IN_IDEA_RUNNING.get().booleanValue();
    }

    /**
     * The checks run from cheapest to costliest: override properties, the launcher property and
     * the class path, the manifests of classpath entries, and finally the stacks of all threads.
     * The first hit returns true.
     */
    private static boolean isInIdeaRunningImpl() {
        // ch.abacus.noide wins over ch.abacus.forceide because it is tested first.
        if (PropertiesUtil.getSystemPropertyBool("ch.abacus.noide")) {
            return false;
        }
        if (PropertiesUtil.getSystemPropertyBool("ch.abacus.forceide")) {
            return true;
        }
        final String classPath = System.getProperty("java.class.path", "");
        if (System.getProperty("idea.launcher.bin.path", null) != null) {
            return true;
        }
        if (classPath.contains("idea_rt.jar")) {
            return true;
        }
        // An entry whose file name starts with "classpath", ignoring case, is opened as a zip, and
        // the Class-Path of its manifest is searched for idea_rt.jar.
        for (String pathItem : StringUtil.split(classPath, File.pathSeparatorChar)) {
            final File fi = new File(pathItem);
            if (StringUtil.startsWithIgnoreCase(fi.getName(), "classpath")) {
                String cf;
                try {
                    cf = fi.getCanonicalPath();

                } catch (IOException eiCanonical) {
                    // Falls back to the absolute path when the canonical path cannot be resolved.
                    cf = fi.getAbsolutePath();
                }
                try {
                    final byte[] manifestBytes = FileUtil.unzipFile(new File(cf), "META-INF/MANIFEST.MF");
                    // Entries without manifest bytes are skipped.
                    if (ArrayUtil.isEmpty(manifestBytes)) {
                        continue;
                    }
                    final Manifest mf = new Manifest(new ByteArrayInputStream(manifestBytes));
                    final List<File> mfClassPath = ManifestUtil.getClassPath(mf);
                    for (File f : mfClassPath) {
                        if ("idea_rt.jar".equals(f.getName())) {
                            return true;
                        }
                    }

                } catch (IOException e) {
                    // ignore...
                }
            }
        }
        // Last resort: any thread whose stack holds one of the two IntelliJ launcher classes marks
        // a run from the IDE.
        final ThreadInfo[] infos = ManagementFactory.getThreadMXBean().dumpAllThreads(true, true);
        if (infos != null) {
            for (ThreadInfo ti : infos) {
                StackTraceElement[] stes = ti.getStackTrace();
                if (stes == null) {
                    continue;
                }
                for (StackTraceElement ste : stes) {
                    if ("com.intellij.rt.execution.application.AppMainV2$1".equals(ste.getClassName())
                            || "com.intellij.rt.execution.junit.JUnitStarter".equals(ste.getClassName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean isInAbacusServiceRunning() {
        // The value is lower-cased before parsing, and "false" is used when the property is unset.
        return StringUtil.parseBoolean(System.getProperty("ch.abacus.javaservice", "false").toLowerCase());
    }

    public static boolean isAbacusVM() {
        // A run detected as inside the IDE overrides both the service signal and the AbaJVM
        // signal.
        return (isInAbacusServiceRunning() || isInAbaJVM()) && !isInIdeaRunning();
    }

    public static boolean isInAbaTesting() {
        // Only the exact string "true" counts, so "TRUE" or an unset property gives false.
        return "true".equals(System.getProperty("ch.abacus.abatesting.enabled"));
    }

    @Nullable
    public static File getAbaTestingTimeoutFile() {
        final String filePath = System.getProperty("ch.abacus.abatesting.timeoutFile");
        // An unset or empty property yields null.
        if (!StringUtil.isEmpty(filePath)) {
            return new File(filePath);
        }
        return null;
    }

    public static boolean isOnBambooRunning() {
        return "true".equals(System.getProperty("env.onbamboo"));
    }

    public static boolean isULCServerEnvironment() {
        return "true".equals(System.getProperty(ULC_SEVER_ENV_PROPERTY));
    }

    public static boolean isDeepV() {
        return "true".equals(System.getProperty("env.deepv"));
    }

    public static boolean isULCDevelopment() {
        // Boolean.getBoolean compares the property with "true", ignoring case.
        if (Boolean.getBoolean("ch.abacus.ulc.development")) {
            return true;
        }
        final StackTraceElement[] stes = ExceptionUtil.getStackTrace();
        if (stes == null) {
            return false;
        }
        for (StackTraceElement ste : stes) {
            if (ste.getClassName().startsWith("com.ulcjava.base.development.")) {
                // Stores a positive stack match in the property, so later calls return at the
                // first check without walking the stack.
                System.setProperty("ch.abacus.ulc.development", "true");
                return true;
            }
        }
        return false;
    }

    public static boolean isSwaggerMasterBuild() {
        return PropertiesUtil.getSystemPropertyBool("ch.abacus.swagger.masterbuild");
    }

    public static boolean isAbaRobotExpanding() {
        return "true".equals(System.getProperty("abarobot.expanding"));
    }

    public static boolean isNewCloud() {
        return NEW_CLOUD.get().booleanValue();
    }

    private static boolean isNewCloudImpl() {
        // The marker file paths differ per OS, so on other systems only the property can turn this
        // on.
        if (PropertiesUtil.getSystemPropertyBool("ch.abacus.newCloudTest")) {
            return true;
        }
        if(OSUtil.isWindows() && new File("c:\\newCloudTest.txt").exists()) {
            return true;
        }
        if(OSUtil.isLinux() && new File("/opt/abacus/newCloudTest.txt").exists()) {
            return true;
        }
        return false;
    }

    public static boolean isNewLB() {
        return NEW_LB.get().booleanValue();
    }

    private static boolean isNewLBImpl() {
        // The default is the opposite of isNewCloudImpl: the flag is on unless the property or an
        // OS-specific marker file turns it off.
        if (PropertiesUtil.getSystemPropertyBool("ch.abacus.disableNewLB")) {
            return false;
        }
        if(OSUtil.isWindows() && new File("c:\\disableNewLB.txt").exists()) {
            return false;
        }
        if(OSUtil.isLinux() && new File("/opt/abacus/disableNewLB.txt").exists()) {
            return false;
        }
        return true;
    }
}
