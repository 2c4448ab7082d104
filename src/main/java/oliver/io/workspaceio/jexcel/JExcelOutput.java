/*
 * Writes every internal frame of a workspace into a JExcel workbook, one sheet per frame in
 * workspace order, then one final meta-data sheet. writeToStream names each sheet and hands the
 * frame to writeFrameToSheet. Heat maps are written as a header row, one row per map row, starred
 * extra rows and, for averaged maps, a section of component rows. When the export settings ask for
 * colored cells, buildReducedColors maps a fixed number of evenly spaced values to solid palette
 * fills, and pickColor gives each value the fill of its nearest step.
 */
package oliver.io.workspaceio.jexcel;

import java.awt.Color;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jxl.Workbook;
import jxl.format.CellFormat;
import jxl.format.Colour;
import jxl.format.Pattern;
import jxl.format.RGB;
import jxl.write.Label;
import jxl.write.WritableCell;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import oliver.color.ColorMapping;
import oliver.io.workspaceio.ExcelWorkspaceIo;
import oliver.logic.impl.ExcelExportSettings;
import oliver.map.AveragedHeatmap;
import oliver.map.Heatmap;
import oliver.map.HeatmapRow;
import oliver.ui.HmInternalFrame;
import oliver.ui.logicdialog.ScriptEditorDialogUi;
import oliver.ui.mapeditor.HeatmapEditorUi;
import oliver.ui.workspace.HmWorkspace;

import org.apache.poi.ss.util.WorkbookUtil;

class JExcelOutput extends JExcelWorkspaceIoHelper{

	JExcelOutput(ExcelExportSettings settings) {
		super(settings);
	}

	/**
	 * Sheets are created in the same order as getAllInternalFrames returns the frames, and
	 * appendMetaData uses that order too, so meta-data column i belongs to sheet i. The meta-data
	 * sheet is created last.
	 */
	void writeToStream(HmWorkspace workspace, OutputStream os) throws Exception{
		WritableWorkbook workbook = Workbook.createWorkbook(os);

		int sheetIndex = 0;

		/* get frames to be added */
		List<HmInternalFrame> openFrames = workspace.getAllInternalFrames();

		/* prepare sheet creation */
		int frameIndex = 0;
		/* create sheets for frames */
		for (HmInternalFrame frame : openFrames){
			String fullTitle = frame.getTitle();
			String prefix;
			if(frame instanceof HeatmapEditorUi) {
				prefix = ExcelWorkspaceIo.heatmapDataSheetPrefix;
			}
			else {
				prefix = ExcelWorkspaceIo.nonHeatmapDataSheetPrefix;
			}
			// The prefix tells JExcelInput how to load the sheet, and the running frame index
			// keeps names distinct when titles repeat. The index comes before the title, so when
			// POI shortens the name to fit, only the title is cut.
			String sheetTitle = WorkbookUtil.createSafeSheetName(prefix + (frameIndex++) + "_" + fullTitle);
			WritableSheet sheet = workbook.createSheet(sheetTitle, sheetIndex++);
			writeFrameToSheet(frame, sheet, workbook);
		}

		/* create sheet with meta-data */
		WritableSheet metaSheet = workbook.createSheet(ExcelWorkspaceIo.metaDataSheetName, sheetIndex++);
		appendMetaData(metaSheet, openFrames);

		// write() must come before close(), because cells added to a WritableWorkbook only reach
		// the stream when write() runs.
		workbook.write();
		workbook.close();
	}

	/**
	 * Writes one row per MetaDataField: the field name in column 0, then one value per frame from
	 * column 1 on. JExcelInput finds each row by that name and needs exactly one value per frame
	 * sheet.
	 */
	private void appendMetaData(WritableSheet metaDataSheet, List<HmInternalFrame> openFrames) throws WriteException {
		int rowIndex = 0;
		for(ExcelWorkspaceIo.MetaDataField mdf : ExcelWorkspaceIo.MetaDataField.values()) {
			/* add row label */
			int colIndex = 0;
			metaDataSheet.addCell(new Label(colIndex++, rowIndex, mdf.name()));
			/* write all meta-data values */
			for(HmInternalFrame frame : openFrames) {
				/* write meta data */
				metaDataSheet.addCell(new Label(colIndex++, rowIndex, mdf.getter.getMetaData(frame)));
			}
			rowIndex++;
		}
	}

	/**
	 * Spreads the range of the value matrix into colorResolution steps starting at the minimum.
	 * For example, with bounds 0 and 10 and a resolution of 5, step is 2 and the keys are 0, 2, 4,
	 * 6, 8. The maximum is never a key itself and is given the color of the highest key. The
	 * TreeMap keeps the keys in ascending order, and pickColor relies on that order.
	 */
	private Map<Double, CellFormat> buildReducedColors(Heatmap hm) throws WriteException {
		ColorMapping colorMap = hm.getColorMapping();
		/* get bounds */
		double[] bounds = {Double.MAX_VALUE, -Double.MAX_VALUE};
		for(double[] row : hm.getValueMatrix()) {
			for(double value : row) {
				pushBounds(bounds, value);
			}
		}
		double step = (bounds[1] - bounds[0]) / ExcelWorkspaceIo.colorResolution;
		/* build result structure (sorted by value) */
		Map<Double, CellFormat> result = new TreeMap<Double, CellFormat>();
		for(int colorIndex = 0; colorIndex < ExcelWorkspaceIo.colorResolution; colorIndex++) {
			/* get corresponding value */
			double val = bounds[0] + step * colorIndex;
			/* get color */
			Colour colour = getNearestColour(colorMap.getColor(val));
			/* create a new cell style for this color */
			CellFormat style = getFilledCellFormat(colour);
			/* add color to result set */
			result.put(val, style);
		}
		/* done! */
		return result;
	}

	private final static Colour[] allColours = Colour.getAllColours();

	/**
	 * A linear scan over the JExcel palette by squared RGB distance. The strict comparison keeps
	 * the first colour found when two are equally close.
	 */
	private Colour getNearestColour(Color color) {
		Colour result = allColours[0];
		long minSqrDist = Long.MAX_VALUE;
		/* look for nearest color */
		for(Colour colour : allColours) {
			long sqrDist = getSquaredDistance(color, colour);
			if(sqrDist < minSqrDist) {
				minSqrDist = sqrDist;
				result = colour;
			}
		}
		return result;
	}

	private long getSquaredDistance(Color color, Colour colour) {
		/* get color values */
		RGB rgb = colour.getDefaultRGB();
		/* calculate and return distances */
		long dr = color.getRed() - rgb.getRed();
		long dg = color.getGreen() - rgb.getGreen();
		long db = color.getBlue() - rgb.getBlue();
		return dr * dr + dg * dg + db * db;
	}

	/**
	 * Each colour step gets its own format object with a solid fill.
	 */
	private CellFormat getFilledCellFormat(Colour fillCol) throws WriteException {
		WritableCellFormat result = new WritableCellFormat();
		/* set background to color */
		result.setBackground(fillCol, Pattern.SOLID);
		/* done */
		return result;
	}

	/**
	 * The two checks are independent, so the first value sets both bounds. A NaN value never
	 * changes a bound, because every comparison with NaN is false.
	 */
	private void pushBounds(double[] bounds, double value) {
		if(value < bounds[0]) {
			bounds[0] = value;
		}
		if(value > bounds[1]) {
			bounds[1] = value;
		}
	}

	/**
	 * write a frame to a sheet in the book
	 * 
	 */
	private void writeFrameToSheet(HmInternalFrame frame, WritableSheet sheet, WritableWorkbook workbook) throws Exception{
		/* check frame type */
		if(frame instanceof HeatmapEditorUi) {
			/* write heatmap to sheet */
			writeHeatmapToSheet(((HeatmapEditorUi)frame).getHeatmap(), sheet, workbook);
		}
		else if(frame instanceof ScriptEditorDialogUi){
			/* write contents of script editor to sheet */
			sheet.addCell(new Label(0, 0, ScriptEditorDialogUi.class.getName()));
			// The class name goes in A1 because JExcelInput loads it with Class.forName and reads
			// the script text back from A2. Frames of any other type leave their sheet empty but
			// still get a meta-data column.
			sheet.addCell(new Label(0, 1, ((ScriptEditorDialogUi)frame).getText()));
		}
	}

	private void writeHeatmapToSheet(Heatmap heatmap, WritableSheet sheet, WritableWorkbook workbook) throws Exception{

		/* see if we need to color the cells */
		boolean includeColors = settings.getColoredCells();

		/* build reduced set of discreet colors */
		Map<Double, CellFormat> colors = includeColors ? 
				buildReducedColors(heatmap) : 
					null;
				/* get list of extra columns */
				List<String> extraColumnLabels = heatmap.getExtraColumnLabels();

				/* prepare writing header */
				String rowLabelTemplate = heatmap.getRowLabelTemplate();
				// A1 holds the row label template. JExcelInput reads it from the first row before
				// the time labels.
				sheet.addCell(new Label(0, 0, rowLabelTemplate));
				int sheetRowIndex;

				/* write header */
				writeHeaderRowValues(sheet, heatmap.getTimeLabels(), extraColumnLabels);

				/* write rows */
				String[] allRowLabels = heatmap.getRowLabels(true);
				// Map rows start directly under the header. JExcelInput stops reading map rows at
				// the first row whose first cell is empty.
				sheetRowIndex = 1;
				for(int mapRowIndex = 0; mapRowIndex < allRowLabels.length; mapRowIndex++) {
					sheet.addCell(new Label(0, sheetRowIndex, allRowLabels[mapRowIndex]));
					writeRowValues(sheet, sheetRowIndex, 1, colors, heatmap.getRow(mapRowIndex), extraColumnLabels);
					sheetRowIndex++;
				}

				/* write extra rows */
				for(String erLabel : heatmap.getExtraRowLabels()) {

					/* check that this is not the default Row */
					if(heatmap.isDefaultExtraRow(erLabel)) {
						continue;
					}

					// The leading asterisk tells JExcelInput that this row is an extra row and not
					// a numeric map row. The reader strips the asterisk again.
					sheet.addCell(new Label(0, sheetRowIndex, "*" + erLabel));
					writeRowValues(sheet, sheetRowIndex, heatmap.getExtraRowValues(erLabel));
					sheetRowIndex++;
				}

				/* check averaged Heatmap rows */
				if(heatmap instanceof AveragedHeatmap) {

					/* need to write component rows in separate section */

					sheetRowIndex++;
					// The skipped row above stays empty, so it ends the main block when the sheet
					// is read back. The indicator goes in the row after it.
					sheet.addCell(new Label(0, sheetRowIndex, ExcelWorkspaceIo.averagedMapIndicator));

					/* get label template of component rows */
					String compRowLabelTemplate = ((AveragedHeatmap.AveragedHeatmapRow)heatmap.getRow(0)).originals.get(0).getRowLabelTemplate();
					// The template is taken from the first component of row 0, so an averaged map
					// needs at least one row with at least one component.
					sheet.addCell(new Label(1, sheetRowIndex++, compRowLabelTemplate));

					/* write component rows */
					for(int mapRowIndex = 0; mapRowIndex < allRowLabels.length; mapRowIndex++) {
						/* get all associated component rows */
						List<HeatmapRow> allCompRows = ((AveragedHeatmap.AveragedHeatmapRow)heatmap.getRow(mapRowIndex)).originals;
						for(HeatmapRow compRow : allCompRows) {
							/* store result row index */
							sheet.addCell(new jxl.write.Number(0, sheetRowIndex, mapRowIndex));
							/* write label */
							sheet.addCell(new Label(1, sheetRowIndex, compRow.getLabel(true)));
							/* write values */
							writeRowValues(sheet, sheetRowIndex, 2, colors, compRow, new ArrayList<String>());

							sheetRowIndex++;
						}
					}
				}

	}

	/**
	 * Doubles become numeric cells and every other value becomes a text cell, with null written as
	 * "null". Values always start at column 1, after the label.
	 */
	private void writeRowValues(WritableSheet sheet, int rowIndex, Serializable [] values) throws WriteException{
		for(int valIndex = 0; valIndex < values.length; valIndex++) {
			if(values[valIndex] instanceof Double) {
				sheet.addCell(new jxl.write.Number(valIndex + 1, rowIndex, (Double)values[valIndex]));
			}
			else {
				sheet.addCell(new Label(valIndex + 1, rowIndex, String.valueOf(values[valIndex])));
			}
		}
	}

	private void writeRowValues(WritableSheet sheet, int rowIndex, int startColIndex, Map<Double, CellFormat> colors, HeatmapRow hmr, List<String> extraColumnLabels) throws WriteException {
		double[] values = hmr.values;
		int colIndex;
		for(colIndex = 0; colIndex < values.length; colIndex++) {
			WritableCell writeCell = new jxl.write.Number(colIndex + startColIndex, rowIndex, values[colIndex]);
			if(colors != null) {
				writeCell.setCellFormat(pickColor(colors, values[colIndex]));
			}
			sheet.addCell(writeCell);
		}
		// The header is written so that the extra columns start right after the last value column.
		// For example, with startColIndex 1 and three values, the values fill columns 1 to 3 and
		// the extra columns start at 4. A label with no stored value is written as "null".
		colIndex++;
		/* write extra values */
		for(String ecLabel : extraColumnLabels) {
			sheet.addCell(new Label(colIndex++, rowIndex, String.valueOf(hmr.extraColumnValues.get(ecLabel))));
		}
	}

	/**
	 * Relies on the keys coming in ascending order, so the distance falls and then rises. With
	 * keys 0, 1, 2, 3 and value 1.4, the distances are 1.4, 0.4 and then 0.6. The loop stops at
	 * key 2 and returns the format for key 1.
	 */
	private CellFormat pickColor(Map<Double, CellFormat> colors, double value){
		double prevDist = Double.MAX_VALUE;
		double minDist = Double.MAX_VALUE;
		CellFormat result = null;
		for(double key : colors.keySet()) {
			double dist = Math.abs(value - key);
			if(dist < minDist) {
				result = colors.get(key);
				minDist = dist;
			}
			/* check if we have started to move away from the desired value */
			if(dist > prevDist) {
				break;
			}
			prevDist = dist;
		}
		return result;
	}

	private void writeHeaderRowValues(WritableSheet sheet, double[] values, List<String> extraColumnLabels) throws Exception{
		// The count is one label column plus the time labels plus the extra columns. For example,
		// 250 time labels and 5 extra columns make 256, which throws.
		if(1 + values.length + extraColumnLabels.size() >= 256){
			throw  new Exception(String.join("\n", 
					"Too many heatmap columns for the \"xls\" format.",
					"Excel 97 only supports up to 256 columns per sheet.",
					"Please use the \"xlsx\" format"));
		}
		int colIndex;
		for(colIndex = 0; colIndex < values.length; colIndex++) {
			sheet.addCell(new jxl.write.Number(colIndex + 1, 0, values[colIndex]));
		}
		/* append extra columns */
		for(String ecLabel : extraColumnLabels) {
			// After the loop, colIndex equals values.length, so the pre-increment puts the first
			// extra label one column after the last time label, matching writeRowValues.
			sheet.addCell(new Label(++colIndex, 0, ecLabel));
		}
	}

}
