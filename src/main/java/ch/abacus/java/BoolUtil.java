/*
 * Builds suppliers that re-evaluate the given ones on each call and stop at the first decisive
 * result. A null array gives false. Null entries are skipped by or but make and false, and and
 * over no entries is true.
 */
package ch.abacus.java;

import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

public class BoolUtil
	{
	public static BooleanSupplier or(@Nullable BooleanSupplier ... suppliers)
		{
		return () ->
			{
			if (suppliers == null)
				return false;
			for (var bs : suppliers)
				if (bs != null && bs.getAsBoolean())
					return true;
			return false;
			};
		}

	public static BooleanSupplier and(@Nullable BooleanSupplier ... suppliers)
		{
		return () ->
			{
			if (suppliers == null)
				return false;
			for (var bs : suppliers)
				if (bs == null || !bs.getAsBoolean())
					return false;
			return true;
			};
		}
	}
