/*
 * Combines two security managers so that each check runs on both, left first, and passes only when
 * neither throws. SecurityManagerUtil.add builds it with the already installed manager on the left
 * and the added one on the right, so the existing rules are consulted before the new ones. Both
 * delegates are fixed at construction, and the instance holds no other state. Checks whose
 * overrides have empty bodies or return a constant ignore both delegates.
 */
package ch.abacus.java.security;

import java.io.FileDescriptor;
import java.net.InetAddress;
import java.security.Permission;

import javax.annotation.Nonnull;

public final class SecurityManagerTee extends SecurityManagerNOOP {
    /**
     * Consulted first by every forwarding method. A SecurityException here stops the call before
     * m_Right runs.
     */
    private final SecurityManager m_Left;

    /**
     * Consulted second, and only after m_Left has accepted the check.
     */
    private final SecurityManager m_Right;

    /**
     * Nulls are not checked here. A null delegate throws NullPointerException on the first
     * forwarded check rather than at construction.
     */
    public SecurityManagerTee (@Nonnull SecurityManager _Left, @Nonnull SecurityManager _Right) {
        m_Left = _Left;
        m_Right = _Right;
    }

    @Override
    public void checkPermission (Permission perm) {
        // Because of this order, the right manager sees a check only when the left one let it
        // pass. Any side effect in the right manager covers only checks that the left one allowed.
        m_Left.checkPermission(perm);
        m_Right.checkPermission(perm);
    }

    @Override
    public void checkPermission (Permission perm, Object context) {
        m_Left.checkPermission(perm, context);
        m_Right.checkPermission(perm, context);
    }

    @Override
    public void checkCreateClassLoader () {
        m_Left.checkCreateClassLoader();
        m_Right.checkCreateClassLoader();
    }

    @Override
    public void checkAccess (Thread t) {
        m_Left.checkAccess(t);
        m_Right.checkAccess(t);
    }

    @Override
    public void checkAccess (ThreadGroup g) {
        m_Left.checkAccess(g);
        m_Right.checkAccess(g);
    }

    @Override
    public void checkExit (int status) {
        // Both delegates must accept the status code; a denial from either stops the exit.
        m_Left.checkExit(status);
        m_Right.checkExit(status);
    }

    @Override
    public void checkExec (String cmd) {
        m_Left.checkExec(cmd);
        m_Right.checkExec(cmd);
    }

    @Override
    public void checkLink (String lib) {
        m_Left.checkLink(lib);
        m_Right.checkLink(lib);
    }

    @Override
    public void checkRead (FileDescriptor fd) {
        m_Left.checkRead(fd);
        m_Right.checkRead(fd);
    }

    @Override
    public void checkRead (String file) {
        m_Left.checkRead(file);
        m_Right.checkRead(file);
    }

    @Override
    public void checkRead (String file, Object context) {
        m_Left.checkRead(file, context);
        m_Right.checkRead(file, context);
    }

    @Override
    public void checkWrite (FileDescriptor fd) {
        m_Left.checkWrite(fd);
        m_Right.checkWrite(fd);
    }

    @Override
    public void checkWrite (String file) {
        m_Left.checkWrite(file);
        m_Right.checkWrite(file);
    }

    @Override
    public void checkDelete (String file) {
        m_Left.checkDelete(file);
        m_Right.checkDelete(file);
    }

    @Override
    public void checkConnect (String host, int port) {
        m_Left.checkConnect(host, port);
        m_Right.checkConnect(host, port);
    }

    @Override
    public void checkConnect (String host, int port, Object context) {
        m_Left.checkConnect(host, port, context);
        m_Right.checkConnect(host, port, context);
    }

    @Override
    public void checkListen (int port) {
        m_Left.checkListen(port);
        m_Right.checkListen(port);
    }

    @Override
    public void checkAccept (String host, int port) {
        m_Left.checkAccept(host, port);
        m_Right.checkAccept(host, port);
    }

    @Override
    public void checkMulticast (InetAddress maddr) {
        m_Left.checkMulticast(maddr);
        m_Right.checkMulticast(maddr);
    }

    @Override
    public void checkMulticast (InetAddress maddr, byte ttl) {
        m_Left.checkMulticast(maddr, ttl);
        m_Right.checkMulticast(maddr, ttl);
    }

    @Override
    public void checkPropertiesAccess () {
        m_Left.checkPropertiesAccess();
        m_Right.checkPropertiesAccess();
    }

    @Override
    public void checkPropertyAccess (String key) {
        m_Left.checkPropertyAccess(key);
        m_Right.checkPropertyAccess(key);
    }

    @Override
    public boolean checkTopLevelWindow (Object window) {
        // Always grants without asking either delegate.
        return true;
    }

    @Override
    public void checkPrintJobAccess () {
        m_Left.checkPrintJobAccess();
        m_Right.checkPrintJobAccess();
    }

    /**
     * Clipboard, AWT event queue and member access checks reach neither delegate.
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
        m_Left.checkPackageAccess(pkg);
        m_Right.checkPackageAccess(pkg);
    }

    @Override
    public void checkPackageDefinition (String pkg) {
        m_Left.checkPackageDefinition(pkg);
        m_Right.checkPackageDefinition(pkg);
    }

    @Override
    public void checkSetFactory () {
        m_Left.checkSetFactory();
        m_Right.checkSetFactory();
    }

    @Override
    public void checkMemberAccess (Class<?> clazz, int which) {
        // no operation anyway
    }

    @Override
    public void checkSecurityAccess (String target) {
        m_Left.checkSecurityAccess(target);
        m_Right.checkSecurityAccess(target);
    }

}
