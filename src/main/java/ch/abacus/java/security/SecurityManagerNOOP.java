/*
 * Security manager whose checks all return normally, so installing it denies nothing. The methods
 * without @Override are the ones the current SecurityManager no longer declares. They stay as
 * plain methods so that subclass overrides of them still compile.
 */
package ch.abacus.java.security;

import java.io.FileDescriptor;
import java.net.InetAddress;
import java.security.Permission;

/**
 * Security manager that allows everything: every check returns without throwing. Subclasses
 * override single checks. It also declares the AWT, clipboard and member access checks that newer
 * JDKs no longer have, so subclasses can keep overriding them; the JDK never calls these.
 */
public class SecurityManagerNOOP extends SecurityManager {
    /**
     * Each specific check below is its own no-op and does not delegate here, so a subclass that
     * tightens only checkPermission leaves those checks open; to restrict one of them, override
     * that check itself.
     */
    @Override
    public void checkPermission (Permission perm) {
        // no operation
    }

    @Override
    public void checkPermission (Permission perm, Object context) {
        // no operation
    }

    @Override
    public void checkCreateClassLoader () {
        // no operation
    }

    @Override
    public void checkAccess (Thread t) {
        // no operation
    }

    @Override
    public void checkAccess (ThreadGroup g) {
        // no operation
    }

    /**
     * Allows exiting the JVM from any code.
     */
    @Override
    public void checkExit (int status) {
        // no operation
    }

    @Override
    public void checkExec (String cmd) {
        // no operation
    }

    @Override
    public void checkLink (String lib) {
        // no operation
    }

    @Override
    public void checkRead (FileDescriptor fd) {
        // no operation
    }

    @Override
    public void checkRead (String file) {
        // no operation
    }

    @Override
    public void checkRead (String file, Object context) {
        // no operation
    }

    @Override
    public void checkWrite (FileDescriptor fd) {
        // no operation
    }

    @Override
    public void checkWrite (String file) {
        // no operation
    }

    @Override
    public void checkDelete (String file) {
        // no operation
    }

    /**
     * Both connect variants allow every host and port.
     */
    @Override
    public void checkConnect (String host, int port) {
        // no operation
    }

    @Override
    public void checkConnect (String host, int port, Object context) {
        // no operation
    }

    @Override
    public void checkListen (int port) {
        // no operation
    }

    @Override
    public void checkAccept (String host, int port) {
        // no operation
    }

    @Override
    public void checkMulticast (InetAddress maddr) {
        // no operation
    }

    @Override
    public void checkMulticast (InetAddress maddr, byte ttl) {
        // no operation
    }

    @Override
    public void checkPropertiesAccess () {
        // no operation
    }

    @Override
    public void checkPropertyAccess (String key) {
        // no operation
    }

    /**
     * Not declared by newer JDKs; always grants.
     */
    public boolean checkTopLevelWindow (Object window) {
        // Returning true tells any caller that checks the result that the window is allowed.
        return true;
    }

    @Override
    public void checkPrintJobAccess () {
        // no operation
    }

    /**
     * Not declared by newer JDKs; always allows.
     */
    public void checkSystemClipboardAccess () {
        // no operation
    }

    /**
     * Not declared by newer JDKs; always allows.
     */
    public void checkAwtEventQueueAccess () {
        // no operation
    }

    /**
     * Package access and package definition are both left open.
     */
    @Override
    public void checkPackageAccess (String pkg) {
        // no operation
    }

    @Override
    public void checkPackageDefinition (String pkg) {
        // no operation
    }

    @Override
    public void checkSetFactory () {
        // no operation
    }

    /**
     * Not declared by newer JDKs; always allows.
     */
    public void checkMemberAccess (Class<?> clazz, int which) {
        // no operation
    }

    @Override
    public void checkSecurityAccess (String target) {
        // no operation
    }

}
