/**
 * Annotates the ch.abacus.java package with Enclosed, whose excludes mix exact type names with
 * patterns ending in * or **.
 */
@Enclosed(excludes = {"com.sun.management.**", "edu.umd.cs.findbugs.annotations.SuppressFBWarnings", "java.**",
        "javax.**", "net.jcip.annotations.GuardedBy", "net.jcip.annotations.ThreadSafe",
        "org.jetbrains.annotations.Contract", "org.xml.**", "org.w3c.**", "sun.security.x509.*", "sun.misc.Unsafe"})
package ch.abacus.java;

import ch.abacus.java.annotation.Enclosed;

//end of file
