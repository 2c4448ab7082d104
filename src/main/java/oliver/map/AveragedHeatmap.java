/*
 * Builds a heatmap whose rows each stand for a group of rows from another heatmap, keeping the
 * group on the averaged row. One constructor averages each group column by column, skipping
 * non-finite values; the other takes averages already computed and pairs row i with component
 * group i. An averaged row keeps an extra-column value only where all its components agree, and
 * extra-column removal and queries also reach into the components. Under COUNT_BASED, row
 * positions and heights come from a cached array of cumulative fractions proportional to component
 * counts, rebuilt after construction and on each queued image update.
 */
package oliver.map;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oliver.map.enums.HmRowHeightScheme;
import oliver.util.GeneIdentifier;

public class AveragedHeatmap extends Heatmap {
	private static final long serialVersionUID = 3293040874503644647L;
	/**
	 * Color mapping, time labels and value range come from originMap; one row is made per map key,
	 * with a null key labeled "null".
	 */
	public AveragedHeatmap(Heatmap originMap, Map<String, ArrayList<HeatmapRow>> averagingMap, GeneIdentifier.Header rowLabelType, String resultRowLabelTemplate) {
		super(originMap.getColorMapping(), originMap.timeLabels, originMap.minVal, originMap.maxVal);
		
		for(String key : averagingMap.keySet()) {
			AveragedHeatmapRow avgRow = new AveragedHeatmapRow(key == null ? "null" : key, resultRowLabelTemplate);
			avgRow.originals = averagingMap.get(key);
			avgRow.values = new double[originMap.numColumns];
			for(int colIndex = 0; colIndex < originMap.numColumns; colIndex++) {
				// Mean of the finite values in this column: originals holding 1, NaN and 3 give 2.
				// If none are finite, 0/0 leaves NaN.
				int count = 0;
				for(HeatmapRow hmr : avgRow.originals) {
					final double val = hmr.values[colIndex];
					if(!Double.isFinite(val)) continue;
					
					count ++;
					avgRow.values[colIndex] += val;
				}
				avgRow.values[colIndex] /= count;
			}
			avgRow.rowLabelType = rowLabelType;
			avgRow.extraColumnValues = initExtraColumnValues(avgRow.originals);
			rowList.add(avgRow);
		}
		
		updateCountBasedRowPositions();
	}
	/**
	 * componentRows[i] must be the group behind row i of alreadyAveragedMap; each row takes its
	 * array from getValueMatrix without copying it here.
	 */
	public AveragedHeatmap(Heatmap alreadyAveragedMap, ArrayList<HeatmapRow>[] componentRows) {
		super(alreadyAveragedMap.getColorMapping(), alreadyAveragedMap.timeLabels, alreadyAveragedMap.minVal, alreadyAveragedMap.maxVal);
		
		final int numRows = alreadyAveragedMap.getRowCount();
		final String rowLabelTemplate = alreadyAveragedMap.getRowLabelTemplate();
		final double[][] alreadyAveragedValues = alreadyAveragedMap.getValueMatrix();
		for(int rowIndex = 0; rowIndex < numRows; rowIndex++) {
			HeatmapRow alreadyAveragedRow = alreadyAveragedMap.getRow(rowIndex);
			
			AveragedHeatmapRow avgRow = new AveragedHeatmapRow(alreadyAveragedRow.getLabel(true), rowLabelTemplate);
			avgRow.originals = componentRows[rowIndex];
			avgRow.values = alreadyAveragedValues[rowIndex];
			avgRow.extraColumnValues = initExtraColumnValues(avgRow.originals);
			avgRow.rowLabelType = alreadyAveragedRow.rowLabelType;
			rowList.add(avgRow);
		}
		
		updateCountBasedRowPositions();
	}
	/**
	 * Keys come from the first component, so the list must be non-empty; a label is kept only when
	 * all components hold one value for it, so x, x, x keeps x while x, x, y drops the label.
	 */
	private HashMap<String, Serializable> initExtraColumnValues(List<HeatmapRow> component){
		HashMap<String, Serializable> result = new LinkedHashMap<>();
		
		final Set<String> allEcLabels = component.get(0).extraColumnValues.keySet();
		for(String ecLabel : allEcLabels) {
			List<Serializable> distinctVals =
					component.stream()
					.map(hmr -> hmr.extraColumnValues.get(ecLabel))
					.distinct()
					.collect(Collectors.toList());
			if (distinctVals.size() == 1) result.put(ecLabel, distinctVals.get(0));
		}
		
		return result;
	}
	@Override
	public void removeExtraColumn(String label) {
		for(HeatmapRow hmr : rowList) {
			for(HeatmapRow ohmr : ((AveragedHeatmapRow) hmr).originals) {
				ohmr.extraColumnValues.remove(label);
			}
		}
		super.removeExtraColumn(label);
	}
	@Override
	public Set<Serializable> getExtraColumnDomain(String label) { 
		// The domain spans averaged rows and their components together, so a label dropped from an
		// averaged row for disagreement still reports each component's value.
		return Stream.concat(
				rowList.stream(),
				rowList.stream().flatMap(hmr -> ((AveragedHeatmapRow) hmr).originals.stream())
		)
		.filter(hmr -> hmr.extraColumnValues.containsKey(label))
		.map(hmr -> hmr.extraColumnValues.get(label))
		.collect(Collectors.toSet());
	}
	@Override
	public List<String> getExtraColumnLabels() {
		// Labels come from the first averaged row and its first component, taken as shared by all
		// rows; needs at least one row.
		AveragedHeatmapRow repRow = (AveragedHeatmapRow) rowList.get(0);
		return Stream.concat(
				repRow.extraColumnValues.keySet().stream(),
				repRow.originals.get(0).extraColumnValues.keySet().stream()
		)
		.distinct()
		.collect(Collectors.toList());
	}
	
	
	
	
	public class AveragedHeatmapRow extends HeatmapRow {
		
		/**
		 * The component rows this row summarizes; their count sets the row's share of height under
		 * COUNT_BASED.
		 */
		public ArrayList<HeatmapRow> originals;
		
		public AveragedHeatmapRow(String label, String labelTemplate) {
			super(label, labelTemplate);
		}
		
	}
	
	
	
	
	
	
	// implementation of HmRowHeightScheme.COUNT_BASED
	private double[] countBasedRowPositions = null;
	/**
	 * Linear scan for the last row whose start is not past ypos/gridHeight. With positions 0, 0.5,
	 * 0.75, 1 and ypos 70 of 100, index 2 (0.75) is the first start beyond 0.7, so row 1 is
	 * returned.
	 */
	@Override
	public int getRowIndexForYPosition(int ypos, int gridHeight) {
		if(getRowHeightScheme() == HmRowHeightScheme.COUNT_BASED) {
			// TODO: possibly add support for ycrop? -> can do most of this calc when ycrop is changed & cache the result
			double target = ((double) ypos) / gridHeight;
			int numRows = rowList.size();
			for(int rowIndex = 1; rowIndex < numRows; rowIndex++) {
				if(countBasedRowPositions[rowIndex] > target) { return rowIndex - 1; } 
			}
			return numRows - 1;
		}
		else return super.getRowIndexForYPosition(ypos, gridHeight);
	}
	
	@Override
	public double getBlockHeight(int startIndex, int blockCount, int mapHeight) {
		if(getRowHeightScheme() == HmRowHeightScheme.COUNT_BASED) {
			// A block's height is the difference of the fractions at its two ends, so startIndex +
			// blockCount may equal the row count but not exceed it.
			return (countBasedRowPositions[startIndex + blockCount] - countBasedRowPositions[startIndex]) * mapHeight;
		}
		else return super.getBlockHeight(startIndex, blockCount, mapHeight);
	}
	
	@Override
	public double getRowPosition(int rowIndex, double mapHeight) {
		if(getRowHeightScheme() == HmRowHeightScheme.COUNT_BASED) {
			return countBasedRowPositions[rowIndex] * mapHeight;
		}
		else return super.getRowPosition(rowIndex, mapHeight);
	}
	
	@Override
	public double getRowHeight(int rowIndex, double mapHeight) {
		if(getRowHeightScheme() == HmRowHeightScheme.COUNT_BASED) {
			return (countBasedRowPositions[rowIndex + 1] - countBasedRowPositions[rowIndex]) * mapHeight;
		}
		else return super.getRowHeight(rowIndex, mapHeight);
	}
	
	@Override
	protected void queueMapImageUpdate() {
		super.queueMapImageUpdate();
		updateCountBasedRowPositions();
	}
	
	/**
	 * Fills numRows + 1 boundaries, each row's share being its component count over the total:
	 * rows of 2, 1 and 1 components (total 4) give 0, 0.5, 0.75, 1. The last boundary is set to 1
	 * directly rather than summed, so rounding leaves no gap at the bottom.
	 */
	private void updateCountBasedRowPositions() {
		final int totalCount = getTotalComponentRowCount();
		final int numRows = rowList.size();
		
		final double total = 1d; // TODO: acknowledge ycrop here & elsewhere
		countBasedRowPositions = new double[numRows + 1];
		countBasedRowPositions[0] = 0d;
		countBasedRowPositions[numRows] = total;
		for(int rowIndex = 1; rowIndex < numRows; rowIndex++) {
			// the start of a row is the end of the previous row
			double height = ((double) ((AveragedHeatmapRow) rowList.get(rowIndex - 1)).originals.size()) / totalCount;
			countBasedRowPositions[rowIndex] = countBasedRowPositions[rowIndex - 1] + height;
		}
	}
	
	/**
	 * Rows that are not averaged count as one each.
	 */
	public int getTotalComponentRowCount() {
		int result = 0;
		for(HeatmapRow hmr : rowList) {
			if(hmr instanceof AveragedHeatmapRow) result += ((AveragedHeatmapRow) hmr).originals.size();
			else result ++;
		}
		return result;
	}
}
