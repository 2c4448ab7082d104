package oliver.logic.impl;

import java.awt.Color;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oliver.logic.Logic;
import oliver.map.Heatmap;
import oliver.statistics.BasicStats;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeatmapNormalizer extends Logic {
	
	private static final Logger logger = LoggerFactory.getLogger(HeatmapNormalizer.class);
	
	///////// PRIVATE CONSTANTS /////////

	private static final double log2 = Math.log(2);

	///////// PRIVATE VARIABLES /////////
	
	private final Heatmap original;
	
	///////// CONSTRUCTOR /////////
	
	public HeatmapNormalizer(Heatmap original) {
		this.original = original;
	}
	
	///////// PUBLIC METHODS /////////
	
	public enum TransformationType { FoldChange, LogFoldChange, ZScore, StraightDifference, PercentDifference, StandardScore }

	/**
	 * No threshold (NaN) and no debug logging are used on this path.
	 */
	public Heatmap buildNormalizedMap(TransformationType type, ReferenceTable rtw) throws Exception {
		@SuppressWarnings("unchecked")
		List<Integer>[] referenceIndicesByRowIndex = rtw.getReferenceIndices(original);
		return buildNormalizedMap(type, referenceIndicesByRowIndex, Double.NaN, false);
	}
	
	/**
	 * referenceIndicesByRowIndex must have one entry per row, and each entry lists the rows that
	 * serve as that row's reference.
	 */
	public Heatmap buildNormalizedMap(TransformationType type, List<Integer>[] referenceIndicesByRowIndex, double minRawValueThreshold, boolean debug) throws Exception {
		int numRows = original.getRowCount();
		if (debug) {
			logger.info("Normalization:");
			logger.info("\tTransformationType: "+type);
			logger.info("\tMinimum Raw Value Threshold: "+minRawValueThreshold);
			logger.info("Index\tRowLabel\tReferenceIndices");
			for (int rowIndex = 0; rowIndex < numRows; rowIndex++)
				logger.info(MessageFormat.format("{0}\t{1}\t{2}", rowIndex, original.getRowLabel(rowIndex, true), referenceIndicesByRowIndex[rowIndex]));
		}
		
		Heatmap result;
		switch (type) {
			case StraightDifference:
			case LogFoldChange:
			case PercentDifference:
			case FoldChange:
				result = buildSimpleNormHeatmap(type, original, referenceIndicesByRowIndex, minRawValueThreshold, debug);
				break;
			case ZScore:
				result = buildZScoreMap(original, referenceIndicesByRowIndex);
				break;
			case StandardScore:
				result = buildStdScoreMap(original, referenceIndicesByRowIndex);
				break;
			default:
				throw new Error("Unrecognized TransfromationType \""+type+"\"");
		}
		
		// copy extra rows over into normalized map
		for (String extraRowLabel : original.getExtraRowLabels()) {
			Serializable[] vals = original.getExtraRowValues(extraRowLabel);
			result.addExtraRow(extraRowLabel, Arrays.copyOf(vals, vals.length), original.isDefaultExtraRow(extraRowLabel), false);
			result.setExtraRowRenderer(extraRowLabel, original.getExtraRowRenderer(extraRowLabel));
		}
	
		// copy extra columns over directly too
		// note: some extra columns will no longer be accurate
		//  like the row average column, so those will need removed
		for (String extraColumnLabel : original.getExtraColumnLabels()) {
			Serializable[] ecVals = original.getExtraColumnValues(extraColumnLabel);
			result.addExtraColumn(extraColumnLabel, Arrays.copyOf(ecVals, ecVals.length));
		}

		return result;
	}
	
	///////// PRIVATE SECONDARY CONSTRUCTION METHODS /////////
	
	private Heatmap buildStdScoreMap(Heatmap original, List<Integer>[] referenceIndicesByRowIndex) {
		double[][] originalValues = original.getValueMatrix();
		int numRows = originalValues.length;
		int numCols = originalValues[0].length;
		double[][] resultValues = new double[numRows][numCols];
		
		for (int colIndex = 0; colIndex < numCols; colIndex++) {
			for (int rowIndex = 0; rowIndex < numRows; rowIndex++) {
				List<Double> colVals = new ArrayList<Double>();
				for (int refRowIndex : referenceIndicesByRowIndex[rowIndex]) {
					if (Double.isNaN(originalValues[refRowIndex][colIndex])) // skip NaN so it doesn't propagate into the mean and std dev
						continue;
					colVals.add(originalValues[refRowIndex][colIndex]);
				}
				double refMean = BasicStats.getMean(colVals);
				double refStd = BasicStats.getStd(colVals, refMean);
				// If every reference value is NaN or they are all equal, the mean or std is
				// degenerate and the cell may become NaN or infinite.
				resultValues[rowIndex][colIndex] = (originalValues[rowIndex][colIndex] - refMean)/refStd;
			}
		}
		Heatmap result = new Heatmap(
			Color.BLUE,
			Color.GREEN,
			Color.BLACK,
			Color.ORANGE,
			Color.RED,
			original.getRowLabelTemplate(),
			original.getRowLabels(true),
			original.getTimeLabels(),
			resultValues
		);
		result.setTitle("Z-Score - "+original.getTitle());
		return result;
	}
	
	/**
	 * Robust z-score using the median and MAD instead of the mean and std. 1.482 scales the MAD to
	 * match a normal std; e.g. refs {1,2,10} give median 2, MAD 1*1.482, so a value of 5 scores
	 * about 2.02.
	 */
	private Heatmap buildZScoreMap(Heatmap original, List<Integer>[] referenceIndicesByRowIndex) {
		//for each column
			//for each row
				//for each reference row
					//store the values in a list as double
				//calculate the median
				//calculate the scaled median absolute deviation
				//calculate the robust z score
		
		double[][] originalValues = original.getValueMatrix();
		int numRows = originalValues.length;
		int numCols = originalValues[0].length;
		double[][] resultValues = new double[numRows][numCols];
		
		for (int colIndex = 0; colIndex < numCols; colIndex++) {
			for (int rowIndex = 0; rowIndex < numRows; rowIndex++) {
				List<Double> colVals = new ArrayList<Double>();
				for (int refRowIndex : referenceIndicesByRowIndex[rowIndex]) {
					if (Double.isNaN(originalValues[refRowIndex][colIndex])) // skip NaN so it doesn't propagate into the median
						continue;
					colVals.add(originalValues[refRowIndex][colIndex]);
				}
				double median = BasicStats.getMedian(colVals);
				List<Double> absDev = new ArrayList<>();
				for (double val : colVals)
					absDev.add(Math.abs(val-median));
				double mad = 1.482*BasicStats.getMedian(absDev);
				resultValues[rowIndex][colIndex] = (originalValues[rowIndex][colIndex] - median)/mad;
			}
		}
		Heatmap result = new Heatmap(
			Color.BLUE,
			Color.GREEN,
			Color.BLACK,
			Color.ORANGE,
			Color.RED,
			original.getRowLabelTemplate(),
			original.getRowLabels(true),
			original.getTimeLabels(),
			resultValues
		);
		// Shares its title prefix with the standard-score map, so the two cannot be told apart by
		// title.
		result.setTitle("Z-Score - "+original.getTitle());
		return result;
	}

	private Heatmap buildSimpleNormHeatmap(TransformationType type, Heatmap original, List<Integer>[] referenceIndicesByRowIndex, double minRawValueThreshold, boolean debug) {
		double[] timeLabels = original.getTimeLabels();
		String rowLabelTemplate = original.getRowLabelTemplate();
		String[] rowLabels = original.getRowLabels(true);
		
		int numRows = original.getRowCount();
		int numCols = timeLabels.length;
		
		double[][] normedValues = new double[numRows][numCols];
		for (int colIndex = 0; colIndex < numCols; colIndex++) {
			for (int rowIndex = 0; rowIndex < numRows; rowIndex++) {
				//first, take the sum of all the reference rows and remember the number
					//but only for finite values
				double refTotal = 0;
				int refCount = 0;
				for (int rrIndex : referenceIndicesByRowIndex[rowIndex]) {
					double val = original.getRow(rrIndex).values[colIndex];
					// Infinite and NaN reference cells are excluded from both the sum and the
					// count.
					if (!Double.isFinite(val)) continue;
					refTotal += original.getRow(rrIndex).values[colIndex];
					refCount++;
				}
				//then, divide that sum by the number to get a reference average
				double refAvg = refTotal/refCount;
				//then do a (enum-configured) normalization operation using that average (included in this step is a minimum average threshold)
				double raw = original.getRow(rowIndex).values[colIndex];
				// when both the reference average and the raw value are below the threshold, the cell becomes zero;
				//    otherwise the normal transformation is applied
				if (!Double.isNaN(minRawValueThreshold) && refAvg < minRawValueThreshold && raw < minRawValueThreshold) {
					if (debug) logger.info(String.join("\n\t",
							MessageFormat.format("Defaulting to zero because both mutant and reference values are below threshold ({0})", minRawValueThreshold),
							MessageFormat.format("row/column: {0}/{1}", rowIndex, colIndex),
							MessageFormat.format("label/timepoint: {0}/{1}", original.getRowLabel(rowIndex, true), original.getTimeLabels()[colIndex]),
							MessageFormat.format("mutant/reference values: {0}/{1}", raw, refAvg),
							""
						));
					normedValues[rowIndex][colIndex] = 0;
				}
				else {
					normedValues[rowIndex][colIndex] = getNormalizedCellValue(type, raw, refAvg);
				}
			}
		}
		
		Heatmap result = new Heatmap(
			Color.BLUE,
			Color.GREEN,
			Color.BLACK,
			Color.ORANGE,
			Color.RED,
			rowLabelTemplate, rowLabels, timeLabels, normedValues);
		result.setTitle(getHeatmapTitlePrefixForType(type)+" - "+original.getTitle());
		return result;
	}
	
	private double getNormalizedCellValue(TransformationType type, double raw, double refAvg) {
		switch (type) {
			case StraightDifference:
				return raw - refAvg;
			case LogFoldChange:
				// Dividing by ln 2 converts to log base 2; zero gives -Infinity and negatives give
				// NaN.
				double log2RefAvg = Math.log(refAvg)/log2;
				double log2Raw = Math.log(raw)/log2;
				return log2Raw - log2RefAvg;
			case PercentDifference:
				// Returns a difference expressed as a percentage: raw 15, ref 10 gives 50.
				return 100.0*(raw - refAvg)/refAvg;
			case FoldChange:
				// Gives a relative change, not a ratio: raw 15, ref 10 gives 0.5. Any negative
				// input gives NaN, while a zero reference gives an infinity or NaN.
				if (raw < 0 || refAvg < 0) return Double.NaN; // TODO: maybe alert user in this case?
				return (raw - refAvg)/refAvg;
			default:
				throw new Error(MessageFormat.format("Unrecognized transformation type \"{0}\"", type));
		}
	}
	
	/**
	 * Only covers the simple types; ZScore and StandardScore set their own titles and never reach
	 * here.
	 */
	private String getHeatmapTitlePrefixForType(TransformationType type) {
		switch (type) {
			case StraightDifference: return "Straight Difference";
			case LogFoldChange: return "LFC";
			case PercentDifference: return "Percent Difference";
			case FoldChange: return "Fold Change";
		}
		throw new Error("Unrecognized transformation type \""+type+"\"");
	}
}
