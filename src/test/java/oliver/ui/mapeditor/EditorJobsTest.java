package oliver.ui.mapeditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oliver.DialogAnswerer;
import oliver.Fixtures;
import oliver.io.heatmapio.HeatmapIo;
import oliver.map.Heatmap;
import oliver.ui.HmInternalFrame;
import oliver.ui.logicdialog.LinePlotFromHmSelectionDialog;
import oliver.ui.logicdialog.SearchDialogUi;
import oliver.ui.workspace.HmWorkspace;

/**
 * The jobs of the heatmap editor window, each run as a user runs it: through the editor that
 * {@link HmWorkspace#display} builds, its menus, keys and mouse handlers.
 */
class EditorJobsTest {

	HmWorkspace ws;
	/** the editor of {@link Fixtures#SPREADSHEET}: rows r1..r6, times 1..4, columns score and group */
	HeatmapEditorUi ed;
	Heatmap hm;

	@BeforeEach
	void open() throws Exception {
		ws = new HmWorkspace();
		window().setVisible(true);
		hm = Fixtures.heatmap();
		ed = Fixtures.display(ws, hm);
	}

	@AfterEach
	void close() {
		window().dispose();
	}

	private Window window() {
		return SwingUtilities.getWindowAncestor(ws.getContentPane());
	}

	/** @return the row names of hm in order, without their label fields */
	private List<String> labels() {
		return names(hm);
	}

	private static List<String> names(Heatmap map) {
		List<String> names = new ArrayList<>();
		for (String label : map.getRowLabels(false)) {
			names.add(label.replaceAll("\\[.*", ""));
		}
		return names;
	}

	private List<String> frameTitles() {
		List<String> titles = new ArrayList<>();
		for (HmInternalFrame f : ws.getAllInternalFrames()) {
			titles.add(f.getTitle());
		}
		return titles;
	}

	private <T> T frame(Class<T> type) {
		for (HmInternalFrame f : ws.getAllInternalFrames()) {
			if (type.isInstance(f)) {
				return type.cast(f);
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " in " + frameTitles());
	}

	/** y in the map pane of the middle of the given row (no extra rows shown) */
	private int rowY(int row) {
		int h = ed.displays.mapPane.getHeight();
		return (2 * row + 1) * h / (2 * hm.getRowCount());
	}

	/** runs r on the event thread, as the user's actions run */
	private static void onEdt(Runnable r) {
		try {
			SwingUtilities.invokeAndWait(r);
		} catch (Exception e) {
			throw new AssertionError(e.getCause());
		}
	}

	private static void mouse(Component c, int id, int button, int modifiers, int x, int y, int clicks) {
		onEdt(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), modifiers, x, y, clicks, false, button)));
	}

	private static void press(Component c, int button, int y) {
		mouse(c, MouseEvent.MOUSE_PRESSED, button, 0, 10, y, 1);
	}

	/** @return the popup menu a right click at y on c shows */
	private static JPopupMenu rightClick(Component c, int x, int y) {
		MenuSelectionManager.defaultManager().clearSelectedPath();
		mouse(c, MouseEvent.MOUSE_CLICKED, MouseEvent.BUTTON3, 0, x, y, 1);
		MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
		assertTrue(path.length > 0 && path[0] instanceof JPopupMenu, "no popup menu shown");
		return (JPopupMenu) path[0];
	}

	private void key(int keyCode) {
		onEdt(() -> ed.dispatchEvent(new KeyEvent(ed, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, keyCode, KeyEvent.CHAR_UNDEFINED)));
	}


	private static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void press(Container c, String buttonText) {
		AbstractButton b = find(c, AbstractButton.class, buttonText);
		assertNotNull(b, "no button " + buttonText);
		onEdt(b::doClick);
	}

	/** @return the editor the workspace shows for the spreadsheet text */
	private HeatmapEditorUi display(String spreadsheet) throws Exception {
		return Fixtures.display(ws, HeatmapIo.readFromStream(new ByteArrayInputStream(spreadsheet.getBytes(StandardCharsets.UTF_8)), "salk.txt"));
	}

	private List<HeatmapEditorUi> otherEditors(HeatmapEditorUi... known) {
		List<HeatmapEditorUi> result = new ArrayList<>(ws.getOpenHeatmapUIs());
		result.removeAll(Arrays.asList(known));
		return result;
	}

	private void click(String... path) {
		onEdt(() -> Fixtures.click(ed.getJMenuBar(), path));
	}

	@Nested
	class Selection {

		@Test
		void s1_mouseSelectsRowsAndTellsTheListeners() {
			int[] heard = {0};
			ed.addSelectionListener(() -> heard[0]++);
			heard[0] = 0;
			Component map = ed.displays.mapPane;
			press(map, MouseEvent.BUTTON1, rowY(2));
			mouse(map, MouseEvent.MOUSE_DRAGGED, MouseEvent.NOBUTTON, InputEvent.BUTTON1_DOWN_MASK, 10, rowY(5), 0);
			assertEquals(List.of(2, 3, 4), ed.getSelectionRowIndices());
			press(map, MouseEvent.BUTTON3, rowY(1));
			assertEquals(1, ed.selection.insertionRowIndex);
			assertEquals(List.of(1), ed.getSecondSelectionRowIndices());
			// a press on an extra-column strip selects as well
			press(ed.extraColumnPanels.get("score"), MouseEvent.BUTTON1, rowY(4));
			assertEquals(4, ed.getSelectionRowIndex());
			assertEquals(4, heard[0]);
		}

		@Test
		void s2_keysMoveAndResizeTheSelectionsWrappingAround() {
			key(KeyEvent.VK_RIGHT);
			key(KeyEvent.VK_RIGHT);
			assertEquals(List.of(0, 1, 2), ed.getSelectionRowIndices());
			key(KeyEvent.VK_LEFT);
			key(KeyEvent.VK_UP);
			assertEquals(5, ed.getSelectionRowIndex(), "row -1 wraps to the last row");
			assertEquals(1, ed.getSelectionRowCount(), "the block is cut at the last row");
			key(KeyEvent.VK_DOWN);
			assertEquals(0, ed.getSelectionRowIndex());
			key(KeyEvent.VK_D);
			key(KeyEvent.VK_S);
			assertEquals(4, ed.selection.insertionRowIndex);
			assertEquals(List.of(4, 5), ed.getSecondSelectionRowIndices());
			key(KeyEvent.VK_A);
			key(KeyEvent.VK_A);
			assertEquals(List.of(4), ed.getSecondSelectionRowIndices(), "sizes stay at least 1");
			key(KeyEvent.VK_W);
			assertEquals(3, ed.selection.insertionRowIndex);
		}

		@Test
		void s3_selectionModeMenuSetsTheModeAndTellsTheListeners() {
			List<HmeSelection.Mode> heard = new ArrayList<>();
			ed.addSelectionListener(() -> heard.add(ed.getSelectionMode()));
			click("Selection", "Selection Mode", "Two Selections");
			assertEquals(HmeSelection.Mode.Two_Selections, ed.getSelectionMode());
			assertEquals(HmeSelection.Mode.Two_Selections, heard.get(heard.size() - 1));
			assertFalse(Fixtures.item(ed.getJMenuBar(), "Selection", "Selection Mode", "Discontinuous Selection").isEnabled());
			click("Selection", "Selection Mode", "Single Selection and Insert");
			assertEquals(HmeSelection.Mode.Single_Selection_and_Insert, heard.get(heard.size() - 1));
		}

		@Test
		void s4_selectAllAndInvertEvenAfterADiscontinuousSelection() {
			List<List<Integer>> heard = new ArrayList<>();
			ed.addSelectionListener(() -> heard.add(ed.getSelectionRowIndices()));
			ed.setDiscontinuousSelection(List.of(1, 3));
			click("Selection", "Invert Selection");
			assertEquals(List.of(0, 2, 4, 5), ed.getSelectionRowIndices());
			ed.setDiscontinuousSelection(List.of(0, 1));
			click("Selection", "Invert Selection");
			assertEquals(HmeSelection.Mode.Single_Selection_and_Insert, ed.getSelectionMode(), "a block leaves discontinuous mode");
			assertEquals(List.of(2, 3, 4, 5), ed.getSelectionRowIndices());
			ed.setDiscontinuousSelection(List.of(1, 3));
			click("Selection", "Select All");
			assertEquals(List.of(0, 1, 2, 3, 4, 5), ed.getSelectionRowIndices());
			assertEquals(List.of(0, 1, 2, 3, 4, 5), heard.get(heard.size() - 1));
		}

		@Test
		void s5_unionAndIntersectionWithAnotherEditorsSelection() throws Exception {
			Heatmap other = hm.getSubMap(List.of(1, 2, 3));
			other.setTitle("other");
			HeatmapEditorUi peer = Fixtures.display(ws, other);
			peer.setSelectionBlockIndexAndSize(1, 2); // r3, r4
			ed.setSelectionBlockIndexAndSize(0, 3); // r1, r2, r3
			List<List<Integer>> heard = new ArrayList<>();
			ed.addSelectionListener(() -> heard.add(ed.getSelectionRowIndices()));
			click("Selection", "Intersection With...", "other");
			assertEquals(HmeSelection.Mode.Discontinuous_Selection, ed.getSelectionMode());
			assertEquals(List.of(2), ed.getSelectionRowIndices());
			assertEquals(List.of(2), heard.get(heard.size() - 1), "the listeners hear the new rows");
			ed.setSelectionBlockIndexAndSize(0, 1);
			click("Selection", "Union With...", "other");
			assertEquals(List.of(0, 2, 3), ed.getSelectionRowIndices());
			// the item goes when the other editor closes
			peer.dispose();
			assertEquals(0, Fixtures.item(ed.getJMenuBar(), "Selection", "Union With...").getSubElements()[0].getSubElements().length);
		}

		@Test
		void s6_deleteSelectedRows() {
			ed.setSelectionBlockIndexAndSize(4, 2);
			List<List<String>> heard = new ArrayList<>();
			ed.addSelectionListener(() -> heard.add(ed.getSelectionRowLabels(false)));
			click("Selection", "Delete Selected Rows");
			assertEquals(List.of("r1", "r2", "r3", "r4"), labels());
			assertEquals(List.of(0, 1), ed.getSelectionRowIndices(), "the selection past the end wraps to the top");
			assertEquals(List.of("r1[col-0][1]", "r2[col-0][2]"), heard.get(heard.size() - 1));
		}

		@Test
		void s7_submapFromSelectionOpensANewEditor() {
			ed.setSelectionBlockIndexAndSize(1, 2);
			click("Selection", "Submap From Selection");
			HeatmapEditorUi sub = ws.getOpenHeatmapUIs().stream().filter(u -> u != ed).findFirst().orElseThrow();
			assertEquals("submap of sample.txt", sub.getTitle());
			assertEquals(List.of("r2", "r3"), names(sub.getHeatmap()));
			assertEquals(List.of(1.5, 2.5), Arrays.asList(sub.getExtraColumnValues("score")));
		}

		@Test
		void s8_linePlotFollowsTheSelection() {
			ed.setSelectionBlockIndexAndSize(0, 2);
			click("Selection", "LinePlot From Selection(s)");
			LinePlotFromHmSelectionDialog plot = frame(LinePlotFromHmSelectionDialog.class);
			assertEquals("Plot of selected rows in sample.txt", plot.getTitle());
			assertEquals(2, plot.logic.getPlotPanel().getPlots().size());
			click("Selection", "Selection Mode", "Two Selections");
			assertEquals(3, plot.logic.getPlotPanel().getPlots().size(), "the red second selection is added");
		}
	}

	@Nested
	class Reorder {

		@Test
		void r1_enterMovesTheBlockToTheInsertionPoint() {
			int[] heard = {0};
			ed.addRowOrderChangeListener(() -> heard[0]++);
			ed.setSelectionBlockIndexAndSize(0, 2);
			press(ed.displays.mapPane, MouseEvent.BUTTON3, rowY(4));
			key(KeyEvent.VK_ENTER);
			assertEquals(List.of("r3", "r4", "r1", "r2", "r5", "r6"), labels());
			assertEquals(1, heard[0]);
		}

		@Test
		void r2_reverseAllRowsOrOnlyTheSelection() {
			click("Reorder", "Reverse");
			assertEquals(List.of("r6", "r5", "r4", "r3", "r2", "r1"), labels());
			click("Reorder", "Reorder Selection Only");
			ed.setSelectionBlockIndexAndSize(0, 3);
			click("Reorder", "Reverse");
			assertEquals(List.of("r4", "r5", "r6", "r3", "r2", "r1"), labels());
		}

		@Test
		void r3_orderFromAFileOfRowLabels(@TempDir Path dir) throws Exception {
			File order = Fixtures.write(dir, "order.txt", "r3[col-0][3]\n\u0000r1[col-0][1]\n");
			try (DialogAnswerer a = DialogAnswerer.answering().choosingFiles(order)) {
				click("Reorder", "Order from File...");
			}
			assertEquals(List.of("r2", "r4", "r5", "r6", "r3", "r1"), labels(), "unlisted rows go to the top");
		}

		@Test
		void r4_sortByAverageThroughThePreviewAndApply() {
			click("Reorder", "Reverse");
			Container editorPane = ed.getContentPane();
			click("Reorder", "Sort by Average...");
			assertNotNull(find(ed.getContentPane(), JLabel.class, null), "the preview replaces the editor content");
			press(ed.getContentPane(), "Apply");
			assertEquals(List.of("r1", "r2", "r3", "r4", "r5", "r6"), labels());
			assertEquals(editorPane, ed.getContentPane());
		}

		@Test
		void r5_sortByRowLabelsWholeMapOrSelection() {
			click("Reorder", "Reverse");
			click("Reorder", "Reorder Selection Only");
			ed.setSelectionBlockIndexAndSize(3, 3);
			click("Reorder", "Sort by Row Labels");
			assertEquals(List.of("r6", "r5", "r4", "r1", "r2", "r3"), labels());
			click("Reorder", "Reorder Selection Only");
			click("Reorder", "Sort by Row Labels");
			assertEquals(List.of("r1", "r2", "r3", "r4", "r5", "r6"), labels());
		}

		@Test
		void r6_sortByAnExtraColumn() {
			click("Reorder", "Sort by group");
			assertEquals(List.of("r1", "r3", "r5", "r2", "r4", "r6"), labels());
			click("Reorder", "Sort by score");
			assertEquals(List.of("r1", "r2", "r3", "r4", "r5", "r6"), labels());
		}
	}

	@Nested
	class ExtraColumns {

		static final String SALK = "name\t1\t2\nSALK_000001\t1\t2\nSALK_000002\t3\t4\nSALK_000003\t5\t6\nSALK_000004\t7\t8";

		@Test
		void x1_addAGeneInformationColumnThenSortSearchAndSplitByIt() throws Exception {
			HeatmapEditorUi salk = display(SALK);
			Fixtures.click(salk.getJMenuBar(), "Extra Data", "Add Extra Column", "AtNumber");
			Fixtures.click(salk.getJMenuBar(), "Extra Data", "Add Extra Column", "Location");
			assertEquals(List.of("AT1G01010", "AT1G01020", "AT1G01030", "AT1G01040"), Arrays.asList(salk.getExtraColumnValues("AtNumber")));
			assertEquals(Arrays.asList("chloroplast", "plasma membrane", null, null), Arrays.asList(salk.getExtraColumnValues("Location")));
			assertEquals(List.of("AtNumber", "Location"), new ArrayList<>(salk.extraColumnPanels.keySet()));

			Fixtures.click(salk.getJMenuBar(), "Reorder", "Reverse");
			Fixtures.click(salk.getJMenuBar(), "Reorder", "Sort by Location");
			assertEquals(List.of("SALK_000001", "SALK_000002"), names(salk.getHeatmap()).subList(0, 2));

			Fixtures.click(salk.getJMenuBar(), "Tools", "Search", "By AtNumber");
			SearchDialogUi search = frame(SearchDialogUi.class);
			find(search.getContentPane(), JTextField.class, null).setText("g01030");
			press(search.getContentPane(), "Search");
			press(search.getContentPane(), "select all 1 results");
			assertEquals(List.of("SALK_000003"), salk.getSelectionRowLabels(false));

			try (DialogAnswerer a = DialogAnswerer.answering("No")) {
				Fixtures.click(salk.getJMenuBar(), "Tools", "Build Submap(s)", "Submaps by Extra Column", "Submaps by Location");
			}
			List<String> titles = new ArrayList<>();
			otherEditors(ed, salk).forEach(u -> titles.add(u.getTitle()));
			titles.sort(null);
			assertEquals(List.of("chloroplast - submap of salk.txt", "null - submap of salk.txt", "plasma membrane - submap of salk.txt"), titles);
		}

		@Test
		void x2_addAColumnFromACustomLut(@TempDir Path dir) throws Exception {
			HeatmapEditorUi salk = display(SALK);
			File lut = Fixtures.write(dir, "stress.txt", "SALK_000002\t2.5\nsalk_000004\t-1\nignored line\n");
			try (DialogAnswerer a = DialogAnswerer.answering().choosingFiles(lut)) {
				Fixtures.click(salk.getJMenuBar(), "Extra Data", "Add Extra Column", "Custom LUT...");
			}
			assertEquals(Arrays.asList(Double.NaN, 2.5, Double.NaN, -1.0), Arrays.asList(salk.getExtraColumnValues("stress.txt")));
			assertTrue(salk.extraColumnPanels.containsKey("stress.txt"));
			Fixtures.click(salk.getJMenuBar(), "Reorder", "Sort by stress.txt");
			assertEquals(List.of("SALK_000004", "SALK_000002"), names(salk.getHeatmap()).subList(0, 2));
			assertNotNull(Fixtures.item(salk.getJMenuBar(), "Tools", "Search", "By stress.txt"));
		}

		@Test
		void loadedColumnsCanBeSearched() {
			click("Tools", "Search", "By group");
			SearchDialogUi search = frame(SearchDialogUi.class);
			assertEquals("Search by group", search.getTitle());
			find(search.getContentPane(), JTextField.class, null).setText("b");
			press(search.getContentPane(), "Search");
			press(search.getContentPane(), "select all 3 results");
			assertEquals(List.of(1, 3, 5), ed.getSelectionRowIndices());
		}

		@Test
		void x4_removeAnExtraColumnAndItsMenuItems() {
			click("Extra Data", "Remove Extra Column", "remove score");
			assertEquals(List.of("group"), hm.getExtraColumnLabels());
			assertEquals(List.of("group"), new ArrayList<>(ed.extraColumnPanels.keySet()));
			for (String[] path : new String[][] {{"Reorder", "Sort by score"}, {"Tools", "Search", "By score"},
					{"Extra Data", "Remove Extra Column", "remove score"}}) {
				assertThrows(AssertionError.class, () -> Fixtures.item(ed.getJMenuBar(), path), String.join(" > ", path));
			}
		}
	}
}
