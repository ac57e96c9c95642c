/*
 * Decides from the current call stack whether a thread may be created, for use in a thread group
 * access check. It finds the ThreadGroup.checkAccess frame and confirms that Thread.init called
 * it. It then judges the creator from the frames beyond that point. A listed thread pool at the
 * stack bottom always passes. Otherwise the nearest non-Thread class and the nearest ch.abacus
 * class outside the pool list are matched against fixed name sets. Any exception during the
 * analysis is logged and the creation is allowed.
 */
package ch.abacus.java.security;

import ch.abacus.java.New;

import java.util.Collections;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * helper to validate thread creations by abacus and explicitly allowed creators(administration by the developer in case
 * this helper is incompatible with non-abacus).
 * 
 */
final public class VerifyThreadCreation {
    /**
     * Matched against the nearest ch.abacus frame found by checkAccessImpl. A hit allows creation
     * even when the direct caller is unlisted.
     */
    private static final Set<String> KNOWN_THREAD_CREATOR_BY_ABACUS;
    static {
        Set<String> c = New.asHashSet(new String[] {
                "ch.abacus.java.Cleanups$1",
                "ch.abacus.java.LogUtil",
                "ch.abacus.java.SystemUtil",
                "ch.abacus.java.ThreadUtil$1",
                "ch.abacus.lib.auth.log.WorkLog",
                "ch.abacus.lib.auth.login.ULDB",
                "ch.abacus.lib.beads.PingThread",
                "ch.abacus.lib.beads.RemoteApplicationFactory",
                "ch.abacus.lib.db.searchclient.SearchClientMessageSocketPool",
                "ch.abacus.lib.db.searchclient.SocketClient",
                "ch.abacus.lib.db.transaction.LostEntryChecker",
                "ch.abacus.server.services.ic.ICProgramParameterInitializer",
                "ch.abacus.lib.net.osm.OsmClient",
                "ch.abacus.lib.util.report.font.java.JavaFont",
                "ch.abacus.server.application.CleanupThread",
                "ch.abacus.server.application.DescriptorManager$TraceThread",
                "ch.abacus.server.application.LifeBeatThread",
                "ch.abacus.server.application.MarbleServer",
                "ch.abacus.server.application.SessionMonitor",
                "ch.abacus.server.application.service.ULCServer",
                "ch.abacus.server.application.service.FontEnvironmentInitializer",
                "ch.abacus.server.jmx.JMXStatisticsServer",
                "ch.abacus.server.servlet.KeepConnectionOutputStream",
                "ch.abacus.server.servlet.ServletServer",
                "ch.abacus.server.spool.BaseSpoolerService",
                "ch.abacus.ulc.server.menu.quickbar.QuickBarController",
                "ch.abacus.ulc.server.prl.object.PRLRepositoryInitializer",
                "ch.abacus.abareport.data.repository.file.ReportFileRepositoryInitializer",
                "ch.abacus.ulc.server.progress.ProgressHolder",
                "ch.abacus.ulc.server.util.AbacusClientContextManager",
                "ch.abacus.publ.ulc.prg.menu.ozelot.OzelotController",
                "ch.abacus.publ.ulc.prg.menu.ozelot.OzelotController$17",
                "ch.abacus.ulc.server.progressbar.UAProgressEasyDialog",
                "ch.abacus.lib.util.progressbar2.AbaProgressExtension",
                "ch.abacus.lohnhrms.server.db.CheckActiveEmployees",
                "ch.abacus.ulc.client.AbacusJnlpLauncher",
                "ch.abacus.ulc.client.Utilities$SessionRunnable",
                "ch.abacus.ulc.client.io.IOThreads",
                "ch.abacus.ulc.client.uitest.HookableFilteringEventQueue",
                "ch.abacus.ulc.client.uitest.RecorderServletConnector",
                "ch.abacus.ulc.servlet.client.ServletConnector",
                "ch.abacus.uitest.movie.runtime.WatchDog$1",
                "ch.abacus.uitest.movie.runtime.WatchDog$2",
                "ch.abacus.uitest.movie.runtime.scenes.SceneRunner",
                "ch.abacus.ulc.server.uitest.differ.PdfDiffer",
                "ch.abacus.ulc.server.uitest.mat.MATUtil",
                "ch.abacus.ulc.test.server.uitest.function.app.TestAppJettyServerLauncher",
                "ch.abacus.ulc.test.server.uitest.function.communicator.HeapDumper",

                // JUnit
                "ch.abacus.junit.java.concurrent.JUnitExecutorService",
                "ch.abacus.junit.java.concurrent.JUnitThread",

        });
        // The set is wrapped unmodifiable so the checks read a fixed list after class
        // initialization.
        KNOWN_THREAD_CREATOR_BY_ABACUS = Collections.unmodifiableSet(c);

    }

    /**
     * Matched against the bottommost frame, where a hit allows creation at once. isAbacusCause
     * also excludes these names, so pool code never counts as the creator.
     */
    private static final Set<String> KNOWN_THREAD_POOL_BY_ABACUS;
    static {
        Set<String> c = New.asHashSet(new String[] {
                "ch.abacus.java.concurrent.DefaultThreadFactory",
                "ch.abacus.java.concurrent.PeriodicTaskExecutor",
                "ch.abacus.java.io.AsynchronousStreamCopy",
                "ch.abacus.java.io.AsynchronousStreamCopyProcess",
                "ch.abacus.java.net.SocketServer",
                "ch.abacus.lib.util.system.AbaJRE",
                "ch.abacus.ulc.server.ULCAbacusApplication",

        });
        KNOWN_THREAD_POOL_BY_ABACUS = Collections.unmodifiableSet(c);

    }

    /**
     * Matched against the direct caller, the first frame past Thread's own frames. It is used when
     * no ch.abacus frame exists, or when the nearest one is not in KNOWN_THREAD_CREATOR_BY_ABACUS.
     */
    private static final Set<String> KNOWN_THREAD_CREATOR;
    static {
        Set<String> c = New.asHashSet(new String[] {
                "com.sun.imageio.stream.StreamCloser$2",
                "com.sun.jmx.remote.internal.ServerCommunicatorAdmin",
                "sun.net.www.http.KeepAliveCache$1",
                "sun.print.Win32PrintServiceLookup$PrinterChangeListener",
                "sun.rmi.runtime.NewThreadAction",
                "sun.rmi.transport.tcp.TCPTransport$AcceptLoop",
                "sun.security.ssl.SSLSocketImpl$NotifyHandshakeThread",
                "org.apache.http.impl.nio.reactor.AbstractMultiworkerIOReactor$DefaultThreadFactory",
                "org.tanukisoftware.wrapper.WrapperManager$12",
                "org.h2.engine.DatabaseCloser",
                "org.h2.tools.Server",
                "org.h2.server.TcpServer",
                "org.h2.util.MathUtils",
                "org.h2.store.FileLock",
                "org.h2.store.WriterThread",
                "com.ulcjava.base.client.UISession$CommunicationController",
                "com.ulcjava.base.client.UISession$k_",
                "java.awt.EventDispatchThread",
                "sun.awt.AWTAutoShutdown",
                "sun.awt.image.ImageFetcher",
                "sun.awt.shell.Win32ShellFolderManager2$ComInvoker$2",
                "sun.awt.shell.Win32ShellFolderManager2$ComInvoker$4",
                "sun.awt.windows.WToolkit",
                "sun.awt.windows.WToolkit$3",
                "sun.java2d.Disposer",
                "sun.java2d.Disposer$1",
                "sun.java2d.Disposer.lambda$static$58",
                "sun.java2d.d3d.D3DScreenUpdateManager$1",
                "org.mortbay.thread.QueuedThreadPool$PoolThread",

                "org.netbeans.jemmy.ActionProducer",
        });
        KNOWN_THREAD_CREATOR = Collections.unmodifiableSet(c);

    }

    /**
     * Static helpers only; no instances.
     */
    private VerifyThreadCreation () {

    }

    /**
     * Check access of a new thread (used when a new thread is created). This will only allow access when its stack
     * contains abacus code and abacus explicitly allows certain instantiations when creation must skip this method.
     * 
     * @param g
     *            the thread group being accessed
     * @return whether creation is allowed.
     */
    public static boolean checkAccess (ThreadGroup g) {
        // Wrapping the analysis means an unexpected stack shape never blocks thread creation.
        try {
            return checkAccessImpl(g);

        } catch (Throwable e) {
            // Logged at SEVERE under SecurityManagerUtil's logger name with no message; creation
            // is then allowed.
            Logger.getLogger(SecurityManagerUtil.class.getName()).log(Level.SEVERE, null, e);
            return true;
        }
    }

    private static boolean checkAccessImpl (ThreadGroup g) {
        // Index 0 is this method and higher indices are earlier callers, so the scan moves from
        // the check outward toward the thread's entry point.
        StackTraceElement[] stack = new Throwable().getStackTrace();
        int threadGroupStack = -1;
        for (int i = 0; i < stack.length; i++) {
            // Only the first ThreadGroup frame is examined; once it is found, the loop either
            // returns or breaks.
            if (!"java.lang.ThreadGroup".equals(stack[i].getClassName())) {
                continue;
            }
            threadGroupStack = i;

            if (!"checkAccess".equals(stack[i].getMethodName())) {
                // These IllegalArgumentExceptions reach the catch in checkAccess, so a malformed
                // stack ends in logging and a pass, not a refusal.
                throw new IllegalArgumentException("Unexpected stack, caller is not method ThreadGroup#checkAccess");
            }
            // A ThreadGroup.checkAccess frame not called from Thread is allowed outright. If
            // ThreadGroup is the last frame, stack[i + 1] throws ArrayIndexOutOfBoundsException,
            // which checkAccess also turns into a pass.
            if (!"java.lang.Thread".equals(stack[i + 1].getClassName())) {
                // assume not called from Thread::init(...)
                return true;
            } else if (!"init".equals(stack[i + 1].getMethodName())) {
                throw new IllegalArgumentException("Unexpected stack, caller is not method Thread#init");
            }
            break;
        }
        
        if(-1 == threadGroupStack ) {
            throw new IllegalArgumentException("Unexpected stack, caller is not a ThreadGroup");
        }

        String className;

        // special case: bottom of the stack is a known abacus thread pool
        className = stack[stack.length - 1].getClassName();
        // The last element is the outermost frame. When a listed pool started the whole call
        // chain, every thread it creates is allowed without further checks.
        if (KNOWN_THREAD_POOL_BY_ABACUS.contains(className)) {
            return true;
        }

        String caller = null;
        String abacusCaller = null;
        // Starting at threadGroupStack + 2 skips the ThreadGroup.checkAccess and Thread.init
        // frames. Example: the frames Thread.<init>, then sun.rmi.runtime.NewThreadAction, then
        // ch.abacus.lib.beads.PingThread give caller NewThreadAction and abacusCaller PingThread.
        for (int i = threadGroupStack+2; i < stack.length; i++) {
            className = stack[i].getClassName();
            if (null == caller) {
                // Further Thread frames, such as chained constructors, are skipped until the first
                // other class becomes the caller.
                if (!"java.lang.Thread".equals(className)) {
                    caller = className;
                    // When the direct caller is itself abacus code, it is also the abacus caller
                    // and the search ends.
                    if (isAbacusCause(className)) {
                        abacusCaller = caller;
                        break;
                    }
                }
                continue;
            }
            // Past the caller, only the first frame that passes isAbacusCause is kept; deeper
            // frames are ignored.
            if (!isAbacusCause(className)) {
                continue;
            }
            abacusCaller = className;
            break;
        }

        if (null == caller) {
            // only java.lang.Thread frames above the thread group check
            return true;
        }

        boolean known;
        // Without any abacus frame, only the general list can grant, so an unlisted foreign
        // creator is refused.
        if (null == abacusCaller) {
            // all explicit allowed creations.[by abacus and non-abacus]
            known = KNOWN_THREAD_CREATOR.contains(caller);

        } else {
            // allow all creators maintained by abacus,
            // otherwise fall back to the explicitly allowed direct caller
            known = KNOWN_THREAD_CREATOR_BY_ABACUS.contains(abacusCaller);
            // An unlisted abacus frame still lets a listed direct caller pass. In the example
            // above, NewThreadAction would grant creation even if PingThread were missing from the
            // abacus list.
            if (!known) {
                known = KNOWN_THREAD_CREATOR.contains(caller);
            }
        }
        // A false result here makes checkAccess return false.
        return known;

    }

    private static boolean isAbacusCause (String _ClassName) {
        // Matching the prefix including the trailing dot avoids accepting a package such as
        // ch.abacusx.
        if (!_ClassName.startsWith("ch.abacus.")) {
            return false;
        }

        // known abacus thread pools do not count as the cause
        if (KNOWN_THREAD_POOL_BY_ABACUS.contains(_ClassName)) {
            return false;
        }
        return true;
    }
}
