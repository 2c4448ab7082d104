/*
 * Splits a band of heatmap rows into a tree of blocks. Each level sorts the band in place over its
 * first time range, then picks a breakpoint row where the top block's value distribution stops
 * differing from the whole band, and repeats on each side with the remaining ranges. Significance
 * comes from comparing a max-gap statistic between cumulative histograms against a sorted pool of
 * that statistic drawn from random row spans. Each level's breakpoint and sub-band results are
 * collected in a tree of DivisionOverlay objects.
 */
package oliver.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oliver.logic.impl.Sorting;
import oliver.map.Heatmap;
import oliver.statistics.BasicStats;

public class NestedSorter {
	
	public static class DivisionOverlay {
		
		/**
		 * Holds the breakpoint row chosen at this level; each doSorting call that gets past the
		 * sort adds one entry.
		 */
		private final List<Integer> rowDivisions = new ArrayList<>();
		/**
		 * Overlays for the sub-bands on either side of the breakpoint, filled only when another
		 * time range remains.
		 */
		private final List<DivisionOverlay> children = new ArrayList<>();
		
		private DivisionOverlay(double[] timeRange, int numRows) {}
	
	}

	private final Heatmap mapToEdit;
	private final int rowFromIndex;
	private final int rowToIndex;
	private final List<double[]> iterationRanges;
	private final double[] currentTimeRange;
	private final Sorting.SortingMode mode;

	private final DivisionOverlay overlay;

	/**
	 * Bin count for every cumulative histogram; getDValue compares two of them index by index, so
	 * both must use it.
	 */
	private static final int numCumulativeBins = 100;
	
	public NestedSorter(Heatmap mapToEdit, int rowFromIndex, int rowToIndex, List<double[]> iterationRanges, Sorting.SortingMode mode) {
		this.mapToEdit = mapToEdit;
		this.rowFromIndex = rowFromIndex;
		this.rowToIndex = rowToIndex;
		this.iterationRanges = iterationRanges;
		this.mode = mode;
		// iterationRanges must be non-empty, since its first range drives this level.
		this.overlay = new DivisionOverlay(iterationRanges.get(0), mapToEdit.getRowCount());
		this.currentTimeRange = iterationRanges.get(0);
	}

	private int findBreakPoint() {
		// Fallback when the band spans three rows or fewer or no row tests significant; for
		// example, rows 10 to 20 give 15.
		int result = (rowFromIndex + rowToIndex)/2;
		if (Math.abs(rowFromIndex - rowToIndex) <= 2) return result;
		List<Double> spanningSet = mapToEdit.getValuesInRange(rowFromIndex, rowToIndex, currentTimeRange[0], currentTimeRange[1]);
		double minValue = getMinValue(spanningSet);
		double maxValue = getMaxValue(spanningSet);
		double[] spanningCumulative = BasicStats.getCumulative(spanningSet, minValue, maxValue, numCumulativeBins);
		List<Double> dvaluePool = getDValuePool(spanningCumulative, minValue, maxValue, 10000);
		
		// Walks upward from the bottom row and returns the first row where the top block differs
		// significantly, with a p-value below 0.05, from the whole range; read downward, this is
		// where the blocks stop differing. The p-value is the share of pool entries above D.
		for (int rowIndex = rowToIndex - 1; rowIndex > rowFromIndex; rowIndex--) {
			List<Double> subSet = mapToEdit.getValuesInRange(rowFromIndex, rowIndex, currentTimeRange[0], currentTimeRange[1]);
			double pval = 1 - getRanking(getDValue(subSet, spanningCumulative, minValue, maxValue), dvaluePool);
			if (Double.isFinite(pval) && pval < 0.05) return rowIndex;
		}
		
		return result;
	}
	
	/**
	 * Returns the share of the sorted pool not above val: if val exceeds 9,600 of 10,000 entries,
	 * the result is 0.96, giving a p-value of 0.04.
	 */
	private double getRanking(double val, List<Double> sortedPool) {
		int len = sortedPool.size(); 
		for (int index = 0; index < len; index++) {
			if (val < sortedPool.get(index)) return (double)index/len;
		}
		return 1d;
	}

	private List<Double> getDValuePool(double[] spanningCumulative, double minValue, double maxValue, int poolSize) {
		List<Double> subset = new ArrayList<>(); List<Double> result = new ArrayList<>();
		for (int index = 0; index < poolSize; index++) {
			subset.clear();
			// startRow falls in rowFromIndex to rowToIndex - 2 and endRow in startRow to
			// rowToIndex - 1, so each sample is a random sub-span of the band.
			int startRow = (int)(Math.random()*(rowToIndex - rowFromIndex - 1)) + rowFromIndex;
			int endRow = startRow + (int)(Math.random()*(rowToIndex - startRow));
			subset.addAll(mapToEdit.getValuesInRange(startRow, endRow, currentTimeRange[0], currentTimeRange[1]));
			result.add(getDValue(subset, spanningCumulative, minValue, maxValue));
		}
		// Sorting is required because getRanking stops at the first larger entry.
		Collections.sort(result);
		return result;
	}

	private double getDValue(List<Double> firstSet, double[] secondCumulative, double minValue, double maxValue) {
		double[] firstCumulative = BasicStats.getCumulative(firstSet, minValue, maxValue, numCumulativeBins);
		double result = 0; double candidate;
		// Takes the largest gap between the two cumulative curves, both built over the same value
		// range and bins.
		for (int index = 0; index < numCumulativeBins; index++) {
			if ((candidate = Math.abs(firstCumulative[index]-secondCumulative[index])) > result) result = candidate;
		}
		return result;
	}

	private double getMinValue(List<Double> set) {
		// Non-finite values are skipped; if none are finite, MAX_VALUE is returned.
		double result = Double.MAX_VALUE;
		for (double value : set) {
			if (Double.isFinite(value)) {
				if (value < result) result = value;
			}
		}
		return result;
	}
	
	private double getMaxValue(List<Double> set) {
		double result = -Double.MAX_VALUE;
		for (double value : set) {
			if (Double.isFinite(value)) {
				if (value > result) result = value;
			}
		}
		return result;
	}

	public DivisionOverlay doSorting() {
		try {
			List<Integer> rowsToEffect = new ArrayList<>();
			for (int i = rowFromIndex; i <= rowToIndex; i++) rowsToEffect.add(i); 
			mapToEdit.sortRows(-1, rowsToEffect, currentTimeRange[0], currentTimeRange[1], mode);
		} catch (Exception e) {
			e.printStackTrace();
			return overlay;
		}
		
		int breakpoint = findBreakPoint();
		
		overlay.rowDivisions.add(breakpoint);
		if (iterationRanges.size() == 1) return overlay;
		// Copying before removing the used range leaves the caller's list untouched and gives both
		// children the same remaining ranges.
		List<double[]> nextRanges = new ArrayList<>(iterationRanges);
		nextRanges.remove(0);
		// Both child bands include the breakpoint row itself.
		overlay.children.add(new NestedSorter(mapToEdit, rowFromIndex, breakpoint, nextRanges, mode).doSorting());
		overlay.children.add(new NestedSorter(mapToEdit, breakpoint, rowToIndex, nextRanges, mode).doSorting());
		
		return overlay;
	}

}
