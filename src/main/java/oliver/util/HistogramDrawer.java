/*
 * Sorts the numbers in a ragged 2D array of doubles into equal-width bins between a minimum and a
 * maximum, then paints the counts as a bar chart with tick labels through AWT Graphics. The
 * constructor works out every bin's center and count once and keeps them in final arrays. The
 * drawing methods only read those arrays, so a new range or bin count goes through a getCopyWith
 * method, which builds a new instance from the same value array. Drawing runs from draw or
 * drawZoomed into the private static draw, which fills the bars, can mark zero, and passes the
 * labels to drawBinLabels.
 */
package oliver.util;

import java.awt.Color;
import java.awt.Graphics;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.stream.IntStream;

public class HistogramDrawer {

	public static final DecimalFormat numFormat = new DecimalFormat("###.###");
	private static final int tickLength = 3;
	public static final int defaultNumberOfBins = 50;
	public final int numBins;
	public final double min, max, binWidth;
	private final double[][] allValues;
	private final double[] binCenters, binFrequencies;
	public final int maxFreq;
	
	public HistogramDrawer(double[][] allValues) throws Exception {
		this(allValues, defaultNumberOfBins);
	}
	public HistogramDrawer(double[][] allValues, int numBins) throws Exception {
		this(allValues, getMin(allValues), getMax(allValues), numBins);
	}
	/**
	 * Starts at Double.MAX_VALUE so any real value replaces it, and NaN never compares lower, so
	 * it is skipped. With no values at all the result stays Double.MAX_VALUE while getMax stays
	 * -Double.MAX_VALUE, so min is greater than max and the constructor throws.
	 */
	private static double getMin(double[][] values) {
		double result = Double.MAX_VALUE;
		for(double[] d: values) {
			for(double dd: d) {
				if(dd < result) result = dd;
			}
		}
		return result;
	}
	private static double getMax(double[][] values) {
		double result = -Double.MAX_VALUE;
		for(double[] d: values) {
			for(double dd: d) {
				if(dd > result) result = dd;
			}
		}
		return result;
	}
	public HistogramDrawer(double[][] allValues, double min, double max) throws Exception {
		this(allValues, min, max, defaultNumberOfBins);
	}
	public HistogramDrawer(double[][] allValues, final double min, final double max, int numBins) throws Exception {
		// min equal to max is allowed; binWidth is then 0 and only the last bin takes values.
		if(min > max) throw new Exception("min is greater than max");
		// Example: min 0, max 10 and 50 bins give a width of 0.2, so bin 3 covers [0.6, 0.8) with
		// its center at 0.7.
		this.binWidth = (max - min) / numBins;
		this.min = min;
		this.max = max;
		this.allValues = allValues;
		binCenters = new double[numBins];
		binFrequencies = new double[numBins];
		int maxFreq = 0;
		// Each bin scans every value again, so the cost is numBins times the number of values.
		for(int binIndex = 0; binIndex < numBins; binIndex++) {
			final double binMin = min + binWidth * binIndex;
			final double binMax = binMin + binWidth;
			final double binCenter = binMin + binWidth / 2.0;
			int count = 0;
			
			for(double[] row: allValues) for(double val: row) {
				// Bins are half-open except the last, which also takes max, and NaN fails both
				// tests. With 0..10, the value 10 is counted in the last bin.
				if(val >= binMin && (val < binMax || binIndex == numBins - 1 && val <= max)) {
					count++;
				}
			}
			
			binCenters[binIndex] = binCenter;
			binFrequencies[binIndex] = count;
			// The largest count is kept so the drawing methods can scale bar heights against it.
			if(count > maxFreq) maxFreq = count;
		}
		this.numBins = numBins;
		this.maxFreq = maxFreq;
	}
	
	public void printAllValues(PrintStream out) {
		Arrays.stream(allValues).forEach( row -> {
			Arrays.stream(row).forEach( val -> {
				out.print(val + "\n");
			});
		});
	}

	/**
	 * The parameter hides the field, so the copy uses the given min with this instance's max. The
	 * max and bin-count variants below work the same way, and the constructor throws if the new
	 * min ends up above max.
	 */
	public HistogramDrawer getCopyWithAdjustedMin(double min) throws Exception {
		return new HistogramDrawer(allValues, min, max, numBins);
	}
	public HistogramDrawer getCopyWithAdjustedMax(double max) throws Exception {
		return new HistogramDrawer(allValues, min, max, numBins);
	}
	public HistogramDrawer getCopyWithAdjustedNBins(int numBins) throws Exception {
		return new HistogramDrawer(allValues, min, max, numBins);
	}
	/**
	 * The count includes every non-NaN value, even infinities and values outside min..max, so the
	 * densities add up to less than 1 when some values fall outside the range. With no non-NaN
	 * values each entry is 0/0, which is NaN.
	 */
	public double[] getDensitiesByBin() {
		int count = 0;
		for(double[] row: allValues) for(double val: row) {
			if(!Double.isNaN(val)) {
				count++;
			}
		}
		
		final double[] result = new double[numBins];
		for(int binIndex = 0; binIndex < numBins; binIndex++) {
			result[binIndex] = binFrequencies[binIndex] / count;
		}
		return result;
	}
	/**
	 * A copy is returned so callers cannot change the centers that the labels are built from.
	 */
	public double[] getBinCenters() {
		return Arrays.copyOf(binCenters, binCenters.length);
	}
	public void drawZoomed(Graphics gfx, int width, int height, int zoomLevel) {
		drawZoomed(gfx, width, height, zoomLevel, null);
	}
	/**
	 * The range mean ± zoomLevel standard deviations is stretched to fill width. Example: range
	 * 0..10, mean 5, std 1, zoom 2 gives 3..7 and a factor of 2.5. With width 400 the histogram is
	 * drawn 1000 wide and shifted left by 300, so 3..7 fills the visible 0..400. The second
	 * translate puts the caller's Graphics back as it was.
	 */
	public void drawZoomed(Graphics gfx, int width, int height, int zoomLevel, Color lineAtZero) {
		final double mean = getMean();
		final double std = getStd(mean);
		
		final double zoomedMin = mean - std * zoomLevel;
		final double zoomedMax = mean + std * zoomLevel;
		final double zoomFactor = ((max - min) / (zoomedMax - zoomedMin));
		final double dw = width * zoomFactor;
		final int offset = (int)(dw * (zoomedMin - min) / (max - min));
		
		gfx.translate(-offset, 0);
		draw(gfx, (int) dw, height, lineAtZero);
		gfx.translate(offset, 0);
	}
	/**
	 * Only finite values count, so NaN and infinities do not affect the zoom. With no finite
	 * values the result is 0/0, which is NaN.
	 */
	private double getMean() {
		int count = 0;
		double total = 0;
		for(double[] row: allValues) for(double val: row) {
			if(Double.isFinite(val)) {
				count++;
				total += val;
			}
		}
		return total / count;
	}
	private double getStd(double mean) {
		int count = 0;
		double total = 0;
		for(double[] row: allValues) for(double val: row) {
			if(Double.isFinite(val)) {
				total += Math.pow(val - mean, 2);
				count++;
			}
		}
		return Math.sqrt(total / count);
	}
	public void drawWithoutLabels(Graphics gfx, int width, int height) {
		drawWithoutLabels(gfx, width, height, numBins, binFrequencies, maxFreq);
	}
	/**
	 * Keeps the same bottom strip free as the labeled draw, so the bars line up with a labeled
	 * chart of the same size. Widths are cut down to whole pixels and then widened by 1, so
	 * neighboring bars overlap instead of leaving gaps.
	 */
	private static void drawWithoutLabels(Graphics gfx, int width, int height, int numBins, double[] binVals, double maxBinVal) {
		final int fontHeight = gfx.getFontMetrics().getHeight();
		final int labelHeight = fontHeight + 2 + tickLength;
		final int maxBarHeight = height - labelHeight;
		
		final double binDrawWidth = ((double)width) / (numBins);
		for(int binIndex = 0; binIndex < numBins; binIndex++) {
			final int drawX = (int)(binDrawWidth * binIndex);
			// When every count is zero, 0/0 gives NaN, which casts to 0, so no bars are drawn.
			final int drawHeight = (int)(maxBarHeight * binVals[binIndex] / maxBinVal);
			
			gfx.fillRect(drawX, height-labelHeight - drawHeight, (int)binDrawWidth+1, drawHeight);
		}
	}
	public void draw(Graphics gfx, int width, int height) {
		draw(gfx, width, height, null);
	}
	public void draw(Graphics gfx, int width, int height, Color lineAtZero) {
		draw(gfx, width, height, numBins, binFrequencies, maxFreq, binCenters, lineAtZero);
	}
	public static void draw(Graphics gfx, int width, int height, int numBins, double[] binVals, double maxBinVal, double[] binCenters) {
		draw(gfx, width, height, numBins, binVals, maxBinVal, binCenters, null);
	}
	private static void draw(Graphics gfx, int width, int height, int numBins, double[] binVals, double maxBinVal, double[] binCenters, Color lineAtZero) {
		final int fontHeight = gfx.getFontMetrics().getHeight();
		final int labelHeight = fontHeight + 2 + tickLength;
		final int maxBarHeight = height - labelHeight;
		final String[] binLabels = IntStream.range(0, numBins).mapToObj( binIndex -> numFormat.format(binCenters[binIndex])).toArray( size -> new String[size] );
		
		final double avgDrawWidth = ((double)width) / (numBins);
		for(int binIndex = 0; binIndex < numBins; binIndex++) {
			final int drawX = (int)(avgDrawWidth * binIndex);
			// The width is the difference between two rounded edges, so the bars fit side by side
			// with no gap or overlap.
			final int drawWidth = (int)(avgDrawWidth * (binIndex+1)) - drawX;
			final int drawHeight = (int)(maxBarHeight * binVals[binIndex] / maxBinVal);
			
			gfx.fillRect(drawX, height-labelHeight - drawHeight, drawWidth, drawHeight);
		}
		
		if(lineAtZero != null) {
			final Color originalCol = gfx.getColor();
			gfx.setColor(lineAtZero);
			final double bw = binCenters[1] - binCenters[0];
			final double binIndex = -(binCenters[0] - bw / 2) / bw;
			final int drawX = (int) (avgDrawWidth * binIndex);
			gfx.drawLine(drawX, 0, drawX, height);
			gfx.setColor(originalCol);
		}
		
		drawBinLabels(gfx, width, height, labelHeight, binLabels, numBins);
	}
	public static void drawBinLabels(Graphics gfx, int width, int height, int labelHeight, String[] binLabels, int numBins) {
		
		// These checks throw Error rather than Exception, so callers do not have to declare or
		// catch them.
		if(gfx == null) throw new Error("Graphics parameter is null");
		if(binLabels == null) throw new Error("binLabels parameter is null");
		if(binLabels.length != numBins) throw new Error(MessageFormat.format("binLabels.length = {0}, however nBins = {1}", binLabels.length, numBins));
		
		for(int binIndex = 0; binIndex < numBins; binIndex++) {
			if(binLabels[binIndex] == null) {
				throw new Error(MessageFormat.format("binLabels[{0}] is null", binIndex));
			}
		}
		
		int greatestDrawWidthForBinLabel = 0;
		for(int binIndex = 0; binIndex < numBins; binIndex++) {
			final int dw = gfx.getFontMetrics().stringWidth(binLabels[binIndex]);
			if(dw > greatestDrawWidthForBinLabel) greatestDrawWidthForBinLabel = dw;
		}
		final double binDrawWidth = ((double)width) / (numBins);
		
		// The smallest step at which step bins are at least as wide as the widest label. Example:
		// bins 8 px wide and a 20 px label give a step of 3 (24 px).
		int labelStep = 1;
		while(binDrawWidth * labelStep < greatestDrawWidthForBinLabel) labelStep++;
		
		for(int binIndex = 0; binIndex < numBins; binIndex++) {
			final int drawX = (int)(binDrawWidth * binIndex);
			
			// Labels go on multiples of the step, except within one step of the end. The last bin
			// always gets a label, so it cannot run into the one before it. Every other bin gets a
			// bare tick at its center.
			if((binIndex + labelStep < numBins && binIndex % labelStep == 0) || binIndex == numBins - 1) {
				drawTickWithLabel(gfx, binLabels[binIndex], drawX + (int)(binDrawWidth/2), height-labelHeight);
			} else {
				drawTickWithoutLabel(gfx, drawX + (int)(binDrawWidth/2), height-labelHeight);
			}
		}
	}
	
	/**
	 * The tick hangs down from the bar baseline, and the label is centered under it, one font
	 * height plus one tick length lower.
	 */
	private static void drawTickWithLabel(Graphics gfx, String label, int xpos, int ypos) {
		gfx.drawLine(xpos, ypos, xpos, ypos + tickLength);
		final int sw = gfx.getFontMetrics().stringWidth(label);
		final int sh = gfx.getFontMetrics().getHeight();
		xpos -= sw / 2;
		ypos += sh + tickLength;
		gfx.drawString(label, xpos, ypos);
	}
	private static void drawTickWithoutLabel(Graphics gfx, int xpos, int ypos) {
		gfx.drawLine(xpos, ypos, xpos, ypos + tickLength);
	}
	/**
	 * Returns the stored array itself. Changes to it show up in printAllValues, the densities'
	 * total and the zoom statistics, but not in the bin counts already worked out.
	 */
	public double[][] getAllValues() {
		return allValues;
	}
}
