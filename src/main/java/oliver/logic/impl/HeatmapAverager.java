/*
 * Builds a row-averaged copy of one heatmap. Rows are grouped by a text key taken from an extra
 * column, a gene-identifier header lookup or a label field, with bracketed secondary field values
 * appended. The groups go to AveragedHeatmap, then the source's extra rows and a derived title are
 * added. getPrimaryMatchOptions and getAdditionalMatchOptions list the choices a caller can pass
 * in, and getAveragedMap is a shortcut that works from plain field names.
 */
package oliver.logic.impl;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import oliver.logic.Logic;
import oliver.logic.LogicalBranchingInterface;
import oliver.map.AveragedHeatmap;
import oliver.map.Heatmap;
import oliver.map.HeatmapRow;
import oliver.util.GeneIdentifier;

public class HeatmapAverager extends Logic {
	
	/**
	 * Where the primary grouping key of each row comes from.
	 */
	public enum PrimaryMatchType { LabelField, ExtraColumn, GIHeader }
	
	/**
	 * Pairs a match source with its name; toString gives just the name. As a non-static inner
	 * class, each instance is tied to one averager.
	 */
	public class PrimaryMatchOption {
		public final PrimaryMatchType type;
		public final String strValue;
		PrimaryMatchOption(PrimaryMatchType type, String strValue) {
			this.type = type;
			this.strValue = strValue;
		}
		public String toString() {
			return strValue;
		}
	}
	
	private final Heatmap mapToAverage;
	
	public HeatmapAverager(Heatmap mapToAverage) {
		this.mapToAverage = mapToAverage;
	}
	
	public PrimaryMatchOption[] getPrimaryMatchOptions() {
		// extra columns come first; label fields and built-in headers sharing an extra column's name are skipped
		List<String> ecLabels = mapToAverage.getExtraColumnLabels();
		// reduce(Stream::concat) chains the three streams in the order listed, so the empty
		// fallback is never reached. Label field names are read from row 0 only, so the map needs
		// at least one row.
		return Stream.of(
			ecLabels.stream()
				.map(s -> new PrimaryMatchOption(PrimaryMatchType.ExtraColumn, s)),
			mapToAverage.getRow(0).getLabelFieldNames().stream()
				.filter(s -> !ecLabels.contains(s))
				.map(s -> new PrimaryMatchOption(PrimaryMatchType.LabelField, s)),
			Arrays.stream(GeneIdentifier.Header.values())
				.filter(h -> !ecLabels.contains(h.name()))
				.map(h -> new PrimaryMatchOption(PrimaryMatchType.GIHeader, h.name()))
		)
		.reduce(Stream::concat)
		.orElseGet(Stream::empty)
		.toArray(PrimaryMatchOption[]::new);
	}
	
	public List<String> getAdditionalMatchOptions() {
		// Label fields of row 0 come first, then extra column labels; a name found in both appears
		// twice.
		return new ArrayList<String>() {{
			addAll(mapToAverage.getRow(0).getLabelFieldNames());
			addAll(mapToAverage.getExtraColumnLabels());
		}};
	}
	
	/**
	 * fields[0] is the primary match and the rest are secondary. The primary becomes ExtraColumn
	 * only if it names an extra column. Otherwise it is treated as a GIHeader, so it must be a
	 * Header constant name or valueOf throws later. LabelField is never chosen here.
	 */
	public Heatmap getAveragedMap(String... fields) throws Exception {
		if (fields == null || fields.length == 0)
			throw new Exception("You must provide at least one extra-column label or built-in lookup field to use for averaging (e.g. \"SalkId\")");
		String primaryMatchStr = fields[0];
		List<String> matchFields = new ArrayList<>();
		for (int fieldIndex = 1; fieldIndex < fields.length; fieldIndex++) matchFields.add(fields[fieldIndex]);
		PrimaryMatchType primaryMatchType = PrimaryMatchType.GIHeader;
		if (mapToAverage.getExtraColumnLabels().contains(primaryMatchStr))
			primaryMatchType = PrimaryMatchType.ExtraColumn;
		return buildAveragedMap(
				primaryMatchType, primaryMatchStr, matchFields,
				false);
	}
	
	private boolean promptToConfirmWeirdHeader(GeneIdentifier.Header header) throws LogicalBranchingInterface.UserCanceledException {
		// With no lbi set there is no prompt, and the header is accepted.
		if (lbi == null) return true;
		return lbi.showConfirmDialog(
			MessageFormat.format(
				String.join("\n",
					"Warning: It is reccomended that you average by {0} rather than {1}.",
					"If you choose to continue anyways, you will not be able to use some functions that rely on {0} being a part of the row label,",
					"including normalization. Click \"Yes\" to continue anyways."),
				GeneIdentifier.Header.PlantName, header));
	}
	
	public AveragedHeatmap buildAveragedMap(
			final PrimaryMatchType primaryMatchType, final String primaryMatchStr,
			final List<String> secondaryMatchFields, final boolean debug) throws Exception {
		
		// prepare for possibly weird kinds of row label
		GeneIdentifier.Header rowLabelType = GeneIdentifier.Header.RowLabel;
		GeneIdentifier.Header infoHeader = null;
		// RowLabel and PlantName keep RowLabel as the row label type. Any other header becomes the
		// row label type, but only if the user confirms; if they decline, null is returned and
		// nothing is built.
		if (primaryMatchType == PrimaryMatchType.GIHeader) {
			infoHeader = GeneIdentifier.Header.valueOf(primaryMatchStr);
			if (infoHeader != GeneIdentifier.Header.RowLabel && infoHeader != GeneIdentifier.Header.PlantName) {
				rowLabelType = infoHeader;
				if (!promptToConfirmWeirdHeader(infoHeader)) return null;
			}
		}
		
		// The template mirrors the key built below. For example, primary PlantName with
		// secondaries "rep" and "dose" gives "PlantName[rep][dose]", and an extra-column primary
		// gives "name[rep][dose]". infoHeader is null for non-header matches, so secondaries are
		// always appended then.
		String rowLabelTemplate = "name";
		if (primaryMatchType == PrimaryMatchType.GIHeader) rowLabelTemplate = primaryMatchStr;
		if (infoHeader != GeneIdentifier.Header.RowLabel) for (String mf : secondaryMatchFields) rowLabelTemplate += "["+mf+"]";
		
		// perform averaging
		Map<String,ArrayList<HeatmapRow>> averagingMap = new HashMap<>();
		int numRowsOriginal = mapToAverage.getRowCount();
		List<String> rowLabelFields = mapToAverage.getRowLabelFieldNames();
		for (int rowIndexOriginal = 0; rowIndexOriginal < numRowsOriginal; rowIndexOriginal++) {
			HeatmapRow hmr = mapToAverage.getRow(rowIndexOriginal);
			String key;
			switch (primaryMatchType) {
			case ExtraColumn:
				// Extra column values are indexed by the original row position; a null value gives
				// a null key.
				Serializable se = mapToAverage.getExtraColumnValues(primaryMatchStr)[rowIndexOriginal];
				key = se == null ? null : se.toString();
				break;
			case GIHeader:
				key = GeneIdentifier.lookupInfoSingle(hmr, infoHeader);
				break;
			case LabelField:
				key = hmr.getLabelField(primaryMatchStr);
				break;
			default:
				throw new Error(MessageFormat.format("unrecognized primaryMatchType \"{0}\"", primaryMatchType));
			}
			// A field listed among row label fields is read from the row label; any other is read
			// from the row's own extra column map. For example, key "AT1G01010" with rep=2 becomes
			// "AT1G01010[2]".
			if (infoHeader != GeneIdentifier.Header.RowLabel)
				for (String mf : secondaryMatchFields) {
					if (rowLabelFields.contains(mf)) key += "["+hmr.getLabelField(mf)+"]";
					else key += "["+hmr.extraColumnValues.get(mf)+"]";
				}
			// Rows with equal keys share one list in original row order. Group order follows
			// HashMap iteration and so is unspecified.
			if (!averagingMap.containsKey(key)) averagingMap.put(key, new ArrayList<>());
			averagingMap.get(key).add(hmr);
		}
		
		// first build the basic map
		AveragedHeatmap result = new AveragedHeatmap(mapToAverage, averagingMap, rowLabelType, rowLabelTemplate);
		
		// then add copies of any extra rows
		for (String extraRowLabel : mapToAverage.getExtraRowLabels()) {
			Serializable[] vals = mapToAverage.getExtraRowValues(extraRowLabel);
			// Extra rows hold one value per column, which grouping rows does not change. Copying
			// the array keeps the result from sharing the source's array.
			result.addExtraRow(extraRowLabel, Arrays.copyOf(vals, vals.length), mapToAverage.isDefaultExtraRow(extraRowLabel), false);
			result.setExtraRowRenderer(extraRowLabel, mapToAverage.getExtraRowRenderer(extraRowLabel));
		}
		
		// title it now
		String title = mapToAverage.getTitle() + " averaged by " + primaryMatchStr;
		for (String mf : secondaryMatchFields) title += ", " + mf;
		result.setTitle(title);
		return result;
	}
}
