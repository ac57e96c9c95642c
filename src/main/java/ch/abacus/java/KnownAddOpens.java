/*
 * Supplies a fixed list of JVM --add-opens options, each opening one JDK-internal package of a
 * platform module to ALL-UNNAMED, meaning all code loaded from the class path. consumeAll is the
 * single source of the list. generateAllKnownAddOpensConf collects the list into a sorted set and
 * writes it as a configuration file, one wrapper.java.additional= property per option. main
 * exposes both: with no arguments it prints the options on one line, and with one argument it
 * writes the file into that directory.
 */
package ch.abacus.java;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TreeSet;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

public class KnownAddOpens
{
	/**
	 * Calls the given consumer with each known "--add-opens" command line argument. These arguments open internal
	 * JDK packages for reflection access.
	 */
	public static void consumeAll(@Nonnull Consumer<String> consumer)
	{
		// Options are passed in this fixed order, grouped by module; if the consumer throws, the
		// remaining options are not delivered.
		consumer.accept("--add-opens=java.base/java.io=ALL-UNNAMED");
		consumer.accept("--add-opens=java.base/java.lang.annotation=ALL-UNNAMED");
		consumer.accept("--add-opens=java.base/java.lang.ref=ALL-UNNAMED");
		consumer.accept("--add-opens=java.base/java.lang.reflect=ALL-UNNAMED");
		consumer.accept("--add-opens=java.base/java.lang=ALL-UNNAMED");
		consumer.accept("--add-opens=java.base/java.time=ALL-UNNAMED");
		consumer.accept("--add-opens=java.base/java.util.concurrent.atomic=ALL-UNNAMED");
		consumer.accept("--add-opens=java.base/java.util.concurrent.locks=ALL-UNNAMED");
		consumer.accept("--add-opens=java.base/java.util.concurrent=ALL-UNNAMED");
		consumer.accept("--add-opens=java.base/java.util.regex=ALL-UNNAMED");
		consumer.accept("--add-opens=java.base/java.util.zip=ALL-UNNAMED");
		consumer.accept("--add-opens=java.base/java.util=ALL-UNNAMED");
		consumer.accept("--add-opens=java.base/sun.net.www.protocol.http=ALL-UNNAMED");
		consumer.accept("--add-opens=java.base/sun.nio.cs=ALL-UNNAMED");
		consumer.accept("--add-opens=java.base/sun.reflect.annotation=ALL-UNNAMED");
		consumer.accept("--add-opens=java.base/sun.reflect.generics.factory=ALL-UNNAMED");
		consumer.accept("--add-opens=java.base/sun.reflect.generics.reflectiveObjects=ALL-UNNAMED");
		consumer.accept("--add-opens=java.base/sun.reflect.generics.repository=ALL-UNNAMED");
		consumer.accept("--add-opens=java.base/sun.reflect.generics.scope=ALL-UNNAMED");
		consumer.accept("--add-opens=java.base/sun.reflect.generics.tree=ALL-UNNAMED");
		consumer.accept("--add-opens=java.base/sun.security.util=ALL-UNNAMED");
		consumer.accept("--add-opens=java.base/sun.security.x509=ALL-UNNAMED");
		consumer.accept("--add-opens=java.base/sun.util.calendar=ALL-UNNAMED");
		consumer.accept("--add-opens=java.desktop/com.sun.java.swing.plaf.windows=ALL-UNNAMED");
		consumer.accept("--add-opens=java.desktop/com.sun.java.swing.plaf.windows=ALL-UNNAMED");
		consumer.accept("--add-opens=java.desktop/java.awt.color=ALL-UNNAMED");
		consumer.accept("--add-opens=java.desktop/java.awt.event=ALL-UNNAMED");
		consumer.accept("--add-opens=java.desktop/java.awt=ALL-UNNAMED");
		consumer.accept("--add-opens=java.desktop/javax.swing.plaf.basic=ALL-UNNAMED");
		consumer.accept("--add-opens=java.desktop/javax.swing.text=ALL-UNNAMED");
		consumer.accept("--add-opens=java.desktop/javax.swing=ALL-UNNAMED");
		consumer.accept("--add-opens=java.desktop/sun.awt.shell=ALL-UNNAMED");
		consumer.accept("--add-opens=java.desktop/sun.awt=ALL-UNNAMED");
		consumer.accept("--add-opens=java.desktop/sun.font=ALL-UNNAMED");
		consumer.accept("--add-opens=java.desktop/sun.lwawt.macosx=ALL-UNNAMED");
		consumer.accept("--add-opens=java.desktop/sun.swing=ALL-UNNAMED");
		consumer.accept("--add-opens=java.logging/java.util.logging=ALL-UNNAMED");
		consumer.accept("--add-opens=java.management/java.lang.management=ALL-UNNAMED");
		consumer.accept("--add-opens=java.prefs/java.util.prefs=ALL-UNNAMED");
		consumer.accept("--add-opens=java.xml/com.sun.org.apache.xerces.internal.dom=ALL-UNNAMED");
		consumer.accept("--add-opens=java.xml/com.sun.org.apache.xerces.internal.impl.xs=ALL-UNNAMED");
		consumer.accept("--add-opens=java.xml/com.sun.org.apache.xerces.internal.impl=ALL-UNNAMED");
		consumer.accept("--add-opens=java.xml/com.sun.org.apache.xerces.internal.jaxp.datatype=ALL-UNNAMED");
		consumer.accept("--add-opens=java.xml/com.sun.org.apache.xerces.internal.parsers=ALL-UNNAMED");
		consumer.accept("--add-opens=java.xml/com.sun.org.apache.xpath.internal=ALL-UNNAMED");

		consumer.accept("--add-opens=jdk.compiler/com.sun.tools.javac.api=ALL-UNNAMED");

	}


	/**
	 * Writes an easily includable/copy able file called "all.known.add.opens.conf" into the given target directory. <br>
	 * This file consumes the lines from {@link #consumeAll(Consumer)} but prefixing these with tanuki wrapper property
	 * "wrapper.java.additional=".
	 */
	public static void generateAllKnownAddOpensConf(@Nonnull Path targetDirectory)
	{
		// A TreeSet sorts the options alphabetically and keeps each distinct string once, so the
		// written file has no repeated lines even if consumeAll emits the same option twice.
		TreeSet<String> addOpens = new TreeSet<>();
		consumeAll(addOpens::add);
		// An existing file of that name is replaced, since Files.newBufferedWriter truncates by
		// default and writes UTF-8; the target directory must already exist or opening fails with
		// an IOException.
		Path dstFile = targetDirectory.resolve("all.known.add.opens.conf");
		try (BufferedWriter bw = Files.newBufferedWriter(dstFile))
		{
			// Writes a '#'-prefixed header naming this class, then one blank line before the
			// options.
			bw.write("#This file was generated from " + KnownAddOpens.class.getName());
			bw.newLine();
			bw.newLine();
			addOpens.forEach(s -> {
				// BufferedWriter.write throws the checked IOException, which the forEach lambda
				// cannot declare, so each write goes through ExceptionUtil.uncheckedIO.
				ExceptionUtil.uncheckedIO(() -> {
					bw.write("wrapper.java.additional=" + s);
					bw.newLine();
				});

			});
		}
		catch (IOException e)
		{
			// The method declares no checked exception, so whatever is thrown here must be
			// unchecked; it covers failures while opening the file and writing the header.
			throw ExceptionUtil.toUnchecked(e);
		}
	}

	public static void main(String[] args)
	{
		// With no arguments the options go to standard output separated by single spaces, leaving
		// a trailing space and no newline, ready to paste into a command line; exactly one
		// argument is taken as the target directory; two or more arguments do nothing.
		if (args.length == 0)
		{
			consumeAll(s -> System.out.print(s + " "));
		}
		else if (args.length == 1)
		{
			generateAllKnownAddOpensConf(Path.of(args[0]));
		}
	}
}
