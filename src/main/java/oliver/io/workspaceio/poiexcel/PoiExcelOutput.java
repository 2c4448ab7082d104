package oliver.io.workspaceio.poiexcel;

import java.io.OutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oliver.color.ColorMapping;
import oliver.io.workspaceio.ExcelWorkspaceIo;
import oliver.logic.impl.ExcelExportSettings;
import oliver.map.AveragedHeatmap;
import oliver.map.Heatmap;
import oliver.map.HeatmapRow;
import oliver.statistics.BasicStats;
import oliver.ui.HmInternalFrame;
import oliver.ui.logicdialog.ScriptEditorDialogUi;
import oliver.ui.mapeditor.HeatmapEditorUi;
import oliver.ui.workspace.HmWorkspace;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Writes a workspace as an xlsx workbook in the layout PoiExcelInput reads back: one sheet per
 * frame, then the meta-data sheet. Every text goes into a string cell, as the reader calls
 * getStringCellValue on them.
 */
class PoiExcelOutput extends PoiExcelWorkspaceIoHelper {

	PoiExcelOutput(ExcelExportSettings settings) {
		super(settings);
	}

	void writeToStream(HmWorkspace workspace, OutputStream os) throws Exception {
		// The workbook is closed after writing; os is not closed here.
		try (XSSFWorkbook workbook = new XSSFWorkbook()) {
			List<HmInternalFrame> openFrames = workspace.getAllInternalFrames();
			int frameIndex = 0;
			for (HmInternalFrame frame : openFrames) {
				String prefix = frame instanceof HeatmapEditorUi
						? ExcelWorkspaceIo.heatmapDataSheetPrefix
						: ExcelWorkspaceIo.nonHeatmapDataSheetPrefix;
				// The frame index keeps names of frames with equal titles distinct.
				XSSFSheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(prefix + (frameIndex++) + "_" + frame.getTitle()));
				if (frame instanceof HeatmapEditorUi) {
					writeHeatmapToSheet(((HeatmapEditorUi) frame).getHeatmap(), sheet, workbook);
				} else if (frame instanceof ScriptEditorDialogUi) {
					// A script sheet holds the class name in A1 and the whole script text in A2.
					sheet.createRow(0).createCell(0).setCellValue(ScriptEditorDialogUi.class.getName());
					sheet.createRow(1).createCell(0).setCellValue(((ScriptEditorDialogUi) frame).getText());
				}
			}
			// One row per field: its name, then one value per frame in sheet order.
			XSSFSheet metaSheet = workbook.createSheet(ExcelWorkspaceIo.metaDataSheetName);
			int rowIndex = 0;
			// Rows follow the enum's declaration order.
			for (ExcelWorkspaceIo.MetaDataField mdf : ExcelWorkspaceIo.MetaDataField.values()) {
				Row row = metaSheet.createRow(rowIndex++);
				int colIndex = 0;
				row.createCell(colIndex++).setCellValue(mdf.name());
				for (HmInternalFrame frame : openFrames) {
					// Column i+1 holds the value of the i-th frame, the same order in which the
					// sheets were created.
					row.createCell(colIndex++).setCellValue(mdf.getter.getMetaData(frame));
				}
			}
			// Written only after the meta-data sheet exists, so that sheet comes last.
			workbook.write(os);
		}
	}

	/**
	 * Row 0: template, numeric times, then extra-column labels with no gap. Then normal rows, "*"
	 * extra rows, one empty row and, for an AveragedHeatmap, the component section.
	 */
	private void writeHeatmapToSheet(Heatmap heatmap, XSSFSheet sheet, XSSFWorkbook workbook) {
		// null means no colouring; writeValues then leaves the default style.
		TreeMap<Double, CellStyle> colors = settings.getColoredCells() ? buildReducedColors(heatmap, workbook) : null;
		List<String> extraColumnLabels = heatmap.getExtraColumnLabels();
		double[] timeLabels = heatmap.getTimeLabels();

		Row header = sheet.createRow(0);
		header.createCell(0).setCellValue(heatmap.getRowLabelTemplate());
		// Times go to columns 1..n. With 3 times, the extra-column labels start at column 4.
		for (int colIndex = 0; colIndex < timeLabels.length; colIndex++) {
			header.createCell(colIndex + 1).setCellValue(timeLabels[colIndex]);
		}
		int ecColIndex = timeLabels.length + 1;
		for (String ecLabel : extraColumnLabels) {
			header.createCell(ecColIndex++).setCellValue(ecLabel);
		}

		String[] allRowLabels = heatmap.getRowLabels(true);
		// Map row i goes to sheet row i+1, below the header.
		int sheetRowIndex = 1;
		for (int mapRowIndex = 0; mapRowIndex < allRowLabels.length; mapRowIndex++) {
			Row row = sheet.createRow(sheetRowIndex++);
			row.createCell(0).setCellValue(allRowLabels[mapRowIndex]);
			HeatmapRow hmr = heatmap.getRow(mapRowIndex);
			int colIndex = writeValues(row, 1, hmr.values, colors);
			// a cell for every extra column, so null is written as "null"
			for (String ecLabel : extraColumnLabels) {
				row.createCell(colIndex++).setCellValue(String.valueOf(hmr.extraColumnValues.get(ecLabel)));
			}
		}

		for (String erLabel : heatmap.getExtraRowLabels()) {
			if (heatmap.isDefaultExtraRow(erLabel)) {
				continue;
			}
			// Extra rows follow the normal rows directly, with values from column 1 like the
			// times.
			Row row = sheet.createRow(sheetRowIndex++);
			row.createCell(0).setCellValue("*" + erLabel);
			Serializable[] values = heatmap.getExtraRowValues(erLabel);
			for (int valIndex = 0; valIndex < values.length; valIndex++) {
				// Doubles stay numeric; other values become text, and null becomes "null".
				if (values[valIndex] instanceof Double) {
					row.createCell(valIndex + 1).setCellValue((Double) values[valIndex]);
				} else {
					row.createCell(valIndex + 1).setCellValue(String.valueOf(values[valIndex]));
				}
			}
		}

		if (heatmap instanceof AveragedHeatmap) {
			// skip the empty row that ends the heatmap block; every row after the indicator is a
			// component row
			sheetRowIndex++;
			// Column 0 holds the marker, column 1 the row label template of the first component
			// map.
			Row indicator = sheet.createRow(sheetRowIndex++);
			indicator.createCell(0).setCellValue(ExcelWorkspaceIo.averagedMapIndicator);
			indicator.createCell(1).setCellValue(((AveragedHeatmap.AveragedHeatmapRow) heatmap.getRow(0)).originals.get(0).getRowLabelTemplate());
			for (int mapRowIndex = 0; mapRowIndex < allRowLabels.length; mapRowIndex++) {
				for (HeatmapRow compRow : ((AveragedHeatmap.AveragedHeatmapRow) heatmap.getRow(mapRowIndex)).originals) {
					Row row = sheet.createRow(sheetRowIndex++);
					// Component rows hold the averaged row's index as a number, the label, then
					// values from column 2.
					row.createCell(0).setCellValue(mapRowIndex);
					row.createCell(1).setCellValue(compRow.getLabel(true));
					writeValues(row, 2, compRow.values, colors);
				}
			}
		}
	}

	/** Writes numeric cells from startColIndex and returns the next free column. */
	private int writeValues(Row row, int startColIndex, double[] values, TreeMap<Double, CellStyle> colors) {
		int colIndex = startColIndex;
		for (double value : values) {
			Cell cell = row.createCell(colIndex++);
			cell.setCellValue(value);
			// NaN cells get no style and keep the default fill.
			if (colors != null && !Double.isNaN(value)) {
				cell.setCellStyle(pickColor(colors, value));
			}
		}
		return colIndex;
	}

	/**
	 * Builds up to colorResolution fill styles evenly spaced from the finite matrix minimum to
	 * maximum, keyed by value. XSSF takes exact RGB, so no palette snapping is needed.
	 */
	private TreeMap<Double, CellStyle> buildReducedColors(Heatmap hm, XSSFWorkbook workbook) {
		ColorMapping colorMap = hm.getColorMapping();
		double[][] values = hm.getValueMatrix();
		double min = BasicStats.getMin(values), max = BasicStats.getMax(values);
		// Keys are min + step*i for i below colorResolution, so max itself is never a key. If
		// colorResolution were 5, then 0 to 10 gives keys 0, 2, 4, 6, 8, and 10 takes the style of
		// 8.
		double step = (max - min) / ExcelWorkspaceIo.colorResolution;
		TreeMap<Double, CellStyle> result = new TreeMap<>();
		for (int colorIndex = 0; colorIndex < ExcelWorkspaceIo.colorResolution; colorIndex++) {
			// equal values give one key, and so one style
			result.computeIfAbsent(min + step * colorIndex, val -> {
				XSSFCellStyle style = workbook.createCellStyle();
				style.setFillForegroundColor(new XSSFColor(colorMap.getColor(val)));
				style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				return style;
			});
		}
		return result;
	}

	/** The style whose key is nearest to value. */
	private CellStyle pickColor(TreeMap<Double, CellStyle> colors, double value) {
		Map.Entry<Double, CellStyle> below = colors.floorEntry(value);
		Map.Entry<Double, CellStyle> above = colors.ceilingEntry(value);
		// Values below the lowest key take the lowest style; values above the highest take the
		// highest.
		if (below == null) return above.getValue();
		if (above == null) return below.getValue();
		// A value exactly midway between two keys takes the lower style.
		return value - below.getKey() <= above.getKey() - value ? below.getValue() : above.getValue();
	}

}
