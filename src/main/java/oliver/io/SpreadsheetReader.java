package oliver.io;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oliver.map.HeatmapRow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads tab- or comma-delimited spreadsheets.
 */
public class SpreadsheetReader implements Closeable {

	private static final Logger logger = LoggerFactory.getLogger(SpreadsheetReader.class);

	// prefer tab-delimited if possible, otherwise look for comma
	private final static String[] possibleDelimiters = new String[] { "\t", "," };

	private final BufferedReader input;

	// valueArr should be based on DOUBLES, while stringValues can hold non-numeric
	// content

	private double valueArr[][] = null;
	private String stringValueArr[][] = null;
	private String labelArr[] = null;

	private TreeMap<String, Serializable[]> extraColumns = new TreeMap<>();
	private TreeMap<String, Serializable[]> extraRows = new TreeMap<>();

	private double timeArr[] = null;
	private String rowLabelTemplate = null;

	public SpreadsheetReader(InputStream input) {
		this(new BufferedReader(new InputStreamReader(input)));
	}

	public SpreadsheetReader(BufferedReader input) {
		this.input = input;
	}

	// private constructor for returning results with multiple series
	private SpreadsheetReader() {
		this.input = null;
	}

	@Override
	public void close() throws IOException {
		this.input.close();
	}

	public Map<String, SpreadsheetReader> getPossibleSubsheetsIfMultipleSeries() {

		// look for extra columns holding series
		Map<String, double[][]> sers = new HashMap<>();
		// After the loop, this list holds only the extra columns that did not parse as series.
		// Every subsheet receives those.
		List<String> pureEcLabels = new ArrayList<>(this.extraColumns.keySet()); // mutable copy
		for (String ecLabel : this.extraColumns.keySet()) {
			double[][] ser = null;
			try {
				ser = this.toSeries(this.extraColumns.get(ecLabel));
			} catch (Exception e) {
				logger.warn(MessageFormat.format("Could not parse series from extra column \"{0}\": {1}", ecLabel,
						e.getMessage()));
				continue;
			}
			sers.put(ecLabel, ser);
			pureEcLabels.remove(ecLabel);
		}

		Map<String, SpreadsheetReader> result = new HashMap<>();

		for (String subsheetName : sers.keySet()) {
			SpreadsheetReader sub = new SpreadsheetReader();
			for (String ecLabel : pureEcLabels) {
				sub.extraColumns.put(ecLabel, this.extraColumns.get(ecLabel));
			}
			// The subsheet is marked parsed so its getters work. stringValueArr and extraRows stay
			// unset there.
			sub.parseInputCalled = true;
			// The label array is shared with this reader, not copied.
			sub.labelArr = this.labelArr;
			sub.rowLabelTemplate = subsheetName;
			sub.valueArr = sers.get(subsheetName);

			// Each subsheet needs at least one row. Its times are synthetic: 0.001, 0.002, ... one
			// per series entry.
			int numTimes = sub.valueArr[0].length;
			sub.timeArr = new double[numTimes];
			for (int timeIndex = 0; timeIndex < numTimes; timeIndex++) {
				sub.timeArr[timeIndex] = 1e-3 + 1e-3 * timeIndex;
			}

			result.put(subsheetName, sub);

		}

		// This needs parseInput() to have run here, because timeArr is read directly. The main
		// sheet is added only when at least one series column parsed.
		if (!result.isEmpty() && this.timeArr.length > 0) {
			result.put("[main series]", this);
		}

		return result;
	}

	private double[][] toSeries(Serializable[] ecValues) throws Exception {
		int numRows = ecValues.length;
		// -1 indicates "not yet assigned"
		int numCols = -1;

		double[][] result = new double[numRows][];

		for (int rowIndex = 0; rowIndex < ecValues.length; rowIndex++) {

			Serializable serVal = ecValues[rowIndex];
			// entries must be strings or numbers
			if (!(serVal instanceof String) && !(serVal instanceof Double)) {
				throw new Exception(MessageFormat.format(
						"at row index {0} found entry of non-string and non-numeric object type \"{1}\"", rowIndex,
						serVal.getClass()));
			}

			String strVal = (String) serVal;
			// expect that quotation marks will be present; remove them
			strVal = strVal.replaceAll(Pattern.quote("\""), "");
			// Each cell holds comma-separated numbers with the quotes stripped. Every row must
			// have the same count as the first row.
			String[] parts = strVal.split(",");

			if (numCols == -1) {
				numCols = parts.length;
			} else if (parts.length != numCols) {
				throw new Exception(MessageFormat.format(
						"at row index {0} found series with length {1}, though the first row had length {2}", rowIndex,
						parts.length, numCols));
			}
			double[] rowVals = new double[numCols];
			for (int colIndex = 0; colIndex < numCols; colIndex++) {
				try {
					rowVals[colIndex] = Double.parseDouble(parts[colIndex]);
				} catch (Exception e) {
					throw new Exception(MessageFormat.format(
							"error parsing double value from series at row {0}, col {1}", rowIndex, colIndex));
				}
			}
			result[rowIndex] = rowVals;

		}

		return result;

	}

	private boolean parseInputCalled = false;

	public boolean isInputParsed() {
		return this.parseInputCalled;
	}

	private void assertParseInputWasCalled() {
		if (!this.parseInputCalled)
			throw new Error("parseInput() was never called");
	}

	public double[] getTimeArr() {
		this.assertParseInputWasCalled();
		return this.timeArr;
	}

	public double[][] getValueArr() {
		this.assertParseInputWasCalled();
		return this.valueArr;
	}

	// holds the raw cell text, including non-numeric content
	public String[][] getStringValueArr() {
		this.assertParseInputWasCalled();
		return this.stringValueArr;
	}

	public String getRowLabelTemplate() {
		this.assertParseInputWasCalled();
		return this.rowLabelTemplate;
	}

	public String[] getLabelArr() {
		this.assertParseInputWasCalled();
		return this.labelArr;
	}

	public List<String> getExtraColumnLabels() {
		this.assertParseInputWasCalled();
		return new ArrayList<>(this.extraColumns.keySet());
	}

	public Serializable[] getExtraColumnValues(String label) {
		this.assertParseInputWasCalled();
		return this.extraColumns.get(label);
	}

	public Collection<String> getExtraRowLabels() {
		this.assertParseInputWasCalled();
		// This returns the live key view of the TreeMap, unlike the column labels above, which are
		// copied.
		return this.extraRows.keySet();
	}

	public Serializable[] getExtraRowValues(String label) {
		this.assertParseInputWasCalled();
		return this.extraRows.get(label);
	}

	public void parseInput() throws Exception {
		this.parseInput(false);
	}

	public void parseInput(boolean suppressWarnings) throws Exception {
		// The flag is set before any reading happens, so the getters pass even if parsing throws
		// partway through.
		this.parseInputCalled = true;
		
		List<String> sheetLines = new ArrayList<>();

		String line = null;

		// The whole stream is read into memory here. It is not closed; close() does that.
		while ((line = this.input.readLine()) != null) {
			sheetLines.add(line);
		}

		// allow metadata rows prefixed with asterisk

		// expected header row: column 1 is the row label template; subsequent columns
		// are timestamps, followed by extra column labels
		// subsequent line structure: row label, values, extra column values

		String delim = this.determineDelimiter(sheetLines.get(0));

		// Metadata rows start with "*" and are pulled out before the header is read. The delimiter
		// is still taken from the very first line, even if that line is one of these rows.
		List<String> extraRowDataLines = sheetLines.stream().filter(s -> s.startsWith("*"))
				.collect(Collectors.toList());
		sheetLines.removeAll(extraRowDataLines);

		// The header is the first line without a leading asterisk. Its cell 0 becomes the row
		// label template.
		List<String> timeLineParts = splitWhileRespectingQuotes(sheetLines.get(0), delim, 0);

		if (timeLineParts.size() < 2)
			throw new Exception("Found fewer than 2 columns in the first row");

		// use simple date parser (assume MM/dd/yyyy), convert to hours since the first
		// date

		List<Date> dateSeries = null;

		// assuming there's a label, check for slashes in the first time value
		if (timeLineParts.get(1).contains("/")) {
			dateSeries = new ArrayList<Date>();
		}

		this.rowLabelTemplate = timeLineParts.get(0);

		int lastNumericTimeIndex = -1;

		List<Double> timeList = new ArrayList<Double>();

		// Index 0 is included, so a label cell that happens to parse as a number or date also
		// counts as a time. Any cell that fails to parse is skipped silently.
		for (int timeIndex = 0; timeIndex < timeLineParts.size(); timeIndex++) {
			String part = timeLineParts.get(timeIndex);
			try {
				if (dateSeries == null) {
					timeList.add(Double.parseDouble(part));
				} else {
					Date date = this.parseDate(part);
					dateSeries.add(date);

					// Times are hours since the first date. For example, 01/01/2020 to 01/03/2020
					// gives 48.0, barring daylight-saving shifts in the default time zone.
					double durationInHours = this.getDurationInHours(dateSeries.get(0), date);
					timeList.add(durationInHours);
				}
				// Every header cell after the last one that parsed is treated as an extra column
				// label, even if unparsable cells sit between the times.
				lastNumericTimeIndex = timeIndex;
			} catch (Exception e) {
				// non-time headers (label, extra columns) are skipped
			}
		}

		// The number of value columns in every data row equals the number of header cells that
		// parsed as times.
		int numValueColumns = timeList.size();

		this.timeArr = this.toPrimitiveArr(timeList);

		if (dateSeries != null && !dateSeries.isEmpty()) {

			// just affix to "other rows" data structure. easiest way to maintain
			// associations between rows, while passing to GUI and making heatmap.
			Serializable[] dateInfo = new Serializable[numValueColumns];
			for (int colIndex = 0; colIndex < numValueColumns; colIndex++) {
				// Positions with no matching date are left null so the row keeps the full value
				// width.
				dateInfo[colIndex] = colIndex >= dateSeries.size() ? null : dateSeries.get(colIndex);
			}
			this.extraRows.put("Date", dateInfo);
		}

		for (String extraRowLine : extraRowDataLines) {
			Map.Entry<String, Serializable[]> entry = parseExtraRowInfo(extraRowLine, delim, numValueColumns);
			this.extraRows.put(entry.getKey(), entry.getValue());
		}

		// headers after the last time value are extra column labels
		List<String> extraColumnLabels = new ArrayList<>();
		// If no header cell parsed, the index is -1, so the scan starts at 1 and cell 0 is never
		// taken as an extra column label.
		for (int i = Math.max(0, lastNumericTimeIndex) + 1; i < timeLineParts.size(); i++) {
			extraColumnLabels.add(timeLineParts.get(i));
		}

		List<SHeatmapRow> rowList = new ArrayList<>();
		List<String> unrecValues = new ArrayList<>();

		// Index 0 is the header. The reported row number is 1-based and counts only lines without
		// an asterisk.
		for (int lineIndex = 1; lineIndex < sheetLines.size(); lineIndex++) {
			if (sheetLines.get(lineIndex).isEmpty())
				continue;
			SHeatmapRow rowInfo = null;
			try {
				rowInfo = this.parseRowInfo(sheetLines.get(lineIndex), delim, numValueColumns, extraColumnLabels,
						unrecValues, this.rowLabelTemplate, suppressWarnings);
			} catch (Exception e) {
				throw new Exception(
						MessageFormat.format("Problem parsing row {0}: {1}", lineIndex + 1, e.getMessage()), e);
			}
			rowList.add(rowInfo);
		}

		int numRows = rowList.size();

		this.labelArr = new String[numRows];
		this.valueArr = new double[numRows][numValueColumns];
		this.stringValueArr = new String[numRows][numValueColumns];

		for (String label : extraColumnLabels) {
			this.extraColumns.put(label, new Serializable[numRows]);
		}

		for (int rowIndex = 0; rowIndex < numRows; rowIndex++) {
			// copy data
			SHeatmapRow thisRow = rowList.get(rowIndex);

			this.labelArr[rowIndex] = thisRow.getLabel(true);
			// This replaces the row allocated above with the parsed row's own array, so no copy is
			// made.
			this.valueArr[rowIndex] = thisRow.values;
			this.stringValueArr[rowIndex] = thisRow.stringValues;
			for (String label : extraColumnLabels) {
				this.extraColumns.get(label)[rowIndex] = thisRow.extraColumnValues.get(label);
			}
		}

	}

	/**
	 * SimpleDateFormat holds state and is lenient by default, so a month of 13 rolls into the next
	 * year instead of failing. Each reader has its own instance.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");

	private Date parseDate(String str) throws Exception {
		try {
			return sdf.parse(str);
		} catch (ParseException pe) {
			throw new Exception(MessageFormat.format("error parsing date from string \"{0}\"", str));
		}
	}

	private double getDurationInHours(Date start, Date stop) {
		return (stop.getTime() - start.getTime()) / 1000. / 60. / 60.;
	}

	private class SHeatmapRow extends HeatmapRow {

		String[] stringValues;

		public SHeatmapRow(String label, String labelTemplate) {
			super(label, labelTemplate);
		}
	}

	// extra row label, then data

	private Map.Entry<String, Serializable[]> parseExtraRowInfo(String spreadsheetLine, String delim,
			int numValueColumns) throws Exception {
		// This is a plain regex split with no quote handling. The line needs at least
		// numValueColumns + 1 cells, or indexing past the end throws.
		String[] parts = spreadsheetLine.split(delim, -1);

		// Every asterisk in the label is removed, not just the leading one.
		String key = parts[0].replaceAll(Pattern.quote("*"), "");
		Serializable[] vals = new Serializable[numValueColumns];
		for (int colIndex = 0; colIndex < numValueColumns; colIndex++) {
			vals[colIndex] = parseExtraValue(parts[colIndex + 1]);
		}

		return new AbstractMap.SimpleEntry<>(key, vals);
	}

	private List<String> splitWhileRespectingQuotes(String line, String delimiter, int limit) {
		// Cells that begin with a quote are joined back together, delimiter included, up to the
		// cell that ends with a quote. If the quote is never closed, the pending text is dropped.
		// The limit is String.split's: -1 keeps empty cells at the end of the line, 0 drops them.
		String[] lineParts = line.split(Pattern.quote(delimiter), limit);
		// join cells containing quoted content
		List<String> resultList = new ArrayList<>();
		StringBuilder builder = null;
		for (String part : lineParts) {

			// normal unquoted cell content, or start of a quoted cell
			if (builder == null) {
				if (part.startsWith("\"")) {
					if (part.endsWith("\"")) {
						// omit newly present quotes
						resultList.add(part.substring(1, part.length() - 1));
					} else {
						builder = new StringBuilder();
						// omit newly present quote
						builder.append(part.substring(1));
					}
				} else {
					resultList.add(part);
				}
			} else {
				// mid

				builder.append(delimiter).append(part);

				if (part.endsWith("\"")) {
					// Drops the closing quote. The opening one was already dropped when the
					// builder was started.
					builder.deleteCharAt(builder.length() - 1);
					resultList.add(builder.toString());
					builder = null;
				}

			}

		}

		return resultList;

	}

	private SHeatmapRow parseRowInfo(String spreadsheetLine, String delim, int numValueColumns,
			List<String> extraColumnLabels, List<String> unrecValues, String rowLabelTemplate, boolean suppressWarnings)
			throws Exception {

		// handle comma case!!!
		// if there are quotes, ignore commas between

		List<String> parts = splitWhileRespectingQuotes(spreadsheetLine, delim, -1);
		int numParts = parts.size();

		String label = parts.get(0);

		double[] values = new double[numValueColumns];
		String[] stringValues = new String[numValueColumns];

		for (int colIndex = 0; colIndex < numValueColumns; colIndex++) {
			// A row holding only its label gets its own message, separate from a row that is
			// merely short.
			if (numParts == 1) {
				// row was cut off early after label. Probably a row label that was accidentally
				// interpreted as a row.
				throw new Exception(MessageFormat
						.format("Missing a row label? Row has only {0} values. Expecting {1}", numParts - 1, numValueColumns));
			} else if (colIndex + 1 >= numParts) {
				throw new Exception(MessageFormat
						.format("Found a row with only {0} values. Expecting {1}", numParts - 1, numValueColumns));
			}

			// keep the raw cell text alongside the parsed number
			stringValues[colIndex] = parts.get(colIndex + 1);

			try {
				values[colIndex] = Double.parseDouble(parts.get(colIndex + 1));
			} catch (NumberFormatException e) {
				// something else like on or n/a
				// basically, just letting you know do use NaN
				if (!unrecValues.contains(parts.get(colIndex + 1))) {
					if(!suppressWarnings)
						logger.warn(MessageFormat.format("unrecognized value \"{0}\", should use \"NaN\" for non-applicable points",
							parts.get(colIndex + 1)));
					unrecValues.add(parts.get(colIndex + 1));
				}
				values[colIndex] = Double.NaN;
			}

		}

		LinkedHashMap<String, Serializable> extraColumnValues = new LinkedHashMap<>();
		for (int colIndex = 0; colIndex < extraColumnLabels.size(); colIndex++) {
			// Extra column cells sit right after the value columns. If a row has too few cells,
			// this throws, and parseInput wraps the error with the row number.
			extraColumnValues.put(extraColumnLabels.get(colIndex),
					parseExtraValue(parts.get(numValueColumns + colIndex + 1)));
		}

		// apply rowLabelTemplate immediately
		SHeatmapRow result = new SHeatmapRow(label, rowLabelTemplate);

		result.values = values;
		result.stringValues = stringValues;

		result.extraColumnValues = extraColumnValues;

		return result;

	}

	/**
	 * "true", "false" and "null" are matched case-insensitively and return Boolean or null.
	 * Numeric text becomes a Double, and anything else is returned as the original string.
	 */
	public static Serializable parseExtraValue(String str) {
		if (str.equalsIgnoreCase("true"))
			return true;
		if (str.equalsIgnoreCase("false"))
			return false;
		if (str.equalsIgnoreCase("null"))
			return null;

		try {
			return Double.parseDouble(str);
		} catch (Exception e) {
			return str;
		}

	}

	private double[] toPrimitiveArr(List<Double> list) {
		int len = list.size();
		double[] result = new double[len];
		for (int index = 0; index < len; index++) {
			result[index] = list.get(index);
		}
		return result;
	}

	public static SpreadsheetReader readTransposed(File spreadsheetFile) throws Exception {

		List<String> allLines = new ArrayList<String>();
		try (BufferedReader br = new BufferedReader(new FileReader(spreadsheetFile))) {
			String line;
			while ((line = br.readLine()) != null) {
				allLines.add(line);
			}
		}
		// Cells are split without quote handling. Empty cells at the end of a line are kept,
		// except on the first line, whose cells give the column count. Every line must have at
		// least as many cells as the first, or indexing throws.
		String delimiter = determineDelimiter(allLines.get(0));
		
		int numRows = allLines.size();
		
		String[][] table = new String[numRows][];
		for(int lineIndex=0; lineIndex < numRows; lineIndex++) {
			table[lineIndex] = allLines.get(lineIndex).split(delimiter, lineIndex == 0 ? 0 : -1);
		}
		int numCols = table[0].length;

		StringBuilder sb = new StringBuilder();
		
		// Column c of the file becomes line c of the text. The returned reader still needs
		// parseInput().
		for(int colIndex=0; colIndex < numCols; colIndex++) {
			sb.append(table[0][colIndex]);
			
			for(int rowIndex=1; rowIndex < numRows; rowIndex++) {
				sb.append(delimiter).append(table[rowIndex][colIndex]);
			}
			sb.append("\n");
		}
		return new SpreadsheetReader(new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8)));
	}

	private static String determineDelimiter(String spreadsheetLine) {

		String bestDelimiter = null;

		int mostParts = 0;
		// ties are resolved by order of operation

		for (String delimiter : possibleDelimiters) {
			// String.split drops trailing empty strings. Because the comparison is strict, a tie
			// keeps the earlier delimiter, tab. A line containing neither delimiter splits into 1
			// part either way, so tab is chosen.
			int numParts = spreadsheetLine.split(delimiter).length;
			if (numParts > mostParts) {
				mostParts = numParts;
				bestDelimiter = delimiter;
			}
		}

		return bestDelimiter;

	}

}
