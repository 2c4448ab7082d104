/*
 * Counts pairs of values from two grids, one per axis, into a square grid of numBins by numBins
 * bins and paints each bin as a colored cell, with axis labels and a color legend. allValues[0]
 * holds the x values and allValues[1] the y values for the same row and column. The constructor
 * works out every bin count once, records the highest count, and builds a four-color map scaled to
 * it unless a map is passed in. draw keeps a bottom strip for x labels and a left strip for
 * rotated y labels, then fills the cells, and drawColorLegendImage shows the same mapping as a
 * strip.
 */
package oliver.util;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.io.PrintStream;
import java.text.DecimalFormat;

import oliver.color.HmColorMapping;

public class HistogramDrawer2D {
	
	public static final DecimalFormat numFormat = new DecimalFormat("###.###");
	private static final int tickLength = 3;
	private static final int defaultNumberOfBins = 100;
	public final int numBins;
	public final double[] min, max, binWidth;
	private final double[][][] allValues;
	private final double[][][] binCenters;
	private final double[][] binFrequencies;
	public final int maxFreq;
	public final String labelX, labelY;
	
	private final HmColorMapping colorMap;
	
	public HistogramDrawer2D(double[][][] allValues, String labelX, String labelY) throws Exception {
		this(allValues, defaultNumberOfBins, labelX, labelY);
	}
	public HistogramDrawer2D(double[][][] allValues, int numBins, String labelX, String labelY) throws Exception {
		this(allValues, numBins, labelX, labelY, null);
	}
	public HistogramDrawer2D(double[][][] allValues, int numBins, String labelX, String labelY, HmColorMapping presetColorMap) throws Exception {
		this(allValues, getMin(allValues), getMax(allValues), numBins, labelX, labelY, presetColorMap);
	}
	/**
	 * Works per dimension over values[0] and values[1]. As in the 1D drawer, empty grids leave min
	 * above max, so the constructor throws.
	 */
	private static double[] getMin(double[][][] values) {
		final double[] result = {Double.MAX_VALUE, Double.MAX_VALUE};
		for(int i = 0; i < 2; i++) {
			for(double[] d: values[i]) {
				for(double dd: d) {
					if(dd < result[i]) result[i] = dd;
				}
			}
		}
		return result;
	}
	private static double[] getMax(double[][][] values) {
		final double[] result = {-Double.MAX_VALUE, -Double.MAX_VALUE};
		for(int i = 0; i < 2; i++) {
			for(double[] d: values[i]) {
				for(double dd: d) {
					if(dd > result[i]) result[i] = dd;
				}
			}
		}
		return result;
	}
	public HistogramDrawer2D(double[][][] allValues, double[] min, double[] max, String labelX, String labelY) throws Exception {
		this(allValues, min, max, defaultNumberOfBins, labelX, labelY);
	}
	public HistogramDrawer2D(double[][][] allMapValues, final double[] min, final double[] max, int numBins, String labelX, String labelY) throws Exception {
		this(allMapValues, min, max, numBins, labelX, labelY, null);
	}
	public HistogramDrawer2D(double[][][] allMapValues, final double[] min, final double[] max, int numBins, String labelX, String labelY, HmColorMapping presetColorMap) throws Exception {
		this.labelX = labelX;
		this.labelY = labelY;
		for(int dimIndex = 0; dimIndex < 2; dimIndex++) {
			if(min[dimIndex] > max[dimIndex]) throw new Exception("min[" + dimIndex + "] is greater than max[" + dimIndex + "]");
		}
		
		this.binWidth = new double[2];
		for(int dimIndex = 0; dimIndex < 2; dimIndex++) {
			binWidth[dimIndex] = (max[dimIndex] - min[dimIndex]) / numBins;
		}
		// The given arrays are stored, not copied, so later changes by the caller alter the min
		// and max labels that draw shows.
		this.min = min;
		this.max = max;
		this.allValues = allMapValues;
		
		this.binCenters = new double[numBins][numBins][];
		this.binFrequencies = new double[numBins][numBins];
		
		int maxFreq = 0;
		
		// Every bin scans every cell, so 100 bins per axis means 10,000 passes over the data.
		for(int[] binIndex = {0,0}; binIndex[0] < numBins; binIndex[0]++) {
			for(binIndex[1] = 0; binIndex[1] < numBins; binIndex[1]++) {
				final double[] binMin = new double[2];
				final double[] binMax = new double[2];
				final double[] binCenter = new double[2];
				for(int dimIndex = 0; dimIndex < 2; dimIndex++) {
					binMin[dimIndex] = min[dimIndex] + binWidth[dimIndex] * binIndex[dimIndex];
					binMax[dimIndex] = binMin[dimIndex] + binWidth[dimIndex];
					binCenter[dimIndex] = binMin[dimIndex] + binWidth[dimIndex] / 2.0;
				}
				
				int count = 0;
				// Row and column limits come from the x grid, and every row is assumed to be as
				// long as row 0.
				for(int row = 0; row < allValues[0].length; row++) {
					for(int col = 0; col < allValues[0][0].length; col++) {
						boolean in = true;
						// A cell that exists in the x grid but not in the y grid throws the index
						// exception and is simply not counted.
						try {
							for(int dimIndex = 0; dimIndex < 2; dimIndex++) {
								final double val = allValues[dimIndex][row][col];
								// Bins are half-open except the last, which also takes max, so a
								// value on a shared edge is counted once. NaN in either dimension
								// excludes the cell.
								if(Double.isNaN(val) || val < binMin[dimIndex] || val >= binMax[dimIndex] && (binIndex[dimIndex] < numBins - 1 || val > max[dimIndex])) {
									in = false;
									break;
								}
							}
						} catch (ArrayIndexOutOfBoundsException e) {
							in = false;
						}
						
						if(in) {
							count++;
						}
					}
				}
				
				binCenters[binIndex[0]][binIndex[1]] = binCenter;
				binFrequencies[binIndex[0]][binIndex[1]] = count;
				if(count > maxFreq) maxFreq = count;
			}
		}
		this.numBins = numBins;
		this.maxFreq = maxFreq;
		// Default stops at 0, a third, two thirds and the whole of maxFreq, with integer division.
		// Example: maxFreq 10 gives stops at 0, 3, 6 and 10.
		if(presetColorMap == null) {
			colorMap = new HmColorMapping();
			colorMap.addColor(0, new Color(0,0,127));
			colorMap.addColor(maxFreq/3, new Color(10,237,238));
			colorMap.addColor(maxFreq*2/3, Color.YELLOW);
			colorMap.addColor(maxFreq, Color.RED);
		} else {
			colorMap = presetColorMap;
		}
	}
	
	public HmColorMapping getColorMapping() {
		return colorMap;
	}
	
	public void printAllValues(PrintStream out) {
		for(int rowIndex = 0; rowIndex < allValues[0].length; rowIndex++) {
			for(int colIndex = 0; colIndex < allValues[0][0].length; colIndex++) {
				for(int dimIndex = 0; dimIndex < 2; dimIndex++) {
					out.print(allValues[dimIndex][rowIndex][colIndex]+"\t");
				}
				out.println();
			}
		}
	}
	
	/**
	 * Zoom 0 goes back to the full range found in the data. Any other level uses mean ± zoomLevel
	 * standard deviations per axis. Both paths keep this color map, so colors stay scaled to the
	 * current maxFreq rather than the new counts.
	 */
	public HistogramDrawer2D getCopyWithAdjustedZoomLevel(int zoomLevel) throws Exception {
		if(zoomLevel == 0) {
			return new HistogramDrawer2D(allValues, numBins, labelX, labelY, colorMap);
		} else {
			final double[] mean = getMean();
			final double[] std = getStd(mean);
			
			final double[] zoomedMin = new double[2];
			final double[] zoomedMax = new double[2];
			for(int dimIndex = 0; dimIndex < 2; dimIndex++) {
				zoomedMin[dimIndex] = mean[dimIndex] - std[dimIndex] * zoomLevel;
				zoomedMax[dimIndex] = mean[dimIndex] + std[dimIndex] * zoomLevel;
			}
			
			return new HistogramDrawer2D(allValues, zoomedMin, zoomedMax, numBins, labelX, labelY, colorMap);
		}
	}
	
	/**
	 * No color map is passed on, so the copy builds a default map from its own maxFreq.
	 */
	public HistogramDrawer2D getCopyWithAdjustedNBins(int numBins) throws Exception {
		return new HistogramDrawer2D(allValues, min, max, numBins, labelX, labelY);
	}
	
	/**
	 * A tenth of the width is kept as a margin on each side, and each pixel column maps evenly
	 * from legMin to legMax. Example: width 200 leaves 160 columns, so column 80 gets the middle
	 * value. The colors fill the top half and the end values are printed below.
	 */
	public void drawColorLegendImage(Graphics gfx, int width, int height) {
		int marginWidth = width/10;
		final double[] legendBounds = colorMap.getLegendBounds();
		final double legMin = legendBounds[0];
		final double legMax = legendBounds[1];
		final int drawWidth = width - marginWidth*2;
		for(int xpos = 0; xpos < (drawWidth); xpos++) {
			final double colorValue = legMin + ((double) xpos) / (drawWidth) * (legMax - legMin);
			gfx.setColor(colorMap.getColorForRawValue(colorValue));
			gfx.fillRect(xpos + marginWidth, 0, 1, height/2);
		}
		gfx.setColor(Color.BLACK);
		String label = numFormat.format(legMin);
		gfx.drawString(label, marginWidth+2, height/2 + 15);
		label = numFormat.format(legMax);
		gfx.drawString(label, drawWidth - gfx.getFontMetrics().stringWidth(label) - 2 + marginWidth, height/2 + 15);
	}
	
	public void draw(Graphics2D gfx, int width, int height) {
		draw(gfx, width, height, numBins, binFrequencies, colorMap, labelX, labelY, min, max);
	}
	private static void draw(Graphics2D gfx, int width, int height, int numBins, double[][] binVals, HmColorMapping colorMap, String labelX, String labelY, double[] min, double[] max) {
		final int fontHeight = gfx.getFontMetrics().getHeight();
		
		final int labelHeight = fontHeight + 2 + tickLength;
		
		gfx.setColor(Color.BLACK);
		// The x-label strip is a child context moved to the bottom, past the y strip on the left,
		// so the labels span only the area under the cells.
		drawXLabels(gfx.create(labelHeight, height-labelHeight, width, height), width-labelHeight, labelHeight, labelX, min[0], max[0]);
		drawYLabels(gfx, labelHeight, height-labelHeight, labelY, min[1], max[1]);
		width -= labelHeight;
		height -= labelHeight;
		
		// The cell area sits to the right of the y strip and above the x strip, with its own
		// origin at that corner.
		final Graphics gc = gfx.create(labelHeight, 0, width, height);
		
		final double binDrawWidth = ((double)width) / (numBins);
		final double binDrawHeight = ((double)height) / (numBins);
		for(int binXIndex = 0; binXIndex < numBins; binXIndex++) {
			for(int binYIndex = 0; binYIndex < numBins; binYIndex++) {
				final int drawX = (int)(binDrawWidth * binXIndex);
				// y grows downwards, so the top edge of a bin is one bin height above its lower bound
				final int drawY = height - (int)(binDrawHeight * (binYIndex + 1));
				final double drawVal = binVals[binXIndex][binYIndex];
				gc.setColor(colorMap.getColorForRawValue(drawVal));
				// Cell sizes are cut down and widened by 1 so neighboring cells overlap instead of
				// leaving gaps.
				gc.fillRect(drawX, drawY, (int)(binDrawWidth)+1, (int)(binDrawHeight)+1);
			}
		}
	}
	
	/**
	 * Only finite values count, separately for each axis. An axis with no finite values gets NaN.
	 */
	private double[] getMean() {
		final int[] count = {0,0};
		final double[] total = {0,0};
		final double[] result = {0,0};
		for(int dimIndex = 0; dimIndex < 2; dimIndex++) {
			for(double[] row: allValues[dimIndex]) for(double val: row) {
				if(Double.isFinite(val)) {
					total[dimIndex] += val;
					count[dimIndex]++;
				}
			}
			result[dimIndex] = total[dimIndex] / count[dimIndex];
		}
		return result;
	}
	private double[] getStd(double[] mean) {
		final int[] count = {0,0};
		final double[] total = {0,0};
		final double[] result = {0,0};
		for(int dimIndex = 0; dimIndex < 2; dimIndex++) {
			for(double[] row: allValues[dimIndex]) for(double val: row) {
				if(Double.isFinite(val)) {
					total[dimIndex] += Math.pow(val - mean[dimIndex], 2);
					count[dimIndex]++;
				}
			}
			result[dimIndex] = Math.sqrt(total[dimIndex] / count[dimIndex]);
		}
		return result;
	}
	
	private static void drawXLabels(Graphics gfx, int width, int height, String label, double min, double max) {
		drawStringCentered(gfx, label, width / 2, height / 2);
		drawStringLeftJustified(gfx, numFormat.format(min), 0, height/2);
		drawStringRightJustified(gfx, numFormat.format(max), width, height/2);
	}
	private static void drawStringCentered(Graphics gfx, String str, int xpos, int ypos) {
		final FontMetrics fm = gfx.getFontMetrics();
		final int sw = fm.stringWidth(str);
		final int sh = fm.getHeight();
		gfx.drawString(str, xpos - sw / 2, ypos + sh / 2);
	}
	private static void drawStringRightJustified(Graphics gfx, String str, int xpos, int ypos) {
		final FontMetrics fm = gfx.getFontMetrics();
		final int sw = fm.stringWidth(str);
		final int sh = fm.getHeight();
		gfx.drawString(str, xpos - sw, ypos + sh / 2);
	}
	private static void drawStringLeftJustified(Graphics gfx, String str, int xpos, int ypos) {
		gfx.drawString(str, xpos, ypos + gfx.getFontMetrics().getHeight() / 2);
	}
	private static void drawYLabels(Graphics2D gfx, int width, int height, String label, double min, double max) {
		AffineTransform affineTrans = gfx.getTransform();
		final FontMetrics fontMetrics = gfx.getFontMetrics();
		
		// The transform is moved to the center of the left strip and turned a quarter turn, so
		// text runs down the strip. The saved transform is put back at the end.
		gfx.translate(width/2, height/2);
		gfx.rotate(Math.PI / 2);
		
		
		drawStringCentered(gfx, label, 0, 0);
		// Moves to the top end of the strip, so max is drawn at the top and min at the bottom,
		// matching the cells, which grow upward.
		gfx.translate(-height/2, 0);
		
		String str = numFormat.format(max);
		int off = fontMetrics.stringWidth(str);
		// The text width is obtained before the right-justified call, so shifting by it makes the
		// text start exactly at the strip's top end.
		gfx.translate(off, 0);
		drawStringRightJustified(gfx, str, 0, 0);
		gfx.translate(-off, 0);
		
		// Moves to the bottom end. Shifting back by the text width makes the left-justified min
		// label end at the bottom edge.
		gfx.translate(height, 0);
		str = numFormat.format(min);
		off = fontMetrics.stringWidth(str);
		gfx.translate(-off, 0);
		drawStringLeftJustified(gfx, str, 0, 0);
		gfx.translate(off, 0);
		
		gfx.setTransform(affineTrans);
	}
	public double[][][] getAllValues() {
		return allValues;
	}
}
