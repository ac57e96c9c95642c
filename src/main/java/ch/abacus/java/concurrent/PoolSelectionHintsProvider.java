/*
 * Lists the hint keys under which Pool indexes an idle object for hinted borrowing.
 */
package ch.abacus.java.concurrent;

import java.util.Set;

import javax.annotation.Nonnull;

public interface PoolSelectionHintsProvider
{
	@Nonnull
	Set<String> poolSelectionHints();
}
