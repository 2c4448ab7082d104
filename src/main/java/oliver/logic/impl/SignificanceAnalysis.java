/*
 * Flags where the values of one or more heatmaps fall outside low/high thresholds and summarises
 * those flags as coloured result maps and per-column series. Thresholds come either from fixed
 * values or from percentiles of each map (whole map or per column), and all public entry points
 * feed them into one classification step. That step turns each cell into -1, 0 or 1 according to
 * the Aggrogator mode. A map's position in inputHeatmaps sets both its colour in boolMapColors and
 * its bit in the combined map, whose values index the blended colours from buildCombinedMapColors.
 * The co-expression variant repeats the work but splits the gravity and cumulative series by
 * treatment, matching rows by AT number.
 */
package oliver.logic.impl;

import java.awt.Color;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oliver.color.ColorUtil;
import oliver.color.HmColorMapping;
import oliver.logic.Logic;
import oliver.map.Heatmap;
import oliver.map.HeatmapRow;
import oliver.statistics.BasicStats;
import oliver.util.GeneIdentifier;

/**
 * Holds the ordered input maps; each analysis call reads them and builds a fresh result object
 * without keeping per-call state.
 */
public class SignificanceAnalysis extends Logic{
	/** edited in place by the dialog's "Edit Color Palette", so it must stay modifiable */
	public static final List<Color> boolMapColors = new ArrayList<>(Arrays.asList(Color.RED,Color.GREEN,Color.BLUE,Color.PINK,Color.ORANGE));
	/**
	 * Order matters: index i picks colour i (wrapping modulo the palette size) and bit 2^i in the
	 * combined map, and index 0 is the template whose rows and columns shape the combined map.
	 */
	public final List<Heatmap> inputHeatmaps;

	/**
	 * Copied into an ArrayList so that updateInputHeatmaps can clear and refill it even when the
	 * caller passed an unmodifiable or fixed-size list.
	 */
	public SignificanceAnalysis(List<Heatmap> inputHeatmaps) {
		this.inputHeatmaps = new ArrayList<>(inputHeatmaps);
	}

	/**
	 * Arrays.asList alone is fixed-size and would make clear() in updateInputHeatmaps throw
	 * UnsupportedOperationException, hence the extra ArrayList copy.
	 */
	public SignificanceAnalysis(Heatmap... inputHeatmaps) {
		this.inputHeatmaps = new ArrayList<>(Arrays.asList(inputHeatmaps));
	}
	/**
	 * Replaces the inputs in place, in the Set's iteration order, which then decides each map's
	 * colour, its combined bit and which map is the template.
	 */
	public void updateInputHeatmaps(final Set<Heatmap> inputHeatmaps) {
		this.inputHeatmaps.clear();
		this.inputHeatmaps.addAll(inputHeatmaps);
	}

	/**
	 * Builds one colour per non-empty subset of the palette, indexed so that result[v-1] is the
	 * colour for combined cell value v (a bit mask of maps). Requires at least one palette colour,
	 * since pow2[0] is written unconditionally.
	 */
	private Color[] buildCombinedMapColors() {
		final int numColors = boolMapColors.size();
		final int[] pow2 = new int[numColors];
		pow2[0] = 1;
		for(int i=1; i<numColors; i++)
			pow2[i] = pow2[i-1] * 2;
		// With the default 5 colours pow2 is {1,2,4,8,16}, so numCombos = 16*2-1 = 31 masks,
		// 1..31.
		final int numCombos = pow2[numColors-1] * 2 - 1;
		final Color[] result = new Color[numCombos];

		for(int resultIndex=0; resultIndex<numCombos; resultIndex++) {
			// Greedy decomposition from the highest power of two down reads the mask's bits. For
			// example resultIndex 4 gives combo 5 = 4+1, so BLUE (index 2) and RED (index 0) are
			// blended.
			int combo = resultIndex+1;
			final List<Color> colorsToBlend = new ArrayList<>();
			for(int colorIndex=numColors-1; colorIndex>=0; --colorIndex)
				if(pow2[colorIndex] <= combo) {
					combo -= pow2[colorIndex];
					colorsToBlend.add(boolMapColors.get(colorIndex));
				}
			// Blending can darken the mix, so each combination is rescaled to full brightness
			// before it is stored.
			result[resultIndex] = maxBrightness(ColorUtil.blend(colorsToBlend));
		}
		return result;
	}

	/**
	 * Scales all channels by 255/max so the brightest channel reaches 255 and the hue is kept. For
	 * example (128,64,0) has mult 1.9921875 and becomes (255,127,0).
	 */
	private Color maxBrightness(Color color) {
		int max = Math.max(Math.max(color.getRed(), color.getGreen()), color.getBlue());
		// Colours already at full brightness are returned as they are, and black (max 0) is too,
		// which also avoids dividing by zero.
		if(255 == max || 0 == max)
			return color;
		final double mult = 255d / max;
		return new Color(
			Math.min(255, (int)(color.getRed() * mult)),
			Math.min(255, (int)(color.getGreen() * mult)),
			Math.min(255, (int)(color.getBlue() * mult))
			);
	}

	/**
	 * Adds the absolute values of all rows cell by cell, so a -1 and a 1 both count as one hit.
	 * Combining {-1,0,1} with {1,1,0} gives {2,1,1}. Fewer than two rows raise an Error; rows of
	 * unequal length raise a checked Exception.
	 */
	private int[] cellwiseAddAbsoluteSum(final int[]... rows) throws Exception {
		if(rows.length < 2)
			throw new Error("cellwiseAddAbsoluteSum requires at least two parameters");
		final int numCols = rows[0].length;
		final int[] result = new int[numCols];
		for(final int[] row : rows) {
			if(row.length != numCols)
				throw new Exception("all parameters must have the same number of columns to compute cell-wise sum");
			for(int index=0; index<numCols; index++)
				result[index] += Math.abs(row[index]);
		}
		return result;
	}

	/**
	 * Chooses how a cell is compared with its thresholds: Absolute flags both tails, Signed flags
	 * only values above the high threshold, and Smart is resolved to one of these from the data.
	 */
	public static enum Aggrogator {
		Absolute("Both high and low extremes will be highlighted"),
		Signed("Only high extremes will be highlighted"),
		Smart("Automatically pick absolute or signed based on each heatmap's values")
		;
		private final String description;
		Aggrogator(final String description) {
			this.description = description;
		}
		/**
		 * Shows as, for example, "Signed: Only high extremes will be highlighted", which is what
		 * users see in lists.
		 */
		public String toString() {
			return name() + ": " + description;
		}
	}
	/**
	 * toString turns underscores into hyphens, e.g. "Percentile-Based".
	 */
	public static enum ThresholdType {
		Percentile_Based, Value_Based;
		public String toString() {
			return name().replaceAll("_", "-");
		}
		/**
		 * Matches against the hyphenated toString form, not name(), so "Percentile_Based" is
		 * rejected; unmatched strings throw an Error instead of returning null.
		 */
		public static ThresholdType fromString(final String str) {
			for(final ThresholdType tt : ThresholdType.values())
				if(tt.toString().equals(str))
					return tt;
			throw new Error(MessageFormat.format("Unrecognized ThresholdType \"{0}\"", str));
		}
	}
	/**
	 * Shown with spaces, e.g. "Per Column". Entire_Map uses one low/high pair for all columns,
	 * Per_Column computes a pair per column.
	 */
	public static enum PercentileType {
		Entire_Map, Per_Column;
		public String toString() {
			return name().replaceAll("_", " ");
		}
	}

	/**
	 * For each column, counts the rows whose entry is non-zero in that column. For rows {1,0,-1}
	 * and {0,0,1} the result is {1,0,2}. Every array in the map must have at least numCols
	 * entries.
	 */
	private double[] getGravitySeries(final int numRows, final int numCols, final Map<String,int[]> boolResultsByRowLabel) {
		final double[] summaryVals = new double[numCols];

		for(int colIndex=0; colIndex<numCols; colIndex++)
			for(final String label : boolResultsByRowLabel.keySet())
				if(0 != boolResultsByRowLabel.get(label)[colIndex])	// count the rows with a significant value in this column
					++summaryVals[colIndex];

		return summaryVals;
	}

	/**
	 * For each column, counts the rows that have reached minPointsForCumulativeHit significant
	 * cells by that column, so the series never decreases. With a minimum of 2, row {1,0,1,1}
	 * first qualifies at column 2 and adds one to columns 2 and 3.
	 */
	private double[] getCumulativeSeries(final int numRows, final int numCols, final Map<String,int[]> boolResultsByRowLabel, final int minPointsForCumulativeHit) {
		final double[] result = new double[numCols];
		for(final String label : boolResultsByRowLabel.keySet()) {
			final int[] sigResults = boolResultsByRowLabel.get(label);
			int sigPointsFound = 0;
			for(int colIndex=0; colIndex<numCols; colIndex++) {
				if(0 != sigResults[colIndex])
					++sigPointsFound;
				// Once a row qualifies it is counted for this and every later column and then left
				// alone. A minimum of zero or less makes every row qualify at column 0.
				if(sigPointsFound >= minPointsForCumulativeHit) {
					for(int resultIndex=colIndex; resultIndex<numCols; resultIndex++)
						++result[resultIndex];
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Computes a low/high pair per column for each input map from its own values. Rows are assumed
	 * to be as wide as the first row, and each column (or the whole map) must contain at least one
	 * non-NaN value, otherwise the list lookups throw.
	 */
	private Map<Heatmap,double[][]> getLowHighThresholdsByMapByColumn(final double pctThreshold, final PercentileType percentileType) {
		final Map<Heatmap,double[][]> lowHighThresholdsByMapByColumn = new HashMap<>();
		for(final Heatmap map : inputHeatmaps) {
			final double[][] mapValues = map.getValueMatrix();
			final int numCols = mapValues[0].length;
			final double[][] lowHighThresholdsByColumn = new double[numCols][2];
			switch(percentileType) {
			case Per_Column:
				for(int colIndex=0; colIndex<numCols; colIndex++) {
					final List<Double> colVals = new ArrayList();
					for(final double[] row : mapValues)
						colVals.add(row[colIndex]);
					// NaN cells are dropped before sorting so that they neither shift the
					// percentile positions nor break the ordering.
					colVals.removeIf(d -> Double.isNaN(d));
					colVals.sort(Double::compare);
					// The tail length is the floor of pct% of the non-NaN count, capped at size-1
					// so the index stays in range. For example 10 values at 20% give 2.
					final int tailLength = Math.min(colVals.size()-1, (int)(colVals.size() * pctThreshold / 100d));
					// With 10 sorted values and a tail of 2, low is the 3rd smallest and hi the
					// 3rd largest; the strict < and > tests used later then flag 2 values in each
					// tail when the values are distinct.
					final double low = colVals.get(tailLength),
								  hi = colVals.get(colVals.size()-tailLength-1);
					lowHighThresholdsByColumn[colIndex][0] = low;
					lowHighThresholdsByColumn[colIndex][1] = hi;
				}
				break;
			case Entire_Map:
				final List<Double> allVals = new ArrayList();
				for(final double[] row : mapValues)
					for(final double val : row)
						if(!Double.isNaN(val))
							allVals.add(val);
				allVals.sort(Double::compare);
				// Same rule as per column, but over all non-NaN values of the map, and the one
				// resulting pair is copied into every column.
				final int tailLength = Math.min(allVals.size()-1, (int)(allVals.size() * pctThreshold / 100d));
				final double low = allVals.get(tailLength),
							  hi = allVals.get(allVals.size()-tailLength-1);
				for(int colIndex=0; colIndex<numCols; colIndex++) {
					lowHighThresholdsByColumn[colIndex][0] = low;
					lowHighThresholdsByColumn[colIndex][1] = hi;
				}
				break;
			default:
				throw new Error(MessageFormat.format("unrecognized percentileType \"{0}\"", percentileType));
			}
			lowHighThresholdsByMapByColumn.put(map, lowHighThresholdsByColumn);
		}
		return lowHighThresholdsByMapByColumn;
	}

	/**
	 * Derives percentile thresholds for every input map, then runs the shared classification with
	 * them.
	 */
	public SaResult getAnalysisResult_PercentileThreshold(final Aggrogator aggro, final PercentileType percentileType, final SaResult.CombinedColorScheme combinedColorScheme, final boolean stretchCumulatives, final boolean separateCumulatives, final double pctThreshold, final int minPointsForCumulativeHit) throws Exception {
		final Map<Heatmap,double[][]> lowHighThresholdsByMapByColumn = getLowHighThresholdsByMapByColumn(pctThreshold, percentileType);
		return getAnalysisResult(aggro, ThresholdType.Percentile_Based, combinedColorScheme, stretchCumulatives, separateCumulatives, lowHighThresholdsByMapByColumn, minPointsForCumulativeHit, pctThreshold, percentileType);
	}

	/**
	 * Uses the same fixed low/high pair for every column of every map. Passing -Double.MAX_VALUE
	 * as low or Double.MAX_VALUE as high makes the title leave out that side.
	 */
	public SaResult getAnalysisResult_ValueThreshold(final Aggrogator aggro, final SaResult.CombinedColorScheme combinedColorScheme, final boolean stretchCumulatives, final boolean separateCumulatives, final double lowThreshold, final double hiThreshold, final int minPointsForCumulativeHit) throws Exception {
		final Map<Heatmap,double[][]> lowHighThresholdsByMapByColumn = new HashMap<>();
		for(final Heatmap hm : inputHeatmaps) {
			final int numCols = hm.getColumnCount();
			// All columns share this one array; it is only read afterwards.
			final double[] lowHighThresholds = new double[]{lowThreshold, hiThreshold};
			final double[][] lowHighThresholdsByColumns = new double[numCols][];
			for(int colIndex=0; colIndex<numCols; colIndex++)
				lowHighThresholdsByColumns[colIndex] = lowHighThresholds;
			lowHighThresholdsByMapByColumn.put(hm, lowHighThresholdsByColumns);
		}
		// pctThreshold and percentileType are only read by the percentile branch of the title, so
		// -1 and null are passed here.
		return getAnalysisResult(aggro, ThresholdType.Value_Based, combinedColorScheme, stretchCumulatives, separateCumulatives, lowHighThresholdsByMapByColumn, minPointsForCumulativeHit, -1, null);
	}

	/**
	 * Classifies every cell of each input map, builds one coloured result map plus gravity and
	 * cumulative series per input, then combines the inputs by bit mask into one map with stacked
	 * gravity series and a title. The thresholds map needs an entry for every input map.
	 */
	private SaResult getAnalysisResult(
			Aggrogator aggro,
			final ThresholdType thresholdType,
			final SaResult.CombinedColorScheme combinedColorScheme,
			final boolean stretchCumulatives,
			final boolean separateCumulatives,
			final Map<Heatmap,double[][]> lowHighThresholdsByMapByColumn,
			final int minPointsForCumulativeHit,
			final double pctThreshold,
			final PercentileType percentileType
			) throws Exception {
		int boolMapColorIndex = 0;
		final Map<Heatmap,Map<String,int[]>> boolResultsByMapByRowLabel = new HashMap<>();
		final Map<String,int[]> combinedBoolResultsByRowLabel = new HashMap<>();
		final List<Heatmap> allBoolResultMaps = new ArrayList<>();
		final List<double[][]> allLowHiThresholdsByColumn = new ArrayList<>();
		final List<Color> allGravityColors = new ArrayList<>();
		final List<double[]> allGravitySeries = new ArrayList<>();
		final List<double[]> allCumulativeSeries = new ArrayList<>();
		for(final Heatmap map : inputHeatmaps) {
			// An input map without thresholds is a caller error and stops the whole analysis with
			// an Error.
			if(!lowHighThresholdsByMapByColumn.containsKey(map))
				throw new Error("lowHighThresholdsByMapByColumn keyset is missing an input heatmap");
			final double[][] lowHighThresholdsByColumn = lowHighThresholdsByMapByColumn.get(map);
			final double[][] mapValues = map.getValueMatrix();
			final String[] rowLabels = map.getRowLabels(true);
			final int numRows = mapValues.length,
					  numCols = mapValues[0].length;
			final Map<String,int[]> boolResultsByRowLabel = new HashMap<>();
			// Smart picks Absolute when more than 10 of the values sampled by
			// BasicStats.getSample(mapValues, 1000) are negative, and Signed otherwise. The chosen
			// mode replaces aggro for the rest of the call, so later maps and the title use it as
			// well.
			if(Aggrogator.Smart == aggro) {
				if(BasicStats.getSample(mapValues, 1000).stream().filter(d -> d < 0d).count() > 10)
					aggro = Aggrogator.Absolute;
				else
					aggro = Aggrogator.Signed;
			}
			for(int rowIndex=0; rowIndex<numRows; rowIndex++) {
				final int[] boolResultsForThisRow = new int[numCols];
				for(int colIndex=0; colIndex<numCols; colIndex++) {
					final double val = mapValues[rowIndex][colIndex],
								 low = lowHighThresholdsByColumn[colIndex][0],
								 hi  = lowHighThresholdsByColumn[colIndex][1];
					// With low 2 and hi 8, Absolute maps 1 to -1, 9 to 1 and 5 to 0; Signed maps 9
					// to 1 and both 1 and 5 to 0. NaN fails both comparisons and always gives 0.
					switch(aggro) {
					case Absolute:
						boolResultsForThisRow[colIndex] = val < low ? -1 : val > hi ? 1 : 0;
						break;
					case Signed:
						boolResultsForThisRow[colIndex] = val > hi ? 1 : 0;
						break;
					default:
						throw new Error(MessageFormat.format("Unrecognized aggrogator: \"{0}\"", aggro));
					}
				}
				// Results are keyed by row label, so if two rows share a label the later row's
				// array replaces the earlier one, and the matrix rebuilt below shows the later
				// result on both rows.
				boolResultsByRowLabel.put(rowLabels[rowIndex], boolResultsForThisRow);
				// The combined entry for a label is the first map's own array until a second map
				// adds to it; after that it holds per-cell counts of how many maps were
				// significant. The cumulative series only tests for non-zero, so the sign left by
				// a single map does not matter.
				if(combinedBoolResultsByRowLabel.containsKey(rowLabels[rowIndex]))
					combinedBoolResultsByRowLabel.put(rowLabels[rowIndex], cellwiseAddAbsoluteSum(combinedBoolResultsByRowLabel.get(rowLabels[rowIndex]), boolResultsForThisRow));
				else
					combinedBoolResultsByRowLabel.put(rowLabels[rowIndex], boolResultsForThisRow);
			}
			lowHighThresholdsByMapByColumn.put(map, lowHighThresholdsByColumn);
			boolResultsByMapByRowLabel.put(map, boolResultsByRowLabel);
			final double[][] boolValueMatrix = new double[numRows][numCols];
			for(int rowIndex=0; rowIndex<numRows; rowIndex++) {
				final int[] boolResultsForThisRow = boolResultsByRowLabel.get(rowLabels[rowIndex]);
				for(int colIndex=0; colIndex<numCols; colIndex++)
					boolValueMatrix[rowIndex][colIndex] = boolResultsForThisRow[colIndex];
			}

			// Colours cycle through the palette, so with five colours the sixth map reuses the
			// first colour.
			final Color mapColor = boolMapColors.get(boolMapColorIndex++ % boolMapColors.size());
			// Both -1 and 1 are drawn in the map's colour and 0 in black, so low and high hits
			// look the same in the result map.
			final HmColorMapping colorMapping = new HmColorMapping();
			colorMapping.addColor(-1d, mapColor);
			colorMapping.addColor(0d, Color.BLACK);
			colorMapping.addColor(1d, mapColor);
			final Heatmap boolResultMap = new Heatmap(colorMapping, map.getRowLabelTemplate(), rowLabels, map.getTimeLabels(), boolValueMatrix);
			// The Count column holds, per row, the number of flagged cells (as a Double).
			boolResultMap.addExtraColumn("Count", buildCountExtraColumnValues(boolValueMatrix));
			boolResultMap.setTitle(map.getTitle());
			allBoolResultMaps.add(boolResultMap);
			allGravityColors.add(mapColor);
			allLowHiThresholdsByColumn.add(lowHighThresholdsByMapByColumn.get(map));

			// The gravity and cumulative series for this map are built from the same label-keyed
			// results as the matrix, so duplicate labels are counted once.
			final double[] gravitySeries = getGravitySeries(numRows, numCols, boolResultsByRowLabel);
			allGravitySeries.add(gravitySeries);
			allCumulativeSeries.add(getCumulativeSeries(numRows, numCols, boolResultsByRowLabel, minPointsForCumulativeHit));
		}

		// The first input map sets the combined map's rows, columns, labels and time labels; the
		// other maps are matched to it by row label.
		final Heatmap templateMap = inputHeatmaps.get(0);
		final double[][] templateGrid = templateMap.getValueMatrix();
		final String[] templateRowLabels = templateMap.getRowLabels(true);
		final int numRows = templateGrid.length,
				  numCols = templateGrid[0].length;
		final double[][] combinedResult = new double[numRows][numCols];
		// each input map adds its own bit, so a combined cell value identifies which maps were significant there
		int inc = 1;
		// Map i adds 2^i to each cell where it is significant. For example, hits from maps 0 and 2
		// give 1+4 = 5.
		for(final Heatmap inMap : inputHeatmaps) {
			final Map<String,int[]> boolResultsByRowLabel = boolResultsByMapByRowLabel.get(inMap);
			for(int rowIndex=0; rowIndex<numRows; rowIndex++) {
				// A label missing from this map yields null, so the array access throws and the
				// empty catch leaves this map's bit unset for the row; a map with fewer columns
				// loses the extra cells the same way.
				final int[] boolResultsForThisRow = boolResultsByRowLabel.get(templateRowLabels[rowIndex]);
				for(int colIndex=0; colIndex<numCols; colIndex++)
					try {
						if(0 != boolResultsForThisRow[colIndex])
							combinedResult[rowIndex][colIndex] += inc;
					}
					catch(final Exception ex) { }
			}
			// Moves to the next bit, matching the colour order used in buildCombinedMapColors.
			inc *= 2;
		}
		final HmColorMapping colorMap = new HmColorMapping();
		final Color[] combinedMapColors = buildCombinedMapColors();
		// Value 0 is black and value v gets combinedMapColors[v-1]. Value 5 therefore gets the
		// RED+BLUE blend, the same colours as maps 0 and 2.
		colorMap.addColor(0, Color.BLACK);
		int colorIndex = 1;
		for(final Color c : combinedMapColors)
			colorMap.addColor(colorIndex++, c);
		final Heatmap combinedMap = new Heatmap(colorMap, templateRowLabels, templateMap.getTimeLabels(), combinedResult);
		combinedMap.addExtraColumn("Count", buildCountExtraColumnValues(combinedResult));
		combinedMap.setTitle("combined");
		// Stacked counts per mask: a cell of value v adds one to series v-1 and to every lower
		// series, so series j counts the cells in a column whose value is j+1 or more, and series
		// 0 counts every cell with any hit.
		final double[][] combinedGravitySeries = new double[combinedMapColors.length][numCols];
		for(colorIndex=0; colorIndex<combinedMapColors.length; colorIndex++)
			for(int rowIndex=0; rowIndex<numRows; rowIndex++)
				for(int colIndex=0; colIndex<numCols; colIndex++)
					if(colorIndex+1 == combinedResult[rowIndex][colIndex]) {
						++combinedGravitySeries[colorIndex][colIndex];
						for(int lowerIndex=0; lowerIndex<colorIndex; lowerIndex++)
							++combinedGravitySeries[lowerIndex][colIndex];
					}
		// Uses the label-keyed combined counts, which include labels that appear only in
		// non-template maps.
		double[] combinedCumulativeSeries = getCumulativeSeries(numRows, numCols, combinedBoolResultsByRowLabel, minPointsForCumulativeHit);
		String title = "Significance Analysis, highlighting ";
		switch(thresholdType) {
		case Percentile_Based:
			switch(aggro) {
			case Absolute:
				title += "top and bottom ";
				break;
			case Signed:
			case Smart:
				title += "top ";
				break;
			default:
				throw new Error(MessageFormat.format("unrecognized aggrogator \"{0}\"", aggro));
			}
			// For example Absolute, 5 and Per_Column give "Significance Analysis, highlighting top
			// and bottom 5.0% of values in each column."
			title += pctThreshold + "% of values in each ";
			switch(percentileType) {
			case Per_Column:
				title += "column.";
				break;
			case Entire_Map:
				title += "heatmap.";
				break;
			default:
				throw new Error(MessageFormat.format("unrecognized percentileType \"{0}\"", percentileType));
			}
			break;
		case Value_Based:
			// Reads the first map's first column because the value path uses the same pair
			// everywhere. With -2 and 2 the title ends "values greater than 2.0 or less than
			// -2.0"; if both are sentinels nothing is added.
			final double[] lowHiThreshold = lowHighThresholdsByMapByColumn.get(inputHeatmaps.get(0))[0];
			final boolean hasLowThreshold  = lowHiThreshold[0] != -Double.MAX_VALUE,
						  hasHighTheshold = lowHiThreshold[1] !=  Double.MAX_VALUE;
			if(hasHighTheshold) {
				title += "values greater than " + lowHiThreshold[1];
				if(hasLowThreshold)
					title += " or less than " + lowHiThreshold[0];
			} else if(hasLowThreshold)
				title += "values less than " + lowHiThreshold[0];
			break;
		default:
			throw new Error("unrecognized threshold type \"" + thresholdType + "\"");
		}

		// Series 0 is the largest of the stacked series in every column, so its maximum bounds the
		// whole gravity plot.
		double gravityPlotMaxY = -Double.MAX_VALUE;
		for(final double dd : combinedGravitySeries[0])
			if(dd > gravityPlotMaxY)
				gravityPlotMaxY = dd;

		final SaResult result = new SaResult(
			title,
			allBoolResultMaps,
			allLowHiThresholdsByColumn,
			allGravityColors,
			allGravitySeries,
			allCumulativeSeries,
			combinedMap,
			combinedGravitySeries,
			combinedCumulativeSeries,
			combinedMapColors,
			combinedColorScheme,
			stretchCumulatives,
			gravityPlotMaxY,
			separateCumulatives
			);
		return result;
	}

	/**
	 * Counts non-zero cells per row and boxes each count as a Double in a Serializable array for
	 * addExtraColumn. For the combined map this is the number of cells with any hit, not the
	 * number of maps.
	 */
	private Serializable[] buildCountExtraColumnValues(final double[][] boolValueMatrix) {
		final int numRows = boolValueMatrix.length;
		final Serializable[] result = new Serializable[numRows];
		for(int rowIndex=0; rowIndex<numRows; rowIndex++) {
			double count = 0d;
			for(final double val : boolValueMatrix[rowIndex])
				if(val != 0d)
					++count;
			result[rowIndex] = count;
		}
		return result;
	}

	/**
	 * Percentile-only variant that also splits the series by treatment: a row belongs to a
	 * treatment when its AT number, from GeneIdentifier, matches one of the treatment's AT numbers
	 * case-insensitively. Any other ThresholdType reaches a default branch and throws an Error.
	 * Per-map series are collected per treatment in input order, and combined stacked series are
	 * computed per treatment from the template map's rows.
	 */
	public SaCoexpResult getAnalysisResultWithCoExpression(Aggrogator aggro, final ThresholdType thresholdType,final PercentileType percentileType, final SaResult.CombinedColorScheme combinedColorScheme, final boolean stretchCumulatives, final double threshold, final Map<String,List<String>> atNumbersByTreatment, final int minPointsForCumulativeHit) throws Exception {
		final Map<Heatmap,Map<HeatmapRow,int[]>> boolResultsByMapByRow = new HashMap<>();
		int boolMapColorIndex = 0;
		final Map<String,int[]> combinedBoolResultsByRowLabel = new HashMap<>();
		final List<Heatmap> allBoolResultMaps = new ArrayList<>();
		final List<Color> allGravityColors = new ArrayList<>();
		final Map<String,List<double[]>> allGravitySeriesByTreatment = new HashMap<>();
		final Map<String,List<double[]>> allCumulativeSeriesByTreatment = new HashMap<>();
		for(final Heatmap map : inputHeatmaps) {
			final double[][] mapValues = map.getValueMatrix();
			final String[] rowLabels = map.getRowLabels(true);
			final int numRows = mapValues.length,
					  numCols = mapValues[0].length;
			final double[][] lowHighThresholdsByColumn;
			// Same percentile rule as getLowHighThresholdsByMapByColumn, with threshold as the
			// percentage; thresholds stay null for other types, which the row loop then rejects.
			if(thresholdType == ThresholdType.Percentile_Based) {
				lowHighThresholdsByColumn = new double[numCols][2];
				switch(percentileType) {
				case Per_Column:
					for(int colIndex=0; colIndex<numCols; colIndex++) {
						final List<Double> colVals = new ArrayList();
						for(final double[] row : mapValues)
							colVals.add(row[colIndex]);
						colVals.removeIf(d -> Double.isNaN(d));
						colVals.sort(Double::compare);
						final int tailLength = Math.min(colVals.size()-1, (int)(colVals.size() * threshold / 100d));
						final double low = colVals.get(tailLength),
									  hi = colVals.get(colVals.size()-tailLength-1);
						lowHighThresholdsByColumn[colIndex][0] = low;
						lowHighThresholdsByColumn[colIndex][1] = hi;
					}
					break;
				case Entire_Map:
					final List<Double> allVals = new ArrayList();
					for(final double[] row : mapValues)
						for(final double d : row)
							if(!Double.isNaN(d))
								allVals.add(d);
					allVals.sort(Double::compare);
					final int tailLength = Math.min(allVals.size()-1, (int)(allVals.size() * threshold / 100d));
					final double low = allVals.get(tailLength),
								  hi = allVals.get(allVals.size()-tailLength-1);
					for(int colIndex=0; colIndex<numCols; colIndex++) {
						lowHighThresholdsByColumn[colIndex][0] = low;
						lowHighThresholdsByColumn[colIndex][1] = hi;
					}
					break;
				default:
					throw new Error(MessageFormat.format("unrecognized percentileType \"{0}\"", percentileType));
				}
			} else
				lowHighThresholdsByColumn = null;
			final Map<HeatmapRow,int[]> boolResultsByRow = new HashMap<>();
			// Resolved on the first map only, as in getAnalysisResult: aggro is overwritten and is
			// no longer Smart for later maps.
			if(Aggrogator.Smart == aggro) {
				if(BasicStats.getSample(mapValues, 1000).stream().filter(d -> d < 0d).count() > 10)
					aggro = Aggrogator.Absolute;
				else
					aggro = Aggrogator.Signed;
			}
			// Each cell is classified as in getAnalysisResult, but only under Percentile_Based.
			for(int rowIndex=0; rowIndex<numRows; rowIndex++) {
				final int[] boolResultsForThisRow = new int[numCols];
				for(int colIndex=0; colIndex<numCols; colIndex++)
					switch(thresholdType) {
					case Percentile_Based:
						final double val = mapValues[rowIndex][colIndex],
									 low = lowHighThresholdsByColumn[colIndex][0],
									 hi  = lowHighThresholdsByColumn[colIndex][1];
						switch(aggro) {
						case Absolute:
							boolResultsForThisRow[colIndex] = val < low ? -1 : val > hi ? 1 : 0;
							break;
						case Signed:
							boolResultsForThisRow[colIndex] = val > hi ? 1 : 0;
							break;
						default:
							throw new Error(MessageFormat.format("Unrecognized aggrogator: \"{0}\"", aggro));
						}
						break;
					default:
						throw new Error(MessageFormat.format("unrecognized thresholdType \"{0}\"", thresholdType));
					}
				// Keyed by HeatmapRow so the AT-number lookup below can use the row itself;
				// combined counts are still keyed by label.
				final HeatmapRow hmr = map.getRow(rowIndex);
				boolResultsByRow.put(hmr, boolResultsForThisRow);
				if(combinedBoolResultsByRowLabel.containsKey(rowLabels[rowIndex]))
					combinedBoolResultsByRowLabel.put(rowLabels[rowIndex], cellwiseAddAbsoluteSum(combinedBoolResultsByRowLabel.get(rowLabels[rowIndex]), boolResultsForThisRow));
				else
					combinedBoolResultsByRowLabel.put(rowLabels[rowIndex], boolResultsForThisRow);
			}
			boolResultsByMapByRow.put(map, boolResultsByRow);
			final double[][] boolValueMatrix = new double[numRows][numCols];
			for(int rowIndex=0; rowIndex<numRows; rowIndex++) {
				final int[] boolResultsForThisRow = boolResultsByRow.get(map.getRow(rowIndex));
				for(int colIndex=0; colIndex<numCols; colIndex++) 
					boolValueMatrix[rowIndex][colIndex] = boolResultsForThisRow[colIndex];
			}
			final Color mapColor = boolMapColors.get(boolMapColorIndex++ % boolMapColors.size());
			// Low, middle and high colours for -1, 0 and 1, the same scheme as the explicit
			// HmColorMapping in getAnalysisResult.
			final Heatmap boolResultMap = new Heatmap(mapColor, Color.BLACK, mapColor, map.getRowLabelTemplate(), rowLabels, map.getTimeLabels(), boolValueMatrix);
			boolResultMap.addExtraColumn("Count", buildCountExtraColumnValues(boolValueMatrix));
			boolResultMap.setTitle(map.getTitle());
			allBoolResultMaps.add(boolResultMap);
			allGravityColors.add(mapColor);

			// For each treatment, keeps only this map's rows whose AT number is in the treatment's
			// list, re-keyed by label for the series helpers.
			for(final String treatment : atNumbersByTreatment.keySet()) {
				final List<String> ats = atNumbersByTreatment.get(treatment);
				final Map<String,int[]> filteredBoolResults = new HashMap<>();
				for(final HeatmapRow hmr : boolResultsByRow.keySet()) {
					final String at = GeneIdentifier.lookupInfoSingle(hmr, GeneIdentifier.Header.AtNumber);
					if(ats.stream().anyMatch(s -> s.equalsIgnoreCase(at)))
						filteredBoolResults.put(hmr.getLabel(true), boolResultsByRow.get(hmr));
				}
				// The lists grow by one series per input map, so index i in a treatment's list
				// belongs to input map i.
				final double[] gravitySeries = getGravitySeries(numRows, numCols, filteredBoolResults);
				if(!allGravitySeriesByTreatment.containsKey(treatment))
					allGravitySeriesByTreatment.put(treatment, new ArrayList<>());
				allGravitySeriesByTreatment.get(treatment).add(gravitySeries);
				final double[] cumSeries = getCumulativeSeries(numRows, numCols, filteredBoolResults, minPointsForCumulativeHit);
				if(!allCumulativeSeriesByTreatment.containsKey(treatment))
					allCumulativeSeriesByTreatment.put(treatment, new ArrayList<>());
				allCumulativeSeriesByTreatment.get(treatment).add(cumSeries);
			}
		}

		// As before, the first map is the template for rows, columns and labels, and the other
		// maps are matched to it by label.
		final Heatmap templateMap = inputHeatmaps.get(0);
		final double[][] templateGrid = templateMap.getValueMatrix();
		final int numRows = templateGrid.length,
				  numCols = templateGrid[0].length;
		final double[][] combinedResult = new double[numRows][numCols];
		// each input map adds its own bit, so a combined cell value identifies which maps were significant there
		int inc = 1;
		// Rebuilds label-keyed results from the HeatmapRow keys so the template's labels can be
		// looked up; labels shared by several rows keep only one of their arrays.
		for(final Heatmap inMap : inputHeatmaps) {
			final Map<String,int[]> boolResultsByRowLabel = new HashMap<>();
			boolResultsByMapByRow.get(inMap).forEach((hmr, bools) -> boolResultsByRowLabel.put(hmr.getLabel(true), bools));
			for(int rowIndex=0; rowIndex<numRows; rowIndex++) {
				// Rows are matched to the first map's rows by label; a map lacking the label leaves
				// its bit unset for the row (the NullPointerException is swallowed below).
				final int[] boolResultsForThisRow = boolResultsByRowLabel.get(templateMap.getRowLabel(rowIndex, true));
				for(int colIndex=0; colIndex<numCols; colIndex++)
					try {
						if(0 != boolResultsForThisRow[colIndex])
							combinedResult[rowIndex][colIndex] += inc;
					}
					catch(final Exception ex) { }
			}
			inc *= 2;
		}
		final HmColorMapping colorMap = new HmColorMapping();
		// Same palette and value-to-colour rule as in getAnalysisResult: value v uses
		// combinedMapColors[v-1].
		final Color[] combinedMapColors = buildCombinedMapColors();
		colorMap.addColor(0, Color.BLACK);
		int colorIndex = 1;
		for(final Color c : combinedMapColors)
			colorMap.addColor(colorIndex++, c);
		// Uses the template's labels and time labels; below, its rows serve as the source for the
		// AT-number lookup of each template row.
		final Heatmap combinedMap = new Heatmap(
			colorMap,
			templateMap.getRowLabels(true),
			templateMap.getTimeLabels(),
			new double[numRows][numCols]
			);
		combinedMap.addExtraColumn("Count", buildCountExtraColumnValues(combinedResult));

		final Map<String,double[][]> combinedGravitySeriesByTreatment = new HashMap<>();
		final Map<String,double[]> combinedCumulativeSeriesByTreatment = new HashMap<>();
		// Collects the template row indices and labels belonging to each treatment, then builds
		// that treatment's stacked gravity and cumulative series from those rows alone.
		for(final String treatment : atNumbersByTreatment.keySet()) {
			final List<Integer> rowIndicesForThisTreatment = new ArrayList<>();
			final List<String> rowLabelsForThisTreatment = new ArrayList<>();
			for(int rowIndex=0; rowIndex<numRows; rowIndex++) {
				final String at = GeneIdentifier.lookupInfoSingle(combinedMap.getRow(rowIndex), GeneIdentifier.Header.AtNumber);
				for(final String treatmentAt : atNumbersByTreatment.get(treatment))
					if(at.equalsIgnoreCase(treatmentAt)) {
						rowLabelsForThisTreatment.add(combinedMap.getRow(rowIndex).getLabel(true));
						rowIndicesForThisTreatment.add(rowIndex);
						// Stops at the first matching AT number so a row is counted once per
						// treatment even if the list repeats it.
						break;
					}
			}
			// Same stacking as in getAnalysisResult, counting only this treatment's rows: a cell
			// of value v adds to series v-1 and to every lower series.
			final double[][] combinedGravitySeries = new double[combinedMapColors.length][numCols];
			for(colorIndex=0; colorIndex<combinedMapColors.length; colorIndex++)
				for(final int rowIndex : rowIndicesForThisTreatment)
					for(int colIndex=0; colIndex<numCols; colIndex++)
						if(colorIndex+1 == combinedResult[rowIndex][colIndex]) {
							++combinedGravitySeries[colorIndex][colIndex];
							for(int lowerIndex=0; lowerIndex<colorIndex; lowerIndex++)
								++combinedGravitySeries[lowerIndex][colIndex];
						}
			combinedGravitySeriesByTreatment.put(treatment, combinedGravitySeries);
			// Takes the cross-map hit counts for the treatment's labels; the cumulative series
			// only tests for non-zero entries.
			final Map<String,int[]> filteredBoolResults = new HashMap<>();
			for(final String rowLabel : rowLabelsForThisTreatment)
				filteredBoolResults.put(rowLabel, combinedBoolResultsByRowLabel.get(rowLabel));
			final double[] combinedCumulativeSeries = getCumulativeSeries(numRows, numCols, filteredBoolResults, minPointsForCumulativeHit);
			combinedCumulativeSeriesByTreatment.put(treatment, combinedCumulativeSeries);
		}

		// Built as in the percentile branch of getAnalysisResult; only Percentile_Based is
		// expected here, since other types already threw in the row loop.
		String title = "Significance Analysis, highlighting ";
		switch(thresholdType) {
		case Percentile_Based:
			switch(aggro) {
			case Absolute:
				title += "top and bottom ";
				break;
			case Signed:
			case Smart:
				title += "top ";
				break;
			default:
				throw new Error("unrecognized aggrogator \"" + aggro + "\"");
			}
			title += threshold + "% of values in each ";
			switch(percentileType) {
			case Per_Column:
				title += "column.";
				break;
			case Entire_Map:
				title += "heatmap.";
				break;
			default:
				throw new Error("unrecognized percentileType \"" + percentileType + "\"");
			}
			break;
		default:
			throw new Error(MessageFormat.format("unrecognized threshold type \"{0}\"", thresholdType));
		}
		// Bundles the per-map result maps and colours with the per-treatment series; the combined
		// map itself is not part of this result.
		final SaCoexpResult result = new SaCoexpResult(
			title,
			allBoolResultMaps,
			allGravityColors,
			allGravitySeriesByTreatment,
			allCumulativeSeriesByTreatment,
			combinedGravitySeriesByTreatment,
			combinedCumulativeSeriesByTreatment,
			combinedMapColors,
			combinedColorScheme,
			stretchCumulatives
			);
		return result;
	}
}
