package oliver.ui.mapeditor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Container;
import java.awt.Window;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JToolTip;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicInternalFrameUI;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oliver.DialogAnswerer;
import oliver.Fixtures;
import oliver.color.HmColorMapping;
import oliver.map.enums.HmCellRenderStyle;
import oliver.map.enums.HmColumnWidthScheme;
import oliver.map.renderers.D2RowRenderer;
import oliver.map.renderers.LinePlotRowRenderer;
import oliver.map.renderers.RowRenderer;
import oliver.ui.components.ImageToolTipJPanel;
import oliver.ui.components.TooltipComp;
import oliver.ui.logicdialog.CaappImageConfigDialogUi;
import oliver.ui.logicdialog.ExtraColumnEditorDialogUi;
import oliver.ui.logicdialog.HmColorMappingDialog;
import oliver.ui.logicdialog.PaletteEditorDialogUi;
import oliver.ui.logicdialog.RadialHeatmapDialogUi;
import oliver.util.CaappImageFetcher;
import oliver.io.heatmapio.HeatmapIo;
import ij.plugin.LutLoader;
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


	private static void press(Container c, String buttonText) {
		AbstractButton b = Fixtures.button(c, buttonText);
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

	private static void clickItem(MenuElement root, String... path) {
		onEdt(() -> Fixtures.click(root, path));
	}

	/** Waits for the tooltip the pane's hover thread builds, and checks it shows these lines. */
	private static void assertTooltip(ImageToolTipJPanel pane, String... lines) throws Exception {
		List<TooltipComp> comps = new ArrayList<>();
		for (String line : lines) {
			comps.add(new TooltipComp(line));
		}
		BufferedImage expected = TooltipComp.getImageForComps(comps);
		BufferedImage shown = null;
		for (int i = 0; i < 100; i++) {
			JToolTip tip = pane.createToolTip();
			tip.setBorder(null);
			Dimension d = tip.getPreferredSize();
			if (d.width == expected.getWidth() && d.height == expected.getHeight()) {
				shown = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_RGB);
				tip.setSize(d);
				tip.paint(shown.getGraphics());
				if (Arrays.equals(pixels(expected), pixels(shown))) {
					return;
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("the tooltip does not show " + Arrays.toString(lines));
	}

	private static int[] pixels(BufferedImage image) {
		return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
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
			ed.setSelectionBlockIndexAndSize(2, 1);
			click("Selection", "Union With...", "other");
			assertEquals(List.of(2, 3), ed.getSelectionRowIndices(), "a row in both selections is selected once");
			assertEquals(2, ed.getSelectionRowCount());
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
			click("Selection", "Select All");
			click("Selection", "Delete Selected Rows");
			key(KeyEvent.VK_UP);
			assertEquals(List.of(), labels());
			assertEquals(List.of(), ed.getSelectionRowIndices(), "no rows left to select");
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
		void r1_aBlockMovedInsideItselfStaysInPlace() {
			ed.setSelectionBlockIndexAndSize(2, 3);
			press(ed.displays.mapPane, MouseEvent.BUTTON3, rowY(3));
			key(KeyEvent.VK_ENTER);
			assertEquals(List.of("r1", "r2", "r3", "r4", "r5", "r6"), labels());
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
			assertFalse(Fixtures.all(ed.getContentPane(), JLabel.class).isEmpty(), "the preview replaces the editor content");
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
			clickItem(salk.getJMenuBar(), "Extra Data", "Add Extra Column", "AtNumber");
			clickItem(salk.getJMenuBar(), "Extra Data", "Add Extra Column", "Location");
			assertEquals(List.of("AT1G01010", "AT1G01020", "AT1G01030", "AT1G01040"), Arrays.asList(salk.getExtraColumnValues("AtNumber")));
			assertEquals(Arrays.asList("chloroplast", "plasma membrane", null, null), Arrays.asList(salk.getExtraColumnValues("Location")));
			assertEquals(List.of("AtNumber", "Location"), new ArrayList<>(salk.extraColumnPanels.keySet()));
			try (DialogAnswerer a = DialogAnswerer.answering("OK")) {
				clickItem(salk.getJMenuBar(), "Extra Data", "Add Extra Column", "Location");
				assertTrue(a.seen().get(0).contains("Error adding extra column using built-in lookup table \"Location\""), a.seen().toString());
			}

			clickItem(salk.getJMenuBar(), "Reorder", "Reverse");
			clickItem(salk.getJMenuBar(), "Reorder", "Sort by Location");
			assertEquals(List.of("SALK_000001", "SALK_000002"), names(salk.getHeatmap()).subList(0, 2));

			clickItem(salk.getJMenuBar(), "Tools", "Search", "By AtNumber");
			SearchDialogUi search = frame(SearchDialogUi.class);
			Fixtures.all(search.getContentPane(), JTextField.class).get(0).setText("g01030");
			press(search.getContentPane(), "Search");
			press(search.getContentPane(), "select all 1 results");
			assertEquals(List.of("SALK_000003"), salk.getSelectionRowLabels(false));

			try (DialogAnswerer a = DialogAnswerer.answering("No")) {
				clickItem(salk.getJMenuBar(), "Tools", "Build Submap(s)", "Submaps by Extra Column", "Submaps by Location");
			}
			List<String> titles = new ArrayList<>();
			otherEditors(ed, salk).forEach(u -> titles.add(u.getTitle()));
			titles.sort(null);
			assertEquals(List.of("chloroplast - submap of salk.txt", "null - submap of salk.txt", "plasma membrane - submap of salk.txt"), titles);
		}

		@Test
		void x1_anAtNumberRowWithLabelFieldsIsLookedUpByItsAtNumber() throws Exception {
			HeatmapEditorUi at = display("name[line][rep]\t1\t2\nAT1G01020[L3][1]\t1\t2");
			for (String header : new String[] {"AtNumber", "GoEF_Catagory", "Location"}) {
				clickItem(at.getJMenuBar(), "Extra Data", "Add Extra Column", header);
			}
			assertEquals(Arrays.asList("AT1G01020", "transport", "plasma membrane"),
					Arrays.asList(at.getExtraColumnValues("AtNumber")[0], at.getExtraColumnValues("GoEF_Catagory")[0], at.getExtraColumnValues("Location")[0]));
		}

		@Test
		void x2_addAColumnFromACustomLut(@TempDir Path dir) throws Exception {
			HeatmapEditorUi salk = display(SALK);
			File lut = Fixtures.write(dir, "stress.txt", "SALK_000002\t2.5\nsalk_000004\t-1\nignored line\n");
			try (DialogAnswerer a = DialogAnswerer.answering().choosingFiles(lut)) {
				clickItem(salk.getJMenuBar(), "Extra Data", "Add Extra Column", "Custom LUT...");
			}
			assertEquals(Arrays.asList(Double.NaN, 2.5, Double.NaN, -1.0), Arrays.asList(salk.getExtraColumnValues("stress.txt")));
			assertTrue(salk.extraColumnPanels.containsKey("stress.txt"));
			clickItem(salk.getJMenuBar(), "Reorder", "Sort by stress.txt");
			assertEquals(List.of("SALK_000004", "SALK_000002"), names(salk.getHeatmap()).subList(0, 2));
			assertNotNull(Fixtures.item(salk.getJMenuBar(), "Tools", "Search", "By stress.txt"));
		}

		@Test
		void loadedColumnsCanBeSearched() {
			click("Tools", "Search", "By group");
			SearchDialogUi search = frame(SearchDialogUi.class);
			assertEquals("Search by group", search.getTitle());
			Fixtures.all(search.getContentPane(), JTextField.class).get(0).setText("b");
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

	@Nested
	class View {

		@Test
		void v1_theEditorShowsTheMapWithItsStripsAndMenus() throws Exception {
			assertEquals("sample.txt", ed.getTitle());
			assertEquals(new Dimension(700, 600), ed.getSize());
			List<String> menus = new ArrayList<>();
			for (int i = 0; i < ed.getJMenuBar().getMenuCount(); i++) {
				menus.add(ed.getJMenuBar().getMenu(i).getText());
			}
			assertEquals(List.of("File", "Reorder", "Selection", "Tools", "Extra Data", "View"), menus);
			assertEquals(List.of("group", "score"), new ArrayList<>(ed.extraColumnPanels.keySet()));
			assertTrue(ed.displays.mapPane.isShowing());
			assertEquals("sample.txt", ws.getScriptRunner().runCommand("sample.getTitle()"));
		}

		@Test
		void v2_renameFromTheTitleBar() throws Exception {
			JPopupMenu popup = rightClick(((BasicInternalFrameUI) ed.getUI()).getNorthPane(), 20, 5);
			try (DialogAnswerer a = DialogAnswerer.answering("OK").typing("renamed map")) {
				clickItem(popup, "Rename...");
			}
			assertEquals("renamed map", ed.getTitle());
			assertEquals("renamed map", hm.getTitle());
		}

		@Test
		void v2_aClickIsHandledOnceAndNotAfterTheEditorCloses() {
			int[] menuChanges = {0};
			javax.swing.event.ChangeListener count = e -> menuChanges[0]++;
			MenuSelectionManager.defaultManager().clearSelectedPath();
			MenuSelectionManager.defaultManager().addChangeListener(count);
			try {
				rightClick(ed.displays.mapPane, 5, rowY(1));
			} finally {
				MenuSelectionManager.defaultManager().removeChangeListener(count);
			}
			assertEquals(1, menuChanges[0], "one popup menu is shown");
			int listeners = Toolkit.getDefaultToolkit().getAWTEventListeners().length;
			onEdt(ed::dispose);
			assertEquals(listeners - 1, Toolkit.getDefaultToolkit().getAWTEventListeners().length);
		}

		@Test
		void v3_renderingSchemes() {
			click("View", "Cell Display Style", "Instant");
			click("View", "Column Width", "Fixed Width");
			assertEquals(HmCellRenderStyle.INSTANT, hm.getCellRenderStyle());
			assertEquals(HmColumnWidthScheme.FIXED_WIDTH, hm.getColumnWidthScheme());
			assertEquals(3, Fixtures.item(ed.getJMenuBar(), "View", "Column Width").getSubElements()[0].getSubElements().length,
					"the deprecated Default scheme is hidden");
			assertThrows(AssertionError.class, () -> Fixtures.item(ed.getJMenuBar(), "View", "Row Height"));
		}

		@Test
		void v3_columnWidthsFollowTheTimesOnEveryDay() throws Exception {
			// day one at 12, 18 and 20 hours, day two at 30, 36 and 46; each day is 500 of 1000 pixels
			HeatmapEditorUi days = display("name\t12\t18\t20\t30\t36\t46\nr1\t1\t2\t3\t4\t5\t6");
			Heatmap map = days.getHeatmap();
			clickItem(days.getJMenuBar(), "View", "Column Width", "Log");
			assertTrue(500 < map.getXPositionForColumnIndex(4, 1000) && map.getXPositionForColumnIndex(4, 1000) < map.getXPositionForColumnIndex(5, 1000),
					"the cells of day two have widths");
		}

		@Test
		void v4_showAndHideTheSidePanels() {
			click("View", "Minimalist View");
			assertFalse(ed.leftPane.isVisible());
			assertFalse(ed.rightPane.isVisible());
			click("View", "Minimalist View");
			clickItem(rightClick(ed.displays.mapPane, 10, rowY(0)), "Toggle Right Panel");
			assertFalse(ed.rightPane.isVisible());
			clickItem(rightClick(ed.displays.mapPane, 10, rowY(0)), "Toggle Left Panel");
			assertFalse(ed.leftPane.isVisible());
		}

		@Test
		void v5_cursorStyles() {
			click("View", "Thicker Cursors");
			assertEquals(3, ed.displays.cursorThickness);
			click("View", "Thinner Cursors");
			click("View", "Thinner Cursors");
			assertEquals(1, ed.displays.cursorThickness);
			assertFalse(Fixtures.item(ed.getJMenuBar(), "View", "Thinner Cursors").isEnabled());
			click("View", "Darker Cursors");
			assertEquals(Color.BLUE.darker(), ed.displays.selectionCol);
			click("View", "Lighter Cursors");
			click("View", "Overlay Cursors on Map");
			click("View", "Overlay Cursors on Extra Columns");
			assertFalse(ed.displays.overlayCursorsOnMap);
			assertFalse(ed.displays.overlayCursorsOnExtraColumns);
			click("View", "Default Cursors");
			assertEquals(Color.BLUE, ed.displays.selectionCol);
			assertEquals(Color.RED, ed.displays.insertionCol);
			assertEquals(2, ed.displays.cursorThickness);
		}

		@Test
		void v6_extraRowsAsLinePlotOrHeatmapRow() throws Exception {
			click("Extra Data", "Toggle Extra Rows", "Time", "as lineplot");
			assertTrue(hm.getExtraRowRenderer("Time") instanceof LinePlotRowRenderer);
			assertEquals(1, hm.countVisibleExtraRows());
			// a map row drawn by the line plot in the instant style has one interval fewer than values
			hm.getExtraRowRenderer("Time").setRowHeight(40);
			hm.getExtraRowRenderer("Time").renderRow(new BufferedImage(100, 50, BufferedImage.TYPE_INT_RGB).getGraphics(), hm.getRow(0).values,
					HmCellRenderStyle.INSTANT, 100);
			click("Extra Data", "Toggle Extra Rows", "Time", "as heatmap row");
			assertEquals(RowRenderer.class, hm.getExtraRowRenderer("Time").getClass());
			assertFalse(Fixtures.item(ed.getJMenuBar(), "Extra Data", "Toggle Extra Rows", "Time", "as lineplot").isSelected());
			mouse(ed.displays.mapPane, MouseEvent.MOUSE_MOVED, MouseEvent.NOBUTTON, 0, 5, 25, 0);
			assertTooltip(ed.displays.mapPane, "Time: 1.0", "Lower Bound: 1", "Upper Bound: 4");
			press(ed.displays.mapPane, MouseEvent.BUTTON1, 25);
			press(ed.displays.mapPane, MouseEvent.BUTTON1, 25);
			assertEquals(0, ed.getSelectionRowIndex(), "a press on the band selects nothing");
			int lastRowY = 50 + (ed.displays.mapPane.getHeight() - 50) * 11 / 12;
			press(ed.displays.mapPane, MouseEvent.BUTTON1, lastRowY);
			assertEquals(5, ed.getSelectionRowIndex());
			mouse(ed.displays.mapPane, MouseEvent.MOUSE_MOVED, MouseEvent.NOBUTTON, 0, 5, lastRowY, 0);
			assertTooltip(ed.displays.mapPane, "r6[mut][3]", "0");
			JPanel strip = ed.extraColumnPanels.get("score");
			mouse(strip, MouseEvent.MOUSE_MOVED, MouseEvent.NOBUTTON, 0, 5, 50 + (ed.displays.mapPane.getHeight() - 50) / 8, 0);
			assertTooltip((ImageToolTipJPanel) strip, "score: 0.5");
			click("Extra Data", "Toggle Extra Rows", "Time", "as heatmap row");
			assertEquals(0, hm.countVisibleExtraRows());
		}

		@Test
		void v7_radialView() {
			click("View", "Launch Radial View");
			assertEquals("Radial View - sample.txt", frame(RadialHeatmapDialogUi.class).getTitle());
		}

		@Test
		void v11_rowThicknessesComeFromTheThicknessMapShiftedToZero() {
			// thicknesses -1 and 1 shift to 0 and 2, so row a takes no height and row b the whole map
			Heatmap thick = new Heatmap("name", new String[] {"a", "b"}, new double[] {1, 2}, new double[][] {{-1, -1}, {1, 1}});
			thick.setTitle("thickness");
			Heatmap shown = new Heatmap("name", new String[] {"a", "b"}, new double[] {1, 2}, new double[][] {{5, 5}, {7, 7}});
			D2RowRenderer d2 = new D2RowRenderer(shown.getTimeLabels(), shown.getDayIndices(), shown.getColorMapping(),
					HmColumnWidthScheme.FIXED_WIDTH, Fixtures.display(ws, thick));
			d2.setRowHeight(10);
			BufferedImage image = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
			d2.renderRow(image.getGraphics(), shown.getRow(0), 20);
			d2.renderRow(image.getGraphics(), shown.getRow(1), 20);
			assertEquals(shown.getColorMapping().getColor(7d).getRGB(), image.getRGB(5, 5), "row b fills the map");
			assertArrayEquals(new double[] {-1, -1}, thick.getRow(0).values, "the thickness map keeps its values");
		}

		@Test
		void v8_cellAndStripTooltips() throws Exception {
			mouse(ed.displays.mapPane, MouseEvent.MOUSE_MOVED, MouseEvent.NOBUTTON, 0, 5, rowY(1), 0);
			assertTooltip(ed.displays.mapPane, "r2[col-0][2]", "0");
			click("Tools", "Tooltips", "RowLabel");
			click("Tools", "Tooltips", "Column Based...", "Time");
			click("Tools", "Tooltips", "From Gene ID...", "PlantName");
			mouse(ed.displays.mapPane, MouseEvent.MOUSE_MOVED, MouseEvent.NOBUTTON, 0, 5, rowY(2), 0);
			assertTooltip(ed.displays.mapPane, "0", "1.0", "r3");
			JPanel strip = ed.extraColumnPanels.get("score");
			mouse(strip, MouseEvent.MOUSE_MOVED, MouseEvent.NOBUTTON, 0, 5, rowY(3), 0);
			assertTooltip((ImageToolTipJPanel) strip, "score: 3.5");
			ed.setSelectionBlockIndexAndSize(1, 3);
			mouse(ed.displays.selectionPane, MouseEvent.MOUSE_MOVED, MouseEvent.NOBUTTON, 0, 5, 5, 0);
			assertEquals(3 * 20, ed.displays.selectionPane.createToolTip().getPreferredSize().height, "a zoomed image of the 3 rows");
		}

		@Test
		void v9_cellLabelsFromASecondSpreadsheet(@TempDir Path dir) throws Exception {
			StringBuilder sheet = new StringBuilder("name\t1\t2\t3\t4");
			for (int row = 1; row <= 6; row++) {
				sheet.append("\nr").append(row);
				for (int col = 1; col <= 4; col++) {
					sheet.append("\tcell").append(row).append(col);
				}
			}
			File labels = Fixtures.write(dir, "labels.txt", sheet.toString());
			click("Tools", "Tooltips", "RowLabel");
			click("Tools", "Tooltips", "Column Based...", "Column_Index");
			try (DialogAnswerer a = DialogAnswerer.answering().choosingFiles(labels)) {
				click("Tools", "Tooltips", "Cell Labels...");
			}
			mouse(ed.displays.mapPane, MouseEvent.MOUSE_MOVED, MouseEvent.NOBUTTON, 0, 5, rowY(4), 0);
			assertTooltip(ed.displays.mapPane, "cell51");
		}

		@Test
		void v9_cellLabelsAreRemovedWithoutAFileAndACancelAddsNone(@TempDir Path dir) throws Exception {
			File labels = Fixtures.write(dir, "labels.txt", "name\t1\t2\t3\t4\nr1\tcell11\tcell12\tcell13\tcell14");
			int before = ed.tooltips.tooltipSpecs.size();
			try (DialogAnswerer a = DialogAnswerer.answering().choosingFiles(labels)) {
				click("Tools", "Tooltips", "Cell Labels...");
				click("Tools", "Tooltips", "Cell Labels...");
				assertEquals(1, a.seen().size(), "unticking asks for no file: " + a.seen());
			}
			assertEquals(before, ed.tooltips.tooltipSpecs.size());
			try (DialogAnswerer a = DialogAnswerer.answering().choosingFiles()) {
				click("Tools", "Tooltips", "Cell Labels...");
			}
			assertEquals(before, ed.tooltips.tooltipSpecs.size());
		}
	}

	@Nested
	class Colours {

		private Color colorAt(double value) {
			return hm.getColorMapping().getColorForRawValue(value);
		}

		@Test
		void c1_builtInPresetsAreRescaledToTheData() {
			click("View", "Map Colors", "Presets", "Red White and Blue");
			assertEquals(List.of(-60.0, 60.0), List.of(hm.getColorMapping().getRawValueBounds()[0], hm.getColorMapping().getRawValueBounds()[1]));
			assertEquals(Color.WHITE, colorAt(0));
			assertEquals(Color.RED, colorAt(60));
			assertEquals(Color.BLACK, hm.dayBreakLineColor);
			clickItem(rightClick(ed.displays.colorLegendPane, 10, 10), "Map Colors", "Presets", "Five Colors");
			assertEquals(Color.GREEN, colorAt(-30));
			assertEquals(Color.BLACK, colorAt(0));
			assertEquals(Color.WHITE, hm.dayBreakLineColor);
		}

		@Test
		void c2_fijiLookupTable() throws Exception {
			click("View", "Map Colors", "Presets", "Fiji / ImageJ Luts", "fire");
			IndexColorModel fire = LutLoader.getLut("fire");
			assertEquals(new Color(fire.getRGB(0)), colorAt(-60));
			assertEquals(new Color(fire.getRGB(255)), colorAt(60));
		}

		@Test
		void c3_loadAParaViewPresetOrALutFile(@TempDir Path dir) throws Exception {
			File xml = Fixtures.write(dir, "preset.xml", "<ColorMaps><ColorMap name=\"p\"><Point x=\"-10\" o=\"1\" r=\"0\" g=\"0\" b=\"1\"/>"
					+ "<Point x=\"10\" o=\"1\" r=\"1\" g=\"1\" b=\"0\"/></ColorMap></ColorMaps>");
			try (DialogAnswerer a = DialogAnswerer.answering().choosingFiles(xml)) {
				click("View", "Map Colors", "Load Preset...");
			}
			assertEquals(-10, hm.getColorMapping().getRawValueBounds()[0], "a preset keeps its own data values");
			assertEquals(Color.YELLOW, colorAt(10));
			byte[] lut = new byte[768];
			Arrays.fill(lut, 256, 512, (byte) 255); // green everywhere
			File lutFile = dir.resolve("green.lut").toFile();
			Files.write(lutFile.toPath(), lut);
			try (DialogAnswerer a = DialogAnswerer.answering().choosingFiles(lutFile)) {
				click("View", "Map Colors", "Load Preset...");
			}
			assertEquals(Color.GREEN, colorAt(0));
			try (DialogAnswerer a = DialogAnswerer.answering("OK").choosingFiles(Fixtures.write(dir, "bad.xml", "<x/>"))) {
				click("View", "Map Colors", "Load Preset...");
				assertTrue(a.seen().get(1).contains("Unable to load from file \"bad.xml\""), a.seen().toString());
			}
		}

		@Test
		void c4_editTheMappingCurveAfterAPresetAndTheMapFollows() {
			click("View", "Map Colors", "Presets", "Red White and Blue");
			click("View", "Map Colors", "Edit Color Mapping");
			HmColorMappingDialog editor = frame(HmColorMappingDialog.class);
			assertEquals("Color Editor - sample.txt", editor.getTitle());
			onEdt(() -> hm.drawGridImage(new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB).getGraphics(), 50, 50));
			BufferedImage drawn = hm.preRendereredGridImage;
			assertNotNull(drawn);
			Component curve = curve(editor);
			mouse(curve, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, 0, curve.getWidth() / 2 + 37, curve.getHeight() / 4, 1);
			assertEquals(4, hm.getColorMapping().getMappedRawValues().size(), "a point was added");
			assertNotSame(drawn, hm.preRendereredGridImage, "the map is drawn again");
		}

		@Test
		void c4_aPressInTheMarginStaysOnThePlotAndAReleaseEndsTheDrag() {
			click("View", "Map Colors", "Presets", "Red White and Blue");
			click("View", "Map Colors", "Edit Color Mapping");
			Component curve = curve(frame(HmColorMappingDialog.class));
			HmColorMapping mapping = hm.getColorMapping();
			int x = curve.getWidth() / 2 + 37, bottom = curve.getHeight() - 5;
			mouse(curve, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, 0, 3, bottom / 2, 1);
			assertEquals(3, mapping.getMappedRawValues().size(), "a press left of the plot adds no point");
			List<Double> keys = new ArrayList<>(mapping.getMappedRawValues());
			mouse(curve, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, 0, x, 2, 1);
			mouse(curve, MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1, 0, x, 2, 1);
			double added = mapping.getMappedRawValues().stream().filter(k -> !keys.contains(k)).findFirst().get();
			double top = mapping.getAdjustedValueBounds()[1];
			assertEquals(top, mapping.getAdjustedValue(added), "a press above the plot adds a point at its top");
			// a right press on empty space, then a drag: the released point stays where it is
			mouse(curve, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON3, 0, curve.getWidth() / 4, bottom / 4, 1);
			mouse(curve, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON3_DOWN_MASK, curve.getWidth() / 4, bottom, 1);
			assertEquals(top, mapping.getAdjustedValue(added));
		}

		/** @return the editor's plot, painted once so that it knows where its axes are */
		private Component curve(HmColorMappingDialog editor) {
			Component curve = ((JPanel) editor.getContentPane()).getComponent(0);
			onEdt(() -> curve.paint(new BufferedImage(curve.getWidth(), curve.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics()));
			return curve;
		}

		@Test
		void c5_editThePaletteColours() {
			click("View", "Map Colors", "Presets", "Red White and Blue");
			click("View", "Map Colors", "Edit Color Pallette");
			PaletteEditorDialogUi palette = frame(PaletteEditorDialogUi.class);
			assertEquals("Color Editor - sample.txt", palette.getTitle());
			List<JTextField> rgb = Fixtures.all(palette.getContentPane(), JTextField.class);
			onEdt(() -> {
				rgb.get(0).setText("0");
				rgb.get(1).setText("128");
				rgb.get(2).setText("0");
			});
			press(palette.getContentPane(), "Apply");
			assertEquals(new Color(0, 128, 0), colorAt(-60));
		}

		@Test
		void c6_dayDividerColour() throws Exception {
			HeatmapEditorUi days = display("name\t0\t12\t24\t36\nr1\t1\t2\t3\t4\nr2\t4\t3\t2\t1");
			clickItem(days.getJMenuBar(), "View", "Map Colors", "Edit Day-Divider Colors");
			PaletteEditorDialogUi palette = frame(PaletteEditorDialogUi.class);
			List<JTextField> rgb = Fixtures.all(palette.getContentPane(), JTextField.class);
			onEdt(() -> {
				rgb.get(0).setText("255");
				rgb.get(1).setText("0");
				rgb.get(2).setText("255");
			});
			press(palette.getContentPane(), "Apply");
			assertEquals(Color.MAGENTA, days.getHeatmap().dayBreakLineColor);
			assertThrows(AssertionError.class, () -> Fixtures.item(ed.getJMenuBar(), "View", "Map Colors", "Edit Day-Divider Colors"),
					"a map of one day has no divider");
		}

		@Test
		void c7_extraColumnColours() {
			clickItem(rightClick(ed.extraColumnPanels.get("score"), 5, rowY(0)), "edit score color mapping");
			assertEquals("Color Editor - score", frame(HmColorMappingDialog.class).getTitle());
			assertThrows(AssertionError.class, () -> Fixtures.item(rightClick(ed.extraColumnPanels.get("group"), 5, rowY(0)), "edit group color mapping"),
					"a categorical column has no mapping curve");
			clickItem(rightClick(ed.extraColumnPanels.get("group"), 5, rowY(0)), "edit group color pallette");
			PaletteEditorDialogUi palette = frame(PaletteEditorDialogUi.class);
			assertEquals("Color Editor - group", palette.getTitle());
			List<JTextField> rgb = Fixtures.all(palette.getContentPane(), JTextField.class);
			onEdt(() -> {
				rgb.get(0).setText("1");
				rgb.get(1).setText("2");
				rgb.get(2).setText("3");
			});
			press(palette.getContentPane(), "Apply");
			assertEquals(new Color(1, 2, 3), ed.getExtraColumnColorMap("group").getColor("a"));
			// an extra row shown as a heatmap row: its palette item opens the palette editor
			click("Extra Data", "Toggle Extra Rows", "Time", "as heatmap row");
			clickItem(rightClick(ed.displays.mapPane, 10, 25), "edit Time color pallette");
			PaletteEditorDialogUi rowPalette = frame(PaletteEditorDialogUi.class);
			assertEquals(List.of("0", "0", "0", "255", "255", "255"), Fixtures.all(rowPalette.getContentPane(), JTextField.class).stream().map(JTextField::getText).toList());
		}
	}

	@Nested
	class ExtraColumnEditor {

		@Test
		void x3_editAValueAndTheMapFollows() {
			List<String> heard = new ArrayList<>();
			ed.addExtraColumnChangeListener(heard::add);
			click("Extra Data", "Extra Column Editor...");
			ExtraColumnEditorDialogUi dialog = frame(ExtraColumnEditorDialogUi.class);
			JTable table = Fixtures.all(dialog.getContentPane(), JTable.class).get(0);
			int scoreColumn = table.getColumn("score").getModelIndex();
			onEdt(() -> table.setValueAt(9.5, 2, scoreColumn));
			assertEquals(9.5, hm.getRow(2).extraColumnValues.get("score"));
			assertEquals(List.of("score"), heard);
			click("Reorder", "Sort by score");
			assertEquals("r3", labels().get(5));
		}
	}

	@Nested
	class CaappImages {

		/** a row per plant: experiment Helius_12Jan14 (or 13Jan14), camera cam1, a selection; times in hours */
		static final String PLANTS = "name[Experiment][Camera][selection]\t1\t2\t26\n"
				+ "p1[Helius_%1$sJan14][cam1][10_20_30_40]\t1\t2\t3\np2[Helius_%1$sJan14][cam1][50_60_70_80]\t3\t2\t1";

		/** @return the image stack of day 1, in the tree CaappImageFetcher reads */
		private File imageTree(Path root, String day) throws Exception {
			Path target = root.resolve("2014_JAN/HELIUS_" + day + "_run/cam1/day_1/target");
			Files.createDirectories(target);
			return Files.write(target.resolve("img_.tif"), new byte[] {0}).toFile();
		}

		private HeatmapEditorUi configured(Path root, String day) throws Exception {
			HeatmapEditorUi plants = display(String.format(PLANTS, day));
			clickItem(plants.getJMenuBar(), "Tools", "Tooltips", "CAAPP Plant Images...");
			CaappImageConfigDialogUi config = frame(CaappImageConfigDialogUi.class);
			List<JTextField> fields = Fixtures.all(config.getContentPane(), JTextField.class);
			onEdt(() -> {
				fields.get(0).setText(root.toString());
				fields.get(1).setText("img");
			});
			press(config.getContentPane(), "OK");
			return plants;
		}

		@Test
		void k1_configureThenHoverShowsTheImageStackPath(@TempDir Path root) throws Exception {
			HeatmapEditorUi plants = configured(root, "12");
			assertEquals(root.toString(), CaappImageFetcher.getInstance().rootDirPath);
			assertEquals("img", CaappImageFetcher.getInstance().imagePrefix);
			clickItem(plants.getJMenuBar(), "Tools", "Tooltips", "RowLabel");
			clickItem(plants.getJMenuBar(), "Tools", "Tooltips", "Column Based...", "Column_Index");
			ImageToolTipJPanel map = plants.displays.mapPane;
			mouse(map, MouseEvent.MOUSE_MOVED, MouseEvent.NOBUTTON, 0, 5, map.getHeight() / 4, 0);
			assertTooltip(map, "could not find experiment dir for expId \"Helius12Jan14\"");
			File stack = imageTree(root, "12");
			mouse(map, MouseEvent.MOUSE_MOVED, MouseEvent.NOBUTTON, 0, 5, map.getHeight() / 4, 0);
			assertTooltip(map, "double-click to view in ImageJ: \"" + stack.getAbsolutePath() + "\"", "right-click to copy path to clipboard");
			mouse(map, MouseEvent.MOUSE_MOVED, MouseEvent.NOBUTTON, 0, map.getWidth() - 5, map.getHeight() / 4, 0);
			assertTooltip(map, "could not find target dir \"" + new File(stack.getParentFile().getParentFile().getParentFile(), "day_2/target") + "\"");
		}

		/**
		 * Stands in for an ImageJ jar: writes the arguments it was started with to ij-args.txt, whole
		 * at once, so the test never reads it half written.
		 */
		public static class RecordArgs {
			public static void main(String[] args) throws Exception {
				Files.move(Files.write(Path.of("ij-args.tmp"), Arrays.asList(args)), Path.of("ij-args.txt"), StandardCopyOption.ATOMIC_MOVE);
			}
		}

		@Test
		void k2_doubleClickOpensTheImageStackInImageJ(@TempDir Path root) throws Exception {
			File stack = imageTree(root, "14");
			Path jar = root.resolve("ij.jar");
			Manifest manifest = new Manifest();
			manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
			manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, RecordArgs.class.getName());
			String entry = RecordArgs.class.getName().replace('.', '/') + ".class";
			try (JarOutputStream jos = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
				jos.putNextEntry(new JarEntry(entry));
				jos.write(RecordArgs.class.getResourceAsStream("/" + entry).readAllBytes());
			}
			HeatmapEditorUi plants = configured(root, "14");
			CaappImageFetcher.getInstance().imageJPath = jar.toString();
			Path recorded = Path.of("ij-args.txt");
			Files.deleteIfExists(recorded);
			ImageToolTipJPanel map = plants.displays.mapPane;
			mouse(map, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, 0, 5, map.getHeight() / 4, 2);
			for (int i = 0; i < 200 && !Files.exists(recorded); i++) {
				Thread.sleep(50);
			}
			CaappImageFetcher.getInstance().imageJPath = null;
			List<String> args = Files.readAllLines(recorded);
			assertEquals(List.of(stack.getAbsolutePath(), "-macro", new File("temp.ijm").getAbsolutePath()), args);
			assertTrue(Files.readString(Path.of("temp.ijm")).contains("makeRectangle(10, 20, 30, 40 );"));
		}

		@Test
		void k3_rightClickCopiesTheImageStackPath(@TempDir Path root) throws Exception {
			File stack = imageTree(root, "13");
			HeatmapEditorUi plants = configured(root, "13");
			ImageToolTipJPanel map = plants.displays.mapPane;
			press(map, MouseEvent.BUTTON3, 3 * map.getHeight() / 4);
			assertEquals(stack.getAbsolutePath(), Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
			assertEquals(1, plants.selection.insertionRowIndex, "the right click also sets the insertion point");
			press(plants.displays.cursorPane, MouseEvent.BUTTON3, map.getHeight() / 4);
			assertEquals(0, plants.selection.insertionRowIndex, "the cursor pane, with no column, only moves the cursors");
		}
	}
}
