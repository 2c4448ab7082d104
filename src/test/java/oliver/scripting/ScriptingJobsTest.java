/*
 * Drives a real workspace through its Scripting menu and Script Editor as a user would. Dialogs
 * are answered by a DialogAnswerer, whose recorded dialog texts are then checked, and results are
 * found as open heatmaps by title. Scripts refer to the displayed spreadsheet as sample and to the
 * workspace as GLOBAL. Tests that write files to the working directory or set a system property
 * undo this in finally blocks.
 */
package oliver.scripting;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import oliver.DialogAnswerer;
import oliver.Fixtures;
import oliver.map.Heatmap;
import oliver.ui.HmInternalFrame;
import oliver.ui.logicdialog.SaResultDialogUi;
import oliver.ui.logicdialog.ScriptEditorDialogUi;
import oliver.ui.workspace.HmWorkspace;

class ScriptingJobsTest {

	private static JMenuBar bar(HmWorkspace ws) {
		return SwingUtilities.getRootPane(ws.getContentPane()).getJMenuBar();
	}

	/** opens a Script Editor from the Scripting menu and returns it */
	private static ScriptEditorDialogUi openEditor(HmWorkspace ws) {
		// Comparing the editor frames before and after the click picks out the newly opened editor
		// even when others are already open. Exactly one must appear.
		List<HmInternalFrame> before = ws.getOpenInternalFrames(ScriptEditorDialogUi.class);
		Fixtures.click(bar(ws), "Scripting", "Script Editor...");
		List<HmInternalFrame> after = ws.getOpenInternalFrames(ScriptEditorDialogUi.class);
		after.removeAll(before);
		assertEquals(1, after.size());
		return (ScriptEditorDialogUi) after.get(0);
	}

	/** puts the script into the editor and presses its "run" button; returns the dialogs seen */
	private static List<String> run(ScriptEditorDialogUi editor, String script) {
		editor.setScript(script);
		// "OK" answers error dialogs so the run does not block. seen() is read before close stops
		// the answering thread, and an empty list means no dialog appeared.
		try (DialogAnswerer a = DialogAnswerer.answering("OK")) {
			Fixtures.button(editor.getContentPane(), "run").doClick();
			return a.seen();
		}
	}

	private static Heatmap shown(HmWorkspace ws, String title) {
		for (Heatmap hm : ws.getOpenHeatmaps()) {
			if (title.equals(hm.getTitle())) {
				return hm;
			}
		}
		// Lists the open titles in the failure message to make a wrong title easy to spot.
		throw new AssertionError("no editor for \"" + title + "\" among " + titles(ws));
	}

	private static List<String> titles(HmWorkspace ws) {
		List<String> result = new ArrayList<>();
		ws.getOpenHeatmaps().forEach(hm -> result.add(hm.getTitle()));
		return result;
	}

	@Test
	void scriptEditorRunsAScriptAgainstTheBoundNames() throws Exception {
		HmWorkspace ws = new HmWorkspace();
		Fixtures.display(ws, Fixtures.heatmap());
		ScriptEditorDialogUi editor = openEditor(ws);
		// The array holds four bound names, so its length makes the title "4 cols". Columns 0 to 2
		// give a 2-column submap.
		String script = "GLOBAL.display(new SubmapBuilder(sample).getSubmapByColumns(0, 2, [FoldChange, Entire_Map, Heatmap, CustomLut].length + ' cols'))";
		assertEquals(List.of(), run(editor, script));
		assertEquals(2, shown(ws, "4 cols").numColumns);

		List<String> seen = run(editor, "GLOBAL.display(noSuchName)");
		assertEquals(1, seen.size());
		assertTrue(seen.get(0).contains("Error running script"), seen.get(0));
	}

	@Test
	void scriptTextIsImportedExportedAndBroughtBackFromHistory(@TempDir Path dir) throws Exception {
		HmWorkspace ws = new HmWorkspace();
		ScriptEditorDialogUi editor = openEditor(ws);
		// Each run is added to the history that the second editor imports, joined by line breaks.
		run(editor, "var x = 1");
		run(editor, "x + 1");

		ScriptEditorDialogUi second = openEditor(ws);
		Fixtures.click(second.getJMenuBar(), "File", "Import Script", "From History");
		assertEquals("var x = 1\nx + 1", second.getText());

		File out = dir.resolve("out.txt").toFile();
		// With no button answers, only the file chooser is answered, with the out file.
		try (DialogAnswerer a = DialogAnswerer.answering().choosingFiles(out)) {
			Fixtures.click(second.getJMenuBar(), "File", "Export Script", "To File...");
		}
		assertEquals("var x = 1\nx + 1", Files.readString(out.toPath()));

		// The expected text shows that the byte-order mark, the blank first line and the leading
		// spaces are removed on import.
		File in = Fixtures.write(dir, "in.txt", "\uFEFF \n  GLOBAL.repaint()\nx");
		try (DialogAnswerer a = DialogAnswerer.answering().choosingFiles(in)) {
			Fixtures.click(second.getJMenuBar(), "File", "Import Script", "From File...");
		}
		assertEquals("GLOBAL.repaint()\nx", second.getText());
	}

	@Test
	void commandHistoryIsSavedAndScriptFilesRunFromTheMenu(@TempDir Path dir) throws Exception {
		HmWorkspace ws = new HmWorkspace();
		Fixtures.display(ws, Fixtures.heatmap());
		// The typed text is put into the input dialog's field before OK is pressed, so it runs as
		// a command.
		try (DialogAnswerer a = DialogAnswerer.answering("OK").typing("sample.setTitle('renamed')")) {
			Fixtures.click(bar(ws), "Scripting", "Run Command...");
		}
		File history = dir.resolve("history.txt").toFile();
		try (DialogAnswerer a = DialogAnswerer.answering().choosingFiles(history)) {
			Fixtures.click(bar(ws), "Scripting", "Export History", "To File...");
		}
		// trim keeps the check independent of whitespace around the saved command, such as a
		// trailing line break.
		assertEquals("sample.setTitle('renamed')", Files.readString(history.toPath()).trim());

		File script = Fixtures.write(dir, "s.js", "GLOBAL.display(new HeatmapAverager(sample).getAveragedMap('group'))");
		try (DialogAnswerer a = DialogAnswerer.answering("OK").choosingFiles(script)) {
			Fixtures.click(bar(ws), "Scripting", "Run Script from File...");
			// The only dialog is the file chooser, which is recorded by its title alone.
			assertEquals(List.of("Run Script"), a.seen());
		}
		// The title comes from the earlier command's rename. Averaging by group gives one row for
		// a and one for b.
		assertEquals(2, shown(ws, "renamed averaged by group").getRowCount());
		Fixtures.click(bar(ws), "Scripting", "Clear History");
		assertEquals(List.of(), ws.getScriptRunner().getHistory());
	}

	private static void zip(File zip, String... namesAndTexts) throws Exception {
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
			// The arguments come in name and text pairs; an odd count would index past the end of
			// the array.
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				zos.putNextEntry(new ZipEntry(namesAndTexts[i]));
				zos.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	@Test
	void onlineExampleLoadsItsHeatmapsLutsAndScript(@TempDir Path dir) throws Exception {
		zip(dir.resolve("phi2.zip").toFile(), "analysis.txt", "GLOBAL.display(sample)", "sample.txt", Fixtures.SPREADSHEET,
				"exampleLUT.txt", "r1\tx\n");
		zip(dir.resolve("loop_3_params.zip").toFile(), "sample.txt", Fixtures.SPREADSHEET);
		// Compared with phi2.zip, the second archive has no analysis.txt, and the third names a
		// LUT file with a path leading out of the directory.
		zip(dir.resolve("custom_LUT.zip").toFile(), "analysis.txt", "1", "../outsideLUT.txt", "r1\tx\n");
		// Port 0 lets the system pick a free port. The handler serves files from dir by the last
		// path segment, and for a missing file sends 404 with no body.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/DataDisplay/examples/", x -> {
			File f = dir.resolve(x.getRequestURI().getPath().replaceFirst(".*/", "")).toFile();
			x.sendResponseHeaders(f.isFile() ? 200 : 404, f.isFile() ? f.length() : -1);
			if (f.isFile()) {
				Files.copy(f.toPath(), x.getResponseBody());
			}
			x.close();
		});
		server.start();
		File lut = new File("exampleLUT.txt");
		// Removes any older copy in the working directory, so the later check reads the file the
		// example writes.
		lut.delete();
		// Points example downloads at the local server.
		System.setProperty("oliver.examplesBaseUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		try (DialogAnswerer a = DialogAnswerer.answering("OK")) {
			HmWorkspace ws = new HmWorkspace();
			Fixtures.click(bar(ws), "Scripting", "Online Examples (javascript)", "Phi2 processing");
			assertEquals(List.of(), a.seen());
			assertEquals(6, shown(ws, "sample.txt").getRowCount());
			assertEquals("r1\tx\n", Files.readString(lut.toPath()));
			List<HmInternalFrame> editors = ws.getOpenInternalFrames(ScriptEditorDialogUi.class);
			assertEquals("GLOBAL.display(sample)", ((ScriptEditorDialogUi) editors.get(0)).getText());

			for (String title : new String[] {"compute LEF", "processing 3 params", "extra column and splitting from custom LUT"}) {
				Fixtures.click(bar(ws), "Scripting", "Online Examples (javascript)", title);
			}
			List<String> seen = a.seen();
			assertEquals(3, seen.size(), seen.toString());
			// The "compute LEF" archive is never written, so its download fails and the first
			// dialog reports it.
			assertTrue(seen.get(0).contains("Error loading online example \"compute LEF\""), seen.get(0));
			assertTrue(seen.get(1).contains("Example is not set up properly"), seen.get(1));
			assertTrue(seen.get(2).contains("outside of the working directory"), seen.get(2));
			// The LUT whose path leads outside the working directory must not have been written.
			assertFalse(new File("../outsideLUT.txt").exists());
			assertEquals(2, ws.getOpenInternalFrames(ScriptEditorDialogUi.class).size());
		} finally {
			// Runs even when an assertion fails, so the property, server and LUT file do not leak
			// into other tests.
			System.clearProperty("oliver.examplesBaseUrl");
			server.stop(0);
			lut.delete();
		}
	}

	@Test
	void analysisPipelineRunsAsAScript() throws Exception {
		HmWorkspace ws = new HmWorkspace();
		Fixtures.display(ws, Fixtures.heatmap());
		// The script names the LUTs by relative path, so they go in the working directory and are
		// deleted in the finally block. Every row's reference is r1.
		Files.writeString(Path.of("pipeRefLUT.txt"), "r1\tr1\nr2\tr1\nr3\tr1\nr4\tr1\nr5\tr1\nr6\tr1\n");
		Files.writeString(Path.of("pipeGroupLUT.txt"), "r1\tlow\nr2\tlow\nr4\thigh\n");
		String script = String.join("\n",
				"var avg = new HeatmapAverager(sample).getAveragedMap('group');",
				"var rt = new ReferenceTable(sample, new CustomLut('pipeRefLUT.txt'));",
				"rt.setReferenceType(ReferenceTable.ReferenceType.CustomLUT);",
				"var norm = new HeatmapNormalizer(sample).buildNormalizedMap(FoldChange, rt);",
				"norm.setTitle('norm');",
				"new ExtraColumnAdder(sample).addExtraColumn(new CustomLut('pipeGroupLUT.txt'), 'level');",
				"var sb = new SubmapBuilder(sample);",
				"sb.setIncludeReferencesInSubmaps(false);",
				"var subs = sb.getSubmaps(new CustomLut('pipeGroupLUT.txt'));",
				"var byGroup = new SubmapBuilder(sample);",
				"byGroup.setIncludeReferencesInSubmaps(false);",
				"GLOBAL.display(avg, norm);",
				"GLOBAL.display(subs);",
				"GLOBAL.display(byGroup.getSubmapsByExtraColumn('group'));",
				"GLOBAL.display(new SignificanceAnalysis(sample, norm).getAnalysisResult_PercentileThreshold(",
				"    Absolute, Entire_Map, Gradient, false, false, 10, 1));");
		try {
			assertEquals(List.of(), run(openEditor(ws), script));
		} finally {
			Files.delete(Path.of("pipeRefLUT.txt"));
			Files.delete(Path.of("pipeGroupLUT.txt"));
		}
		assertEquals(2, shown(ws, "sample.txt averaged by group").getRowCount());
		Heatmap norm = shown(ws, "norm");
		// Row r2 (2, 3, 4, 5) against r1 (1, 2, 3, 4) gives (2 - 1) / 1 = 1, 0.5, 1/3 and 1/4.
		assertArrayEquals(new double[] {1, 0.5, 1 / 3.0, 0.25}, norm.getValueMatrix()[1], 1e-9);
		// The level column was added to the displayed sample itself. Rows r3, r5 and r6 have no
		// LUT entry and stay null.
		assertArrayEquals(new Object[] {"low", "low", null, "high", null, null},
				shown(ws, "sample.txt").getExtraColumnValues("level"));
		// The group LUT puts r1 and r2 in "low" and r4 in "high". The group column splits the rows
		// into a (r1, r3, r5) and b (r2, r4, r6).
		assertEquals(2, shown(ws, "low - submap of sample.txt").getRowCount());
		assertEquals(1, shown(ws, "high - submap of sample.txt").getRowCount());
		assertEquals(3, shown(ws, "a - submap of sample.txt").getRowCount());
		assertEquals(3, shown(ws, "b - submap of sample.txt").getRowCount());
		assertEquals(1, ws.getOpenInternalFrames(SaResultDialogUi.class).size());
	}

	@Test
	void scriptSavesAndChangesAHeatmap(@TempDir Path dir) throws Exception {
		HmWorkspace ws = new HmWorkspace();
		Fixtures.display(ws, Fixtures.heatmap());
		// Forward slashes keep the path valid inside the script's quoted string, where a backslash
		// would start an escape.
		String out = dir.resolve("saved.txt").toString().replace("\\", "/");
		assertEquals(List.of(), run(openEditor(ws),
				"sample.deleteRows([0, 1]); sample.saveSpreadsheet('" + out + "'); GLOBAL.updateDisplays()"));
		Heatmap saved = ws.loadHeatmapFromPath(out);
		assertEquals(4, saved.getRowCount());
		// Rows r1 and r2 were deleted, so the saved first row is r3.
		assertArrayEquals(new double[] {3, 4, 5, 6}, saved.getValueMatrix()[0]);
		// The displayed heatmap was changed in place, not copied.
		assertEquals(4, ws.getOpenHeatmaps().get(0).getRowCount());
	}
}
