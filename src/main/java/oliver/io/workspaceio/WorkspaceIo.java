/*
 * Chooses a workspace format by file extension and runs the matching implementation's read or
 * write over a file stream. The implementations sit in one fixed array that is searched in order,
 * so the first one claiming an extension handles it. Before saving, HMS asks the user to confirm,
 * and a spreadsheet format is first given the global export settings.
 */
package oliver.io.workspaceio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JOptionPane;

import oliver.io.workspaceio.jexcel.JExcelWorkspaceIo;
import oliver.io.workspaceio.poiexcel.PoiExcelWorkspaceIo;
import oliver.logic.impl.ExcelExportSettings;
import oliver.ui.workspace.HmWorkspace;

public abstract class WorkspaceIo {

	/**
	 * The order here is the lookup order, and getSupportedFiletypes reports an entry's index if
	 * that entry is null.
	 */
	private static final WorkspaceIo[] implementations = new WorkspaceIo[] {
			JExcelWorkspaceIo.getInstance(),
			PoiExcelWorkspaceIo.getInstance(),
			HmsWorkspaceIo.getInstance()
	};

	public static boolean saveToFile(HmWorkspace workspace, File outputFile) throws Exception {
		WorkspaceIo impl = getImplementationForFiletype(outputFile);
		if(impl instanceof HmsWorkspaceIo) {

			int result = JOptionPane.showConfirmDialog(
					workspace.getContentPane(),
					String.join(
							"\n",
							"Are you sure? The HMS format is no longer being developed",
							" so it is missing some recent features (e.g. saving scripts and minimized windows).",
							"It is recommended that you use the xlsx format instead."
					),
					"Warning",
					JOptionPane.YES_NO_CANCEL_OPTION
			);

			// Only Yes continues, since YES_OPTION and OK_OPTION share the value 0; No, Cancel or
			// closing the dialog returns false and writes nothing.
			if(result != JOptionPane.OK_OPTION) {
				// cancelled
				return false;
			}

		}

		if(impl instanceof ExcelWorkspaceIo) {
			ExcelWorkspaceIo excelImpl = (ExcelWorkspaceIo) impl;
			excelImpl.applySettings(ExcelExportSettings.getInstance());
		}

		// The output file is created or truncated here, and it is closed even if writing throws.
		try(FileOutputStream fos = new FileOutputStream(outputFile)) {
			impl.impl_writeToStream(workspace, fos);
		}

		// success
		return true;
	}

	public static boolean loadFromFile(File inputFile, HmWorkspace workspace) throws Exception {
		WorkspaceIo impl = getImplementationForFiletype(inputFile);
		try(FileInputStream fis = new FileInputStream(inputFile)) {
			// Returns the implementation's result; for HMS that is whether any heatmap was loaded.
			return impl.impl_readFromStream(fis, workspace);
		}
	}

	public static Set<String> getSupportedFiletypes() {
		Set<String> result = new HashSet<>();
		for(int i = 0; i < implementations.length; i++) {
			WorkspaceIo imp = implementations[i];
			// Thrown as an Error rather than an Exception, so callers catching Exception do not
			// intercept it.
			if(imp == null) throw new Error(MessageFormat.format("implementation at index {0} was null", i));
			result.addAll(imp.impl_getSupportedFiletypes());
		}
		return result;
	}

	public abstract Set<String> impl_getSupportedFiletypes();

	public abstract void impl_writeToStream(HmWorkspace workspace, OutputStream os) throws Exception;

	public abstract boolean impl_readFromStream(InputStream is, HmWorkspace workspace) throws Exception;

	private static WorkspaceIo getImplementationForFiletype(File file) throws Exception {
		// The extension is the text after the last dot, lower-cased, so "Data.XLSX" gives "xlsx";
		// a name with no dot yields the whole name, because lastIndexOf returns -1 and substring
		// then starts at 0.
		String filename = file.getName().toLowerCase();
		String filetype = filename.substring(filename.lastIndexOf(".") + 1);
		for(WorkspaceIo impl : implementations) {
			if(impl.impl_getSupportedFiletypes().contains(filetype)) {
				return impl;
			}
		}
		throw new Exception(MessageFormat.format("Unsupported filetype \"{0}\"", filetype));
	}

	public static WorkspaceIo[] getImplementations() {
		// Callers get a copy of the array, so they cannot reorder or replace entries, though the
		// implementations themselves are shared.
		return implementations.clone();
	}

}
