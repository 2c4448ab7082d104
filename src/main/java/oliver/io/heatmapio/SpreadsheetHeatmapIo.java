package oliver.io.heatmapio;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oliver.io.SpreadsheetReader;
import oliver.map.Heatmap;
import oliver.map.HeatmapRow;

/**
 * Reads and writes heatmaps as delimited text (txt, csv, tsv) through {@link SpreadsheetReader}.
 * Writing is tab-delimited, or comma-delimited for a .csv file: header, then "*" extra rows, then
 * one line per row.
 */
public class SpreadsheetHeatmapIo extends HeatmapIo {

	/** The first row holds no times; the caller may offer to load the transposed sheet. */
	public static class SpreadsheetMissingTimeSeriesException extends Exception {
		private static final long serialVersionUID = 1L;
		public final String spreadsheetName;

		/**
		 * The name is the file or entry name given to impl_readFromStream.
		 */
		public SpreadsheetMissingTimeSeriesException(String spreadsheetName) {
			super("missing time series in spreadsheet \"" + spreadsheetName + "\"");
			this.spreadsheetName = spreadsheetName;
		}
	}

	/** Extra columns hold whole series; the caller lets the user pick which to load. */
	public static class SpreadsheetContainsMultipleSeriesException extends Exception {
		private static final long serialVersionUID = 1L;
		public final Map<String, SpreadsheetReader> subSheets;

		public SpreadsheetContainsMultipleSeriesException(Map<String, SpreadsheetReader> subSheets) {
			super("spreadsheet contains multiple series: " + subSheets.keySet());
			this.subSheets = subSheets;
		}
	}

	private static SpreadsheetHeatmapIo instance = null;

	public static SpreadsheetHeatmapIo getInstance() {
		if(instance == null) instance = new SpreadsheetHeatmapIo();
		return instance;
	}

	private SpreadsheetHeatmapIo() {
	}

	/** Parses the reader if needed; a non-null title is set on the result. */
	public static Heatmap loadHeatmapFromSpreadsheet(SpreadsheetReader sr, String title) throws Exception {
		// transposed readers come unparsed, sub-sheets come parsed and without input
		if(!sr.isInputParsed()) sr.parseInput();
		// Extra columns and rows are added after the grid is built, in the reader's label order.
		Heatmap hm = new Heatmap(sr.getRowLabelTemplate(), sr.getLabelArr(), sr.getTimeArr(), sr.getValueArr());
		for(String label : sr.getExtraColumnLabels()) {
			hm.addExtraColumn(label, sr.getExtraColumnValues(label));
		}
		for(String label : sr.getExtraRowLabels()) {
			hm.addExtraRow(label, sr.getExtraRowValues(label));
		}
		// A null title leaves the heatmap's own default.
		if(title != null) hm.setTitle(title);
		return hm;
	}

	@Override
	public Set<String> impl_getSupportedFiletypes() {
		return new HashSet<>(Arrays.asList("txt", "csv", "tsv"));
	}

	/**
	 * Series columns are checked first, since a sheet of only series has no times but loads from
	 * its sub-sheets.
	 */
	@Override
	public Heatmap impl_readFromStream(InputStream is, String name) throws Exception {
		SpreadsheetReader sr = new SpreadsheetReader(is);
		sr.parseInput();
		// finding sub-sheets needs at least one data row
		if(sr.getLabelArr().length > 0) {
			Map<String, SpreadsheetReader> subs = sr.getPossibleSubsheetsIfMultipleSeries();
			if(!subs.isEmpty()) throw new SpreadsheetContainsMultipleSeriesException(subs);
		}
		// Checked only after the series test, so a sheet of only series never ends up here.
		if(sr.getTimeArr().length == 0) throw new SpreadsheetMissingTimeSeriesException(name);
		return loadHeatmapFromSpreadsheet(sr, name);
	}

	@Override
	public void impl_writeToStream(Heatmap hm, OutputStream os) throws Exception {
		// An empty name never ends in ".csv", so this writes tab-delimited.
		impl_writeToStream(hm, os, "");
	}

	/**
	 * Writes what SpreadsheetReader reads back: comma-delimited for a .csv file name, otherwise
	 * tab-delimited, header first (the delimiter is taken from the first line), non-default extra
	 * rows, then rows. Flushes but does not close.
	 */
	@Override
	public void impl_writeToStream(Heatmap hm, OutputStream os, String fileName) throws Exception {
		String delimiter = fileName.toLowerCase().endsWith(".csv") ? "," : "\t";
		// Platform default charset. The writer is not closed, so os stays open.
		Writer w = new BufferedWriter(new OutputStreamWriter(os));
		List<String> ecLabels = hm.getExtraColumnLabels();
		List<String> cells = new ArrayList<>();
		cells.add(hm.getRowLabelTemplate());
		// Double.toString gives forms such as "1.0", and "1.0E7" for large values.
		for(double time : hm.getTimeLabels()) cells.add(Double.toString(time));
		cells.addAll(ecLabels);
		writeLine(w, cells, delimiter);
		for(String erLabel : hm.getExtraRowLabels()) {
			// Rows the heatmap reports as default are not written.
			if(hm.isDefaultExtraRow(erLabel)) continue;
			cells.clear();
			// The leading "*" marks the line as an extra row.
			cells.add("*" + erLabel);
			// String.valueOf writes a null value as "null".
			for(Serializable value : hm.getExtraRowValues(erLabel)) cells.add(String.valueOf(value));
			writeLine(w, cells, delimiter);
		}
		String[] rowLabels = hm.getRowLabels(true);
		for(int rowIndex = 0; rowIndex < rowLabels.length; rowIndex++) {
			HeatmapRow hmr = hm.getRow(rowIndex);
			cells.clear();
			cells.add(rowLabels[rowIndex]);
			// NaN is written as "NaN".
			for(double value : hmr.values) cells.add(Double.toString(value));
			// A row without a value for a label gets "null".
			for(String ecLabel : ecLabels) cells.add(String.valueOf(hmr.extraColumnValues.get(ecLabel)));
			writeLine(w, cells, delimiter);
		}
		w.flush();
	}

	/**
	 * Tabs and line breaks inside cells become spaces; an empty cell, or one holding the delimiter,
	 * is written in quotes so that it survives the reader's split.
	 */
	private static void writeLine(Writer w, List<String> cells, String delimiter) throws IOException {
		for(int i = 0; i < cells.size(); i++) {
			// For example, "a\tb" becomes "a b", so no cell can end the line or, in tab mode,
			// split into two.
			String cell = cells.get(i).replaceAll("[\t\r\n]", " ");
			if(i > 0) w.write(delimiter);
			// For example, in csv mode "1,5" is written as "\"1,5\"", and an empty cell as a pair
			// of quotes.
			w.write(cell.isEmpty() || cell.contains(delimiter) ? "\"" + cell + "\"" : cell);
		}
		// Always '\n', whatever the platform.
		w.write('\n');
	}

}
