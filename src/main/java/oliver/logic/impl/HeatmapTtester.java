/*
 * Runs a two-sample t-test per time column between groups of heatmap rows and builds a new heatmap
 * of the resulting p-values. The public buildPValueMap resolves the grouping field, groups row
 * indices into result-row labels, checks that each group shares a single reference set, then fills
 * a matrix with one p-value per group and column. Cells whose test throws become NaN, and the
 * first message for each result row is kept in warningsByRowIndex. A HeatmapTtester reads from the
 * one heatmap given at construction.
 */
package oliver.logic.impl;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import oliver.color.HmColorMapping;
import oliver.logic.Logic;
import oliver.map.Heatmap;
import oliver.map.HeatmapRow;
import oliver.util.GeneIdentifier;
import oliver.util.GeneIdentifier.Header;

import org.apache.commons.math3.stat.inference.TTest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeatmapTtester extends Logic
{
	private static final Logger logger = LoggerFactory.getLogger(HeatmapTtester.class);
	
	
	/**
	 * Selects which Commons Math TTest method getPValue calls; description is a readable
	 * explanation of that test.
	 */
	public static enum TestType
	{
		TTest(		"Returns the observed significance level, or "
					+ "p-value, associated with a two-sample, two-tailed t-test"
					+ " comparing the means of the input arrays."),
		
		HomoscedasticTTest(
				"Computes p-value for 2-sided, 2-sample t-test, under the assumption of equal subpopulation variances."),
		
		PairedTTest(
				"Returns the observed significance level, or "
				+ "p-value, associated with a paired, two-sample, two-tailed "
				+ "t-test based on the data in the input arrays.");
		
		
		public final String description;
		TestType(String description) {this.description = description;}
	}
	private final TTest ttest = new TTest();
	private final Heatmap mapToTest;
	
	
	
	
	public HeatmapTtester(Heatmap mapToTest)
	{
		this.mapToTest = mapToTest;
	}
	
	
	/**
	 * referenceIndicesByRowIndex is indexed by source row and gives the reference rows for it.
	 * Returns null when the user declines the warning dialog. When primaryGroupingField is not an
	 * extra column label, Header.valueOf throws IllegalArgumentException if it names no Header
	 * constant.
	 */
	public Heatmap buildPValueMap(List<Integer>[] referenceIndicesByRowIndex,
			String primaryGroupingField, String[] secondaryGroupingFields,
			TestType type, boolean debug) throws Exception
	{
		Header infoHeader;
		// An extra column label takes precedence over a Header of the same name; infoHeader stays
		// null to mean that the key comes from extra column values.
		if (!mapToTest.getExtraColumnLabels().contains(primaryGroupingField))
		{
			infoHeader = Header.valueOf(primaryGroupingField);
			// The confirmation is asked only for headers other than RowLabel and PlantName, and
			// only when lbi is non-null; a false answer aborts.
			if	(infoHeader!=Header.RowLabel
					&& infoHeader!=Header.PlantName
					&& lbi !=null //using dialog
					&& !lbi.showConfirmDialog(
							"Warning: It is reccomended that you average by "
							+Header.PlantName
							+ " rather than "
							+ infoHeader+".\nIf you choose to "
									+ "continue anyways, you will not be able to use"
									+ " some functions that rely on "+Header.PlantName
									+ " being a part of the row label,\n"
									+ "including normalization. Click \"Yes\" to"
									+ " continue anyways."))
			{
				return null;
			}
		}
		else
		{
			infoHeader = null;
		}
		
		// information is ready, time to build
		Map<String, List<Integer>> testGroupsByResultRowLabel = getTestGroupsByResultRowLabel(
				infoHeader, primaryGroupingField, secondaryGroupingFields);
		// Throws if any group mixes rows with different reference lists.
		Map<String, List<Integer>> refGroupsByResultRowLabel = getRefGroupsByResultRowLabel(
				testGroupsByResultRowLabel, referenceIndicesByRowIndex);
		
		Heatmap result = buildPValueMap(testGroupsByResultRowLabel,
				refGroupsByResultRowLabel, type, debug);
		// The title names each grouping field, e.g. "Expr P-Values for each PlantName, Tissue".
		String title = mapToTest.getTitle() + " P-Values for each "
				+ (infoHeader == null ? primaryGroupingField : infoHeader);
		for (String mf : secondaryGroupingFields)
			title += ", " + mf;
		result.setTitle(title);
		return result;
	}
	
	
	/**
	 * Keyed by result row index; cleared at the start of each build so messages from an earlier
	 * map do not carry over.
	 */
	private final Map<Integer, String> warningsByRowIndex = new HashMap<>();
	/**Had to convert the map into a new map instead of just replacing the data
	 * matrix because of the presence of multiple rows per output row*/
	private Heatmap buildPValueMap(
			Map<String, List<Integer>> testGroupsByResultRowLabel,
			Map<String, List<Integer>> refGroupsByResultRowLabel,
			TestType type, boolean debug)
	{
		// Result row order is the HashMap key order, not the source row order.
		warningsByRowIndex.clear();
		String[] resultRowLabels =
				testGroupsByResultRowLabel.keySet().toArray(new String[] { });
		// The result keeps the source's time columns one-for-one, so column index c of the result
		// tests column c of every grouped row.
		double[] resultTimeLabels = mapToTest.getTimeLabels();
		
		// build up pvalues for each cell in matrix
		int numResultRows = resultRowLabels.length;
		int numResultCols = resultTimeLabels.length;
		double[][] pvalues = new double[numResultRows][numResultCols];
		for (int resultRowIndex = 0; resultRowIndex < numResultRows; resultRowIndex ++)
		{
			List<HeatmapRow> testRows = testGroupsByResultRowLabel.get(
					resultRowLabels[resultRowIndex]).stream().map(
							testRowIndex -> mapToTest.getRow(testRowIndex)).collect(
									Collectors.toList());
			// The reference map has the same keys as the test map, so this lookup never yields
			// null for a label taken from the test map.
			List<HeatmapRow> refRows = refGroupsByResultRowLabel.get(
					resultRowLabels[resultRowIndex]).stream().map(
							refRowIndex -> mapToTest.getRow(refRowIndex)).collect(
									Collectors.toList());
			
			for (int resultColIndex = 0; resultColIndex < numResultCols;
																resultColIndex++)
			{
				double pvalue;
				// A test that cannot run yields NaN for that cell, e.g. a paired test whose
				// samples differ in length after NaN removal.
				try {
					pvalue = getPValue(testRows, refRows, resultColIndex,
																	type, debug);
				}
				catch (Exception e)
				{
					// Only the first failure message per result row is kept.
					if (!warningsByRowIndex.containsKey(resultRowIndex))
						warningsByRowIndex.put(resultRowIndex, e.getMessage());
					pvalue = Double.NaN;
				}
				pvalues[resultRowIndex][resultColIndex] = pvalue;
			}
		}
		
		// build the actual new map
		HmColorMapping cm = new HmColorMapping(mapToTest.getColorMapping());
		cm.rescaleRanges(0, 1);
		Heatmap result = new Heatmap(cm, resultRowLabels, resultTimeLabels, pvalues);
		// Extra rows are per column, so they still line up with the unchanged time columns; each
		// value array is copied so the two maps do not share it.
		for (String extraRowLabel : mapToTest.getExtraRowLabels())
		{
			Serializable[] vals = mapToTest.getExtraRowValues(extraRowLabel);
			result.addExtraRow(extraRowLabel, Arrays.copyOf(vals, vals.length),
					mapToTest.isDefaultExtraRow(extraRowLabel), false);
			result.setExtraRowRenderer(extraRowLabel,
									mapToTest.getExtraRowRenderer(extraRowLabel));
		}
		return result;
	}
	
	
	/**
	 * Samples are built column-wise: one value per row at columnIndex, with NaN dropped, so the
	 * test and reference samples may differ in size.
	 */
	private double getPValue(List<HeatmapRow> testRows, List<HeatmapRow> refRows,
											int columnIndex, TestType type, boolean debug) throws Exception
	{
		double[] testSample = getValidSample(testRows, columnIndex);
		double[] refSample = getValidSample(refRows, columnIndex);
		
		double result = getPValue(testSample, refSample, type);
		
		if (debug)
		{
			logger.info(String.join("\t\n", "got p-value of " + result,
				"with test sample: " + Arrays.toString(testSample),
				"with referecne sample: " + Arrays.toString(refSample)
			));
		}
		
		return result;
	}
	
	
	/**
	 * Commons Math needs at least two values in each sample for these tests, and pairedTTest also
	 * needs equal lengths; otherwise it throws, and the caller records NaN.
	 */
	private double getPValue(double[] testSample, double[] refSample, TestType type)
	{
		switch (type)
		{
			case HomoscedasticTTest:
				return ttest.homoscedasticTTest(testSample, refSample);
			case PairedTTest:
				return ttest.pairedTTest(testSample, refSample);
			case TTest:
				return ttest.tTest(testSample, refSample);
		}
		// Each current constant returns inside the switch, so this is reached only for a constant
		// with no case.
		throw new Error(MessageFormat.format("unrecognized test type \"{0}\"", type));
	}
	
	
	/**
	 * For example, values 1.0, NaN and 3.0 at this column give [1.0, 3.0].
	 */
	private double[] getValidSample(List<HeatmapRow> rows, final int columnIndex)
	{
		double[] result = rows.stream().mapToDouble(hmr -> hmr.values[columnIndex]).
				filter(d -> !Double.isNaN(d)).
				toArray();
		return result;
	}
	
	
	/**
	 * Each group's reference list is the one of its first row; every other row in the group must
	 * have an element-wise equal list in the same order, or an Exception naming both rows is
	 * thrown.
	 */
	private Map<String, List<Integer>> getRefGroupsByResultRowLabel(
										Map<String, List<Integer>> testGroupsByResultRowLabel,
								List<Integer>[] referenceIndicesByRowIndex) throws Exception
	{
		Map<String, List<Integer>> refIndicesByResultRowLabel = new HashMap<>();
		for (String resultRowLabel : testGroupsByResultRowLabel.keySet())
		{
			// first find all indices in ref group to put into map
			List<Integer> refIndicesForThisGroup;
			List<Integer> rowIndicesToTest = testGroupsByResultRowLabel.get(resultRowLabel);
			// An empty group gets an empty reference list, so the indexing below is skipped.
			refIndicesForThisGroup = (rowIndicesToTest.isEmpty()) ?
					new ArrayList<>() :
					referenceIndicesByRowIndex[rowIndicesToTest.get(0)];
			
			// checks to see if all the reference indices are the same
			for (int testRowIndex : rowIndicesToTest)
			{
				List<Integer> refIndicesForThisRow = referenceIndicesByRowIndex[testRowIndex];
				if ( ! Arrays.deepEquals(
							refIndicesForThisGroup.toArray(), refIndicesForThisRow.toArray() ))
				{
					// different references
					throw new Exception(MessageFormat.format("Row grouping "
							+ "is not consistent with references.\n"
							+ "For group with label \"{0}\", rows \"{1}\" and \"{2}\" have "
							+ "different references",
								resultRowLabel, mapToTest.getRowLabel(rowIndicesToTest.get(0), false),
								mapToTest.getRowLabel(testRowIndex, false)));
				}
			}
			refIndicesByResultRowLabel.put(resultRowLabel, refIndicesForThisGroup);
		}
		
		return refIndicesByResultRowLabel;
	}
	
	
	/**
	 * Maps each result-row label to the source row indices that share it; rows whose primary value
	 * is null are left out entirely.
	 */
	private Map<String, List<Integer>> getTestGroupsByResultRowLabel(
					Header infoHeader, String primaryGroupingField,
					String[] secondaryGroupingFields) throws Exception
	{
		Map<String, List<Integer>> rowIndicesByResultRowLabel = new HashMap<>();
		int numRowsOriginal = mapToTest.getRowCount();
		List<String> rowLabelFields = mapToTest.getRowLabelFieldNames();
		for (int rowIndexOriginal = 0; rowIndexOriginal < numRowsOriginal;
																rowIndexOriginal ++)
		{
			HeatmapRow hmr = mapToTest.getRow(rowIndexOriginal);
			
			// look up the info that we are grouping by
			String key;
			if (infoHeader==null)
			{
				Serializable extraValue =
							mapToTest.getExtraColumnValues(primaryGroupingField)[rowIndexOriginal];
				// A null extra value becomes a null key, so the row is skipped below.
				key = (extraValue==null) ? null : extraValue.toString();
			}
			else
			{
				key = GeneIdentifier.lookupInfoSingle(hmr, infoHeader);
			}
			if (key != null) // skip rows without the required information
			{
				// add secondary grouping fields onto the key
				if (infoHeader != Header.RowLabel)
				{
					for (String mf : secondaryGroupingFields)
					{
						if (rowLabelFields.contains(mf))
						{
							// Each secondary field is taken from the row label if it is a label
							// field, otherwise from the row's extra columns; e.g. key "A" with
							// Tissue "leaf" becomes "A[leaf]".
							key += "[" + hmr.getLabelField(mf) + "]";
						}
						else
						{
							key += "[" + hmr.extraColumnValues.get(mf) + "]";
						}
					}
				}
				
				// time to build the result
				if ( !rowIndicesByResultRowLabel.containsKey(key) )
					rowIndicesByResultRowLabel.put(key, new ArrayList<>());
				rowIndicesByResultRowLabel.get(key).add(rowIndexOriginal);
			}
		}
		
		return rowIndicesByResultRowLabel;
	}
}
