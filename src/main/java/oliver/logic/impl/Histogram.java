/*
 * Holds a set of heatmap rows and an inclusive column range, and turns their values into a
 * HistogramDrawer for display and export. updateHistogram reads either each selected row's map
 * values within the column range, or one extra column of each row, and rebuilds the drawer; hd
 * starts null, so the methods that delegate to it need a successful build first. Any failure while
 * building or adjusting the drawer leaves hd null, and buildDisplayImage then draws only the
 * background.
 */
package oliver.logic.impl;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oliver.listener.HistogramChangeListener;
import oliver.logic.Logic;
import oliver.map.Heatmap;
import oliver.map.HeatmapRow;
import oliver.statistics.BasicStats;
import oliver.ui.logicdialog.HistogramDialogUi;
import oliver.util.HistogramDrawer;

/**
 * Holds data for an instance of a histogram and processes it.
 *
 */
public class Histogram extends Logic
{
	// FIELDS
	public int columnStartIndex = 0, columnEndIndex = 0;
	/**
	 * Null until updateHistogram runs, and reset to null whenever building or adjusting the drawer
	 * throws.
	 */
	private HistogramDrawer hd = null;
	private final Heatmap map;
	public final List<HeatmapRow> selectedRows = new ArrayList<>();
	// what values to be considered for statistics ("map values" or an extra column label)
	public String selectedItem;
	
	// visual options
	public final Color fgCol;
	public boolean drawLineAtZero = true;
	private int zoomLevel = 0;
	
	// event functionality
	public final List<HistogramChangeListener> changeListeners = new ArrayList<>();
	
	
	// CONSTRUCTOR
	/**Analagous to an initialize */
	public Histogram(int numColumns, Heatmap map, boolean secondary)
	{
		// The column range is inclusive at both ends, so numColumns columns end at index
		// numColumns-1.
		this.columnEndIndex = numColumns-1;
		this.map = map;
		
		// colors
		if (secondary)
			fgCol = Color.RED;
		else
			fgCol = Color.BLUE;
	}
	
	
	/**
	 * Exports the values available to the histogram.
	 * @param ps to export to.
	 */
	public void exportSampleValues(PrintStream ps)
	{
		hd.printAllValues(ps);
	}
	
	
	/**
	 * Prints the bin centers and the frequency of each bin.
	 * @param ps to export to.
	 */
	public void exportBinCentersFreqs(PrintStream ps)
	{
		ps.print("binCenters");
		for (double binCenter : hd.getBinCenters())
			ps.print("\t" + binCenter);
		ps.print("\nfrequency");
		for (double density : hd.getDensitiesByBin())
			ps.print("\t" + density);
	}
	
	
	public void addChangeListener(HistogramChangeListener listener)
	{
		changeListeners.add(listener);
	}
	
	
	/**
	 * Only widens: the minimum or maximum is replaced by the peer's when the peer's reaches
	 * further, so two histograms can share a common range.
	 */
	public void spreadRangeToFitPeer(Histogram peer)
	{
		if (peer.hd.min < hd.min)
		{
			try {
				hd = hd.getCopyWithAdjustedMin(peer.hd.min);
			} catch (Exception e) {
				e.printStackTrace();
				hd = null;
			}
		}
		if (peer.hd.max > hd.max)
		{
			try {
				hd = hd.getCopyWithAdjustedMax(peer.hd.max);
			} catch (Exception e) {
				e.printStackTrace();
				hd = null;
			}
		}
	}
	
	
	public void updateColumnStartIndex (int colIndex)
	{
		// Only a changed start within 0 to columnEndIndex is accepted; anything else is ignored
		// without rebuilding.
		if (colIndex !=  columnStartIndex && colIndex >= 0 && colIndex <= columnEndIndex)
		{
			columnStartIndex = colIndex;
			updateHistogram ();
		}
	}
	
	
	public void updateColumnEndIndex (int colIndex)
	{
		// There is no upper bound here; an end past a row's length is clamped when rows are sliced
		// in updateHistogram.
		if (colIndex !=  columnEndIndex && colIndex >= 0 && colIndex >= columnStartIndex)
		{
			columnEndIndex = colIndex;
			updateHistogram ();
		}
	}
	
	
	public void updateHistogram ()
	{
		//load values from map
		double[][] values;
		int numRows = selectedRows.size();
		// "map values" selects row values; any other selectedItem is taken as an extra column
		// label.
		if ("map values".equals(selectedItem))
		{
			values = new double[numRows][];
			for (int rowIndex = 0; rowIndex < numRows; rowIndex ++)
			{
				values[rowIndex] = selectedRows.get(rowIndex).values;
				// Slices columnStartIndex to columnEndIndex inclusive, clamped to the row length;
				// e.g. start 2, end 5 on a 4-value row gives copyOfRange(2, 4), two values.
				values[rowIndex] = Arrays.copyOfRange(values[rowIndex],
							Math.min(columnStartIndex, values[rowIndex].length-1),
							Math.min(columnEndIndex+1, values[rowIndex].length));
			}
		}
		else
		{
			// An extra column gives a single sample row holding one value per selected row.
			values = new double[1][numRows];
			for (int rowIndex = 0; rowIndex < numRows; rowIndex ++)
			{
				double extra;
				try {
					// A missing value or a non-Double value throws on the cast or unboxing, and is
					// recorded as NaN.
					extra = (Double) selectedRows.get(rowIndex).extraColumnValues.get(selectedItem);
				}
				catch (Exception e) {extra=Double.NaN;}
				values[0][rowIndex] = extra;
			}
		}
		
		double min = BasicStats.getMin(values);
		double max = BasicStats.getMax(values);
		
		try
		{
			if (hd==null)
				hd = new HistogramDrawer(values, min, max);
			else
				hd = new HistogramDrawer(values, min, max, hd.numBins);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			hd = null;
		}
	}
	public void setZoomLevel(int level) {zoomLevel = level;}
	public double[][] getAllConsideredValues() {return hd.getAllValues();}
	/**
	 * Uses the same inclusive, clamped slicing as updateHistogram, but over all rows of the map,
	 * writing each slice back into the array that getValueMatrix returned.
	 */
	public double[][] getAllMapValuesInColumnSelection()
	{
		double[][] result = map.getValueMatrix();
		for (int rowIndex = 0; rowIndex < result.length; rowIndex++)
			result[rowIndex] = Arrays.copyOfRange(result[rowIndex],
										Math.min(columnStartIndex, result[rowIndex].length-1),
										Math.min(columnEndIndex+1, result[rowIndex].length));
		return result;
	}
	public double[] getDensitiesByBin() {return hd.getDensitiesByBin();}
	public double[] getBinCenters() {return hd.getBinCenters();}
	public int getNumBins() {return hd.numBins;}
	public HistogramDrawer getDrawer() {return hd;}
	/**
	 * Replaces the drawer with a copy that has the new bin count; throws if hd is null or the copy
	 * fails.
	 */
	public void binNumberChanged(int numBins) throws Exception {hd=hd.getCopyWithAdjustedNBins(numBins);}
	public double[][] getAllValues() {return hd.getAllValues();}
	public BufferedImage buildDisplayImage(int width, int height)
	{
		BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics gfx = bi.getGraphics();
		gfx.setColor(HistogramDialogUi.bgCol);
		gfx.fillRect(0, 0, width, height);
		
		if (hd != null) 
		{
			gfx.setColor(fgCol);
			int margin = 5;
			// The drawing is offset by a 5-pixel margin on every side, and its size is shrunk by
			// twice the margin; the translate afterwards restores the origin.
			gfx.translate(margin, margin);
			// A positive zoom level selects the zoomed drawing; passing null instead of the color
			// leaves out the line at zero.
			if (zoomLevel > 0)
				hd.drawZoomed(gfx, width-margin*2, height-margin*2, zoomLevel,
							drawLineAtZero ? HistogramDialogUi.lineAtZeroColor : null);
			else
				hd.draw(gfx, width-margin*2, height-margin*2,
							drawLineAtZero ? HistogramDialogUi.lineAtZeroColor : null);
			gfx.translate(-margin, -margin);
		}
		
		return bi;
	}
	
}
