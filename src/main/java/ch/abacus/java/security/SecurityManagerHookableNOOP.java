/*
 * Forwards security checks to a replaceable delegate manager held in one volatile field, and lets
 * every check pass while no delegate is set. SecurityManagerUtil.add calls hasHook to choose how
 * to install an instance. An instance without a hook receives the currently installed manager as
 * its hook. An instance that already has a hook becomes the right side of a tee behind a new
 * instance. Each forwarding method reads the field once into a local, so setHook may swap the
 * delegate at any time between checks. A few checks ignore the hook entirely.
 */
package ch.abacus.java.security;

import java.io.FileDescriptor;
import java.net.InetAddress;
import java.security.Permission;

import javax.annotation.Nullable;

public class SecurityManagerHookableNOOP extends SecurityManagerNOOP{
    /**
     * The delegate, or null for none. It is volatile so that a hook set by one thread is seen by
     * checks running on other threads without locking.
     */
    private volatile SecurityManager m_Hook;

    /**
     * Lets SecurityManagerUtil.add tell an unhooked instance, which it wires straight to the
     * current manager, from a hooked one, which it places behind a tee.
     */
    boolean hasHook () {
        return null != m_Hook;
    }

    /**
     * Package-private, so only code in this package can swap the delegate. Passing null makes
     * every forwarded check pass again.
     */
    void setHook (@Nullable SecurityManager _Hook) {
        m_Hook = _Hook;
    }

    @Override
    public void checkPermission (Permission perm) {
        // Reading the volatile field once keeps the null test and the call on the same reference.
        // Reading it twice could hit null if setHook(null) ran in between.
        SecurityManager hook = m_Hook;
        if (null != hook) {
            // A SecurityException thrown by the hook propagates unchanged to the caller and so
            // denies the permission.
            hook.checkPermission(perm);
        }
    }

    @Override
    public void checkPermission (Permission perm, Object context) {
        SecurityManager hook = m_Hook;
        if (null != hook) {
            // The context object is passed through as received and is never inspected here.
            hook.checkPermission(perm, context);
        }
    }

    @Override
    public void checkCreateClassLoader () {
        SecurityManager hook = m_Hook;
        if (null != hook) {
            hook.checkCreateClassLoader();
        }
    }

    @Override
    public void checkAccess (Thread t) {
        SecurityManager hook = m_Hook;
        if (null != hook) {
            hook.checkAccess(t);
        }
    }

    @Override
    public void checkAccess (ThreadGroup g) {
        SecurityManager hook = m_Hook;
        if (null != hook) {
            hook.checkAccess(g);
        }
    }

    @Override
    public void checkExit (int status) {
        // With no hook set, exit and every other forwarded check return normally, which means they
        // are allowed.
        SecurityManager hook = m_Hook;
        if (null != hook) {
            hook.checkExit(status);
        }
    }

    @Override
    public void checkExec (String cmd) {
        SecurityManager hook = m_Hook;
        if (null != hook) {
            hook.checkExec(cmd);
        }
    }

    @Override
    public void checkLink (String lib) {
        SecurityManager hook = m_Hook;
        if (null != hook) {
            hook.checkLink(lib);
        }
    }

    @Override
    public void checkRead (FileDescriptor fd) {
        SecurityManager hook = m_Hook;
        if (null != hook) {
            hook.checkRead(fd);
        }
    }

    @Override
    public void checkRead (String file) {
        SecurityManager hook = m_Hook;
        if (null != hook) {
            hook.checkRead(file);
        }
    }

    @Override
    public void checkRead (String file, Object context) {
        SecurityManager hook = m_Hook;
        if (null != hook) {
            hook.checkRead(file, context);
        }
    }

    @Override
    public void checkWrite (FileDescriptor fd) {
        SecurityManager hook = m_Hook;
        if (null != hook) {
            hook.checkWrite(fd);
        }
    }

    @Override
    public void checkWrite (String file) {
        SecurityManager hook = m_Hook;
        if (null != hook) {
            hook.checkWrite(file);
        }
    }

    @Override
    public void checkDelete (String file) {
        SecurityManager hook = m_Hook;
        if (null != hook) {
            hook.checkDelete(file);
        }
    }

    @Override
    public void checkConnect (String host, int port) {
        SecurityManager hook = m_Hook;
        if (null != hook) {
            hook.checkConnect(host, port);
        }
    }

    @Override
    public void checkConnect (String host, int port, Object context) {
        SecurityManager hook = m_Hook;
        if (null != hook) {
            hook.checkConnect(host, port, context);
        }
    }

    @Override
    public void checkListen (int port) {
        SecurityManager hook = m_Hook;
        if (null != hook) {
            hook.checkListen(port);
        }
    }

    @Override
    public void checkAccept (String host, int port) {
        SecurityManager hook = m_Hook;
        if (null != hook) {
            hook.checkAccept(host, port);
        }
    }

    @Override
    public void checkMulticast (InetAddress maddr) {
        SecurityManager hook = m_Hook;
        if (null != hook) {
            hook.checkMulticast(maddr);
        }
    }

    @Override
    public void checkMulticast (InetAddress maddr, byte ttl) {
        SecurityManager hook = m_Hook;
        if (null != hook) {
            hook.checkMulticast(maddr, ttl);
        }
    }

    @Override
    public void checkPropertiesAccess () {
        SecurityManager hook = m_Hook;
        if (null != hook) {
            hook.checkPropertiesAccess();
        }
    }

    @Override
    public void checkPropertyAccess (String key) {
        SecurityManager hook = m_Hook;
        if (null != hook) {
            hook.checkPropertyAccess(key);
        }
    }

    /**
     * Always grants, whether or not a hook is set; the hook is never asked.
     */
    @Override
    public boolean checkTopLevelWindow (Object window) {
        return true;
    }

    @Override
    public void checkPrintJobAccess () {
        SecurityManager hook = m_Hook;
        if (null != hook) {
            hook.checkPrintJobAccess();
        }
    }

    /**
     * Clipboard, AWT event queue and member access checks are not forwarded, so a hook cannot deny
     * them through this manager.
     */
    @Override
    public void checkSystemClipboardAccess () {
        // no operation anyway
    }

    @Override
    public void checkAwtEventQueueAccess () {
        // no operation anyway
    }

    @Override
    public void checkPackageAccess (String pkg) {
        SecurityManager hook = m_Hook;
        if (null != hook) {
            hook.checkPackageAccess(pkg);
        }
    }

    @Override
    public void checkPackageDefinition (String pkg) {
        SecurityManager hook = m_Hook;
        if (null != hook) {
            hook.checkPackageDefinition(pkg);
        }
    }

    @Override
    public void checkSetFactory () {
        SecurityManager hook = m_Hook;
        if (null != hook) {
            hook.checkSetFactory();
        }
    }

    @Override
    public void checkMemberAccess (Class<?> clazz, int which) {
        // no operation anyway
    }

    @Override
    public void checkSecurityAccess (String target) {
        SecurityManager hook = m_Hook;
        if (null != hook) {
            hook.checkSecurityAccess(target);
        }
    }

}
