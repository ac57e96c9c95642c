package ch.abacus.java;

import ch.abacus.java.annotation.DerivationRestrictedTo;

/**
 * Publicly cloneable marker interface
 * @see Cloneable
 */
@DerivationRestrictedTo({"ch.abacus.lib.util.**", "ch.abacus.java.**"})
public interface PublicCloneable
{
	/**
	 * Clone this
	 * @return the clone
	 * @see Object#clone()
	 */
	Object clone();
}
