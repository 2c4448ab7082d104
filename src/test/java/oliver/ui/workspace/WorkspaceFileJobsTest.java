/*
 * Drives new HmWorkspace instances through their menus and through WorkspaceIo to check loading
 * and saving. It covers tab and comma spreadsheets, transposed and multi-series sheets, .hm, .txt
 * and .csv files, zips, and whole workspaces as xlsx, xls and hms. Each test builds its own
 * workspace and answers its dialogs through a DialogAnswerer opened in a try block, so the
 * scripted answers cover only the click inside. Maps that come back are compared by title, labels,
 * value matrix and extra columns in assertSameMap. After a menu load, the helpers wait on an empty
 * invokeAndWait so that events the click queued have run before assertions look for frames.
 */
package oliver.ui.workspace;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oliver.DialogAnswerer;
import oliver.Fixtures;
import oliver.io.heatmapio.HeatmapIo;
import oliver.io.workspaceio.WorkspaceIo;
import oliver.logic.impl.HeatmapAverager;
import oliver.map.AveragedHeatmap;
import oliver.map.Heatmap;
import oliver.ui.HmInternalFrame;
import oliver.ui.logicdialog.LoadFromZipDialog;
import oliver.ui.logicdialog.ScriptEditorDialogUi;
import oliver.ui.logicdialog.SeriesSelectionDialogUi;
import oliver.ui.mapeditor.HeatmapEditorUi;

/** F1–F4, F6–F10: loading heatmaps and saving and loading them and whole workspaces. */
class WorkspaceFileJobsTest {

	/**
	 * JUnit injects a fresh temporary directory for each test, so tests can reuse file names such
	 * as ws.hms without clashing.
	 */
	@TempDir
	Path dir;

	/** @return the titles of the open heatmaps, sorted, as frame order follows the focus */
	private static List<String> titles(HmWorkspace ws) {
		List<String> result = new ArrayList<>();
		for (Heatmap hm : ws.getOpenHeatmaps()) {
			result.add(hm.getTitle());
		}
		// A null comparator sorts by the strings' natural order, so opening tabs.txt then
		// commas.csv still gives ["commas.csv", "tabs.txt"], matching the List.of literals.
		result.sort(null);
		return result;
	}

	/**
	 * Returns the first open editor whose title matches exactly; if none matches, the test fails
	 * with an AssertionError that names the title, instead of getting null.
	 */
	private static HeatmapEditorUi editor(HmWorkspace ws, String title) {
		for (HeatmapEditorUi ui : ws.getOpenHeatmapUIs()) {
			if (ui.getTitle().equals(title)) {
				return ui;
			}
		}
		throw new AssertionError("no editor " + title);
	}

	/**
	 * The answers are handed out in order to the dialogs the click raises, and the file is given
	 * to the chooser. The answerer closes when the click returns, and the empty invokeAndWait then
	 * waits for anything the click queued.
	 */
	private static void loadByMenu(HmWorkspace ws, File file, String... answers) throws Exception {
		try (DialogAnswerer a = DialogAnswerer.answering(answers).choosingFiles(file)) {
			Fixtures.click(ws.frame.getJMenuBar(), "File", "Load HM File or Spreadsheet...");
		}
		SwingUtilities.invokeAndWait(() -> { });
	}

	/**
	 * Compares the maps field by field instead of with equals. Row labels are read with the true
	 * flag on both sides. Each extra column is checked under its own label, which becomes the
	 * failure message. Bounds and colour mapping are left to the callers.
	 */
	private static void assertSameMap(Heatmap expected, Heatmap actual) {
		assertEquals(expected.getTitle(), actual.getTitle());
		assertArrayEquals(expected.getRowLabels(true), actual.getRowLabels(true));
		assertArrayEquals(expected.getTimeLabels(), actual.getTimeLabels());
		assertArrayEquals(expected.getValueMatrix(), actual.getValueMatrix());
		assertEquals(expected.getExtraColumnLabels(), actual.getExtraColumnLabels());
		for (String label : expected.getExtraColumnLabels()) {
			assertArrayEquals(expected.getExtraColumnValues(label), actual.getExtraColumnValues(label), label);
		}
	}

	@Test
	void tabAndCommaDelimitedSpreadsheetsLoadAsHeatmaps() throws Exception {
		// The same spreadsheet with tabs and with commas must give equal values and an equal group
		// column, and each is titled by its file name.
		HmWorkspace ws = new HmWorkspace();
		loadByMenu(ws, Fixtures.write(dir, "tabs.txt", Fixtures.SPREADSHEET));
		loadByMenu(ws, Fixtures.write(dir, "commas.csv", Fixtures.SPREADSHEET.replace('\t', ',')));
		assertEquals(List.of("commas.csv", "tabs.txt"), titles(ws));
		Heatmap tabs = editor(ws, "tabs.txt").getHeatmap(), commas = editor(ws, "commas.csv").getHeatmap();
		assertEquals(6, commas.getRowCount());
		assertArrayEquals(tabs.getValueMatrix(), commas.getValueMatrix());
		assertArrayEquals(tabs.getExtraColumnValues("group"), commas.getExtraColumnValues("group"));
	}

	@Test
	void transposedSpreadsheetLoadsAfterTheMissingTimeSeriesQuestion() throws Exception {
		HmWorkspace ws = new HmWorkspace();
		// The header has columns a, b and c, and the first column holds 1, 2 and 3. Answered Yes,
		// the map is transposed, so the letters become row labels and row a reads down its column:
		// 1, 4, 7.
		File file = Fixtures.write(dir, "down.txt", "name\ta\tb\tc\n1\t1\t2\t3\n2\t4\t5\t6\n3\t7\t8\t9");
		// Answering No to the question must leave the workspace empty and raise no exception.
		loadByMenu(ws, file, "No");
		assertEquals(List.of(), titles(ws), "declined: nothing shown, nothing thrown");
		try (DialogAnswerer a = DialogAnswerer.answering("Yes").choosingFiles(file)) {
			Fixtures.click(ws.frame.getJMenuBar(), "File", "Load HM File or Spreadsheet...");
			// The Missing Time Series question must be the second dialog the answerer saw, at
			// index 1.
			assertTrue(a.seen().get(1).startsWith("Missing Time Series"), a.seen().toString());
		}
		Heatmap hm = ws.getOpenHeatmaps().get(0);
		assertEquals("down.txt (transposed)", hm.getTitle());
		assertArrayEquals(new String[] {"a", "b", "c"}, hm.getRowLabels(true));
		assertArrayEquals(new double[] {1, 4, 7}, hm.getValueMatrix()[0]);
	}

	@Test
	void transposedSpreadsheetWhoseRowEndsInEmptyCellsLoads() throws Exception {
		HmWorkspace ws = new HmWorkspace();
		// Trailing tabs leave rows 2 and 3 short. After transposing, row b is 2, 5, NaN and row c
		// is 3, NaN, NaN. The nested double arrays compare NaN as equal, because Arrays.equals on
		// doubles compares bit patterns.
		loadByMenu(ws, Fixtures.write(dir, "gaps.txt", "name\ta\tb\tc\n1\t1\t2\t3\n2\t4\t5\t\n3\t7\t\t"), "Yes");
		double nan = Double.NaN;
		assertArrayEquals(new double[][] {{1, 4, 7}, {2, 5, nan}, {3, nan, nan}}, ws.getOpenHeatmaps().get(0).getValueMatrix(), "empty cells are NaN");
	}

	@Test
	void chosenSeriesOfAMultiSeriesSpreadsheetLoad() throws Exception {
		HmWorkspace ws = new HmWorkspace();
		// Column ser holds a quoted comma list on each row, so each row also carries a three-value
		// series. Choosing ser builds a map from those lists, titled "ser from multi.txt", with
		// rows 1, 2, 3 and 4, 5, 6.
		loadByMenu(ws, Fixtures.write(dir, "multi.txt",
				"name\t1\t2\tser\nr1\t1\t2\t\"1,2,3\"\nr2\t3\t4\t\"4,5,6\""));
		// A multi-series load leaves a selection dialog open instead of a map, and its buttons are
		// found by their text.
		SeriesSelectionDialogUi dialog = (SeriesSelectionDialogUi) ws.getOpenInternalFrames(SeriesSelectionDialogUi.class).get(0);
		Fixtures.button(dialog.getContentPane(), "ser").doClick();
		Fixtures.button(dialog.getContentPane(), "Okay").doClick();
		assertEquals(List.of("ser from multi.txt"), titles(ws));
		assertArrayEquals(new double[][] {{1, 2, 3}, {4, 5, 6}}, ws.getOpenHeatmaps().get(0).getValueMatrix());
	}

	@Test
	void savedHeatmapLoadsBackFromHmAndTxt() throws Exception {
		HmWorkspace ws = new HmWorkspace();
		Heatmap original = Fixtures.heatmap();
		HeatmapEditorUi editor = Fixtures.display(ws, original);
		// Each format is saved through the editor's menu and read into a new workspace, so nothing
		// is shared with the first one. The .txt file is named sample.txt, the fixture's own
		// title, so the title check can pass for that format.
		for (String name : new String[] {"saved.hm", "sample.txt"}) {
			File file = dir.resolve(name).toFile();
			try (DialogAnswerer a = DialogAnswerer.answering().choosingFiles(file)) {
				Fixtures.click(editor.getJMenuBar(), "File", "Save Heatmap...");
			}
			HmWorkspace other = new HmWorkspace();
			loadByMenu(other, file);
			assertSameMap(original, other.getOpenHeatmaps().get(0));
		}
	}

	@Test
	void heatmapSavedAsCsvIsCommaSeparated() throws Exception {
		HmWorkspace ws = new HmWorkspace();
		Heatmap original = Fixtures.heatmap();
		HeatmapEditorUi editor = Fixtures.display(ws, original);
		File file = dir.resolve("sample.csv").toFile();
		try (DialogAnswerer a = DialogAnswerer.answering().choosingFiles(file)) {
			Fixtures.click(editor.getJMenuBar(), "File", "Save Heatmap...");
		}
		// A comma-separated header line splits into 7 fields for the fixture. A tab-separated line
		// has no commas, so it would give 1 field.
		assertEquals(7, Files.readAllLines(file.toPath()).get(0).split(",").length);
		HmWorkspace other = new HmWorkspace();
		loadByMenu(other, file);
		assertArrayEquals(original.getValueMatrix(), other.getOpenHeatmaps().get(0).getValueMatrix());
	}

	@Test
	void chosenEntriesOfAZipLoad() throws Exception {
		File zip = dir.resolve("maps.zip").toFile();
		// Both entries hold the same spreadsheet. Only b.txt is ticked in the dialog, so exactly
		// one map opens, titled by its entry name and with the fixture's 6 rows.
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String name : new String[] {"a.txt", "b.txt"}) {
				zos.putNextEntry(new ZipEntry(name));
				zos.write(Fixtures.SPREADSHEET.getBytes(StandardCharsets.UTF_8));
				zos.closeEntry();
			}
		}
		HmWorkspace ws = new HmWorkspace();
		loadByMenu(ws, zip);
		HmInternalFrame dialog = ws.getOpenInternalFrames(LoadFromZipDialog.class).get(0);
		Fixtures.button(dialog.getContentPane(), "b.txt").doClick();
		Fixtures.button(dialog.getContentPane(), "Load Heatmaps").doClick();
		assertEquals(List.of("b.txt"), titles(ws));
		assertEquals(6, ws.getOpenHeatmaps().get(0).getRowCount());
	}

	/** Two heatmaps (one recoloured and moved) and, where the format keeps them, a script editor. */
	private void saveAndLoadWorkspace(String extension, boolean keepsScripts) throws Exception {
		HmWorkspace ws = new HmWorkspace();
		HeatmapEditorUi first = Fixtures.display(ws, Fixtures.heatmap());
		// Recolouring and moving the first map makes its colour mapping and bounds differ from the
		// second's. The per-title loop below would then catch these being swapped or reset on
		// load.
		Fixtures.click(first.getJMenuBar(), "View", "Map Colors", "Presets", "Red White and Blue");
		first.setBounds(30, 40, 500, 300);
		Heatmap second = Fixtures.heatmap();
		second.setTitle("second");
		Fixtures.display(ws, second);
		Fixtures.click(ws.frame.getJMenuBar(), "Scripting", "Script Editor...");
		ScriptEditorDialogUi script = (ScriptEditorDialogUi) ws.getOpenInternalFrames(ScriptEditorDialogUi.class).get(0);
		script.setScript("var x = 1;\nx + 1");

		File file = dir.resolve("ws." + extension).toFile();
		// The last dialog seen must report the finished save by the file's name.
		try (DialogAnswerer a = DialogAnswerer.answering("Yes", "OK").choosingFiles(file)) {
			Fixtures.click(ws.frame.getJMenuBar(), "File", "Save Workspace...");
			assertTrue(a.seen().get(a.seen().size() - 1).contains("Finished saving file \"ws." + extension + "\""), a.seen().toString());
		}

		HmWorkspace loaded = new HmWorkspace();
		try (DialogAnswerer a = DialogAnswerer.answering().choosingFiles(file)) {
			Fixtures.click(loaded.frame.getJMenuBar(), "File", "Load Workspace...");
		}
		// Lets the frames that the load queued be created before the titles are read.
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(List.of("sample.txt", "second"), titles(loaded));
		// Each map is matched by title across the two workspaces. Colour mappings are compared by
		// their toString text.
		for (String title : titles(ws)) {
			HeatmapEditorUi before = editor(ws, title), after = editor(loaded, title);
			assertSameMap(before.getHeatmap(), after.getHeatmap());
			assertEquals(before.getBounds(), after.getBounds());
			assertEquals(before.getHeatmap().getColorMapping().toString(), after.getHeatmap().getColorMapping().toString());
		}
		// Checked against the literal bounds set above, so the comparison is not just between two
		// equal default positions.
		assertEquals(new Rectangle(30, 40, 500, 300), editor(loaded, "sample.txt").getBounds());
		List<HmInternalFrame> scripts = loaded.getOpenInternalFrames(ScriptEditorDialogUi.class);
		// The hms format does not bring back the script editor, so 0 frames are expected there and
		// 1 for both excel formats.
		assertEquals(keepsScripts ? 1 : 0, scripts.size());
		if (keepsScripts) {
			assertEquals("var x = 1;\nx + 1", ((ScriptEditorDialogUi) scripts.get(0)).getText());
		}
	}

	@Test
	void workspaceSavedAsXlsxLoadsBack() throws Exception {
		saveAndLoadWorkspace("xlsx", true);
	}

	@Test
	void workspaceSavedAsXlsLoadsBack() throws Exception {
		saveAndLoadWorkspace("xls", true);
	}

	@Test
	void workspaceSavedAsHmsLoadsBack() throws Exception {
		saveAndLoadWorkspace("hms", false);
	}

	/**
	 * Each class a saved .hms holds reads back: extra rows shown with each kind of colour mapping,
	 * a date row and an averaged map. An object of any other class is refused before it is made.
	 */
	@Test
	void hmsWorkspaceReadsWhatItSavesAndNoOtherClasses() throws Exception {
		HmWorkspace ws = new HmWorkspace();
		Heatmap plain = Fixtures.heatmap();
		plain.addExtraRow("note", new String[] {"w", "x", "y", "z"});
		plain.addExtraRow("rgb", new String[] {"1,2,3", "4,5,6", "7,8,9", "1,1,1"});
		plain.addExtraRow("line", new Double[] {1.0, 2.0, 3.0, 4.0});
		HeatmapEditorUi editor = Fixtures.display(ws, plain);
		for (String row : new String[] {"note", "rgb", "Time"}) {
			Fixtures.click(editor.getJMenuBar(), "Extra Data", "Toggle Extra Rows", row, "as heatmap row");
		}
		// Labels that read as dates give this map a Date extra row, which is then shown as a
		// heatmap row like the rows of the first map.
		Heatmap dated = HeatmapIo.readFromStream(new ByteArrayInputStream("name\t01/01/2020\t01/02/2020\nr1\t1\t2".getBytes()), "dated.txt");
		Fixtures.click(Fixtures.display(ws, dated).getJMenuBar(), "Extra Data", "Toggle Extra Rows", "Date", "as heatmap row");
		ws.display(new HeatmapAverager(Fixtures.heatmap()).getAveragedMap("PlantName"));
		File file = dir.resolve("all.hms").toFile();
		// Yes answers the prompt that the save raises.
		try (DialogAnswerer a = DialogAnswerer.answering("Yes")) {
			assertTrue(WorkspaceIo.saveToFile(ws, file));
		}
		HmWorkspace loaded = new HmWorkspace();
		assertTrue(WorkspaceIo.loadFromFile(file, loaded));
		assertEquals(titles(ws), titles(loaded));
		// The rgb row's colour map must come back as the same class it was saved as.
		assertEquals(plain.getExtraRowColorMap("rgb").getClass(), editor(loaded, "sample.txt").getHeatmap().getExtraRowColorMap("rgb").getClass());

		File other = dir.resolve("other.hms").toFile();
		// A serialised TreeMap is a well-formed stream of a class outside the saved set. Loading
		// it must throw InvalidClassException instead of returning a result.
		try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(other))) {
			oos.writeObject(new TreeMap<String, String>());
		}
		assertThrows(InvalidClassException.class, () -> WorkspaceIo.loadFromFile(other, new HmWorkspace()));
	}

	@Test
	void minimisedHeatmapIsSavedInAnHmsWorkspace() throws Exception {
		HmWorkspace ws = new HmWorkspace();
		Fixtures.display(ws, Fixtures.heatmap());
		Heatmap second = Fixtures.heatmap();
		second.setTitle("second");
		// Minimising the second editor to an icon must not drop its map from the saved workspace.
		Fixtures.display(ws, second).setIcon(true);
		File file = dir.resolve("ws.hms").toFile();
		try (DialogAnswerer a = DialogAnswerer.answering("Yes", "OK").choosingFiles(file)) {
			Fixtures.click(ws.frame.getJMenuBar(), "File", "Save Workspace...");
		}
		HmWorkspace loaded = new HmWorkspace();
		try (DialogAnswerer a = DialogAnswerer.answering().choosingFiles(file)) {
			Fixtures.click(loaded.frame.getJMenuBar(), "File", "Load Workspace...");
		}
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(List.of("sample.txt", "second"), titles(loaded));
	}

	/**
	 * The sheet layout both excel formats read back: "*" extra rows with text, text extra columns,
	 * NaN cells and the averaged-component section after a blank row.
	 */
	@Test
	void excelSheetLayoutKeepsExtraRowsAndAveragedComponents() throws Exception {
		// Both excel formats go through the same save and load, and the extension is passed as the
		// failure message to tell them apart.
		for (String extension : new String[] {"xlsx", "xls"}) {
			HmWorkspace ws = new HmWorkspace();
			Heatmap plain = Fixtures.heatmap();
			// A single NaN cell, at row 2 and column 1, must survive the sheet and come back as
			// NaN in the matrix check.
			plain.getRow(2).values[1] = Double.NaN;
			plain.addExtraRow("note", new String[] {"w", "x", "y", "z"});
			Heatmap averaged = new HeatmapAverager(Fixtures.heatmap()).getAveragedMap("PlantName");
			ws.display(plain, averaged);
			File file = dir.resolve("layout." + extension).toFile();
			assertTrue(WorkspaceIo.saveToFile(ws, file));

			HmWorkspace loaded = new HmWorkspace();
			assertTrue(WorkspaceIo.loadFromFile(file, loaded));
			Heatmap plainBack = editor(loaded, plain.getTitle()).getHeatmap();
			assertSameMap(plain, plainBack);
			assertArrayEquals(plain.getExtraRowValues("note"), plainBack.getExtraRowValues("note"), extension);
			Heatmap averagedBack = editor(loaded, averaged.getTitle()).getHeatmap();
			// The averaged map must come back as an AveragedHeatmap, not as a plain map with the
			// same values.
			assertTrue(averagedBack instanceof AveragedHeatmap, extension);
			assertSameMap(averaged, averagedBack);
			// Each averaged row's originals are flattened to label plus values text. For example,
			// r1 with values 1 and 2 gives "r1[1.0, 2.0]", so one list comparison checks the
			// order, labels and values of the originals.
			for (int row = 0; row < averaged.getRowCount(); row++) {
				List<String> expected = new ArrayList<>(), actual = new ArrayList<>();
				for (var r : ((AveragedHeatmap.AveragedHeatmapRow) averaged.getRow(row)).originals) {
					expected.add(r.getLabel(true) + Arrays.toString(r.values));
				}
				for (var r : ((AveragedHeatmap.AveragedHeatmapRow) averagedBack.getRow(row)).originals) {
					actual.add(r.getLabel(true) + Arrays.toString(r.values));
				}
				assertEquals(expected, actual, extension);
			}
		}
	}
}
