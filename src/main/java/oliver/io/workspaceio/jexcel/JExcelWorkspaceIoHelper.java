/*
 * Base class for the .xls helpers, holding the export settings given at construction.
 */
package oliver.io.workspaceio.jexcel;

import oliver.logic.impl.ExcelExportSettings;

class JExcelWorkspaceIoHelper {
	protected final ExcelExportSettings settings;
	JExcelWorkspaceIoHelper(ExcelExportSettings settings) {
		this.settings = settings;
	}
}
