package ch.abacus.java.security;

import ch.abacus.java.annotation.RestrictedTo;
import ch.abacus.java.annotation.TestOnly;

import java.security.AccessController;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

final public class SecurityManagerUtil {
    private SecurityManagerUtil () {
    }
    
    @RestrictedTo({
            "ch.abacus.lib.tools.AbacusSecurityManager",
            "ch.abacus.ulc.client.AbacusJnlpLauncher",
            "ch.abacus.ulc.client.uitest.SecurityManagerImpl",
            "ch.abacus.vaadin.uitest.test.SecurityManagerImpl",
            "ch.abacus.vaadin_flow.uitest.test.SecurityManagerImpl",
            
    })
    public static void set (@Nullable SecurityManager _SecurityManager) {
        // Throws SecurityException when the currently installed manager refuses the
        // "setSecurityManager" permission. Null uninstalls the manager.
        System.setSecurityManager(_SecurityManager);
        
    }
    
    /**
     * helper method. Adds the given security manager to the checks of the current one.
     * <p>
     * Warning: Be aware that current security-manager can be replaced! <n/>Thread must be granted
     * {@link RuntimePermission} "setSecurityManager" in order to do this!
     * 
     * @param _SecurityManager
     * @throws java.lang.SecurityException
     */
    @TestOnly()
    public static void add (@Nonnull SecurityManager _SecurityManager) {
        SecurityManager cur = System.getSecurityManager();
        // The same instance is already installed, so it is not teed with itself.
        if (cur == _SecurityManager) {
            return;
        }

        // Nothing installed yet: the given manager is installed on its own.
        if (null == cur) {
            set(_SecurityManager);
            return;
        }

        // A hookable manager without a hook is installed with the current manager as its hook,
        // instead of being wrapped in a tee. One that has a hook keeps it and is teed with the
        // current manager behind a new hookable manager.
        if (_SecurityManager instanceof SecurityManagerHookableNOOP hook) {
            if (hook.hasHook()) {
                SecurityManagerHookableNOOP delegate = new SecurityManagerHookableNOOP();
                delegate.setHook(new SecurityManagerTee(cur, hook));
                set(delegate);
                return;
            }
            hook.setHook(cur);
            set(hook);
        } else {
            set(new SecurityManagerTee(cur, _SecurityManager));
        }
    }

    private static boolean isAmbiguousCommandsForProcessAllowed () {
        @SuppressWarnings("deprecation")
        SecurityManager security = System.getSecurityManager();
        // Without a property value, the default depends on whether a manager is installed: "true"
        // without one, "false" with one.
        String value = AccessController
                .doPrivileged(new GetPropertyAction("jdk.lang.Process.allowAmbiguousCommands",
                        (security == null) ? "true" : "false"));
        // Compared case-insensitively, so any value other than "false" counts as allowed.
        return !"false".equalsIgnoreCase(value);
    }

    /**
     * Throws IllegalStateException when the property resolves to "false".
     */
    public static void checkAmbiguousCommandsForProcessAllowed () {
        if (!isAmbiguousCommandsForProcessAllowed()) {
            throw new IllegalStateException(
                    "Mandatory system property for this process is not set: -Djdk.lang.Process.allowAmbiguousCommands=true");
        }
    }
}
