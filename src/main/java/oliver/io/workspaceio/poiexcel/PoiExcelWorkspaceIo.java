package oliver.io.workspaceio.poiexcel;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import oliver.io.workspaceio.ExcelWorkspaceIo;
import oliver.ui.workspace.HmWorkspace;

/**
 * Adapter that routes xlsx workspace reads and writes through PoiExcelInput and PoiExcelOutput,
 * handing each the settings applied to this instance.
 */
public class PoiExcelWorkspaceIo extends ExcelWorkspaceIo {

	private static PoiExcelWorkspaceIo instance = null;

	/**
	 * One shared instance, created on the first call.
	 */
	public static PoiExcelWorkspaceIo getInstance() {
		if (instance == null) {
			instance = new PoiExcelWorkspaceIo();
		}
		return instance;
	}

	private PoiExcelWorkspaceIo() {
	}

	@Override
	public Set<String> impl_getSupportedFiletypes() {
		// Extension without the dot.
		return new HashSet<>(Arrays.asList("xlsx"));
	}

	@Override
	public void impl_writeToStream(HmWorkspace workspace, OutputStream os) throws Exception {
		// Writing needs settings; reading passes them on even when they are null.
		if (settings == null) {
			throw new Error("Settings not initalized! You must call applySettings() before impl_writeToStream()");
		}
		// A new helper is made per call, so each write uses the settings as they are at that
		// moment.
		new PoiExcelOutput(settings).writeToStream(workspace, os);
	}

	@Override
	public boolean impl_readFromStream(InputStream is, HmWorkspace workspace) throws Exception {
		// The reader's result is returned unchanged; settings may be null here.
		return new PoiExcelInput(settings).readFromStream(is, workspace);
	}

}
