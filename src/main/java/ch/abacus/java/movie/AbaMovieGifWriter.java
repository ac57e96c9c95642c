/*
 * Builds an animated GIF frame by frame through the ImageIO write-sequence API. The constructor
 * opens the sequence on the given stream. Each addImage call takes the writer's default metadata
 * for that image, sets the frame timing in its GraphicControlExtension node and writes the frame,
 * and close ends the sequence. The first flag makes the loop extension go only into the first
 * frame's metadata.
 */
package ch.abacus.java.movie;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.annotation.Nonnull;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes an animated GIF with the JDK's GIF image writer: each added image becomes a frame shown for
 * the given delay. {@link #close()} ends the sequence; the output stream stays open for the caller.
 * <EM>Note:</EM> only 256 different colors per frame are allowed!
 */
public final class AbaMovieGifWriter implements AutoCloseable
{
	/**
	 * Name of the native GIF image metadata tree, used both to read the frame metadata and to
	 * write it back.
	 */
	private static final String GIF_METADATA_FORMAT = "javax_imageio_gif_image_1.0";

	private final ImageWriter writer;
	private final ImageWriteParam writeParam;
	private final int delay;
	private final boolean loop;
	private boolean first = true;

	/**
	 * @param out the stream to write the GIF to
	 * @param delay the display time of each frame in milliseconds (GIF stores hundredths of a second)
	 * @param loop true to repeat the animation endlessly, false to show it once
	 */
	public AbaMovieGifWriter(@Nonnull ImageOutputStream out, int delay, boolean loop) throws IOException
	{
		// Takes the first GIF writer that ImageIO offers; next() throws NoSuchElementException if
		// none is registered.
		this.writer = ImageIO.getImageWritersBySuffix("gif").next();
		this.writeParam = writer.getDefaultWriteParam();
		this.delay = delay;
		this.loop = loop;
		writer.setOutput(out);
		// Starts the sequence without stream metadata, so each frame carries its settings in its
		// own image metadata.
		writer.prepareWriteSequence(null);
	}

	/**
	 * Appends the image as the next frame.
	 */
	public void addImage(@Nonnull BufferedImage img) throws IOException
	{
		// Metadata is derived for each image, so frames with different color models each get
		// matching defaults.
		IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(img), writeParam);
		IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(GIF_METADATA_FORMAT);

		IIOMetadataNode control = getChild(root, "GraphicControlExtension");
		control.setAttribute("disposalMethod", "none");
		control.setAttribute("userInputFlag", "FALSE");
		control.setAttribute("transparentColorFlag", "FALSE");
		// The delay is given in milliseconds and stored in hundredths of a second, rounded down by
		// integer division: 250 ms becomes 25, and anything under 10 ms becomes 0.
		control.setAttribute("delayTime", Integer.toString(delay / 10));
		control.setAttribute("transparentColorIndex", "0");

		if(first && loop)
		{
			// The NETSCAPE2.0 extension with a loop count of 0 repeats the animation endlessly.
			IIOMetadataNode netscape = new IIOMetadataNode("ApplicationExtension");
			netscape.setAttribute("applicationID", "NETSCAPE");
			netscape.setAttribute("authenticationCode", "2.0");
			netscape.setUserObject(new byte[] { 1, 0, 0 });
			getChild(root, "ApplicationExtensions").appendChild(netscape);
		}
		// Cleared after the first frame whether or not it looped, so no later frame gets the
		// extension.
		first = false;

		// Writes the edited tree back into the metadata object that goes with this frame.
		metadata.setFromTree(GIF_METADATA_FORMAT, root);
		writer.writeToSequence(new IIOImage(img, null, metadata), writeParam);
	}

	/**
	 * Ends the image sequence (writes the GIF trailer) and releases the writer. The output stream is
	 * not closed.
	 */
	@Override
	public void close() throws IOException
	{
		try
		{
			writer.endWriteSequence();
		}
		finally
		{
			// dispose runs even if ending the sequence fails, so the writer's resources are always
			// released; the object cannot be used after close.
			writer.dispose();
		}
	}

	@Nonnull
	private static IIOMetadataNode getChild(@Nonnull IIOMetadataNode root, @Nonnull String name)
	{
		// Returns the first child with that name, or creates and appends an empty one, so callers
		// can set attributes without checking whether the default tree had the node.
		for(int i = 0; i < root.getLength(); i++)
		{
			if(root.item(i).getNodeName().equals(name))
			{
				return (IIOMetadataNode) root.item(i);
			}
		}
		IIOMetadataNode node = new IIOMetadataNode(name);
		root.appendChild(node);
		return node;
	}
}
