package oliver.io.workspaceio.poiexcel;

import oliver.logic.impl.ExcelExportSettings;

/**
 * Base for the POI helpers; holds the export settings given at construction, which may be null.
 */
class PoiExcelWorkspaceIoHelper {
	/**
	 * Fixed for the helper's life; a new helper is made for each read or write.
	 */
	protected final ExcelExportSettings settings;
	PoiExcelWorkspaceIoHelper(ExcelExportSettings settings) {
		this.settings = settings;
	}
}
