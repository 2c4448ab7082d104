package oliver.logic.impl;

import oliver.logic.Logic;

/**
 * Settings for writing workspaces to Excel files. Nothing edits them yet, so the defaults apply.
 */
public class ExcelExportSettings extends Logic {

	/**
	 * Created eagerly, so getInstance needs no locking.
	 */
	private static final ExcelExportSettings instance = new ExcelExportSettings();

	public static ExcelExportSettings getInstance() {
		return instance;
	}

	private ExcelExportSettings() {
	}

	/**
	 * Off by default: the xls writer cannot colour NaN cells (JExcelOutput.pickColor gives null
	 * for them), and colouring adds up to 256 cell styles per heatmap.
	 */
	private boolean coloredCells = false;

	/**
	 * PoiExcelOutput reads this to decide whether numeric cells get fill styles.
	 */
	public boolean getColoredCells() {
		return coloredCells;
	}

}
