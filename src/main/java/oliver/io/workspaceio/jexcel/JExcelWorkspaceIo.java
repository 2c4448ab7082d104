/*
 * Reads and writes workspaces in the legacy .xls format by implementing the stream hooks inherited
 * from ExcelWorkspaceIo. Each write goes to a new JExcelOutput and each read to a new JExcelInput,
 * both built from the inherited settings. getInstance hands out one lazily created instance.
 */
package oliver.io.workspaceio.jexcel;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import oliver.io.workspaceio.ExcelWorkspaceIo;
import oliver.ui.workspace.HmWorkspace;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JExcelWorkspaceIo extends ExcelWorkspaceIo {
	private static final Logger logger = LoggerFactory.getLogger(JExcelWorkspaceIo.class);

	private static JExcelWorkspaceIo instance = null;

	/**
	 * Creates the instance on first call and returns that same object afterwards.
	 */
	public static JExcelWorkspaceIo getInstance() {
		if (instance == null) {
			instance = new JExcelWorkspaceIo();
		}
		return instance;
	}

	private JExcelWorkspaceIo() {
	}

	@Override
	public Set<String> impl_getSupportedFiletypes() {
		// Only the "xls" extension is claimed, and a new set is built on each call.
		return new HashSet<>(Arrays.asList("xls" ));
	}

	@Override
	public void impl_writeToStream(HmWorkspace workspace, OutputStream os) throws Exception {
		// The settings must be applied before writing; otherwise this stops with an Error before
		// any output is made.
		if (settings == null) {
			throw new Error("Settings not initalized! You must call applySettings() before impl_writeToSTream()");
		}
		new JExcelOutput(settings).writeToStream(workspace, os);
	}

	@Override
	public boolean impl_readFromStream(InputStream is, HmWorkspace workspace) throws Exception {
		return new JExcelInput(settings).readFromStream(is, workspace);
	}

	
}
