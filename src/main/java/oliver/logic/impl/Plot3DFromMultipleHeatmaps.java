/*
 * Plots rows of two or three heatmaps against each other: each heatmap supplies one axis, and each
 * numbered selection of row indices becomes one colored line. buildPlotPanel returns a message
 * panel when the x or y slot is empty, draws a 2D plot when only the z slot is empty, and a 3D
 * plot otherwise. Selections and their colors are kept in two maps keyed by the same selection
 * index, and only indices that have a color are plotted.
 */
package oliver.logic.impl;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;

import oliver.logic.Logic;
import oliver.map.Heatmap;
import oliver.statistics.BasicStats;

import org.math.plot.Plot2DPanel;
import org.math.plot.Plot3DPanel;

public class Plot3DFromMultipleHeatmaps extends Logic {

	// * * * * * * * * * * * * * * * *
	// Fields

	private final Heatmap[] selectedHeatmaps = new Heatmap[3];
	private final Map<Integer, Color> selectionColorByIndex = new HashMap<>();
	private final Map<Integer, List<Integer>> selectionRowsByIndex = new HashMap<>();

	// * * * * * * * * * * * * * * * *
	// Public methods

	public JPanel buildPlotPanel() {
		if(selectedHeatmaps[0] == null)
			return buildMessagePanel("You must select a heatmap to use for the x-axis");
		if(selectedHeatmaps[1] == null)
			return buildMessagePanel("You must select a heatmap to use for the y-axis");
		if(selectedHeatmaps[2] == null)
			return build2DPlotPanel(selectedHeatmaps[0], selectedHeatmaps[1]);
		return build3DPlotPanel(selectedHeatmaps[0], selectedHeatmaps[1], selectedHeatmaps[2]);
	}

	private JPanel buildMessagePanel(String message) {
		JPanel result = new JPanel();
		result.setLayout(new BorderLayout());
		result.add(new JLabel(message), BorderLayout.CENTER);
		return result;
	}

	public void setSelectedHeatmap(int index, Heatmap hm) {
		selectedHeatmaps[index] = hm;
	}

	public void clearSelections() {
		selectionColorByIndex.clear();
		selectionRowsByIndex.clear();
	}

	public void setSelectionColor(int selectionIndex, Color color) {
		selectionColorByIndex.put(selectionIndex, color);
	}

	public void setSelection(int selectionIndex, List<Integer> selectedRows) {
		selectionRowsByIndex.put(selectionIndex, selectedRows);
	}

	private Plot2DPanel build2DPlotPanel(Heatmap hmX, Heatmap hmY) {
		Plot2DPanel result = new Plot2DPanel();
		// Iterates selections that have a color and looks up the row list under the same index, so
		// setSelection and setSelectionColor must both be called for each index.
		for(int selectionIndex : selectionColorByIndex.keySet()) {
			List<Integer> selection = selectionRowsByIndex.get(selectionIndex);
			Color color = selectionColorByIndex.get(selectionIndex);
			double[] valuesX = getHeatmapValuesInSelection(hmX, selection);
			double[] valuesY = getHeatmapValuesInSelection(hmY, selection);
			addLinePlotWithoutNaNPoints(result, ""+selectionIndex, color, valuesX, valuesY);
		}
		return result;
	}

	private Plot3DPanel build3DPlotPanel(Heatmap hmX, Heatmap hmY, Heatmap hmZ) {
		Plot3DPanel result = new Plot3DPanel();
		for(int selectionIndex : selectionColorByIndex.keySet()) {
			List<Integer> selection = selectionRowsByIndex.get(selectionIndex);
			Color color = selectionColorByIndex.get(selectionIndex);
			double[] valuesX = getHeatmapValuesInSelection(hmX, selection);
			double[] valuesY = getHeatmapValuesInSelection(hmY, selection);
			double[] valuesZ = getHeatmapValuesInSelection(hmZ, selection);
			addLinePlotWithoutNaNPoints(result, ""+selectionIndex, color, valuesX, valuesY, valuesZ);
		}
		return result;
	}

	/**
	 * Flattens the selected rows into one array, row after row; example: 2 selected rows in a
	 * 3-column heatmap give 6 values, indexes 0-2 from the first row and 3-5 from the second.
	 * Because the same row indices are read from each heatmap, position i in the x, y and z arrays
	 * refers to the same cell, and one line runs through all selected rows in turn.
	 */
	private double[] getHeatmapValuesInSelection(Heatmap hm, List<Integer> selectionIndices) {
		int numCols = hm.numColumns;
		final int numRows = selectionIndices.size();
		int numValues = numRows * numCols;
		double[] result = new double[numValues];
		int resultIndex = 0;
		for(int row = 0; row < numRows; row++) {
			double[] rowVals = hm.getRow(selectionIndices.get(row)).values;
			for(double value : rowVals)
				result[resultIndex++] = value;
		}
		return result;
	}

	private void addLinePlotWithoutNaNPoints(Plot2DPanel plotPanel, String label, Color lineColor, double[] valuesX, double[] valuesY) {
		// The arrays in fixed are taken in the order they were passed: x first, then y (and z in
		// the 3D overload).
		double[][] fixed = BasicStats.getWithoutNaNColumns(valuesX, valuesY);
		double[] fixedX = fixed[0];
		double[] fixedY = fixed[1];
		plotPanel.addLinePlot(label, lineColor, fixedX, fixedY);
	}

	private void addLinePlotWithoutNaNPoints(Plot3DPanel plotPanel, String label, Color lineColor, double[] valuesX, double[] valuesY, double[] valuesZ) {
		double[][] fixed = BasicStats.getWithoutNaNColumns(valuesX, valuesY, valuesZ);
		double[] fixedX = fixed[0];
		double[] fixedY = fixed[1];
		double[] fixedZ = fixed[2];
		plotPanel.addLinePlot(label, lineColor, fixedX, fixedY, fixedZ);
	}
}
