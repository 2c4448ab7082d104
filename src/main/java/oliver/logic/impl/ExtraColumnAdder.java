package oliver.logic.impl;

import java.io.Serializable;
import java.util.Set;

import oliver.color.CategoricalColorMap;
import oliver.color.ColorMapping;
import oliver.color.HmColorMapping;
import oliver.color.InherentColorMap;
import oliver.logic.Logic;
import oliver.map.Heatmap;
import oliver.util.GeneIdentifier;

/**
 * Adds extra columns to one heatmap, from a custom LUT, a built-in gene identifier table or given
 * values, and picks a colour mapping for each. getLabel and getColorMapping describe the column
 * added last.
 */
public class ExtraColumnAdder extends Logic {

	private final Heatmap heatmap;
	private String label;
	private ColorMapping colorMapping;

	public ExtraColumnAdder(Heatmap heatmap) {
		this.heatmap = heatmap;
	}

	/**
	 * Looks each row up by its three names (see ReferenceTable.getShortNames). If every value found
	 * is a number, the column holds Doubles with NaN for rows without a value; otherwise it holds
	 * the Strings, with null for rows without a value.
	 */
	public void addExtraColumn(CustomLut lut, String label) throws Exception {
		int numRows = heatmap.getRowCount();
		String[] found = new String[numRows];
		boolean anyFound = false;
		boolean allNumbers = true;
		for (int rowIndex = 0; rowIndex < numRows; rowIndex++) {
			Serializable value = lut.getFirstRealLutValue(ReferenceTable.getShortNames(heatmap, rowIndex));
			if (value != null) {
				found[rowIndex] = value.toString();
				anyFound = true;
				// One non-number anywhere makes the whole column Strings; rows without a value do
				// not count.
				allNumbers &= parseDouble(found[rowIndex]) != null;
			}
		}
		// "1.5", "2" and one missing row give 1.5, 2.0 and NaN, while "1.5" and "x" stay Strings.
		// If nothing is found, the column is all-null Strings.
		addExtraColumn(label, anyFound && allNumbers ? toDoubles(found) : found);
	}

	/** Columns of headers whose valueType is Double hold Doubles, with NaN for missing values. */
	public void addExtraColumn(GeneIdentifier.Header header) throws Exception {
		int numRows = heatmap.getRowCount();
		String[] found = new String[numRows];
		for (int rowIndex = 0; rowIndex < numRows; rowIndex++) {
			try {
				found[rowIndex] = GeneIdentifier.lookupInfoSingle(heatmap.getRow(rowIndex), header);
			} catch (RuntimeException ex) {
				// a row without an id cannot be looked up; it just has no value
				found[rowIndex] = null;
			}
		}
		// For Double headers, unparsable values also become NaN.
		addExtraColumn(header.name(), header.valueType == Double.class ? toDoubles(found) : found);
	}

	public void addExtraColumn(String label, Serializable[] values) throws Exception {
		// The heatmap is changed first, so if this throws, label and colorMapping still describe
		// the previous column.
		heatmap.addExtraColumn(label, values);
		this.label = label;
		this.colorMapping = pickColorMappingForExtraColumnDomain(heatmap.getExtraColumnDomain(label));
	}

	public String getLabel() {
		return label;
	}

	public ColorMapping getColorMapping() {
		return colorMapping;
	}

	/**
	 * Doubles only (nulls allowed) give a grayscale over the finite values; colour strings only
	 * (like "rgb(1,2,3)" or "1,2,3,4") give an InherentColorMap; anything else is categorical.
	 */
	public static ColorMapping pickColorMappingForExtraColumnDomain(Set<Serializable> domain) {
		boolean anyDouble = false;
		boolean allDoubles = true;
		// An empty domain does not count as colours and ends up categorical.
		boolean allColors = !domain.isEmpty();
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		for (Serializable value : domain) {
			if (value instanceof Double) {
				anyDouble = true;
				double d = (Double) value;
				if (Double.isFinite(d)) {
					min = Math.min(min, d);
					max = Math.max(max, d);
				}
			} else if (value != null) {
				// Nulls neither confirm nor break allDoubles, but they do make allColors false.
				allDoubles = false;
			}
			// "\"rgb(10,20,30)\"" is stripped to "10,20,30" and matches; "10,20" and "1,2,3,4,5"
			// do not.
			allColors &= value instanceof String && ((String) value)
					.replace("\"", "").replace("rgb(", "").replace(")", "")
					.matches("\\d{1,9}(,\\d{1,9}){2,3}");
		}
		if (anyDouble && allDoubles) {
			// min > max only when no finite Double was seen.
			if (min > max) {
				// no finite values at all
				min = 0;
				max = 1;
			} else if (min == max) {
				// A single value v is widened to v-1..v+1, so 5 gives 4 to 6 and the grayscale has
				// a non-empty range.
				min -= 1;
				max += 1;
			}
			return HmColorMapping.getGrayscale(min, max);
		}
		if (allColors) {
			return new InherentColorMap();
		}
		return new CategoricalColorMap(domain);
	}

	private static Double parseDouble(String s) {
		try {
			return Double.valueOf(s);
		} catch (NumberFormatException ex) {
			return null;
		}
	}

	/** missing or unparsable values become NaN */
	private static Double[] toDoubles(String[] values) {
		Double[] result = new Double[values.length];
		for (int i = 0; i < values.length; i++) {
			Double d = values[i] == null ? null : parseDouble(values[i]);
			result[i] = d == null ? Double.NaN : d;
		}
		return result;
	}
}
