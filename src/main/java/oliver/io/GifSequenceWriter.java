package oliver.io;

import java.awt.image.RenderedImage;
import java.io.Closeable;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes an animated GIF frame by frame through the ImageIO GIF plugin. {@link #close()} ends the
 * sequence but leaves the output stream open for its owner to close.
 */
public class GifSequenceWriter implements Closeable {

	/**
	 * The ImageIO GIF plugin's native image metadata format. getAsTree and setFromTree must use
	 * the same name.
	 */
	private static final String metadataFormat = "javax_imageio_gif_image_1.0";

	private final ImageWriter writer;
	private final ImageWriteParam param;
	private final IIOMetadata metadata;

	/**
	 * @param timeBetweenFramesMS frame delay; GIF stores it in hundredths of a second
	 * @param loopContinuously whether the animation repeats forever
	 */
	public GifSequenceWriter(ImageOutputStream out, int imageType, int timeBetweenFramesMS,
			boolean loopContinuously) throws IOException {
		// next() throws NoSuchElementException if no GIF writer is registered.
		writer = ImageIO.getImageWritersBySuffix("gif").next();
		param = writer.getDefaultWriteParam();
		// One metadata object is reused for every frame, so all frames share the delay and
		// disposal set below.
		metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromBufferedImageType(imageType), param);

		IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(metadataFormat);
		IIOMetadataNode gce = getNode(root, "GraphicControlExtension");
		gce.setAttribute("disposalMethod", "none");
		gce.setAttribute("userInputFlag", "FALSE");
		gce.setAttribute("transparentColorFlag", "FALSE");
		// Integer division truncates. For example, 250 ms gives 25 and 125 ms gives 12; anything
		// under 10 ms gives 0.
		gce.setAttribute("delayTime", Integer.toString(timeBetweenFramesMS / 10));
		// Not used, since transparentColorFlag is FALSE.
		gce.setAttribute("transparentColorIndex", "0");

		if(loopContinuously) {
			IIOMetadataNode appExtension = new IIOMetadataNode("ApplicationExtension");
			appExtension.setAttribute("applicationID", "NETSCAPE");
			appExtension.setAttribute("authenticationCode", "2.0");
			// sub-block 1, loop count 0 = forever
			appExtension.setUserObject(new byte[] { 1, 0, 0 });
			getNode(root, "ApplicationExtensions").appendChild(appExtension);
		}
		// Edits to the tree take effect only once setFromTree copies them back.
		metadata.setFromTree(metadataFormat, root);

		writer.setOutput(out);
		// Must come before the first writeToSequence; null means default stream metadata.
		writer.prepareWriteSequence(null);
	}

	public void writeToSequence(RenderedImage img) throws IOException {
		writer.writeToSequence(new IIOImage(img, null, metadata), param);
	}

	/** Ends the sequence; does not close the output stream. */
	@Override
	public void close() throws IOException {
		// Writes the GIF trailer. After dispose the writer cannot be used again.
		writer.endWriteSequence();
		writer.dispose();
	}

	/** Returns the child node with the given name, appending it if missing. */
	private static IIOMetadataNode getNode(IIOMetadataNode root, String nodeName) {
		for(int i = 0; i < root.getLength(); i++) {
			// Node names are compared ignoring case.
			if(root.item(i).getNodeName().equalsIgnoreCase(nodeName)) {
				return (IIOMetadataNode) root.item(i);
			}
		}
		IIOMetadataNode node = new IIOMetadataNode(nodeName);
		root.appendChild(node);
		return node;
	}

}
