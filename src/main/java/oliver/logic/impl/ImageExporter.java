package oliver.logic.impl;

import gnu.jpdf.PDFJob;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import oliver.io.TransferableImage;
import oliver.logic.Logic;

/**
 * Generic utility for exporting more or less anything as vector and/or raster images.
 * Not sure if this should be a logic or a utility, but it doesn't really matter.
 * 
 *
 */
public abstract class ImageExporter extends Logic{	
	public static final int maximumSize = 65500;
	public static final int maxRecomendedSizeForClipboard = 10000;
	private Dimension imageSize;
	private boolean launchAfterExport = false;
	
	public ImageExporter(Dimension defaultExportDimensions) {
		imageSize = defaultExportDimensions;
	}
	
	public abstract void drawImageForExport(Graphics gfx, int width, int height, String exportType);
	
	/**
	 * Ensure image dimensions are no larger than a factor set by {@link #maximumSize}.
	 * 
	 * @throws Exception if the image is too big
	 */
	private void checkImageSize() throws Exception {
		// The limit applies to each side separately, not to the area.
		if (imageSize.width > maximumSize || imageSize.height > maximumSize) {
			throw new Exception("Maximum supported image dimension is "+maximumSize+" pixels");
		}
	}
	
	/**
	 * Export the image to the clipboard.
	 * 
	 * @throws Exception if the image was too big
	 */
	public void doExportToClipboard() throws Exception {
		checkImageSize();
		
		// Between 10000 and 65500 pixels the export is only confirmed with the user; above 65500,
		// checkImageSize has already thrown.
		if (imageSize.width > maxRecomendedSizeForClipboard || imageSize.height > maxRecomendedSizeForClipboard){
			if (!lbi.showConfirmDialog("Exporting large images to the clipboard may cause problems. Are you sure?\nImage size can be reduced in \"Image Export Settings...\"","Are you sure you want to export to clipboard?")) {
				return;
			}
		}
		
		BufferedImage bi = new BufferedImage(imageSize.width, imageSize.height, BufferedImage.TYPE_INT_ARGB);				
		// The "PNG" export type is passed so the implementation draws as it would for a raster
		// file.
		drawImageForExport(bi.getGraphics(), imageSize.width, imageSize.height, "PNG");				
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();//TODO: how do we verify that this call worked?
		clipboard.setContents(new TransferableImage(bi), null);
	}
	
	/**
	 * Export the image to a file.
	 * 
	 * @param exportType - one of png, jpg, or pdf
	 * @param outputFile - the output file for the image
	 * @throws Exception if there is a problem while saving the image
	 */
	public void doExportToFile(String exportType, File outputFile) throws Exception {
		checkImageSize();
		
		switch (exportType) {
		case "png":
		case "jpg":{
			// JPEG has no alpha channel, so "jpg" is drawn on an opaque image.
			BufferedImage bi = new BufferedImage(imageSize.width, imageSize.height, exportType.equals("jpg") ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);				
			drawImageForExport(bi.getGraphics(), imageSize.width, imageSize.height, exportType);				
			ImageIO.write(bi, exportType, outputFile);
		}break;
		case "pdf":{
			// PDF output uses the PDF page dimensions, not imageSize, although checkImageSize
			// still runs against imageSize.
			PDFJob pj = new PDFJob(new FileOutputStream(outputFile));
			Graphics gfx = pj.getGraphics();
			drawImageForExport(gfx, pj.getPageDimension().width, pj.getPageDimension().height, exportType);
			gfx.dispose();
			pj.end();
		}break;
		default:
			// An Error is thrown here rather than an Exception, so callers catching Exception will
			// not handle an unrecognised type.
			throw new Error("unrecognized export type, mistake in source code");
		}
	}
	
	public Dimension getImageSize() {
		return imageSize;
	}
	
	public void setImageSize(Dimension imageSize) {
		this.imageSize = imageSize;
	}
	
	public boolean getLaunchAfterExport() {
		return launchAfterExport;
	}

	public void setLaunchAfterExport(boolean launchAfterExport) {
		this.launchAfterExport = launchAfterExport;
	}
	
}
