/*
 * Checks a new workspace's menu bar and script runner, that a heatmap loaded by path is shown
 * under its file name, and that starting main with the headless argument opens a local listening
 * socket.
 */
package oliver.ui.workspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuBar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oliver.Fixtures;
import oliver.map.Heatmap;
import oliver.ui.mapeditor.HeatmapEditorUi;

class HmWorkspaceStartTest {

	@Test
	void workspaceStartsWithItsMenusAndShowsALoadedHeatmap(@TempDir Path dir) throws Exception {
		HmWorkspace ws = new HmWorkspace();
		JMenuBar bar = ws.frame.getJMenuBar();
		List<String> menus = new ArrayList<>();
		for (int i = 0; i < bar.getMenuCount(); i++) {
			menus.add(bar.getMenu(i).getText());
		}
		assertEquals(List.of("File", "Tools", "View", "Help", "Scripting"), menus);
		// The result is read through Number so the check holds whether the engine returns an
		// integer or a floating value.
		assertEquals(2, ((Number) ws.getScriptRunner().runCommand("1+1")).intValue());

		File file = Fixtures.write(dir, "sample.txt", Fixtures.SPREADSHEET);
		Heatmap hm = ws.loadHeatmapFromPath(file.getPath());
		HeatmapEditorUi ui = Fixtures.display(ws, hm);
		assertEquals("sample.txt", ui.getTitle());
		assertEquals(6, ui.getHeatmap().getRowCount());
		assertEquals(List.of(ui), ws.getOpenHeatmapUIs());
	}

	@Test
	void headlessStartListensForPython() throws Exception {
		HmWorkspace.main(new String[] {"headless"});
		// Connecting without an error is the check; try-with-resources closes the socket.
		try (Socket s = new Socket("127.0.0.1", 25333)) {
			assertTrue(s.isConnected());
		}
	}
}
