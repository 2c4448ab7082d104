/*
 * Builds a copy of a heatmap in which each row's values are divided by that row's mean over the
 * column window [startCol, endCol), carrying over the color map, title, extra columns and extra
 * rows. startCol and endCol are public and read only when getNormalizedHeatmap runs, so they must
 * be set before that call.
 */
package oliver.logic.impl;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Arrays;

import oliver.logic.Logic;
import oliver.map.Heatmap;

public class NormalizeByColumns extends Logic {

	private final Heatmap mapToNormalize;
	public int startCol, endCol;

	public NormalizeByColumns(Heatmap mapToNormalize) {
		this.mapToNormalize = mapToNormalize;
		// The default window is the single middle column: with 10 columns, startCol is 5 and
		// endCol 6.
		startCol = (mapToNormalize.numColumns / 2);
		endCol = startCol + 1;
	}

	public Heatmap getNormalizedHeatmap() {

		// get values and labels
		double[][] originalValues = mapToNormalize.getValueMatrix();
		String[] labels = mapToNormalize.getRowLabels(true);
		double[] timeLabels = mapToNormalize.getTimeLabels();

		int numRows = mapToNormalize.getRowCount();
		int numCols = mapToNormalize.numColumns;

		// normalize values
		double[][] normalizedValues = new double[numRows][numCols];
		for(int rowIndex = 0; rowIndex < numRows; rowIndex++) {
			double denom = getRowBaseline(originalValues[rowIndex]);
			for(int colIndex = 0; colIndex < numCols; colIndex++)
				normalizedValues[rowIndex][colIndex] = originalValues[rowIndex][colIndex] / denom;
		}

		// build new heatmap
		Heatmap result = new Heatmap(mapToNormalize.getColorMapping(), labels, timeLabels, normalizedValues);
		result.setColorMap(mapToNormalize.getColorMapping(), true);
		result.setTitle(MessageFormat.format("{0} - normalized by columns {1}-{2}", mapToNormalize.getTitle(), startCol, endCol));

		// add extra columns
		for(String ecLabel : mapToNormalize.getExtraColumnLabels()) {
			Serializable[] ecValues = mapToNormalize.getExtraColumnValues(ecLabel);
			try {
				result.addExtraColumn(ecLabel, ecValues);
			} catch(Exception e) {
				throw new Error(e);
			}
		}

		// add extra rows
		for(String extraRowLabel : mapToNormalize.getExtraRowLabels()) {
			Serializable[] vals = mapToNormalize.getExtraRowValues(extraRowLabel);
			// Arrays.copyOf gives the new heatmap its own array of extra row values.
			result.addExtraRow(
					extraRowLabel,
					Arrays.copyOf(vals, vals.length),
					mapToNormalize.isDefaultExtraRow(extraRowLabel),
					false);
			result.setExtraRowRenderer(
					extraRowLabel,
					mapToNormalize.getExtraRowRenderer(extraRowLabel));
		}

		return result;
	}

	/**
	 * Averages only finite values in the window; example: window values 2, NaN, 4 give 6/2 = 3.
	 * With no finite values count stays 0 and 0.0/0 yields NaN, which turns every normalized value
	 * in that row into NaN.
	 */
	private double getRowBaseline(double[] rowValues) {
		int count = 0;
		double total = 0;
		for(int colIndex = startCol; colIndex < endCol; colIndex++) {
			double val = rowValues[colIndex];
			if(Double.isFinite(val)) {
				total += val;
				count++;
			}
		}
		return total / count;
	}

}
