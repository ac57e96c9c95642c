/**
 * Declares the package's enclosure, excluding the listed external package patterns.
 */
@Enclosed(excludes = {"java.**", "javax.**", "sun.awt.**", "ch.abacus.java.**"})
package ch.abacus.java.shell;

import ch.abacus.java.annotation.Enclosed;
