package oliver.logic.impl;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import oliver.color.ColorUtil;
import oliver.logic.Logic;
import oliver.map.Heatmap;
import oliver.map.HeatmapRow;

/**
 * Holds the per-map results of one run plus their combined form, and draws or exports them side by
 * side, one column per map with the combined column last.
 */
public class SaResult extends Logic
{

	public final String title;

	public final List<Heatmap> allBoolResultMaps;

	/**
	 * Each entry holds, per column, the low threshold at [0] and the high threshold at [1];
	 * exportLowHighThresholdsbyColumn relies on that order.
	 */
	public final List<double[][]> allLowHiThresholdsByColumn;
	public final List<Color> allGravityColors;
	public final List<double[]> allGravitySeries;
	public final List<double[]> allCumulativeSeries;

	public final Heatmap combinedMap;
	/**
	 * One series per entry of combinedGravityColors; drawCombinedColumnBasedYSeries throws an
	 * Error if the two lengths differ.
	 */
	public final double[][] combinedGravitySeries;
	public final double[] combinedCumulativeSeries;
	public final Color[] combinedGravityColors;
	public final CombinedColorScheme combinedColorScheme;

	public final boolean stretchCumulatives;

	/**
	 * The Y value to be used for the maximum height of the gravity plot in the image.
	 */
	public final double gravityPlotMaxY;

	public final boolean separateCumulatives;

	/**
	 * Padding separates adjacent panels in an export, margin is removed from every edge before
	 * layout.
	 */
	public int exportPadding = 10;
	public int exportMargin = 20;
	public int textSpace = 13;
	public boolean exportLaunch = false;

	public SaResult(String title,

			List<Heatmap> allBoolResultMaps,
	// each entry in this list holds, per column, the low threshold at [0] and the hi threshold at [1]
			List<double[][]> allLowHiThresholdsByColumn,
			List<Color> allGravityColors,
			List<double[]> allGravitySeries,
			List<double[]> allCumulativeSeries,

			Heatmap combinedMap,
			double[][] combinedGravitySeries,
			double[] combinedCumulativeSeries,
			Color[] combinedGravityColors,
			CombinedColorScheme combinedColorScheme,

			boolean stretchCumulatives,
			double gravityPlotMaxY,
			boolean separateCumulatives)
	{
		this.title = title;

		this.allBoolResultMaps = allBoolResultMaps;
		this.allLowHiThresholdsByColumn = allLowHiThresholdsByColumn;
		this.allGravityColors = allGravityColors;
		this.allGravitySeries = allGravitySeries;
		this.allCumulativeSeries = allCumulativeSeries;

		this.combinedMap = combinedMap;
		this.combinedGravitySeries = combinedGravitySeries;
		this.combinedCumulativeSeries = combinedCumulativeSeries;
		this.combinedGravityColors = combinedGravityColors;
		this.combinedColorScheme = combinedColorScheme;

		this.stretchCumulatives = stretchCumulatives;
		this.gravityPlotMaxY = gravityPlotMaxY;
		this.separateCumulatives = separateCumulatives;
	}

	public static enum CombinedColorScheme
	{
		Distinct_Colors,
		Gradient;
		public String toString()
		{
			return name().replaceAll("_", " ");
		}
	}

	public static enum CumulativeType
	{
		Gravity_And_Cumulative;
		public String toString()
		{
			return name().replaceAll("_", " ");
		}
	}

	/**
	 * Draws the combined map like drawPanel, except the gravity area stacks all combined series
	 * using combinedColorScheme.
	 */
	public void drawCombinedPanel(Graphics gfx, int width, int height, double cumulativePlotMaxY)
	{

		// ------------------------ DATA PREP ------------------------
		int titleBaselineY = 20;
		int titleX = 5;
		int titleHeight = 30;
		// The map takes 75% of the space below the title; e.g. height 600 gives (600-30)*75/100 =
		// 427 pixels, leaving 141 for plots.
		int mapHeight = (height - titleHeight) * 75 / 100;
		int plotPadding = 2;

		int gravityY = titleHeight + mapHeight + plotPadding;
		int gravityHeight = height - titleHeight - mapHeight - plotPadding;

		// *Cumulatives share the gravity area, unless separateCumulatives is set, in which case that area is split in half,
		// with the *Cumulatives drawn below the gravity plot.
		int cumulativeY = gravityY;
		int cumulativeHeight = gravityHeight;
		if( separateCumulatives )
		{
			gravityHeight /= 2;
			cumulativeHeight /= 2;
			// Integer halving drops a pixel on odd heights, and plotPadding is counted twice, so
			// the cumulative strip can end slightly past the panel bottom.
			cumulativeY += gravityHeight + plotPadding;
		}

		// ------------------------ DATA -> DRAW ------------------------

		gfx.setColor(Color.BLACK);
		gfx.drawString(combinedMap.getTitle(), titleX, titleBaselineY);

		gfx.translate(0, titleHeight);
		combinedMap.drawGridImage(gfx, width, mapHeight, true);
		// Every translate is undone right after drawing so later sections use panel-relative
		// coordinates again.
		gfx.translate(0, -titleHeight);

		gfx.translate(0, gravityY);
		gfx.setColor(Color.BLACK);
		gfx.fillRect(0, 0, width, gravityHeight);
		drawCombinedColumnBasedYSeries((Graphics2D) gfx, width, gravityHeight, combinedMap, combinedGravitySeries, gravityPlotMaxY, combinedGravityColors,
				combinedColorScheme);
		gfx.translate(0, -gravityY);

		// draw *Cumulative (N.B. when not stretching, *Cumulative can run off the top)
		gfx.translate(0, cumulativeY);
		if( separateCumulatives )
		{
			gfx.setColor(Color.BLACK);
			gfx.fillRect(0, 0, width, cumulativeHeight);
		}
		if( stretchCumulatives )
		{
			drawColumnBasedYSeries((Graphics2D) gfx, width, cumulativeHeight, combinedMap, combinedCumulativeSeries, Color.WHITE, false);
		}
		else
		{
			drawColumnBasedYSeries((Graphics2D) gfx, width, cumulativeHeight, combinedMap, combinedCumulativeSeries, cumulativePlotMaxY, Color.WHITE, false);
		}

		// *Cumulative % label
		double maxCumVal = combinedCumulativeSeries[combinedCumulativeSeries.length - 1];
		// Percentage of map rows counted by the end of the series; e.g. 45 of 60 rows gives 75.
		int percentage = (int) (maxCumVal * 100.0 / combinedMap.getRowCount());
		// Mirrors the scaling in drawColumnBasedYSeries so the label sits at the line's end; when
		// stretched that end is the top, y 0.
		double ypos = stretchCumulatives ? 0 : (cumulativeHeight - maxCumVal * cumulativeHeight / cumulativePlotMaxY);
		gfx.setColor(Color.WHITE);
		drawLabelNearPoint(gfx, percentage + "%", width, (int) ypos, width, cumulativeHeight);
		gfx.translate(0, -cumulativeY);

	}

	/**
	 * Draws one column: title, map grid, the gravity plot filled in gravityColor, then the
	 * cumulative line in white with its percentage label.
	 */
	public void drawPanel(Graphics gfx, int width, int height, Heatmap boolResultMap, Color gravityColor, double[] gravitySeries, double[] cumulativeSeries,
			double cumulativePlotMaxY)
	{
		// ------------------------ DATA PREP ------------------------
		int titleBaselineY = 20;
		int titleX = 5;
		int titleHeight = 30;
		int mapHeight = (height - titleHeight) * 75 / 100;
		int plotPadding = 2;

		int gravityY = titleHeight + mapHeight + plotPadding;
		int gravityHeight = height - titleHeight - mapHeight - plotPadding;

		// *Cumulatives share the gravity area, unless separateCumulatives is set, in which case that area is split in half,
		// with the *Cumulatives drawn below the gravity plot.
		int cumulativeY = gravityY;
		int cumulativeHeight = gravityHeight;
		if( separateCumulatives )
		{
			gravityHeight /= 2;
			cumulativeHeight /= 2;
			cumulativeY += gravityHeight + plotPadding;
		}

		// ------------------------ DATA -> DRAW ------------------------

		gfx.setColor(Color.BLACK);
		gfx.drawString(boolResultMap.getTitle(), titleX, titleBaselineY);

		gfx.translate(0, titleHeight);
		boolResultMap.drawGridImage(gfx, width, mapHeight, true);
		gfx.translate(0, -titleHeight);

		gfx.translate(0, gravityY);
		gfx.setColor(Color.BLACK);
		gfx.fillRect(0, 0, width, gravityHeight);
		drawColumnBasedYSeries((Graphics2D) gfx, width, gravityHeight, boolResultMap, gravitySeries, gravityPlotMaxY, gravityColor, true);
		gfx.translate(0, -gravityY);

		// a map without a cumulative series gets no cumulative line
		if( cumulativeSeries == null )
		{
			return;
		}

		// draw *Cumulative (N.B. when not stretching, *Cumulative can run off the top)
		gfx.translate(0, cumulativeY);
		if( separateCumulatives )
		{
			gfx.setColor(Color.BLACK);
			gfx.fillRect(0, 0, width, cumulativeHeight);
		}
		if( stretchCumulatives )
		{
			drawColumnBasedYSeries((Graphics2D) gfx, width, cumulativeHeight, boolResultMap, cumulativeSeries, Color.WHITE, false);
		}
		else
		{
			drawColumnBasedYSeries((Graphics2D) gfx, width, cumulativeHeight, boolResultMap, cumulativeSeries, cumulativePlotMaxY, Color.WHITE, false);
		}

		// *Cumulative % label
		double maxCumVal = cumulativeSeries[cumulativeSeries.length - 1];
		int percentage = (int) (maxCumVal * 100.0 / boolResultMap.getRowCount());
		double ypos = stretchCumulatives ? 0 : (cumulativeHeight - maxCumVal * cumulativeHeight / cumulativePlotMaxY);
		gfx.setColor(Color.WHITE);
		drawLabelNearPoint(gfx, percentage + "%", width, (int) ypos, width, cumulativeHeight);
		gfx.translate(0, -cumulativeY);
	}

	/**
	 * Places the label above the point when the point is in the lower half and below it otherwise,
	 * then clamps it so it stays inside maxWidth and maxHeight.
	 */
	private void drawLabelNearPoint(Graphics gfx, String label, int xpos, int ypos, int maxWidth, int maxHeight)
	{
		boolean labelAbove = ypos > (maxHeight / 2);
		FontMetrics fm = gfx.getFontMetrics();
		int sw = fm.stringWidth(label);
		int sh = fm.getHeight();
		if( labelAbove )
		{
			ypos -= 2;
		}
		else
		{
			ypos += (fm.getHeight() + 2);
		}
		// Callers pass xpos equal to the width, so the label is always right-aligned with a
		// 2-pixel gap.
		xpos = Math.min(xpos, maxWidth - sw - 2);
		ypos = Math.min(ypos, maxHeight - sh - 2);
		gfx.drawString(label, xpos, ypos);
	}

	/**
	 * Used for Gravity series as well as *Cumulative series. The largest value in the series is used as the maximum Y value.
	 * 
	 * @param gfx
	 *            The Graphics2D to draw onto.
	 * @param width
	 *            The width to draw into, in pixels.
	 * @param height
	 *            The height to draw into, in pixels.
	 * @param matchMap
	 *            The collection of rows in this set of series.
	 * @param seriesY
	 *            The Y values of the series, one per column.
	 * @param fillCol
	 *            The colour to use for drawing.
	 * @param fillUnder
	 *            Whether to fill the area beneath the series (true) or simply draw it as a line (false).
	 */
	public static void drawColumnBasedYSeries(Graphics2D gfx, int width, int height, Heatmap matchMap, double[] seriesY, Color fillCol, boolean fillUnder)
	{
		// Starting at -Double.MAX_VALUE lets all-negative series find their maximum; an empty
		// series passes this value on unchanged.
		double maxY = -Double.MAX_VALUE;
		for( double yval : seriesY )
		{
			if( yval > maxY )
			{
				maxY = yval;
			}
		}
		drawColumnBasedYSeries(gfx, width, height, matchMap, seriesY, maxY, fillCol, fillUnder);
	}

	/**
	 * Used for Gravity series as well as *Cumulative series (and combined...). This version is also called directly, for cases in which a value should be
	 * explicitly designated as the maximum value in order to modulate the height for the range used in the plot.
	 * 
	 * @param gfx
	 *            The Graphics2D to draw onto.
	 * @param width
	 *            The width to draw into, in pixels.
	 * @param height
	 *            The height to draw into, in pixels.
	 * @param matchMap
	 *            The collection of rows in this set of series.
	 * @param seriesY
	 *            The Y values of the series, one per column.
	 * @param maxY
	 *            The maximum Y value of a point in the series, used to scale the drawing to fit into the given height.
	 * @param fillCol
	 *            The colour to use for drawing.
	 * @param fillUnder
	 *            Whether to fill the area beneath the series (true) or simply draw it as a line (false).
	 */
	public static void drawColumnBasedYSeries(Graphics2D gfx, int width, int height, Heatmap matchMap, double[] seriesY, double maxY, Color fillCol, boolean fillUnder)
	{
		// Lines are shifted down 2 pixels so the 3-pixel stroke is not clipped at the top; filled
		// plots need no shift.
		int offsetY = fillUnder ? 0 : 2;
		height -= offsetY;
		gfx.translate(0, offsetY);
		// Pixels per Y unit; e.g. height 70 and maxY 35 give 2. A maxY of zero makes this
		// infinite.
		double my = height / maxY;
		gfx.setColor(fillCol);
		gfx.setStroke(new BasicStroke(3.0f));
		int[] lastPoint = null;
		for( int colIndex = 0; colIndex < seriesY.length; colIndex++ )
		{
			int xpos = matchMap.getXPositionForColumnIndex(colIndex, width);
			int ypos = (height - (int) (seriesY[colIndex] * my));
			// The first column only records its point; drawing starts from the second, so a
			// single-point series draws nothing.
			if( lastPoint == null )
			{
				lastPoint = new int[2];
			}
			else
			{
				if( fillUnder )
				{
					// Trapezoid from the previous column to this one, closed along the bottom
					// edge.
					gfx.fillPolygon(new int[] { lastPoint[0], lastPoint[0], xpos, xpos }, new int[] { height, lastPoint[1], ypos, height }, 4);
				}
				else
				{
					gfx.drawLine(lastPoint[0], lastPoint[1], xpos, ypos);
				}
			}
			lastPoint[0] = xpos;
			lastPoint[1] = ypos;
		}
		matchMap.overlayDayBreaks(gfx, width, height);
		gfx.translate(0, -offsetY);
	}

	/**
	 * Distinct_Colors overlays each series filled in its own color, in array order; Gradient fills
	 * the first series once, coloring each segment by blending the colors weighted by the series
	 * values.
	 */
	public static void drawCombinedColumnBasedYSeries(Graphics2D gfx, int width, int height, Heatmap matchMap, double[][] ySeriesArr, double gravityPlotMaxY,
			Color[] fillColArr, CombinedColorScheme cct)
	{
		if( ySeriesArr.length != fillColArr.length )
		{
			throw new Error("Mistake in source: mismatch between length of ySeriesArr and fillColArr");
		}
		int numSeries = ySeriesArr.length;
		switch (cct)
		{
		case Distinct_Colors:
			for( int serIndex = 0; serIndex < numSeries; serIndex++ )
			{
				drawColumnBasedYSeries(gfx, width, height, matchMap, ySeriesArr[serIndex], gravityPlotMaxY, fillColArr[serIndex], true);
			}
			break;
		case Gradient:
			double my = height / gravityPlotMaxY;
			int[] lastPoint = null;
			for( int colIndex = 0; colIndex < ySeriesArr[0].length; colIndex++ )
			{
				int xpos = matchMap.getXPositionForColumnIndex(colIndex, width);
				// Height follows the first series only, because the series are stacked and the
				// first holds the total.
				int ypos = (height - (int) (ySeriesArr[0][colIndex] * my));
				if( lastPoint == null )
				{
					lastPoint = new int[2];
				}
				else
				{
					double[] weights = new double[ySeriesArr.length];
					for( int serIndex = ySeriesArr.length - 1; serIndex >= 0; serIndex-- )
					{
						weights[serIndex] = ySeriesArr[serIndex][colIndex];
					}
					// The series values are stacked, so subtract each later series from the earlier ones to get each series' own weight
					for( int rawWeightIndex = weights.length - 1; rawWeightIndex >= 0; rawWeightIndex-- )// traverse in reverse so don't affect subsequently used
																											// values
					{
						for( int cumWeightIndex = 0; cumWeightIndex < rawWeightIndex; cumWeightIndex++ )
						{
							weights[cumWeightIndex] -= weights[rawWeightIndex];
						}
					}

					Color gradient = ColorUtil.computeGradient(fillColArr, weights);
					gfx.setColor(gradient);
					gfx.fillPolygon(new int[] { lastPoint[0], lastPoint[0], xpos, xpos }, new int[] { height, lastPoint[1], ypos, height }, 4);
				}
				lastPoint[0] = xpos;
				lastPoint[1] = ypos;
			}
			matchMap.overlayDayBreaks(gfx, width, height);
			break;
		default:
			throw new Error(MessageFormat.format("unrecognized cct \"{0}\"", cct));
		}

	}

	public void exportSpreadsheet(PrintStream ps, double[] columnHeaders, List<String> rowLabels, List<double[]> rowValues)
	{
		exportRow(ps, "Time", columnHeaders);
		for( int hmIndex = 0; hmIndex < rowLabels.size(); hmIndex++ )
		{
			exportRow(ps, rowLabels.get(hmIndex), rowValues.get(hmIndex));
		}
	}

	/**
	 * fileChooserPrompt is not used; each label is written followed by its matching row of values.
	 */
	private void exportSpreadsheet(PrintStream ps, String fileChooserPrompt, String[] rowLabels, double[][] values)
	{
		for( int rowIndex = 0; rowIndex < rowLabels.length; rowIndex++ )
		{
			exportRow(ps, rowLabels[rowIndex], values[rowIndex]);
		}
	}

	public void exportTimesValues(PrintStream ps, String mapTitle, double[] times, double[] ser)
	{
		exportSpreadsheet(ps, "Export gravity plot values for " + mapTitle, new String[] { "Time", mapTitle }, new double[][] { times, ser });
	}

	public void exportLowHighThresholdsbyColumn(PrintStream ps, String mapTitle, double[] times, double[][] lowHiThresholdsByColumn)
	{
		int numCols = lowHiThresholdsByColumn.length;

		double[] lowThresholds = new double[numCols];
		double[] hiThresholds = new double[numCols];
		for( int colIndex = 0; colIndex < numCols; colIndex++ )
		{
			lowThresholds[colIndex] = lowHiThresholdsByColumn[colIndex][0];
			hiThresholds[colIndex] = lowHiThresholdsByColumn[colIndex][1];
		}

		exportSpreadsheet(ps, "Export low/hi significance thresholds by column for " + mapTitle, new String[] { "Time", "Low", "High" },
				new double[][] { times, lowThresholds, hiThresholds });
	}

	public void exportCombinedCumulative(PrintStream ps)
	{
		exportRow(ps, "Time", combinedMap.getTimeLabels());
		exportRow(ps, "Combined", getCombinedSeries(true));
	}

	public void exportCombinedGravity(PrintStream ps)
	{
		exportRow(ps, "Time", combinedMap.getTimeLabels());
		exportRow(ps, "Combined", getCombinedSeries(false));
	}

	/**
	 * Counts, per column, the rows whose value is non-zero; with cumulative set, each column then
	 * holds the running total up to it, e.g. 1, 0, 2 becomes 1, 1, 3.
	 */
	private double[] getCombinedSeries(boolean cumulative)
	{
		double[][] values = combinedMap.getValueMatrix();

		int numCols = combinedMap.numColumns;
		double[] result = new double[numCols];

		for( double[] row : values )
		{
			for( int colIndex = 0; colIndex < numCols; colIndex++ )
			{
				if( row[colIndex] != 0 )
				{
					result[colIndex]++;
				}
			}
		}

		if( cumulative )
		{
			for( int colIndex = 1; colIndex < numCols; colIndex++ )
			{
				result[colIndex] += result[colIndex - 1];
			}
		}

		return result;
	}

	private void exportRow(PrintStream ps, String title, double[] series)
	{
		// Writes one tab-separated line: the title and then every value in Double.toString form.
		String seriesStr = String.join("\t", Arrays.stream(series).mapToObj(value -> String.valueOf(value)).collect(Collectors.toList()));
		ps.println(title + "\t" + seriesStr);
	}

	public void exportAllBooleanSpreadsheets() throws Exception
	{
		File outDir = lbi.browseForDirectory("Select Output Directory");

		for( Heatmap map : allBoolResultMaps )
		{
			String outName = "boolean_" + map.getTitle();
			// The check is case-insensitive so titles already ending in .TXT are not given a
			// second extension.
			if( !outName.toLowerCase().endsWith(".txt") )
			{
				outName += ".txt";
			}
			File outputFile = new File(outDir, outName);
			try (PrintStream ps = new PrintStream(new FileOutputStream(outputFile)))
			{
				exportBooleanSpreadsheet(ps, map);
			}
		}
	}

	public void exportCombinedBooleanSpreadsheet(PrintStream ps)
	{
		exportBooleanSpreadsheet(ps, combinedMap);
	}

	public void exportBooleanSpreadsheet(PrintStream ps, String mapTitle)
	{
		// Takes the first map with an exactly equal title; if none matches, get() throws
		// NoSuchElementException.
		Heatmap boolMap = allBoolResultMaps.stream().filter(hm -> hm.getTitle().equals(mapTitle)).findFirst().get();
		exportBooleanSpreadsheet(ps, boolMap);
	}

	private void exportBooleanSpreadsheet(PrintStream ps, Heatmap boolMap)
	{
		exportRow(ps, boolMap.getRowLabelTemplate(), boolMap.getTimeLabels());
		for( int rowIndex = 0; rowIndex < boolMap.getRowCount(); rowIndex++ )
		{
			HeatmapRow hmr = boolMap.getRow(rowIndex);
			exportRow(ps, hmr.getLabel(true), hmr.values);
		}
	}

	public Dimension getDefaultExportDim()
	{
		// 200 pixels of width per map, plus one for the combined panel.
		return new Dimension((allBoolResultMaps.size() + 1) * 200, 600);
	}

	public void renderResultsForExport(Graphics gfx, int width, int height)
	{
		gfx.translate(exportMargin, exportMargin);
		width -= exportMargin * 2;
		height -= exportMargin * 2;

		// clear
		gfx.setColor(Color.WHITE);
		gfx.fillRect(0, 0, width, height);

		// even col width based on image size

		int numMaps = allBoolResultMaps.size() + 1; // +1 for combo
		int spacing = exportPadding;
		// Splits the width evenly after removing the gaps; e.g. width 760, padding 10, 4 panels
		// gives (760-30)/4 = 182.5.
		double colWidth = (double) (width - spacing * (numMaps - 1)) / numMaps;

		// The last combined cumulative value sets a shared scale, so all unstretched cumulative
		// lines are comparable; -1 marks a missing series.
		double cumulativePlotMaxY = combinedCumulativeSeries == null ? -1 : combinedCumulativeSeries[combinedCumulativeSeries.length - 1];

		// draw
		for( int mapIndex = 0; mapIndex < numMaps - 1; mapIndex++ )
		{
			int xpos = (int) ((colWidth + spacing) * mapIndex);
			gfx.translate(xpos, 0);
			drawPanel(gfx, (int) colWidth, height, allBoolResultMaps.get(mapIndex), allGravityColors.get(mapIndex), allGravitySeries.get(mapIndex),
					mapIndex < allCumulativeSeries.size() ? allCumulativeSeries.get(mapIndex) : null, cumulativePlotMaxY);
			gfx.translate(-xpos, 0);
		}
		// do combo
		int xpos = (int) ((colWidth + spacing) * (numMaps - 1));
		gfx.translate(xpos, 0);
		drawCombinedPanel(gfx, (int) colWidth, height, cumulativePlotMaxY);
		gfx.translate(-xpos, 0);
	}
}
