/*
 * Serves per-cell images for the heatmap by reading them from a zip archive that holds one PNG per
 * row, each row image made of equally wide frames side by side, one per column. setArchiveTarget
 * must be called before getImage. getImage reopens and scans the archive on every call, takes the
 * entry whose name before its first dot equals the row name, and cuts out that column's slice. Any
 * exception is printed and answered with a shared 50x50 placeholder. The static builders write an
 * archive in the same layout, with labeled 50-pixel frames, for exercising the reader.
 */
package oliver.map;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import oliver.color.HmColorMapping;

public class ArchiveImageHeatmap extends ImageHeatmap {
	
	/**
	 * Built once and returned for every failed lookup, so callers get a drawable image instead of
	 * an exception.
	 */
	private static final BufferedImage errorImage = buildErrorImage();
	private static BufferedImage buildErrorImage() {
		int width = 50, height = 50;
		BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics g = result.getGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		g.setColor(Color.BLACK);
		g.drawString("ERROR", 1, height - 1);
		return result;
	}
	
	/**
	 * Entry names are the row names plus .png, the form extractImage strips back to the row name;
	 * for rowNames {"A"} and numCols 3 the archive holds A.png, 150x50 pixels.
	 */
	public static void buildDummyImageArchive(File out, List<String> rowNames, int numCols) throws IOException {
		try(ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(out))){
			for(String name : rowNames) {
				zos.putNextEntry(new ZipEntry(name + ".png"));
				ImageIO.write(buildDummyRowImage(name, numCols), "PNG", zos);
			}
		}
	}
	private static BufferedImage buildDummyRowImage(String rowName, int numCols) {
		int width = numCols * 50, height = 50;
		BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics g = result.getGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		for(int colIndex = 0; colIndex < numCols; colIndex++) {
			// Shifting the origin lets drawDummyFrame draw at fixed local coordinates; the reverse
			// shift afterwards keeps the offsets from piling up across columns.
			g.translate(colIndex * 50, 0);
			drawDummyFrame(g, rowName, colIndex);
			g.translate(-colIndex * 50, 0);
		}
		return result;
	}
	private static void drawDummyFrame(Graphics g, String rowName, int colIndex) {
		int height = 50;
		g.setColor(Color.BLACK);
		// The row name sits 20 pixels above the column caption so both lines fit inside the
		// 50-pixel frame.
		g.drawString(rowName, 1, height - 21);
		g.drawString("col: " + colIndex, 1, height - 1);
	}
	
	public ArchiveImageHeatmap(Heatmap other) { super(other); }
	protected ArchiveImageHeatmap(HmColorMapping colorMap, double[] timeLabels, double minVal, double maxVal) {
		super(colorMap, timeLabels, minVal, maxVal);
	}
	public ArchiveImageHeatmap(HmColorMapping colorMap, String[] rowLabels, double[] timeLabels, double[][] vals) {
		super(colorMap, rowLabels, timeLabels, vals);
	}
	public ArchiveImageHeatmap(Color lowCol, Color medCol, Color hiCol, String rowLabelTemplate, String[] rowLabels, double[] timeLabels, double[][] vals) {
		super(lowCol, medCol, hiCol, rowLabelTemplate, rowLabels, timeLabels, vals);
	}
	public ArchiveImageHeatmap(
			Color lowCol, Color lowmedCol, Color medCol, Color medhiCol, Color hiCol,
			String rowLabelTemplate, String[] rowLabels, double[] timeLabels, double[][] values
	) {
		super(lowCol, lowmedCol, medCol, medhiCol, hiCol, rowLabelTemplate, rowLabels, timeLabels, values);
	}
	
	private File archiveTarget = null;
	/**
	 * Rejects null with an Error; a repeat call only warns on stderr and still replaces the
	 * target.
	 */
	public void setArchiveTarget(File target) {
		if(target == null) throw new Error("cannot initialize archive target to null");
		if(archiveTarget != null) {
			if(target.equals(archiveTarget)) System.err.println("WARNING: setting the same archive target multiple times");
			else System.err.println("WARNING: overwriting archive target");
		}
		
		archiveTarget = target;
	}
	
	@Override
	public BufferedImage getImage(String rowName, int colIndex) {
		// Exceptions from reading are printed and swallowed, but the Error thrown when no target
		// is set is not an Exception and passes through to the caller.
		try {
			return extractImage(rowName, colIndex);
		}
		catch(Exception ex) {
			ex.printStackTrace();
			return errorImage;
		}
	}
	
	private BufferedImage extractImage(String rowName, int columnIndex) throws Exception {
		if(archiveTarget == null) throw new Error("archiveTarget not set");
		try(ZipInputStream zis = new ZipInputStream(new FileInputStream(archiveTarget))){
			while(zis.available() == 1) { //TODO: validate
				final ZipEntry ze = zis.getNextEntry();
				if(ze == null) continue;
				
				String name = ze.getName();
				// The row name is the entry name up to its first dot, so a.b.png matches row a; a
				// name with no dot makes substring throw, which getImage turns into the error
				// image.
				name = name.substring(0, name.indexOf("."));
				if(name.equals(rowName)) {
					// ImageIO reads the current entry's bytes straight from the zip stream.
					return getFrameFromRowImage(ImageIO.read(zis), columnIndex);
				}
			}
			throw new Exception(MessageFormat.format(
					"reached end of ZipInputStream without finding entry with name \"{0}\" (excluding file extensions)", 
					rowName
			));
		}
	}
	
	private BufferedImage getFrameFromRowImage(BufferedImage rowImage, int columnIndex) {
		// Frames are taken as equally wide and filling the row image: width 500 with numColumns 10
		// gives column 3 at x 150, 50 pixels wide, at full image height.
		int rowImageWidth = rowImage.getWidth();
		//TODO: don't assume width == giveImageWidth && height == givenImageHeight
		int xpos = rowImageWidth * columnIndex / numColumns;
		int width = rowImageWidth / numColumns;
		return rowImage.getSubimage(xpos, 0, width, rowImage.getHeight());
	}
	
}
