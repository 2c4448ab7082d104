/*
 * Builds new heatmaps from parts of one heatmap, either from groups of rows or from column ranges
 * such as 24-hour days. Each row-grouping method supplies an anonymous SubsetOfRowsSubmapBuilder
 * whose category-to-row-indices map drives getSubMaps. getSubMaps may add reference rows to each
 * group, then copies values, labels, label types, extra rows and the matching extra-column entries
 * into one submap per non-empty group. Row and column counts, time labels and the color mapping
 * are read once in the constructor. Whether references are added comes from a preset flag or from
 * a confirm dialog.
 */
package oliver.logic.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oliver.color.HmColorMapping;
import oliver.logic.Logic;
import oliver.map.Heatmap;
import oliver.map.HeatmapRow;
import oliver.util.GeneIdentifier;

public class SubmapBuilder extends Logic {

	/**
	 * Template for row-based submaps in which subclasses decide only the grouping; submaps come
	 * out in the category map's iteration order, which for a HashMap is not row order.
	 */
	private abstract class SubsetOfRowsSubmapBuilder {
		public abstract Map<String, List<Integer>> getRowIndicesByCatagory() throws Exception;
		
		@SuppressWarnings("unchecked")
		public Heatmap[] getSubMaps() throws Exception {
			
			Map<String, List<Integer>> catagorizedRowIndices = getRowIndicesByCatagory();

			// add reference rows
			{
				// referenceIndices[i] lists the reference rows of row i; when no table has been
				// set, the Arabidopsis defaults are used.
				List<Integer>[] referenceIndices = null;
				if (shouldIncludeReferencesInSubmaps()) {
					if (referenceTable == null) {
						referenceIndices = ReferenceTable.getArabidopsisReferenceIndicesByRowIndex(heatmap);
					} else {
						referenceIndices = referenceTable.getReferenceIndices(heatmap);
					}
					
					for (List<Integer> indexSet : catagorizedRowIndices.values()) {
						// Iterating over a copy lets rows be appended during the loop and keeps
						// added reference rows from pulling in their own references, so only one
						// level is added. The contains check keeps each row once per group: group
						// [3, 7], where row 3 has references [7, 9], becomes [3, 7, 9].
						for (int index : new ArrayList<Integer>(indexSet)) {
							for (int refIndex: referenceIndices[index]) {
								if (!indexSet.contains(refIndex)) {
									indexSet.add(refIndex);
								}
							}
						}
					}
					
				}
			}
			
			// Read once here; below, these arrays are indexed by original row index.
			Map<String, Serializable[]> originalEcVals = new HashMap<>();
			for (String s : heatmap.getExtraColumnLabels()) {
				originalEcVals.put(s, heatmap.getExtraColumnValues(s));
			}
			
			List<Heatmap> result = new ArrayList<>();
			
			for (String catagoryName : catagorizedRowIndices.keySet()) {
				List<Integer> subRowIndices =  catagorizedRowIndices.get(catagoryName);
				
				int numSubrows = subRowIndices.size();
				
				if (numSubrows == 0) {
					continue;
				}
				
				// Row values are copied, so editing a submap leaves the source rows unchanged.
				double[][] subVals = new double[numSubrows][numCols];
				String[] subRowLabels = new String[numSubrows];
				for (int rowIndex = 0; rowIndex < numSubrows; rowIndex++) {
					HeatmapRow subRow = heatmap.getRow(subRowIndices.get(rowIndex));
					subRowLabels[rowIndex] = subRow.getLabel(true);
					subVals[rowIndex] = Arrays.copyOf(subRow.values, subRow.values.length);
				}
								
				final Heatmap subHeatmap = new Heatmap(colorMap, heatmap.getRowLabelTemplate(), subRowLabels, heatmap.getTimeLabels(), subVals);
				// Label types are set afterwards, as only label strings reach the constructor.
				for (int rowIndex = 0; rowIndex < numSubrows; rowIndex++) {
					subHeatmap.getRow(rowIndex).rowLabelType = heatmap.getRow(subRowIndices.get(rowIndex)).rowLabelType;
				}
				
				// Category "Stress" on map "X" gives "Stress - submap of X"; a null or empty
				// category gives just "submap of X".
				subHeatmap.setTitle((catagoryName == null || catagoryName.isEmpty() ? "" : catagoryName + " - ") + "submap of " + heatmap.getTitle());
				
				for (String extraRowLabel : heatmap.getExtraRowLabels()) {
					Serializable[] vals = heatmap.getExtraRowValues(extraRowLabel);
					// Extra rows run along the columns, which are all kept, so whole copies fit;
					// the source's renderer is passed on for each one.
					subHeatmap.addExtraRow(extraRowLabel, Arrays.copyOf(vals, vals.length), heatmap.isDefaultExtraRow(extraRowLabel), false);
					subHeatmap.setExtraRowRenderer(extraRowLabel, heatmap.getExtraRowRenderer(extraRowLabel));
				}
				for (String extraColumnLabel : heatmap.getExtraColumnLabels()) {
					Serializable[] ecVals = originalEcVals.get(extraColumnLabel);
					// Picks the entry of each kept row, so rows [4, 1] take entries 4 and then 1.
					Serializable[] subEcVals = new Serializable[numSubrows];
					for (int i = 0; i < numSubrows; i++) {
						subEcVals[i] = ecVals[subRowIndices.get(i)];
					}
					
					subHeatmap.addExtraColumn(extraColumnLabel, subEcVals);
				}

				result.add(subHeatmap);
			}
			
			int numHeatmaps = result.size();
			Heatmap[] resultArr = new Heatmap[numHeatmaps];
			for (int i = 0 ; i < numHeatmaps ; i++) {
				resultArr[i] = result.get(i);
			}
			
			return resultArr;			
		}
	}
	
	private final Heatmap heatmap;
	private final int numRows;
	private final int numCols;
	private final double[] timeLabels;
	private final HmColorMapping colorMap;
	
	private ReferenceTable referenceTable;
	
	public SubmapBuilder(Heatmap heatmap) {
		this.heatmap = heatmap;
		this.numRows = heatmap.getRowCount();
		this.numCols = heatmap.numColumns;
		this.timeLabels = heatmap.getTimeLabels();
		this.colorMap = heatmap.getColorMapping();
		
		this.referenceTable = null;
	}
	
	public void setReferenceTable(ReferenceTable rt) {
		this.referenceTable = rt;
	}
	
	/**
	 * Null means no preset; it is only consulted when lbi is null.
	 */
	private Boolean presetShouldIncludeReferencesInSubmaps = null;
	public void setIncludeReferencesInSubmaps(boolean bool) {
		this.presetShouldIncludeReferencesInSubmaps = bool;
	}
	/**
	 * With lbi set, the user's answer to the confirm dialog decides; otherwise the preset must
	 * exist, or an Exception is thrown.
	 */
	private boolean shouldIncludeReferencesInSubmaps() throws Exception {
		if (lbi == null) {
			if (presetShouldIncludeReferencesInSubmaps == null) {
				throw new Exception("you should call setIncludeReferencesInSubmaps() before getSubmaps()");
			} else {
				return presetShouldIncludeReferencesInSubmaps;
			}
		} else {
			return lbi.showConfirmDialog("Would you like to also include reference rows in each submap?\n"
					+ "(See \"Reference Settings...\" in the submap menu)");
		}
	}
	
	
	/**
	 * The single group has an empty category name, so the title is just "submap of" plus the
	 * source title, and result[0] is that group's submap.
	 */
	public Heatmap getSubmapOfRows(List<Integer> rowIndices) throws Exception {
		SubsetOfRowsSubmapBuilder bottomBuilder = new SubsetOfRowsSubmapBuilder() {
			@Override
			public Map<String, List<Integer>> getRowIndicesByCatagory() {
				Map<String, List<Integer>> rowIndicesByCatagory = new HashMap<>();
				// a copy, since reference rows are added to the category's list
				rowIndicesByCatagory.put("", new ArrayList<>(rowIndices));
				return rowIndicesByCatagory;
			}
		};
		
		Heatmap[] result = bottomBuilder.getSubMaps();
		return result[0];
	}
	
	public Heatmap[] getSubmapsByGiHeader(GeneIdentifier.Header header) throws Exception {
		
		SubsetOfRowsSubmapBuilder bottomBuilder = new SubsetOfRowsSubmapBuilder() {
			@Override
			public Map<String, List<Integer>> getRowIndicesByCatagory() {
			
				Map<String, List<Integer>> rowIndicesByCatagory = new HashMap<>();
				
				// Each row is added to exactly one group, keyed by what lookupInfoSingle returns
				// for the header; a null result forms its own group.
				int numRows = heatmap.getRowCount();
		
				for (int rowIndex = 0 ; rowIndex < numRows ; rowIndex++) {
					
					HeatmapRow hmr = heatmap.getRow(rowIndex);
					String catagory = GeneIdentifier.lookupInfoSingle(hmr, header);
					
					if (!rowIndicesByCatagory.containsKey(catagory)) {
						rowIndicesByCatagory.put(catagory, new ArrayList<>());
					}
					
					rowIndicesByCatagory.get(catagory).add(rowIndex);
				}
				
				return rowIndicesByCatagory;
			}
		};

		Heatmap[] result = bottomBuilder.getSubMaps();
		
		return result;
	}
	
	public Heatmap[] getSubmapsByExtraColumn(String extraColumnName) throws Exception {

		SubsetOfRowsSubmapBuilder bottomBuilder = new SubsetOfRowsSubmapBuilder() {
			@Override
			public Map<String, List<Integer>> getRowIndicesByCatagory() {
			
				Map<String, List<Integer>> rowIndicesByCatagory = new HashMap<>();
				
				int numRows = heatmap.getRowCount();
		
				for (int rowIndex = 0 ; rowIndex < numRows ; rowIndex++) {
				
					HeatmapRow hmr = heatmap.getRow(rowIndex);
					
					Serializable catagory = hmr.extraColumnValues.get(extraColumnName);
					
					// A null value is grouped under the text "null", together with any value whose
					// toString is "null".
					String strCategory = catagory == null ? "null" : catagory.toString();
									
					if (!rowIndicesByCatagory.containsKey(strCategory)) {
						rowIndicesByCatagory.put(strCategory, new ArrayList<>());
					}
					
					rowIndicesByCatagory.get(strCategory).add(rowIndex);
				}
				
				return rowIndicesByCatagory;
			}
		};

		Heatmap[] result = bottomBuilder.getSubMaps();
		
		return result;

	}
	
	
	public Heatmap[] getSubmaps(CustomLut lut) throws Exception {

		SubsetOfRowsSubmapBuilder bottomBuilder = new SubsetOfRowsSubmapBuilder() {
			@Override
			public Map<String, List<Integer>> getRowIndicesByCatagory() throws Exception {
			
				Map<String, List<Integer>> rowsIndicesByLookupValue = new HashMap<>();
				
				int numRows = heatmap.getRowCount();
		
				for (int rowIndex = 0 ; rowIndex < numRows ; rowIndex++) {
					
					String fullRowLabelWithPlaceholders = heatmap.getRowLabel(rowIndex, true);
					String fullRowLabelWithoutPlaceholders = heatmap.getRowLabel(rowIndex, false);
					String shortRowLabel = fullRowLabelWithoutPlaceholders;
					
					// Keeps the text before the first bracket, so "gene[2]" becomes "gene".
					if (shortRowLabel.contains("[")) {
						shortRowLabel = shortRowLabel.substring(0, shortRowLabel.indexOf("["));
					}

					// Lookup is tried with the full label with placeholders, then without, then
					// the short label; rows with no value found are left out of every submap.
					Serializable lookupValue = lut.getFirstRealLutValue(fullRowLabelWithPlaceholders, fullRowLabelWithoutPlaceholders, shortRowLabel);
					
					if (lookupValue != null) {
						String strLookupValue = lookupValue.toString(); 
						
						if (!rowsIndicesByLookupValue.containsKey(strLookupValue)) {
							rowsIndicesByLookupValue.put(strLookupValue, new ArrayList<>());
						}
						
						rowsIndicesByLookupValue.get(strLookupValue).add(rowIndex);
					}
				}
				
				return rowsIndicesByLookupValue;
			}
		};

		Heatmap[] result = bottomBuilder.getSubMaps();
		
		return result;
		
	}
	
	/**
	 * Cuts columns into 24-hour days: a new day starts at the first column whose time reaches 24,
	 * 48 and so on. Times 0,8,16,24,32,48 give days starting at columns 0, 3 and 5. A jump past
	 * several boundaries starts one day, and days without columns are skipped.
	 */
	public Heatmap[] getSubmapsByDay() {
		
		int dayEndTime = 24;
		List<Integer> dayStartIndices = new ArrayList<>();
		
		dayStartIndices.add(0);
		
		for (int colIndex = 0 ; colIndex < numCols ; colIndex++) {
			if (timeLabels[colIndex] >= dayEndTime) {
				// Column 0 already starts the first day, even when its time reaches 24.
				if (colIndex > 0) dayStartIndices.add(colIndex);
				while (timeLabels[colIndex] >= dayEndTime) dayEndTime += 24;
			}
		}
		
		// One submap per day start; each ends where the next day begins, and the last one ends at
		// the final column.
		Heatmap[] result = new Heatmap[dayStartIndices.size()];
		
		for (int dsiIndex = 0 ; dsiIndex < dayStartIndices.size() ; dsiIndex++) {
			int dayStartIndex = dayStartIndices.get(dsiIndex);
			// The end index is exclusive, as getSubmapByColumns expects.
			int dayEndIndex = (dsiIndex+1 < dayStartIndices.size() ? dayStartIndices.get(dsiIndex+1) : numCols);
						
			result[dsiIndex] = getSubmapByColumns(dayStartIndex, dayEndIndex, heatmap.getTitle() + " - day " + (dsiIndex + 1));
		}
		
		return result;
	}
	
	/**
	 * Keeps every row and copies columns from startCol up to but not including endCol, with times
	 * shifted to start at zero: times 24, 32, 40 become 0, 8, 16.
	 */
	public Heatmap getSubmapByColumns(int startCol, int endCol, String title) {

		int numSubmapCols = endCol - startCol;
		
		double[][] dayVals = new double[numRows][numSubmapCols];
		double[] dayTimes = new double[numSubmapCols];

		for (int colIndex = 0; colIndex < numSubmapCols; colIndex++) {
			dayTimes[colIndex] = timeLabels[startCol + colIndex] - timeLabels[startCol];

			for (int rowIndex = 0; rowIndex < numRows; rowIndex++) {
				dayVals[rowIndex][colIndex] = heatmap.getRow(rowIndex).values[startCol + colIndex];
			}
		}

		// Label types are set per row afterwards, as only label strings reach the constructor.
		Heatmap result = new Heatmap(colorMap, heatmap.getRowLabels(true), dayTimes, dayVals);
		for (int rowIndex = 0; rowIndex < numRows; rowIndex++) {
			result.getRow(rowIndex).rowLabelType = heatmap.getRow(rowIndex).rowLabelType;
		}
		result.setTitle(title);
		
		for (String extraRowLabel : heatmap.getExtraRowLabels()) {
			Serializable[] originalVals = heatmap.getExtraRowValues(extraRowLabel);
			Serializable[] subVals = new Serializable[numSubmapCols];
			for (int colIndex = 0; colIndex < numSubmapCols; colIndex++) {
				// Extra rows hold one value per column, so they are sliced by the same range.
				subVals[colIndex] = originalVals[colIndex + startCol];
			}
			
			result.addExtraRow(extraRowLabel, subVals, heatmap.isDefaultExtraRow(extraRowLabel), false);
			
			result.setExtraRowRenderer(extraRowLabel, heatmap.getExtraRowRenderer(extraRowLabel));
		}

		for (String extraColLabel : heatmap.getExtraColumnLabels()) {
			// Extra columns hold one value per row and every row is kept, so they are copied
			// whole; a column that fails to be added is printed and skipped.
			Serializable[] extrColValues = heatmap.getExtraColumnValues(extraColLabel);
			try {
				result.addExtraColumn(extraColLabel, extrColValues);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
		
	}
	
}
