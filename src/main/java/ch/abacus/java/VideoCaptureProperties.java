/*
 * Keeps the settings of a local video capture service in a properties file under the user's Abacus
 * home folder, chiefly the port the service listens on. The constructor loads the file into one
 * Properties object; the accessors read and change it, and store writes it back. Status queries
 * and start or stop commands are plain HTTP GET requests to localhost on that port, and any
 * network failure is mapped to a status value or an empty reply. Static helpers download and
 * unpack the client archive, compare its MD5 with the server's to decide on updates, and launch
 * the capture server as a separate Java process built from the unpacked jars.
 */
package ch.abacus.java;

import ch.abacus.java.io.AsynchronousStreamCopy;
import ch.abacus.java.io.BufferedOutputStream;
import ch.abacus.java.net.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

public class VideoCaptureProperties
{
    private static final Logger LOG = Logger.getLogger(VideoCaptureProperties.class.getSimpleName());

    private static final String PORT_KEY = "capture.service.port";

    /**
     * Returned live by getProperties, so outside changes affect getPort, isAvailable and store.
     */
    private final Properties mProperties = new Properties();

    public enum Status
    {
        NotInstalled,
        NotRunning,
        NotAvailable,
        NotInitialized,
        Capturing,
        Idle
    }

    public VideoCaptureProperties()
    {
        FileUtil.loadPropertiesFile(getVideoCapturePropertyFile(), mProperties);
    }

    public int getPort()
    {
        // Passes 0 as the default, which is also the port used in URLs when none is stored.
        return PropertiesUtil.getPropertyInt(mProperties, PORT_KEY, 0);
    }

    public void setPort(int port)
    {
        // Zero or a negative port removes the key, which makes isAvailable report false.
        if (port < 1)
        {
            mProperties.remove(PORT_KEY);
        }
        else
        {
            PropertiesUtil.setPropertyInt(mProperties, PORT_KEY, port);
        }
    }

    public void store()
    {
        try
        {
            FileUtil.storePropertiesFile(getVideoCapturePropertyFile(), mProperties);
        }
        catch(IOException e)
        {
            // A write failure is only logged, so callers such as updatePort cannot tell that the
            // file was not updated.
            LOG.log(Level.WARNING, getVideoCapturePropertyFile().toString(), e);
        }

    }

    public void updatePort(int port)
    {
        // Writes only for a positive port that differs from the stored one; with 8080 stored,
        // updatePort(8080) and updatePort(0) both leave the file untouched.
        if (port > 0 && getPort() != port)
        {
            setPort(port);
            store();
        }
    }

    public boolean isAvailable()
    {
        // Needs the file on disk as well as the key in memory, so a port that was set but never
        // stored does not count.
        return (getVideoCapturePropertyFile().exists() && mProperties.containsKey(PORT_KEY));
    }

    public URL getURL(String action)
    {
        try
        {
            return new URL(getURLString(action));
        }
        catch(MalformedURLException e)
        {
            throw ExceptionUtil.toUnchecked(e, getURLString(action));
        }
    }

    public String getURLString(String action)
    {
        return "http://localhost:" + getPort() + "/video/" + action;
    }

    public Properties getProperties()
    {
        return mProperties;
    }

    //--- static methods

    public static File getVideoCapturePropertyFile()
    {
        return new File(FileUtil.getUserHomeAbacus(), "videoCapture.properties");
    }

    public static File getVideoCaptureAppDir()
    {
        return new File(FileUtil.getUserHomeAbacus(), "videoCapture");
    }

    public static File getVideoCaptureTargetDir()
    {
        return new File(FileUtil.getUserHomeAbacus(), "capturedVideos");
    }

    public static boolean downloadClientJars(String basePath, File tempDir)
    {
        FileUtil.mkdirs(tempDir);
        FileUtil.deleteContent(tempDir);

        try
        {
            URL url = new URL(basePath + "/java/qs_video.zip");
            TimeKeeper tk = TimeKeeper.fromNow();
            LOG.info("GET '" + url.toExternalForm() + "'");
            File targetZip = new File(tempDir, "qs_video.zip");
            // The output stream is closed before the MD5 and unzip steps, so both see the complete
            // archive.
            try(OutputStream out = new BufferedOutputStream(new FileOutputStream(targetZip)))
            {
                StreamUtil.copyStream(url.openStream(), out);
            }
            LOG.info("GET '" + url.toExternalForm() + "' took " + tk.toStringPrecise());
            tk.reset();
            // The hash is saved beside the unpacked files, where needsUpdate later reads it to
            // compare with the server's qs_video.md5.
            FileUtil.writeStringToFile(new File(tempDir, "qs_video.md5").getPath(), FileUtil.md5(targetZip));
            FileUtil.unzipDirectory(targetZip, tempDir);
            FileUtil.delete(targetZip);
            LOG.info("UNZIP '" + targetZip + "' took " + tk.toStringPrecise());
        }
        catch(IOException e)
        {
            LOG.log(Level.WARNING, basePath + "/java/qs_video.zip", e);
            return false;
        }
        return true;
    }

    public static boolean needsUpdate(String basePath, File tempDir)
    {
        try
        {
            String serverMD5 = URLUtil.GET_utf8String(basePath + "/java/qs_video.md5");
            String clientMD5 = FileUtil.readStringFromFileUTF8(new File(tempDir, "qs_video.md5").getPath());
            return !StringUtil.equals(serverMD5, clientMD5);
        }
        catch(IOException e)
        {
            // Any IOException, whether from reaching the server or from reading the local file,
            // counts as needing an update.
            LOG.log(Level.WARNING, basePath + "/java/qs_video.md5", e);
            return true;
        }
    }

    @Nonnull public Status getServiceStatus()
    {
        if (!isAvailable())
        {
            return Status.NotInstalled;
        }
        String statusURL = getURLString("status");
        String resultString = null;
        try
        {
            resultString = URLUtil.GET_utf8String(statusURL);
        }
        catch(ConnectException ce)
        {
            return Status.NotRunning;
        }
        catch(IOException e)
        {
            LOG.log(Level.WARNING, statusURL, e);
        }
        if (StringUtil.isEmpty(resultString))
        {
            return Status.NotRunning;
        }
        try
        {
            // valueOf matches the exact constant name, so Idle maps to Idle, but idle or any
            // unexpected reply gives NotAvailable.
            return Status.valueOf(resultString);
        }
        catch(IllegalArgumentException e)
        {
            LOG.warning(statusURL + " returned unknown status: " + resultString);
            return Status.NotAvailable;
        }
    }

    public String sendAction(String action)
    {
        String statusURL = getURLString(action);
        try
        {
            String resultString = URLUtil.GET_utf8String(statusURL);
            LOG.info(statusURL + " -> " + resultString);
            return resultString;
        }
        catch(ConnectException ce)
        {
            LOG.warning(statusURL + " -> " + ce.toString());
            // An empty reply on failure makes sendStart and sendStop return false.
            return "";
        }
        catch(IOException e)
        {
            LOG.log(Level.WARNING, statusURL, e);
            return "";
        }
    }

    public boolean sendStop()
    {
        return "OK".equals(sendAction("stop"));
    }

    public boolean sendStart()
    {
        return "OK".equals(sendAction("start"));
    }

    public static Process startNewProcess(File target, int localRemoteDebugPort) throws IOException
    {
        File jre = FileUtil.concat(new File(System.getProperty("java.home")), "bin", "java");
        ProcessBuilder pb = new ProcessBuilder(jre.getAbsolutePath());

        if (localRemoteDebugPort > 0)
        {
            // suspend=y keeps the new JVM waiting for a debugger before it runs the main class.
            pb.command().add("-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=*:" + localRemoteDebugPort);
        }

        pb.command().add("-classpath");
        StringBuilder sbClasspath = new StringBuilder();
        // Only .jar files directly in target are joined with the path separator; a.jar and b.jar
        // in /t give /t/a.jar:/t/b.jar on Unix.
        for(File f : FileUtil.listFiles(target))
        {
            if (f.isFile() && f.getName().endsWith(".jar"))
            {
                if (sbClasspath.length() > 0)
                {
                    sbClasspath.append(File.pathSeparatorChar);
                }
                sbClasspath.append(f.getAbsolutePath());
            }
        }
        pb.command().add(sbClasspath.toString());
        pb.command().add("ch.abacus.atk.qs.video.CaptureServer");
        LOG.info("start " + pb.command());
        return pb.start();
    }

    public static void startNewProcess(File target)
    {
        try
        {
            // Uses no debug agent and hands the started process to
            // AsynchronousStreamCopy.toConsole; a start failure is only logged.
            AsynchronousStreamCopy.toConsole(startNewProcess(target, 0));
        }
        catch(IOException e)
        {
            LOG.log(Level.WARNING, "Could not start video capture process", e);
        }
    }
}
