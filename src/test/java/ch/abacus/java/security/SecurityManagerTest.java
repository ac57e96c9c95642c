/*
 * Checks the security manager helpers without installing one. On newer JDKs every install attempt
 * throws, so the tee and the hookable no-op are called directly to show how they forward
 * permission checks. It also checks the guard on the ambiguous-commands property and that the
 * thread creation check allows access.
 */
package ch.abacus.java.security;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The security manager helpers. JDK 24 and later refuse to install any security manager, so
 * set/add end in UnsupportedOperationException; the managers still work when called directly.
 */
@SuppressWarnings("removal")
class SecurityManagerTest {

    @Test
    void installingIsRefusedByThisJdk() {
        // Skips the test on older JDKs, where an install could succeed and leave a manager in
        // place.
        Assumptions.assumeTrue(Runtime.version().feature() >= 24);
        assertThrows(UnsupportedOperationException.class, () -> SecurityManagerUtil.set(new SecurityManagerNOOP()));
        assertThrows(UnsupportedOperationException.class, () -> SecurityManagerUtil.add(new SecurityManagerHookableNOOP()));
        // After the refused calls no manager is set.
        assertNull(System.getSecurityManager());
    }

    @Test
    void teeAndHookForwardTheirChecks() {
        List<String> log = new ArrayList<>();
        SecurityManager left = new SecurityManagerNOOP() {
            @Override
            public void checkPermission(Permission perm) {
                log.add("left " + perm.getName());
            }
        };
        SecurityManager refusing = new SecurityManagerNOOP() {
            @Override
            public void checkPermission(Permission perm) {
                log.add("right " + perm.getName());
                if (perm.getName().equals("exitVM.1")) {
                    throw new SecurityException("no exit");
                }
            }
        };
        // The tee asks left and then right for each check, and an exception from right propagates
        // to the caller.
        SecurityManagerTee tee = new SecurityManagerTee(left, refusing);
        tee.checkPermission(new RuntimePermission("exitVM.0"));
        assertThrows(SecurityException.class, () -> tee.checkPermission(new RuntimePermission("exitVM.1")));
        // Left is logged before right even for exitVM.1, where right throws.
        assertEquals(List.of("left exitVM.0", "right exitVM.0", "left exitVM.1", "right exitVM.1"), log);

        SecurityManagerHookableNOOP hookable = new SecurityManagerHookableNOOP();
        // Without a hook the hookable manager allows everything.
        hookable.checkPermission(new RuntimePermission("exitVM.1"));
        hookable.setHook(refusing);
        assertTrue(hookable.hasHook());
        assertThrows(SecurityException.class, () -> hookable.checkPermission(new RuntimePermission("exitVM.1")));
        // Clearing the hook with null brings back allow-all.
        hookable.setHook(null);
        hookable.checkPermission(new RuntimePermission("exitVM.1"));
    }

    @Test
    void ambiguousCommandsPropertyAndThreadCheck() {
        SecurityManagerUtil.checkAmbiguousCommandsForProcessAllowed();
        String key = "jdk.lang.Process.allowAmbiguousCommands";
        // Setting the property to false makes the check throw; the finally block clears it so
        // other tests see the default.
        System.setProperty(key, "false");
        try {
            assertThrows(IllegalStateException.class, SecurityManagerUtil::checkAmbiguousCommandsForProcessAllowed);
        } finally {
            System.clearProperty(key);
        }
        // no JDK frame ThreadGroup.checkAccess/Thread.init on the stack any more: the check logs and allows
        assertTrue(VerifyThreadCreation.checkAccess(Thread.currentThread().getThreadGroup()));
    }
}
