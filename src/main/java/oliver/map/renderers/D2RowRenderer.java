/*
 * Draws a heatmap whose rows vary in thickness column by column, with thicknesses taken from a
 * second heatmap held by an editor UI. The constructor turns that heatmap's values into per-column
 * fractions keyed by row label. renderRow paints each day of a row starting at a per-column
 * vertical offset and then advances those offsets by the row's thickness, so rows stack in the
 * order they are rendered. setRowHeight must be called before rendering, because offsets and
 * separator heights scale with rowHeight.
 */
package oliver.map.renderers;

import java.awt.Color;
import java.awt.Graphics;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oliver.color.HmColorMapping;
import oliver.map.Heatmap;
import oliver.map.HeatmapRow;
import oliver.map.enums.HmColumnWidthScheme;
import oliver.statistics.BasicStats;
import oliver.ui.mapeditor.HeatmapEditorUi;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class D2RowRenderer extends RowRenderer
{
	private static final Logger logger = LoggerFactory.getLogger(D2RowRenderer.class);

	/**
	 * Describes two layouts as HTML text; the per-column normalisation done in the constructor
	 * matches the Justified description.
	 */
	public enum Mode
	{
		Justified ("Cell offsets accumulate between rows, each column is separately normalized so that the map is rectangular</br>"
				+ "<b>cell-sizes comparable within columns, not between columns</b>"),
		Separated ("Cells are drawn with varying thickness, then padded with background so each row occupies a rectangle</br>"
				+ "<b>cell-sizes normalized globally, so globally comparable</b>");

		public final String description;

		private Mode(String description)
		{
			this.description = description;
		}
	}

	/**
	 * Maps a row label to that row's normalised thickness for each column; rendered rows are
	 * matched to the thickness map by label, so both maps must use the same labels.
	 */
	private Map<String, double[]> thicknessByRowLabel = new HashMap<>();
	/**
	 * Running top edge, in pixels, of the next row in each column; every rendered row adds its own
	 * thickness to it.
	 */
	private final double[] rowOffset;
	private final int numRows;

	public D2RowRenderer(double[] times, List<Heatmap.DayIndexSpecifier> dayIndices, HmColorMapping colorMap, HmColumnWidthScheme columnWidthScheme,
			HeatmapEditorUi thicknessMap)
	{
		super(times, colorMap, columnWidthScheme, dayIndices);

		// Rows are cloned so the in-place adjustments below do not write into the array returned
		// by getValueMatrix.
		double[][] thicknessValues = Arrays.stream(thicknessMap.getHeatmap().getValueMatrix()).map(double[]::clone).toArray(double[][]::new);
		logger.info("rawvals: " + Arrays.toString(thicknessValues[0]));
		// The minimum is subtracted, so the smallest thickness becomes zero.
		double min = BasicStats.getMin(thicknessValues);
		for (double[] rowThickness : thicknessValues)
			for (int colIndex = 0; colIndex < rowThickness.length; colIndex++)
				rowThickness[colIndex] -= min;

		// normalize each column so its thicknesses sum to 1
		for (int col = 0; col < thicknessValues[0].length; col++)
		{
			// Example: a column holding 2, 4, 6 with global minimum 2 becomes 0, 2, 4 and then 0,
			// 1/3, 2/3; with three rows of height 20 those rows get 0, 20 and 40 pixels, filling
			// 60 = numRows * rowHeight.
			double total = 0;
			for (int row = 0; row < thicknessValues.length; row++)
				total += thicknessValues[row][col];
			for (int row = 0; row < thicknessValues.length; row++)
			{
				thicknessValues[row][col] /= total;
			}
		}
		logger.info("normalized: " + Arrays.toString(thicknessValues[0]));

		this.rowOffset = new double[thicknessValues[0].length];
		// Label i is paired with row i of the thickness matrix.
		String[] labels = thicknessMap.getHeatmap().getRowLabels(true);
		for (int rowIndex = 0; rowIndex < labels.length; rowIndex++)
			this.thicknessByRowLabel.put(labels[rowIndex], thicknessValues[rowIndex]);

		this.numRows = labels.length;
	}

	public void renderRow(Graphics gfx, HeatmapRow hmr, int width)
	{
		int numDays = this.dayIndices.size();
		// One pixel between adjacent days is kept for a white separator; for example, width 100
		// over 3 days gives (100 - 2) / 3 = 32-pixel days at x = 0, 33 and 66.
		int dayWidth = (width - (numDays - 1)) / numDays;
		double[] rowThickness = this.thicknessByRowLabel.get(hmr.getLabel(true));

		for (int dayIndex = 0; dayIndex < numDays; dayIndex++)
		{
			Heatmap.DayIndexSpecifier dis = this.dayIndices.get(dayIndex);
			int dx = dayIndex * (dayWidth + 1);
			gfx.translate(dx, 0);
			this.renderRowDay(gfx, hmr, dis, dayWidth, rowThickness);
			gfx.setColor(Color.WHITE);
			// The separator sits just right of the day and covers only this row's band in the
			// day's last column, from that column's offset down by its scaled thickness.
			gfx.fillRect(dayWidth, (int) this.rowOffset[dis.last], 1, (int) (rowThickness[dis.last] * this.numRows * this.rowHeight) + 1);
			gfx.translate(-dx, 0);
		}
		// Offsets advance only after every day is drawn, so all days of the row start from the
		// same offsets; no y translation is applied, because rowOffset already holds absolute
		// positions.
		this.rowIndex++;
		for (int i = 0; i < rowThickness.length; i++)
			this.rowOffset[i] += rowThickness[i] * this.numRows * this.rowHeight;
	}

	protected void renderRowDay(Graphics gfx, HeatmapRow hmr, Heatmap.DayIndexSpecifier dis, int width, double[] rowThickness)
	{
		// Slices this day's values and pairs each column with its current top offset.
		double[] dayVals = Arrays.copyOfRange(hmr.values, dis.first, dis.last + 1);
		double[] dayIntervals = new double[dis.len];
		double[] dayOffset = new double[dis.len];
		for (int colIndex = 0; colIndex < dis.len; colIndex++)
		{
			if (colIndex + 1 < dis.len)
				dayIntervals[colIndex] = this.times[dis.first + colIndex + 1] - this.times[dis.first + colIndex];
			dayOffset[colIndex] = this.rowOffset[dis.first + colIndex];
		}
		// The day's last column has no following sample, so its interval is the mean of the
		// others; for example, gaps 5, 5, 8 give a final interval of 6.
		dayIntervals[dis.len - 1] = BasicStats.getMean(Arrays.copyOfRange(dayIntervals, 0, dis.len - 1));
		this.renderRowDay(gfx, dayVals, dayIntervals, width, dayOffset);
	}

	protected void renderRowDay(Graphics gfx, double[] dayVals, double[] intervals, int width, double[] dayOffset)
	{
		double totalInterval = Arrays.stream(intervals).sum();
		double boxOffset = 0;
		for (int colIndex = 0; colIndex < dayVals.length; colIndex++)
		{
			double boxWidth = intervals[colIndex] * width / totalInterval;
			gfx.setColor(this.colorMap.getColor(dayVals[colIndex]));
			// Each cell is painted 1000 pixels tall from its column's offset, and the next row,
			// starting further down, paints over the surplus; the +1 on the width keeps truncated
			// positions from leaving gaps.
			gfx.fillRect((int) boxOffset, (int) dayOffset[colIndex], (int) boxWidth + 1, 1000);
			boxOffset += boxWidth;
		}
	}
}
