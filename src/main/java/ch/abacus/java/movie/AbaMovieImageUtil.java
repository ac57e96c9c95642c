/*
 * Captures the screen to a PNG file, writes and reads PNG images together with string key/value
 * text metadata, and writes a two-frame GIF. Writing with metadata builds a tree of Text/TextEntry
 * nodes in the standard javax_imageio_1.0 format, merges it into the PNG writer's default image
 * metadata and writes through an explicit ImageWriter. Reading picks the first ImageReader that
 * accepts the stream and collects every TextEntry keyword/value pair of image 0 into a map.
 * Screenshot file names and their directory come from AbaMoviePathUtil. All methods are static and
 * share no state.
 */
package ch.abacus.java.movie;

import ch.abacus.java.ExceptionUtil;
import ch.abacus.java.New;
import ch.abacus.java.Pair;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.NodeList;

/**
 * Manages PNG files including additional Text information (metadata, chunks). 
 * <ul> 
 * <li> {@link #writePng(BufferedImage, File, Map)}</li>
 * <li> {@link #readPng(InputStream)}</li>
 * <li> {@link #readMeta(File)}</li>
 * </ul>
 */
public final class AbaMovieImageUtil
{

	private AbaMovieImageUtil()
	{
	}

	/**
	 * Makes a screenshot and stores it as a PNG.<br>
	 * A suitable filename is created by {@link AbaMoviePathUtil#getTempFile(String)}
	 * 
	 * @return the file or null on error
	 */
	@Nullable
	public static File makeScreenshot()
	{
		// The postfix looks like "-2021-01-05--15-48-46-456", so the file becomes
		// abamovie-screenshot-2021-01-05--15-48-46-456.png in the directory chosen by
		// AbaMoviePathUtil.getTempFile.
		String fileNamePostfix = "-" + AbaMoviePathUtil.makeTimeStamp();
		return makeScreenshot(fileNamePostfix);
	}

	/**
	 * Makes a screenshot and stores it as a PNG.<br>
	 * A suitable filename is created by {@link AbaMoviePathUtil#getTempFile(String)}
	 * 
	 * @return the file or null on error
	 */
	@Nullable
	public static File makeScreenshot(@Nonnull String fileNamePostfix)
	{
		// Every Throwable, from creating the Robot to writing the file, is logged and turned into
		// null, so callers must handle a null result.
		try
		{
			Robot robot = new Robot();
			// The capture rectangle starts at 0,0 and uses the default toolkit's screen size.
			BufferedImage image = robot.createScreenCapture(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()));
			File ret = getScreenshotPath(fileNamePostfix);
			ImageIO.write(image, "png", ret);
			return ret;
		}
		catch(Throwable e)
		{
			Logger.getLogger(AbaMovieImageUtil.class.getName()).log(Level.WARNING, "Could not make screenshot", e);
			return null;
		}
	}

	@Nonnull
	private static File getScreenshotPath(@Nonnull String postfix)
	{
		String fileName = "abamovie-screenshot" + postfix + ".png";
		return AbaMoviePathUtil.getTempFile(fileName);
	}

	/**
	 * Stores a BufferedImage in a given file as PNG
	 * @param metaInfos optional meta information (null => no information)
	 */
	public static void writePng(@Nonnull BufferedImage img, @Nonnull File file, @Nullable AbaMovieImageMetaInfo metaInfos) throws Exception
	{
		writePng(img, file, metaInfos != null ? metaInfos.toMap() : null);
	}

	/**
	 * Stores a BufferedImage in a given file as PNG
	 * @param metaInfos optional meta information (null => no information)
	 */
	public static void writePng(@Nonnull BufferedImage img, @Nonnull File file, @Nullable Map<String, String> metaInfos) throws Exception
	{
		// Only a null map takes the plain ImageIO.write path. An empty map still goes through the
		// explicit writer below, but adds no text entries.
		if(metaInfos == null)
		{
			ImageIO.write(img, "png", file);
			return;
		}

		// The first registered PNG writer is used. next() throws NoSuchElementException if none is
		// registered.
		ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
		ImageWriteParam writeParam = writer.getDefaultWriteParam();
		ImageTypeSpecifier typeSpecifier = ImageTypeSpecifier.createFromRenderedImage(img);
		IIOMetadata metadata = writer.getDefaultImageMetadata(typeSpecifier, writeParam);
		// Merging keeps the writer's default entries for the image type and adds the text nodes.
		// The format name must match the root node created in createMetaNode.
		metadata.mergeTree("javax_imageio_1.0", createMetaNode(metaInfos));
		try(ImageOutputStream stream = ImageIO.createImageOutputStream(file))
		{
			writer.setOutput(stream);
			// The same metadata object is passed as stream metadata and is also attached to the
			// IIOImage as image metadata.
			writer.write(metadata, new IIOImage(img, null, metadata), writeParam);
		}
	}

	@Nonnull
	private static IIOMetadataNode createMetaNode(@Nonnull Map<String, String> metaInfos)
	{
		IIOMetadataNode root = new IIOMetadataNode("javax_imageio_1.0");
		for(Map.Entry<String, String> metaInfo : metaInfos.entrySet())
		{
			// Each map entry gets its own Text node holding exactly one TextEntry. readMetaImpl
			// reads these back by the same "keyword" and "value" attribute names.
			IIOMetadataNode textEntry = new IIOMetadataNode("TextEntry");
			textEntry.setAttribute("keyword", metaInfo.getKey());
			textEntry.setAttribute("value", metaInfo.getValue());

			IIOMetadataNode text = new IIOMetadataNode("Text");
			text.appendChild(textEntry);

			root.appendChild(text);
		}
		return root;
	}

	/**
	 * Reads a PNG image and returns  {@link Pair} of {@link BufferedImage} and PNG meta information. 
	 */
	@Nonnull
	public static Pair<BufferedImage, Map<String, String>> readPng(@Nonnull InputStream png)
	{
		// The image and its metadata are both read from the same reader before try-with-resources
		// closes the stream. Any exception, including NoSuchElementException when no reader
		// accepts the data, is rethrown through ExceptionUtil.toUnchecked.
		try(ImageInputStream input = ImageIO.createImageInputStream(png);)
		{
			ImageReader reader = getReader(input);
			// Only the first image, index 0, is decoded. Any further images in the stream are
			// ignored.
			BufferedImage img = reader.read(0);
			Map<String, String> metaInfo = readMetaImpl(reader);
			return New.pair(img, metaInfo);
		}
		catch(Exception e)
		{
			throw ExceptionUtil.toUnchecked(e);
		}
	}

	/**
	 * Reads a png and returns the PNG meta information.
	 */
	@Nonnull
	public static Map<String, String> readMeta(@Nonnull File png)
	{
		try(ImageInputStream input = ImageIO.createImageInputStream(png);)
		{
			ImageReader reader = getReader(input);
			// Only the metadata of image 0 is read here, without calling read, so no pixel data is
			// decoded.
			return readMetaImpl(reader);
		}
		catch(Exception e)
		{
			throw ExceptionUtil.toUnchecked(e);
		}
	}

	@Nonnull
	public static ImageReader getReader(@Nonnull ImageInputStream input)
	{
		// The first reader that recognises the stream wins. With no matching reader, next() throws
		// NoSuchElementException.
		Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
		ImageReader ret = readers.next();
		ret.setInput(input);
		return ret;
	}

	@Nonnull
	private static Map<String, String> readMetaImpl(@Nonnull ImageReader reader) throws Exception
	{
		IIOMetadata metadata = reader.getImageMetadata(0);
		IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree("javax_imageio_1.0");
		// getElementsByTagName searches the whole tree, so TextEntry nodes are found under any
		// parent. If a keyword appears twice, the later entry overwrites the earlier one in the
		// map.
		NodeList entries = root.getElementsByTagName("TextEntry");

		Map<String, String> ret = New.hashMap();
		for(int i = 0; i < entries.getLength(); i++)
		{
			IIOMetadataNode node = (IIOMetadataNode) entries.item(i);
			String keyword = node.getAttribute("keyword");
			String value = node.getAttribute("value");
			ret.put(keyword, value);
		}
		return ret;
	}

	/**
	 * Writes a GIF file with two pictures, which are shown alternately.
	 * <EM>Note:</EM> only 256 different colors are allowed!
	 */
	public static void writeGif(@Nonnull File gif, @Nonnull BufferedImage imgA, @Nonnull BufferedImage imgB) throws Exception
	{
		//@formatter:off
		try(
				ImageOutputStream out = ImageIO.createImageOutputStream(gif);
				AbaMovieGifWriter writer = new AbaMovieGifWriter(out, 300, true);
		)
		{
			// Frames are added in the order A, then B. Try-with-resources closes the writer first
			// and then the output stream, the reverse of the order they are declared.
			writer.addImage(imgA);
			writer.addImage(imgB);
		}
		//@formatter:on
	}

}
