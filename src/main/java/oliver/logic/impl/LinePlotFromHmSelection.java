package oliver.logic.impl;

import java.awt.Color;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oliver.logic.Logic;
import oliver.map.Heatmap;
import oliver.statistics.BasicStats;

import org.math.plot.Plot2DPanel;

/**
 * Contains logic for the line plot selection export dialog.
 * 
 *
 */
public class LinePlotFromHmSelection extends Logic{
	private final Heatmap map;
	private final Map<Integer, Color> selectionColorByIndex = new HashMap<>();
	private final Map<Integer, List<Integer>> selectionRowsByIndex = new HashMap<>();
	private final Plot2DPanel plotPanel;
	
	public LinePlotFromHmSelection(Heatmap map) {
		this.map = map;

		plotPanel = new Plot2DPanel();
		plotPanel.setAxisLabels("", "");
		plotPanel.setAutoBounds();
	}
	
	public void clearSelections() {
		selectionColorByIndex.clear();
		selectionRowsByIndex.clear();
	}
	
	public void setSelectionColor(int selectionIndex, Color color) {
		selectionColorByIndex.put(selectionIndex, color);
	}
	
	/**
	 * Set the index of the rows in the current heatmap that should be drawn by the line plot.
	 * 
	 * @param selectedRows
	 */
	public void setSelection(int selectionIndex, List<Integer> selectedRows) {
		selectionRowsByIndex.put(selectionIndex, selectedRows);
	}
	
	public Plot2DPanel getPlotPanel() {
		return plotPanel;
	}

	public void updatePlotPanel() {
		// All previous plots are removed first, so repeated calls do not stack lines.
		plotPanel.removeAllPlots();
		
		double[] timeSeries = map.getTimeLabels();
		// Only selections that have been given a colour are plotted. A coloured index with no rows
		// set makes get return null and the loop throws.
		for (int selectionIndex : selectionColorByIndex.keySet()) {
			Color lineColor = selectionColorByIndex.get(selectionIndex);
			
			for (int rowIndex : selectionRowsByIndex.get(selectionIndex)) {
				String label = map.getRowLabel(rowIndex, false);//don't quantify this
				double[] rowValues = map.getRow(rowIndex).values;//raw unwrapped array
				addLinePlotWithoutNaNPoints(label, lineColor, timeSeries, rowValues);
			}
		}
	}
	
	private void addLinePlotWithoutNaNPoints(String label, Color lineColor, double[] timeSeries, double[] rowValues){
		//drop the columns where a value is NaN before plotting
		double[][] fixed = BasicStats.getWithoutNaNColumns(timeSeries, rowValues);
		double[] fixedTimeSeries = fixed[0];
		double[] fixedRowValues = fixed[1];		
		
		plotPanel.addLinePlot(label, lineColor, fixedTimeSeries, fixedRowValues);
	}
	
}
