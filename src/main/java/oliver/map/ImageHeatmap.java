/*
 * Declares a heatmap that can supply a picture for each cell, looked up by row name and column
 * index, leaving subclasses to decide where the pictures come from. The constructors only forward
 * to the matching Heatmap constructors.
 */
package oliver.map;

import java.awt.Color;
import java.awt.image.BufferedImage;

import oliver.color.HmColorMapping;

public abstract class ImageHeatmap extends Heatmap {
	public ImageHeatmap(Heatmap other) { super(other); }
	protected ImageHeatmap(HmColorMapping colorMap, double[] timeLabels, double minVal, double maxVal) {
		super(colorMap, timeLabels, minVal, maxVal);
	}
	public ImageHeatmap(HmColorMapping colorMap, String[] rowLabels, double[] timeLabels, double[][] vals) {
		super(colorMap, rowLabels, timeLabels, vals);
	}
	public ImageHeatmap(Color lowCol, Color medCol, Color hiCol, String rowLabelTemplate, String[] rowLabels, double[] timeLabels, double[][] vals) {
		super(lowCol, medCol, hiCol, rowLabelTemplate, rowLabels, timeLabels, vals);
	}
	public ImageHeatmap(
			Color lowCol, Color lowmedCol, Color medCol, Color medhiCol, Color hiCol,
			String rowLabelTemplate, String[] rowLabels, double[] timeLabels, double[][] values
	) {
		super(lowCol, lowmedCol, medCol, medhiCol, hiCol, rowLabelTemplate, rowLabels, timeLabels, values);
	}
	
	/**
	 * Returns the image for one row and column; ArchiveImageHeatmap answers a failed lookup with a
	 * placeholder rather than throwing.
	 */
	public abstract BufferedImage getImage(String rowName, int colIndex);
}
