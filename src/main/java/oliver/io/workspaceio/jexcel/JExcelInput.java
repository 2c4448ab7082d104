package oliver.io.workspaceio.jexcel;

import java.io.InputStream;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jxl.Cell;
import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;

import oliver.io.workspaceio.ExcelWorkspaceIo;
import oliver.logic.impl.ExcelExportSettings;
import oliver.map.AveragedHeatmap;
import oliver.map.Heatmap;
import oliver.map.HeatmapRow;
import oliver.ui.HmInternalFrame;
import oliver.ui.logicdialog.ScriptEditorDialogUi;
import oliver.ui.mapeditor.HeatmapEditorUi;
import oliver.ui.workspace.HmWorkspace;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a workspace back from an xls workbook written by JExcelOutput: one sheet per frame plus
 * one "oliver_data" meta-data sheet.
 */
class JExcelInput extends JExcelWorkspaceIoHelper{

	private static final Logger logger = LoggerFactory.getLogger(JExcelInput.class);

	JExcelInput(ExcelExportSettings settings) {
		super(settings);
	}

	/**
	 * Returns true only if at least one frame was loaded; a missing meta-data sheet or a meta-data
	 * row whose value count differs from the frame count throws.
	 */
	boolean readFromStream(InputStream is, HmWorkspace workspace) throws Exception{

		Workbook workbook = Workbook.getWorkbook(is);

		int numSheets = workbook.getNumberOfSheets();
		Sheet metaSheet = null;
		List<HmInternalFrame> loadedFrames = new ArrayList<HmInternalFrame>();

		/* read all sheets */
		for (int sheetIndex = 0; sheetIndex < numSheets; sheetIndex++) {

			/* get sheet */
			Sheet sheet = workbook.getSheet(sheetIndex);
			String sheetName = sheet.getName();
			/* holds the resulting internal frame */
			HmInternalFrame newLoadedFrame = null;
			/* check sheet name */
			if(sheetName.startsWith(ExcelWorkspaceIo.heatmapDataSheetPrefix)) {
				/* sheet contains a heat map */
				try {
					// A heat map failure aborts the whole load, while a generic frame failure
					// below is only printed and leaves a null slot.
					newLoadedFrame = readFrameFromSheet(HeatmapEditorUi.class, sheet, workspace);
				}
				catch(Exception e) {
					throw new Exception(MessageFormat.format("Error reading heatmap from sheet \"{0}\"", sheet.getName()), e);
				}
			}
			else if(sheetName.startsWith(ExcelWorkspaceIo.nonHeatmapDataSheetPrefix)) {
				/* sheet contains a generic frame */
				String strFrameType = sheet.getCell(0, 0).getContents();
				// Cell (0,0) of a generic frame sheet holds a class name; Class.forName throws
				// outside the try, so an unknown name aborts the load.
				@SuppressWarnings("rawtypes")
				Class frameType = Class.forName(strFrameType);
				try {
					newLoadedFrame = readFrameFromSheet(frameType, sheet, workspace);
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
			else if(sheetName.equals(ExcelWorkspaceIo.metaDataSheetName)) {
				/* sheet contains meta-data */
				metaSheet = sheet;
				continue;
			}
			// Null frames are kept here so list positions stay aligned with the meta-data columns,
			// which are written in frame order.
			loadedFrames.add(newLoadedFrame);
		}
		if(metaSheet == null) {
			throw new Exception(MessageFormat.format("missing meta-data sheet (expected to find a sheet with name \"{0}\")", ExcelWorkspaceIo.metaDataSheetName));
		}

		/* add meta-data to frames */
		int numFrames = loadedFrames.size();
		for(ExcelWorkspaceIo.MetaDataField mdf : ExcelWorkspaceIo.MetaDataField.values()) {
			List<String> metaDataVals;
			try {
				metaDataVals = getMetaDataVals(metaSheet, mdf);
			}
			catch(Exception e) {
				/* just skip this meta-data field */
				logger.warn(MessageFormat.format("Excel file missing \"{0}\" meta-data. Skipping...", mdf.name()));
				continue;
			}
			int numVals = metaDataVals.size();
			// Each meta-data row holds one value per frame sheet, including sheets whose frame
			// failed to load, so the counts must match exactly.
			if(numVals != numFrames) {
				throw new Exception(MessageFormat.format("mismatched \"{0}\" meta-data: found {1} internal frames and {2} meta-data values", mdf.name(), numFrames, numVals));
			}
			for(int valIndex = 0; valIndex < numVals; valIndex++) {
				HmInternalFrame frame = loadedFrames.get(valIndex);
				/* check if we have this frame */
				if(frame != null) {
					/* apply the meta-data value */
					mdf.setter.setMetaData(frame, metaDataVals.get(valIndex));
				}
			}
		}

		/* remove all null-values */
		loadedFrames.removeIf(frame -> frame == null);
		/* add all loaded frames to the workspace */
		for(HmInternalFrame frm : loadedFrames) {
			workspace.add(frm);
		}

		// Null slots are removed above, so this is false when every frame sheet failed or there
		// were none.
		return !loadedFrames.isEmpty();
	}

	/**
	 * Finds the row whose first cell equals the field name and returns its cells from column 1 on;
	 * throws if no row matches, which the caller treats as a skippable field.
	 */
	private List<String> getMetaDataVals(Sheet metaDataSheet, ExcelWorkspaceIo.MetaDataField field) throws Exception {
		String fieldName = field.name();

		int numRows = metaDataSheet.getRows();
		int numCols = metaDataSheet.getColumns();

		/* scan rows */
		for(int rowIndex = 0; rowIndex < numRows; rowIndex++) {
			/* get first cell */
			Cell firstCell = metaDataSheet.getCell(0, rowIndex);
			/* check content */
			if(firstCell != null && 
					firstCell.getContents().equals(fieldName)) {
				/* found row. now read all values */
				List<String> result = new ArrayList<String>();
				// Reads up to the widest row of the sheet, so a shorter row may yield trailing
				// empty strings unless the cell comes back null.
				for(int colIndex = 1; colIndex < numCols; colIndex++) {
					/* get cell */
					Cell cell = metaDataSheet.getCell(colIndex, rowIndex);
					if(cell == null) {
						/* must be the end of this row */
						break;
					}
					/* read value */
					result.add(cell.getContents());
				}
				/* done */
				return result;
			}
		}
		/* did not find this meta-data field */
		throw new Exception(MessageFormat.format("missing meta-data (expected a row labeled \"{0}\" in sheet \"{1}\"", fieldName, metaDataSheet.getName()));
	}

	/**
	 * Only heat map editors and script editors can be rebuilt; any other class throws.
	 */
	private HmInternalFrame readFrameFromSheet(Class<? extends HmInternalFrame> resultType, Sheet sheet, HmWorkspace workspace) throws Exception{
		if(resultType == HeatmapEditorUi.class) {
			return new HeatmapEditorUi(readHeatmapFromSheet(sheet), workspace);
		}
		else if(resultType == ScriptEditorDialogUi.class) {
			// The anonymous subclass sets the script from cell (0,1), where JExcelOutput writes
			// the editor text.
			return new ScriptEditorDialogUi(workspace) {
				{this.setScript(sheet.getCell(0, 1).getContents());}
			};
		}
		else {
			throw new Exception(MessageFormat.format("Cannot load unsupported frame type \"{0}\"", resultType.getName()));
		}
	}

	/**
	 * Layout: row 0 holds the row label template, numeric time labels and extra column labels;
	 * then normal rows, rows labelled "*name" for extra rows, an empty first cell, and optionally
	 * an "Averaged Component Rows" section.
	 */
	private Heatmap readHeatmapFromSheet(Sheet sheet) throws Exception {
		/* get properties */
		int numCols = sheet.getColumns();

		/* reads of this method: */
		String rowLabelTemplate = null;
		double[] timeLabels = null;
		List<double[]> normalRowVals = new ArrayList<double[]>();
		List<Serializable[]> extraRowVals = new ArrayList<Serializable[]>();
		Map<String, List<Serializable>> extraColumnVals = new HashMap<String, List<Serializable>>();
		List<String> normalRowLabels = new ArrayList<String>();
		List<String> extraRowLabels = new ArrayList<String>();
		List<String> extraColumnLabels = new ArrayList<String>();

		/* read all rows */
		int sheetRowIndex = 0;
		int numSheetRows = sheet.getRows();
		for(; sheetRowIndex < numSheetRows; sheetRowIndex++) {
			/* peek at first cell */
			Cell firstCell = sheet.getCell(0, sheetRowIndex);

			// The first row read is always the header; every later row is data until the first
			// empty first cell.
			if(rowLabelTemplate == null) {
				/* need to read row label template */
				if(firstCell == null) {
					throw new Exception("could not find row label template at top-left cell");
				}
				/* read row label template */
				rowLabelTemplate = firstCell.getContents();
				/* read time labels (starting at second column) */
				timeLabels = readNumericalRowValues(sheet, sheetRowIndex);
				/* initialize extra columns */
				for(int colIndex = timeLabels.length + 1; colIndex < numCols; colIndex++) {
					/* read value */
					Cell cell = sheet.getCell(colIndex, sheetRowIndex);
					// The extra column labels start right after the last time label, e.g. with 3
					// time labels at column 4.
					String ecLabel = cell == null ? 
							null : 
								cell.getContents();
							/* check label */
							if(ecLabel == null || ecLabel.isEmpty()) {
								// The first empty or missing label ends the header, so labels
								// after a gap are ignored.
								break;
							}
							extraColumnVals.put(ecLabel, new ArrayList<>());
							extraColumnLabels.add(ecLabel);
				}
			}
			else {
				/* no header reading necessary */
				/* check content in first cell */
				if(firstCell == null || 
						firstCell.getContents() == null || 
						firstCell.getContents().isEmpty()){
					/* we have reached the end of this sheet */
					break;
				}
				/* read row label */
				String label = firstCell.getContents();
				/* check if this is a normal row */
				if(label.startsWith("*")) {
					/* this is an extra row: read all values */
					extraRowLabels.add(label.substring(1));
					// Extra rows keep text as well as numbers and have no extra column values.
					extraRowVals.add(readAllRowValues(sheet, sheetRowIndex, 1, timeLabels.length));
				}
				else {
					/* normal row: read values */
					normalRowLabels.add(label);
					// Normal rows must have a numeric cell for every time label, otherwise the
					// read throws.
					normalRowVals.add(readNumericalRowValues(sheet, sheetRowIndex, 1, timeLabels.length));

					/* read extra column values */
					for(int i = 0; i < extraColumnVals.size(); i++) {
						String ecLabel = extraColumnLabels.get(i);
						/* read value */
						Cell cell = sheet.getCell(timeLabels.length + 1 + i, sheetRowIndex);

						if(cell == null) {
							throw new Exception(MessageFormat.format("missing extra column value for row \"{0}\", column \"{1}\"", label, ecLabel));
						}

						// Values are added in label order, so each list lines up with
						// normalRowLabels.
						extraColumnVals.get(ecLabel).add(getDoubleOrString(cell));
					}
				}
			}
		}

		String [] rowLabelsArr = normalRowLabels.toArray(new String[0]);
		double [][] valsArr = normalRowVals.toArray(new double[0][]);

		/* start creating objects */
		Heatmap result = new Heatmap(rowLabelTemplate, rowLabelsArr, timeLabels, valsArr);

		/* check if we need averaged heat map */
		int numResultRows = result.getRowCount();
		// Skips the empty row that ended the data block; the writer leaves exactly one blank row
		// before the averaged section.
		sheetRowIndex++;
		Cell avgMapIndicatorCell = sheetRowIndex < numSheetRows ? 
				sheet.getCell(0, sheetRowIndex) : 
					null;
		// The section is optional; without the marker the result stays a plain Heatmap.
		if(avgMapIndicatorCell != null && ExcelWorkspaceIo.averagedMapIndicator.equals(avgMapIndicatorCell.getContents())) {

			/* need to read component rows */

			/* get component row label template */
			String compRowLabelTemplate = readNonEmptyString(sheet, sheetRowIndex++, 1);

			/* read component row values */
			@SuppressWarnings("unchecked")
			ArrayList<HeatmapRow> [] componentRows = new ArrayList[numResultRows];
			/* initialize rows array */
			for(int resultRowIndex = 0; resultRowIndex < numResultRows; resultRowIndex++) {
				componentRows[resultRowIndex] = new ArrayList<>();
			}
			// Each component row gives the index of its averaged row in column 0, its label in
			// column 1 and values from column 2; an index outside the result rows throws.
			for(; sheetRowIndex < numSheetRows; sheetRowIndex++) {
				/* read row index */
				int resultRowIndex = readInteger(sheet, sheetRowIndex, 0);
				/* read label */
				String compRowLabel = readNonEmptyString(sheet, sheetRowIndex, 1);
				/* get row object */
				HeatmapRow hmr = new HeatmapRow(compRowLabel, compRowLabelTemplate);
				/* values */
				hmr.values = readNumericalRowValues(sheet, sheetRowIndex, 2, timeLabels.length);
				// Component rows carry no extra column values, matching the empty list the writer
				// passes for them.
				hmr.extraColumnValues = new LinkedHashMap<String, Serializable>();

				/* add row object to averaged heat map */
				componentRows[resultRowIndex].add(hmr);
			}

			/* convert to averaged heat map */
			result = new AveragedHeatmap(result, componentRows);
		}

		/* copy extra row data */
		for(int ecIndex = 0; ecIndex < extraRowLabels.size(); ecIndex++) {
			// Extra rows and columns are added after any conversion so they end up on the final
			// result object.
			result.addExtraRow(extraRowLabels.get(ecIndex), extraRowVals.get(ecIndex));
		}

		/* copy all extra columns */
		for(String ecLabel : extraColumnLabels) {
			/* add extra column with label */
			result.addExtraColumn(ecLabel, extraColumnVals.get(ecLabel).toArray(new Serializable[0]));
		}

		// The title is the full sheet name, including the "heatmap_<n>_" prefix the writer added.
		result.setTitle(sheet.getName());

		return result;
	}

	/**
	 * Reads numeric cells from column 1 on until the first non-numeric cell or the end of the row;
	 * used only for the header's time labels.
	 */
	private double[] readNumericalRowValues(Sheet sheet, int rowIndex) throws Exception {
		List<Double> result = new ArrayList<Double>();
		/* scan cells */
		int colIndex = 1; /* Caution! this assumes a special cell in the top-left that will be skipped. Hence start at index 1! */
		try {
			while(true) {
				/* get the cell in this column */
				Cell cell = sheet.getCell(colIndex, rowIndex);
				/* retrieve value */
				result.add(((NumberCell)cell).getValue());
				colIndex++;
			}
		}
		catch(ClassCastException | ArrayIndexOutOfBoundsException e) {
			/* end of row reached */
		}

		int numValues = result.size();
		double[] resultArr = new double[numValues];
		for(int index = 0; index < numValues; index++) {
			resultArr[index] = result.get(index);
		}

		return resultArr;
	}

	/**
	 * Strict variant: exactly numExpectedValues numeric cells starting at startingColIndex,
	 * throwing on the first gap or text cell.
	 */
	private double[] readNumericalRowValues(Sheet sheet, int rowIndex, int startingColIndex, int numExpectedValues) throws Exception {
		double[] result = new double[numExpectedValues];
		/* scan cells in this row */
		for(int colIndex = 0; colIndex < numExpectedValues; colIndex++) {
			/* get cell */
			Cell cell = sheet.getCell(startingColIndex + colIndex, rowIndex);

			/* check cell */
			if(cell == null || !(cell instanceof NumberCell)) {
				throw new Exception(MessageFormat.format("could not get numerical value from cell at column {0}, row {1}", 
						(startingColIndex + colIndex), 
						rowIndex));
			}
			result[colIndex] = getDoubleOrNaN((NumberCell)cell);
		}
		return result;
	}

	private String readNonEmptyString(Sheet sheet, int rowIndex, int colIndex) throws Exception {
		Cell cell = sheet.getCell(colIndex, rowIndex);

		String content = cell == null ? null : cell.getContents();
		if(content == null || content.isEmpty()) {
			throw new Exception(MessageFormat.format("missing content in cell at row index {0}, column index {1}", rowIndex, colIndex));
		}

		return content;
	}

	private int readInteger(Sheet sheet, int rowIndex, int colIndex) throws Exception {
		String content = readNonEmptyString(sheet, rowIndex, colIndex);

		try {
			return Integer.parseInt(content);
		}
		catch(Exception e) {
			throw new Exception(MessageFormat.format("could not parse integer from cell content \"{0}\" at row index {1}, column index {2}", 
					content, 
					rowIndex, 
					colIndex));
		}
	}

	private Serializable[] readAllRowValues(Sheet sheet, int rowIndex, int startColIndex, int numExpectedValues) throws Exception {
		Serializable[] result = new Serializable[numExpectedValues];
		for(int colIndex = 0; colIndex < numExpectedValues; colIndex++) {
			/* get cell */
			Cell cell = sheet.getCell(startColIndex + colIndex, rowIndex);

			if(cell == null) {
				throw new Exception(MessageFormat.format("could not get value from cell at row index {0}, column index {1}", rowIndex, startColIndex + colIndex));
			}
			result[colIndex] = getDoubleOrString(cell);
		}
		return result;
	}

	/**
	 * Written numbers come back as doubles; other cells are parsed as doubles where possible, so
	 * numeric-looking text also becomes a Double.
	 */
	private Serializable getDoubleOrString(Cell cell) {
		if(cell instanceof NumberCell) {
			return getDoubleOrNaN((NumberCell)cell);
		}

		String contents = cell.getContents();
		try {
			return Double.parseDouble(contents);
		}
		catch (Exception e) {
			return contents;
		}
	}

	/**
	 * A number cell whose value cannot be read yields NaN instead of failing the row.
	 */
	private double getDoubleOrNaN(NumberCell cell) {
		try {
			return cell.getValue();
		}
		catch(IllegalStateException e) {
			return Double.NaN;
		}
	}

}
