/*
 * Rebuilds workspace frames from an .xlsx workbook. Each sheet is sorted by its name into heatmap,
 * non-heatmap or meta-data and turned into a frame. Values from the meta-data sheet are then
 * applied to the frames by position, and the frames that loaded are added to the workspace. A
 * heatmap sheet holds a header row, data rows up to a blank first cell, and an optional block of
 * averaged component rows. Small cell helpers turn cells into numbers, NaN or text and throw
 * descriptive exceptions when cells are missing.
 */
package oliver.io.workspaceio.poiexcel;

import java.io.InputStream;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oliver.io.serialhacks.LegacyClassConversion;
import oliver.io.workspaceio.ExcelWorkspaceIo;
import oliver.logic.impl.ExcelExportSettings;
import oliver.map.AveragedHeatmap;
import oliver.map.Heatmap;
import oliver.map.HeatmapRow;
import oliver.ui.HmInternalFrame;
import oliver.ui.logicdialog.ScriptEditorDialogUi;
import oliver.ui.mapeditor.HeatmapEditorUi;
import oliver.ui.workspace.HmWorkspace;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PoiExcelInput extends PoiExcelWorkspaceIoHelper {

	private static final Logger logger = LoggerFactory.getLogger(PoiExcelInput.class);	
	PoiExcelInput(ExcelExportSettings settings) {
		super(settings);
	}
	
	boolean readFromStream(InputStream is, HmWorkspace workspace) throws Exception {
		// Try-with-resources closes the workbook on both return and exception.
		try (XSSFWorkbook workbook = new XSSFWorkbook(is)) { //TODO: maybe don't use XSSFWorkbook, as this would fail with older excel files
			final int numSheets = workbook.getNumberOfSheets();
			XSSFSheet metaSheet = null;
			List<HmInternalFrame> loadedFrames = new ArrayList<>();

			for (int sheetIndex = 0; sheetIndex < numSheets; sheetIndex++) {
				XSSFSheet sheet = workbook.getSheetAt(sheetIndex);
				String sheetName = sheet.getSheetName();

				//sheets of unknown type are kept as null entries so meta-data indices still line up
				HmInternalFrame newLoadedFrame = null;
				if (sheetName.startsWith(ExcelWorkspaceIo.heatmapDataSheetPrefix)) {
					try {
						newLoadedFrame = readFrameFromSheet(HeatmapEditorUi.class, sheet, workspace);
					} catch (Exception e) {
						// Failing to read a heatmap sheet aborts the whole load, and the error is
						// wrapped with the sheet name.
						throw new Exception(MessageFormat.format("Error reading heatmap from sheet \"{0}\"", sheet.getSheetName()), e);
					}
				} else if (sheetName.startsWith(ExcelWorkspaceIo.nonHeatmapDataSheetPrefix)) {
					try { 
						// A non-heatmap sheet names its frame class in cell A1. If that sheet
						// fails, the stack trace is printed and the sheet stays a null entry.
						String strFrameType = sheet.getRow(0).getCell(0).getStringCellValue(); 
						Class frameType = getFrameClass(strFrameType); 
						newLoadedFrame = readFrameFromSheet(frameType, sheet, workspace);
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else if (sheetName.equals(ExcelWorkspaceIo.metaDataSheetName)) {
					// The meta sheet adds no entry, so it does not shift the positions of the
					// other sheets.
					metaSheet = sheet;
					continue;
				}
				loadedFrames.add(newLoadedFrame);
			}
			//parse meta data
			if (metaSheet == null) {
				throw new Exception(MessageFormat.format("missing meta-data sheet (expected to fond a sheet with name \"{0}\")",ExcelWorkspaceIo.metaDataSheetName));
			}
			final int numFrames = loadedFrames.size();
				// Every meta-data field is optional, but a field that is present needs exactly one
				// value per entry, null entries included. For example, sheets [heatmap, unknown,
				// meta] give two entries, so each field row needs two values.
				for (ExcelWorkspaceIo.MetaDataField mdf : ExcelWorkspaceIo.MetaDataField.values()) {
					List<String> metaDataVals;
					try {
						metaDataVals = getMetaDataVals(metaSheet, mdf);
					} catch (Exception e) {
						logger.warn(MessageFormat.format("Excel file missing \"{0}\" meta-data. Skipping...", mdf.name()));
						continue;
					}
					int numVals = metaDataVals.size();
					if (numVals != numFrames) {
						throw new Exception(MessageFormat.format("mismatched \"{0}\" meta-data: found {1} internal frames and {2} meta-data values", mdf.name(), numFrames, numVals));
					}
					for (int index = 0; index < numVals; index++) {
						HmInternalFrame frame = loadedFrames.get(index);
						// A null entry still uses up its value, which keeps later frames aligned.
						if (frame != null) {
							mdf.setter.setMetaData(frame, metaDataVals.get(index));
						}
					}
				}
				// Nulls are removed only after the meta-data is applied, because that step depends
				// on positions.
				loadedFrames.removeIf(frame -> frame == null);
				for (HmInternalFrame frame : loadedFrames) {
					workspace.add(frame);
				}
				// Returns false when no frame was built, for example when the workbook holds only
				// the meta sheet.
				return !loadedFrames.isEmpty();
		}
	}

	/**
	 * Converts the stored name through LegacyClassConversion, loads the class, and rejects any
	 * class that is not an HmInternalFrame subtype.
	 */
	private Class getFrameClass(String className) throws Exception {
		Class result;
		try {
			className = LegacyClassConversion.getFixedClassName(className);
			result = Class.forName(className);
		}
		catch (Exception e) {
			throw new Exception(MessageFormat.format("could not get object class for name \"{0}\"", className));
		}
		if (!HmInternalFrame.class.isAssignableFrom(result)) {
			throw new Exception(MessageFormat.format("for class name \"{0}\", for class \"{1}\", which is not a subclass of \"{2}\"", className,result,HmInternalFrame.class));
		}
		return result;
	}

	/**
	 * Finds the first row whose column-A text equals the field's enum name. It returns the texts
	 * to the right of that cell, stopping at the first absent cell.
	 */
	private List<String> getMetaDataVals(XSSFSheet metaDataSheet, ExcelWorkspaceIo.MetaDataField field) throws Exception {
		String fieldName = field.name();
		for (Row row : metaDataSheet) {
			Cell firstCell = row.getCell(0);
			if (firstCell == null) {continue;}
			// A numeric cell in column A makes getStringCellValue throw, and the caller then
			// treats the field as missing.
			if (firstCell.getStringCellValue().equals(fieldName)) {
				List<String> result = new ArrayList<>();
				// getLastCellNum is one past the last cell index, so the last step reads an absent
				// cell and stops there. For example, cells 0..3 give the values from columns 1..3.
				for (int colIndex = 1; colIndex <= row.getLastCellNum(); colIndex++) {
					Cell cell = row.getCell(colIndex);
					if (cell==null) {break;}
					result.add(cell.getStringCellValue());
				}
				return result;
			}
		}
		throw new Exception(MessageFormat.format("missing meta-data (expected a row labeled \"{0}\" in sheet \"{1}\"",fieldName,metaDataSheet.getSheetName()));
	}

	/**
	 * Chooses the frame by exact class match, so only these two types can be loaded.
	 */
	private HmInternalFrame readFrameFromSheet(Class<? extends HmInternalFrame> resultType, XSSFSheet sheet, HmWorkspace workspace) throws Exception {
		if (resultType==HeatmapEditorUi.class) {
			return new HeatmapEditorUi(readHeatmapFromSheet(sheet), workspace);
		} else if (resultType==ScriptEditorDialogUi.class) {
			//the script text is stored in the first cell of the second row
			return new ScriptEditorDialogUi(workspace) {{setScript(sheet.getRow(1).getCell(0).getStringCellValue());}};
		} else {
			// A class that passed getFrameClass can still end up here if it is neither supported
			// type.
			throw new Exception(MessageFormat.format("Cannot load unsupported frame type \"{0}\"",resultType.getName()));
		}
	}

	/**
	 * Builds a Heatmap from the sheet, turns it into an AveragedHeatmap if a component block
	 * follows, then attaches the extra rows and columns.
	 */
	private Heatmap readHeatmapFromSheet(XSSFSheet sheet) throws Exception {
		String rowLabelTemplate = null;
		double[] timeLabels = null;
		List<double[]> normalRowVals = new ArrayList<>();
		List<Serializable[]> extraRowVals = new ArrayList<>();
		Map<String,List<Serializable>> extraColumnVals = new HashMap<>();
		List<String> normalRowLabels=new ArrayList<>();
		List<String> extraRowLabels=new ArrayList<>();
		List<String> extraColumnLabels=new ArrayList<>();

		//load main heatmap from sheet
		int sheetRowIndex=0;
		// getLastRowNum is zero-based, so adding one gives the row count.
		final int numSheetRows = sheet.getLastRowNum()+1;
		while (sheetRowIndex < numSheetRows) {
			Row row = sheet.getRow(sheetRowIndex);

			Cell firstCell = getCellOrNull(sheet, sheetRowIndex, 0);

			// The first row is the header: the template in A1, numeric time labels after it, then
			// the extra column names.
			if (rowLabelTemplate == null) { //template not yet read
				if (firstCell == null) {
					throw new Exception("could not find row label template at top-left cell");
				}
				rowLabelTemplate = firstCell.getStringCellValue();
				// For example, a header of "Gene{0}", 0, 5, 10, "score" gives three time labels,
				// so extra columns start at index 4.
				timeLabels = readNumericalRowValues(row);
				
				int extraColIndex = timeLabels.length+1;
				Cell cell;
				while ((cell = row.getCell(extraColIndex)) != null) {
					String ecLabel = cell.getStringCellValue();
					extraColumnVals.put(ecLabel, new ArrayList<Serializable>());
					extraColumnLabels.add(ecLabel);
					extraColIndex++;
				}				
			} else {
				// The first blank label ends the main block and leaves sheetRowIndex on that blank
				// row.
				if (firstCell == null || firstCell.getStringCellValue() == null || firstCell.getStringCellValue().isEmpty()) {
					break; //end of heatmap has been reached.
				} 
				String label = firstCell.getStringCellValue();
				// A leading "*" marks an extra row. The star is stripped, and the row's values may
				// stay as text.
				if (label.startsWith("*")) {
					extraRowLabels.add(label.substring(1));
					extraRowVals.add(readAllRowValues(sheet, sheetRowIndex, 1,timeLabels.length));
				} else {
					normalRowLabels.add(label);
					// A plain row needs a cell for every time label, and a non-numeric cell
					// becomes NaN.
					normalRowVals.add(readNumericalRowValues(sheet, sheetRowIndex, 1,timeLabels.length));
					// Every plain row must also fill each extra column, in header order.
					for (int index=0; index < extraColumnVals.size();index++) {
						String ecLabel = extraColumnLabels.get(index);
						Cell cell = row.getCell(timeLabels.length+1+index);
						if (cell == null) {
							throw new Exception(MessageFormat.format("missing extra column value for row \"{0}\", column \"{1}\"",label,ecLabel));
						}
						extraColumnVals.get(ecLabel).add(getDoubleOrString(cell));
					}
				}
			}
			sheetRowIndex++;
		}

		String[] rowLabelsArr = normalRowLabels.toArray(new String[0]);
		double[][] valsArr = normalRowVals.toArray(new double[][]{});
		Heatmap result = new Heatmap(rowLabelTemplate, rowLabelsArr, timeLabels, valsArr);

		//read averaged component rows, if existing
		final int numResultRows = result.getRowCount();

		// This skips the blank row that ended the main block. If the loop ran to the end of the
		// sheet instead, it moves past the last row and the indicator read returns null.
		sheetRowIndex++; //get to line after last row
		Cell avgMapIndicatorCell = getCellOrNull(sheet, sheetRowIndex, 0);
		if (avgMapIndicatorCell != null) {
			if (ExcelWorkspaceIo.averagedMapIndicator.equals(avgMapIndicatorCell.getStringCellValue())) {
				// The post-increment reads the component template from column B of the indicator
				// row, then moves to the first component row.
				final String compRowLabelTemplate = getNonEmptyString(sheet, sheetRowIndex++, 1);
				@SuppressWarnings("unchecked")
				ArrayList<HeatmapRow>[] componentRows = new ArrayList[numResultRows];
				for (int resultRowIndex = 0; resultRowIndex < numResultRows; resultRowIndex++) {
					componentRows[resultRowIndex] = new ArrayList<>();
				}
				while (sheetRowIndex < numSheetRows) {
					// Column A holds the zero-based result row this component belongs to, and it
					// must lie below numResultRows. Component rows continue to the last sheet row,
					// with no terminator.
					int resultRowIndex = getInteger(sheet, sheetRowIndex, 0);
					String compRowLabel = getNonEmptyString(sheet, sheetRowIndex, 1);
					HeatmapRow hmr = new HeatmapRow(compRowLabel,compRowLabelTemplate);
					hmr.values = readNumericalRowValues(sheet, sheetRowIndex, 2, timeLabels.length);
					// Component rows get an empty extra-column map, because extra columns are read
					// only for main rows.
					hmr.extraColumnValues = new LinkedHashMap<>();
					componentRows[resultRowIndex].add(hmr);
					sheetRowIndex++;
				}
				result = new AveragedHeatmap(result, componentRows);

			}
		}

		//Now add extra rows and columns
		for (int extraRowIndex = 0; extraRowIndex < extraRowLabels.size(); extraRowIndex++) {
			// Extras are attached after any averaged wrapping, so they belong to the final result.
			result.addExtraRow(extraRowLabels.get(extraRowIndex), extraRowVals.get(extraRowIndex));
		}
		for (String ecLabel: extraColumnLabels) {
			result.addExtraColumn(ecLabel,extraColumnVals.get(ecLabel).toArray(new Serializable[]{}));
		}

		// The title is the full sheet name, prefix included.
		result.setTitle(sheet.getSheetName());

		return result;

	}

	/**
	 * Works like the numeric reader but keeps text values; exactly numExpectedValues cells from
	 * startColIndex must be present.
	 */
	private Serializable[] readAllRowValues(XSSFSheet sheet, int rowIndex, int startColIndex, int numExpectedValues) throws Exception {
		Row inputRow = sheet.getRow(rowIndex);
		Serializable[] result = new Serializable[numExpectedValues];
		for (int colIndex=0; colIndex<numExpectedValues; colIndex++) {
			Cell cell = inputRow.getCell(colIndex+startColIndex);
			if (cell == null) {
				throw new Exception(MessageFormat.format("could not get value from cell at row index {0}, column index {1}",rowIndex,colIndex+startColIndex));
			}
			result[colIndex] = getDoubleOrString(cell);
		}
		return result;
	}

	/**
	 * A missing row makes getRow return null, so the chained call fails and the method returns
	 * null.
	 */
	private Cell getCellOrNull(XSSFSheet sheet, int rowIndex, int colIndex) {
		try {
			return sheet.getRow(rowIndex).getCell(colIndex);
		} catch (Exception e) {
			//This method should swallow all exceptions, as that way we will not have to check if the row actually exists.
			return null;
		}
	}

	/**
	 * Reads header values from column 1 and stops at the first absent cell or the first cell that
	 * cannot give a number. POI throws IllegalStateException for text cells.
	 */
	private double[] readNumericalRowValues(Row inputRow) throws Exception {
		List<Double> result = new ArrayList<>();
		int colIndex = 1;
		Cell cell;
		while ((cell = inputRow.getCell(colIndex))!=null) {
			try {
				result.add(cell.getNumericCellValue());
				// The index moves on only after a successful read, so the result holds only
				// consecutive numbers.
				colIndex++;
			}
			catch (IllegalStateException e) {
				break;
			}
		}
		return result.stream().mapToDouble(val -> val).toArray();
	}

	/**
	 * Reads a fixed number of cells, throws when one is absent, and maps unreadable values to NaN.
	 */
	private double[] readNumericalRowValues(XSSFSheet sheet, int rowIndex, int startColIndex, int numExpectedValues) throws Exception {
		double[] result = new double[numExpectedValues];
		Row inputRow = sheet.getRow(rowIndex);
		for (int colIndex=0; colIndex<numExpectedValues; colIndex++) {
			Cell cell = inputRow.getCell(colIndex+startColIndex);
			if (cell == null) {
				throw new Exception(MessageFormat.format("could not get value from cell at row index {0}, column index {1}",rowIndex,colIndex+startColIndex));
			}
			result[colIndex]=getDoubleOrNaN(cell);			
		}
		return result;		
	}

	private String getNonEmptyString(XSSFSheet sheet, int rowIndex, int colIndex) throws Exception {
		Cell cell=sheet.getRow(rowIndex).getCell(colIndex);
		String result=cell==null?null:cell.getStringCellValue();
		// An absent cell and an empty text cell are both rejected.
		if (result==null || result.isEmpty()) {
			throw new Exception(MessageFormat.format("missing content in cell at row index {0}, column index {1}",rowIndex,colIndex));
		}
		return result;
	}

	private int getInteger(XSSFSheet sheet, int rowIndex, int colIndex) throws Exception {
		// Text is parsed as well as numbers; for example, "3" or 3.0 both give "3.0" here, and the
		// cast truncates 2.7 to 2.
		String content = getDoubleOrString(sheet.getRow(rowIndex).getCell(colIndex)).toString();
		try {
			return (int) Double.parseDouble(content);
		} catch (Exception e) {
			throw new Exception(MessageFormat.format(
				"could not parse integer from cell content \"{0}\" at row index {1}, column index {2}",
				content, rowIndex, colIndex)	
			);
		}
	}

	/** If datum cannot be parsed as a double, assumes result is a String. */
	private Serializable getDoubleOrString(Cell cell) {
		// Numeric-looking text becomes a Double, so "1.5" gives 1.5 and "n/a" stays text. Other
		// cell types go through the numeric path.
		if (cell.getCellType()==Cell.CELL_TYPE_STRING) {
			String str = cell.getStringCellValue();
			try {
				return Double.parseDouble(str);
			} catch (Exception e) {
				return str;
			}
		}
		else {
			return getDoubleOrNaN(cell);
		}
	}

	private double getDoubleOrNaN(Cell cell) {
		try {
			// A cell POI cannot read as a number, such as text, gives NaN.
			return cell.getNumericCellValue();
		} catch (IllegalStateException e) {
			return Double.NaN;
		}
	}

}
