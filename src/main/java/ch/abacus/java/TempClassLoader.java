/*
 * Class loader that defines classes from raw bytecode, restricted to names under a single-segment
 * base package such as "tmp.Foo". Lookups it cannot satisfy go through findClass to the loader
 * that loaded TempClassLoader itself.
 */
package ch.abacus.java;

import ch.abacus.java.annotation.NonEmpty;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class TempClassLoader extends ClassLoader
{
	private final String mBasePackageName;

	public TempClassLoader(ClassLoader parent, @Nonnull @NonEmpty String basePackageName)
	{
		super(parent);
		checkBasePackageName(basePackageName);
		mBasePackageName = basePackageName;
	}

	/**
	 * Uses the system class loader as parent, as the no-argument ClassLoader constructor does.
	 */
	public TempClassLoader(@Nonnull @NonEmpty String basePackageName)
	{
		checkBasePackageName(basePackageName);
		mBasePackageName = basePackageName;
	}

	public String getBasePackageName()
	{
		return mBasePackageName;
	}

	// the base package name must be a single non-empty segment without dots
	public static void checkBasePackageName(@Nullable String basePackageName)
	{
		if (StringUtil.isEmpty(basePackageName) || basePackageName.indexOf('.') != -1)
			throw new IllegalArgumentException("Invalid basePackageName: " + basePackageName);
	}

	/**
	 * With base package "tmp", "Foo" becomes "tmp.Foo", a name defineTempClass accepts.
	 */
	public String prefixClassName(@Nonnull @NonEmpty String className)
	{
		if (StringUtil.isEmpty(className))
			throw new IllegalArgumentException();

		return mBasePackageName + "." + className;
	}

	@Override
	protected Class< ? > findClass(String name) throws ClassNotFoundException
	{
		// Classes not already found through the parent are resolved by the loader of
		// TempClassLoader itself.
		return getClass().getClassLoader().loadClass(name);
	}

	public Class defineTempClass(String name, byte[] code)
	{
		// Holding the per-name loading lock keeps this definition from racing a concurrent load of
		// the same name; defining the same name twice still fails with a LinkageError from
		// defineClass.
		synchronized (getClassLoadingLock(name))
		{
			// The trailing dot keeps a base "tmp" from accepting names like "tmpx.Foo".
			if (!name.startsWith(mBasePackageName + "."))
				throw new IllegalArgumentException("Bad name '" + name + "'. Can only handle classes with prefix '"
						+ mBasePackageName + "'");

			return defineClass(name, code, 0, code.length);
		}
	}
}
