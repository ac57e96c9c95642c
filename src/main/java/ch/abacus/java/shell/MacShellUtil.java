/*
 * Mac shell lookups that take icons from a Finder sidebar helper and display names from the Aqua
 * file view, both loaded by reflection in the constructor. A part that fails to load is logged and
 * left null. The getters then fall back: icons to null, and names to JFileChooser and then the
 * inherited lookup.
 */
package ch.abacus.java.shell;

import ch.abacus.java.ReflectionUtil;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileView;

public class MacShellUtil extends DefaultShellUtil
{
	private static final Logger LOG = Logger.getLogger(MacShellUtil.class.getSimpleName());

	private final JFileChooser mFileChooser = new JFileChooser();

	private final FileView mFileView;

	private final Object mFinder;
	private final Method mGetIconMethod;

	/**
	 * mFileChooser is already set by its field initializer here, which the Aqua UI creation below
	 * relies on.
	 */
	MacShellUtil()
	{
		Object finder=null;
		try
		{
			Class<?> finderClass = Class.forName("ch.abacus.ulc.client.os.mac.findersidebar.FinderSidebar");

			Constructor<?> c = finderClass.getConstructor();

			finder = c.newInstance();
		}
		catch (Exception e)
		{
			LOG.log(Level.WARNING, "", e);
		}

		mFinder = finder;
		mGetIconMethod = finder != null ?
				ReflectionUtil.getAccessibleMethod(finder.getClass(), "getIcon", File.class) : null;

		FileView fileView=null;
		try
		{
			Method createUIMethod = ReflectionUtil.getStaticMethod("com.apple.laf.AquaFileChooserUI", "createUI",
					JComponent.class);
			Object ui = ReflectionUtil.callStatic(createUIMethod, mFileChooser);

			Class<? extends FileView> fileViewClass = (Class<? extends FileView>) Class
					.forName("com.apple.laf.AquaFileView");
			Constructor<? extends FileView> [] constructors = (Constructor<? extends FileView> []) fileViewClass
					.getConstructors();
			constructors[0].setAccessible(true);
			// The first public AquaFileView constructor is called with the created UI as its only
			// argument.
			fileView = constructors[0].newInstance(ui);
		}
		catch (Exception e)
		{
			LOG.log(Level.WARNING, "", e);
		}

		mFileView = fileView;
	}

	@Override
	public @Nullable String getSystemDisplayName(@Nonnull File f)
	{
		String result = null;

		if (mFileView != null)
			result = mFileView.getDescription(f);

		if (result == null)
			result = mFileChooser.getName(f);

		if (result == null)
			result = super.getSystemDisplayName(f);

		return result;
	}

	@Override
	public @Nullable Icon getSystemIcon(@Nonnull File f)
	{
		return mGetIconMethod != null ? (Icon)ReflectionUtil.invoke(mGetIconMethod, mFinder, f) : null;
	}

	/**
	 * Gives package code the sidebar helper, which is null when loading failed.
	 */
	Object getFinder()
	{
		return mFinder;
	}
}
