/*
 * Exercises the workspace window: quitting, clearing, arranging and nudging frames, auto-hidden
 * decorations, help links and pages, recent and dropped files, routing files by extension,
 * importing legacy preferences, and the annotation and link-band overlays drawn over the desktop.
 * Tests that need real layout, the drop target or the timers show the window through its private
 * setVisible, called by reflection. They then send synthetic mouse and window events straight to
 * components. Overlay state is read from ws.overlays and from private fields found by reflection.
 * Drawn results are checked by painting the content pane into an image or by capturing the screen
 * with a Robot. Effects driven by timers are polled with eventually.
 */
package oliver.ui.workspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.security.Permission;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oliver.DialogAnswerer;
import oliver.Fixtures;
import oliver.logic.impl.HeatmapAverager;
import oliver.overlay.Annotation;
import oliver.overlay.LinkBandSet;
import oliver.ui.HmInternalFrame;
import oliver.ui.logicdialog.HelpDialogUi;
import oliver.ui.logicdialog.LoadFromZipDialog;
import oliver.ui.mapeditor.HeatmapEditorUi;
import oliver.util.GeneIdentifier;
import oliver.util.Preferences;

/** W4–W11 and O1–O4: the workspace window, its menus, overlays and preferences. */
class WorkspaceJobsTest {

	/**
	 * JUnit injects a fresh temporary directory for each test.
	 */
	@TempDir
	Path dir;

	/** Shows the window as main does, which also installs the drop target and the nudge timer. */
	private static HmWorkspace shownWorkspace(int width, int height) throws Exception {
		HmWorkspace ws = new HmWorkspace();
		// setVisible is private, so it is opened with setAccessible before being invoked on the
		// new workspace.
		Method setVisible = HmWorkspace.class.getDeclaredMethod("setVisible", boolean.class);
		setVisible.setAccessible(true);
		setVisible.invoke(ws, true);
		// The frame is resized after it is shown, and the empty invokeAndWait waits for the resize
		// and layout events the two calls queued.
		ws.frame.setSize(width, height);
		SwingUtilities.invokeAndWait(() -> { });
		return ws;
	}

	/**
	 * Shows a fixture map under the given title at the given bounds. validate lays the editor out
	 * at its new size, so the row positions read from it later match what is drawn.
	 */
	private static HeatmapEditorUi editorAt(HmWorkspace ws, String title, int x, int y, int w, int h) throws Exception {
		var hm = Fixtures.heatmap();
		hm.setTitle(title);
		HeatmapEditorUi ui = Fixtures.display(ws, hm);
		ui.setBounds(x, y, w, h);
		ui.validate();
		return ui;
	}

	/** Polls for up to 5 s, as the workspace's timers run on their own threads. */
	private static boolean eventually(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// 100 tries spaced 50 ms apart give the 5 s. The condition is checked once more after the
		// loop, so a change during the last sleep still counts.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}

	/**
	 * Builds an event with no modifiers and no popup trigger, at x and y in c's own coordinates.
	 * dispatchEvent runs c's listeners before it returns.
	 */
	private static void mouse(Component c, int id, int x, int y, int clicks) {
		c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, x, y, clicks, false));
	}

	/**
	 * getDeclaredField looks only at the object's own class, not at its superclasses, so the field
	 * must be declared there.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** A zip with one heatmap entry. */
	private File zip(String name) throws Exception {
		File zip = dir.resolve(name).toFile();
		try (java.util.zip.ZipOutputStream zos = new java.util.zip.ZipOutputStream(new FileOutputStream(zip))) {
			zos.putNextEntry(new java.util.zip.ZipEntry("a.txt"));
			// Uses the platform default charset. Closing the stream at the end of the try also
			// finishes the single entry.
			zos.write(Fixtures.SPREADSHEET.getBytes());
		}
		return zip;
	}

	/** @return what the screen shows of the workspace's desktop, once pending paints are done */
	private static BufferedImage onScreen(HmWorkspace ws) throws Exception {
		// Flushes the queue, waits 200 ms for repaints posted in the meantime, and flushes again
		// before capturing.
		SwingUtilities.invokeAndWait(() -> { });
		Thread.sleep(200);
		SwingUtilities.invokeAndWait(() -> { });
		Component pane = ws.getContentPane();
		// The capture covers the content pane's rectangle on screen, so pixel coordinates in the
		// image match the pane's own coordinates.
		return new java.awt.Robot().createScreenCapture(new Rectangle(pane.getLocationOnScreen(), pane.getSize()));
	}

	private static boolean hasDarkPixel(BufferedImage bi, Rectangle area) {
		for (int x = area.x; x < area.x + area.width; x++) {
			for (int y = area.y; y < area.y + area.height; y++) {
				// Only the lowest byte of the RGB value, blue, is tested; black, 0xFF000000, has
				// blue 0 and counts as dark, white has 255 and does not.
				if ((bi.getRGB(x, y) & 0xFF) < 100) {
					return true;
				}
			}
		}
		return false;
	}

	private static BufferedImage paintDesktop(HmWorkspace ws) {
		// Paints the content pane into an image the frame's size without using the screen. The
		// annotation test paints once this way before reading the note's dim field.
		BufferedImage bi = new BufferedImage(ws.frame.getWidth(), ws.frame.getHeight(), BufferedImage.TYPE_INT_RGB);
		ws.getContentPane().paint(bi.getGraphics());
		return bi;
	}

	@Test
	void quittingWithUnsavedChangesAsksAndCanSaveFirst() throws Exception {
		HmWorkspace ws = shownWorkspace(800, 600);
		HeatmapEditorUi editor = Fixtures.display(ws, Fixtures.heatmap());
		// The same closing event is sent three times: answered Cancel, then with the save
		// declined, then with the save completed and exit attempted.
		WindowEvent closing = new WindowEvent(ws.frame, WindowEvent.WINDOW_CLOSING);
		// Cancelling must keep both the frame and its editor on screen.
		try (DialogAnswerer a = DialogAnswerer.answering("Cancel")) {
			ws.frame.dispatchEvent(closing);
			assertTrue(a.seen().get(0).contains("Are you sure you want to exit? Unsaved changes will be lost"), a.seen().toString());
		}
		assertTrue(ws.frame.isDisplayable());
		assertTrue(editor.isShowing());

		File saved = dir.resolve("quit.xlsx").toFile();
		int[] exitStatus = {-1};
		// checkPermission allows everything. checkExit records the status and throws, so the exit
		// request surfaces in the test instead of ending the JVM.
		SecurityManager noExit = new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				exitStatus[0] = status;
				throw new SecurityException("exit");
			}
		};
		System.setSecurityManager(noExit);
		try {
			// The second answer here is No, so the save goes no further and the window must stay
			// open.
			try (DialogAnswerer a = DialogAnswerer.answering("Save Workspace...", "No").choosingFiles(dir.resolve("quit.hms").toFile())) {
				ws.frame.dispatchEvent(closing);
			}
			assertTrue(editor.isShowing(), "a declined save keeps the window open");
			try (DialogAnswerer a = DialogAnswerer.answering("Save Workspace...", "OK").choosingFiles(saved)) {
				// With OK, the save completes and exit is requested. The SecurityException thrown
				// by checkExit comes back out of dispatchEvent.
				assertThrows(SecurityException.class, () -> ws.frame.dispatchEvent(closing));
			}
		} finally {
			System.setSecurityManager(null);
		}
		// Status 0 shows a normal exit was requested. Since the frame is no longer displayable
		// once checkExit has thrown, it was disposed before exit was called.
		assertEquals(0, exitStatus[0]);
		assertTrue(saved.length() > 0, "saved before exiting");
		assertFalse(ws.frame.isDisplayable());
		assertFalse(editor.isShowing());
	}

	@Test
	void clearWorkspaceDisposesEveryFrameAfterConfirming() throws Exception {
		HmWorkspace ws = new HmWorkspace();
		Fixtures.display(ws, Fixtures.heatmap());
		// One frame is iconified, so clearing must also reach minimised frames. Answering No must
		// keep both frames.
		Fixtures.display(ws, Fixtures.heatmap()).setIcon(true);
		try (DialogAnswerer a = DialogAnswerer.answering("No")) {
			Fixtures.click(ws.frame.getJMenuBar(), "View", "Clear Workspace");
		}
		assertEquals(2, ws.getAllInternalFrames().size());
		try (DialogAnswerer a = DialogAnswerer.answering("Yes")) {
			Fixtures.click(ws.frame.getJMenuBar(), "View", "Clear Workspace");
		}
		assertEquals(List.of(), ws.getAllInternalFrames());
	}

	@Test
	void tiledFramesAndFramesNudgedBackAfterAResize() throws Exception {
		HmWorkspace ws = shownWorkspace(1000, 800);
		List<HeatmapEditorUi> editors = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			editors.add(Fixtures.display(ws, Fixtures.heatmap()));
		}
		Fixtures.click(ws.frame.getJMenuBar(), "View", "Arrange Frames", "Tiled");
		List<Rectangle> bounds = new ArrayList<>();
		for (HmInternalFrame f : ws.getOpenInternalFrames()) {
			bounds.add(f.getBounds());
		}
		// 3 frames in 1000 x 800: 3*800/1000 = 2 columns, 2 rows, tiles of 500 x 400
		assertEquals(List.of(new Rectangle(0, 0, 500, 400), new Rectangle(0, 400, 500, 400), new Rectangle(500, 0, 500, 400)), bounds);

		// lost is moved with its left edge off the desktop, and then the frame shrinks beneath it.
		// The nudge timer must bring it to x 0 and y 700 - 400 - 62 = 238.
		HeatmapEditorUi lost = editors.get(0);
		lost.setLocation(-50, 700);
		ws.frame.setSize(900, 700);
		assertTrue(eventually(() -> lost.getLocation().equals(new Point(0, 700 - 400 - 62))), lost.getLocation().toString());
	}

	/** Cascading steps by 20 px; tiles only shrink frames; spacing pads each tile by 10 px. */
	@Test
	void frameArrangements() throws Exception {
		HmWorkspace ws = new HmWorkspace();
		// The frame is sized but never shown, and the arrangements still use this 1200 x 600 size.
		ws.frame.setSize(1200, 600);
		List<HeatmapEditorUi> editors = new ArrayList<>();
		for (int i = 0; i < 5; i++) {
			editors.add(Fixtures.display(ws, Fixtures.heatmap()));
		}
		// The third editor is made smaller than a tile, so tiling must leave its 100 x 50 size
		// alone.
		editors.get(2).setSize(100, 50);
		Fixtures.click(ws.frame.getJMenuBar(), "View", "Arrange Frames", "Cascading");
		List<HmInternalFrame> frames = ws.getOpenInternalFrames();
		for (int i = 0; i < frames.size(); i++) {
			assertEquals(new Point(20 * i, 20 * i), frames.get(i).getLocation());
		}
		Fixtures.click(ws.frame.getJMenuBar(), "View", "Arrange Frames", "Tiled with Spacing");
		// 5*600/1200 = 2 columns, 3 rows: tiles of 600 x 200, 10 px padding
		List<Rectangle> bounds = new ArrayList<>();
		for (HmInternalFrame f : frames) {
			bounds.add(f.getBounds());
		}
		List<Rectangle> expected = new ArrayList<>();
		// Tiles fill down each column first: i / 3 is the column and i % 3 the row. So frame 4
		// sits at (610, 210) with size 580 x 180, the 600 x 200 tile less 10 px on each side.
		for (int i = 0; i < 5; i++) {
			boolean small = frames.get(i) == editors.get(2);
			expected.add(new Rectangle(600 * (i / 3) + 10, 200 * (i % 3) + 10, small ? 100 : 580, small ? 50 : 180));
		}
		assertEquals(expected, bounds);
	}

	@Test
	void autoHiddenDecorationsHideAfterTheMouseLeavesAndReturnOnHover() throws Exception {
		HmWorkspace ws = shownWorkspace(1000, 800);
		HeatmapEditorUi editor = Fixtures.display(ws, Fixtures.heatmap());
		// After a 1.2 s wait, the menu bar must still be visible while the option is off.
		Thread.sleep(1200);
		assertTrue(editor.getJMenuBar().isVisible(), "off by default");
		try {
			Fixtures.click(ws.frame.getJMenuBar(), "View", "Auto-Hide Frame Decorations When Possible");
			// Moving into the editor and then to an empty spot on the desktop makes the mouse
			// leave the frame, which must hide its decorations within the polling time.
			mouse(editor, MouseEvent.MOUSE_MOVED, 50, 50, 0);
			mouse(ws.getContentPane(), MouseEvent.MOUSE_MOVED, 900, 700, 0);
			assertTrue(eventually(() -> !editor.getJMenuBar().isVisible()));
			mouse(editor, MouseEvent.MOUSE_MOVED, 50, 50, 0);
			assertTrue(editor.getJMenuBar().isVisible());
		} finally {
			// disableAutoHide is static, so it is set back in finally; otherwise the option
			// clicked above would carry into other tests even when an assertion fails.
			HmInternalFrame.disableAutoHide = true;
		}
	}

	@Test
	void helpLinksReportThatNoBrowserOrMailClientIsAvailable() throws Exception {
		// Skipped where the platform can browse, because the menu would then open a real browser.
		// Otherwise each item reports its failure in a dialog, website first and mail second.
		assumeFalse(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE),
				"would open a real browser");
		HmWorkspace ws = new HmWorkspace();
		try (DialogAnswerer a = DialogAnswerer.answering("OK")) {
			Fixtures.click(ws.frame.getJMenuBar(), "Help", "Visit Website");
			Fixtures.click(ws.frame.getJMenuBar(), "Help", "Send Developer Feedback");
			assertTrue(a.seen().get(0).contains("Exception visiting url \"http://www.university.example/~developer\""), a.seen().toString());
			assertTrue(a.seen().get(1).contains("Exception while launching \"mailto:\" link"), a.seen().toString());
		}
	}

	@Test
	void recentFilesAndDroppedFilesReopen() throws Exception {
		HmWorkspace ws = shownWorkspace(1000, 800);
		// nanoTime makes the file name unique, so the Recent Files item clicked below can only be
		// this file.
		String name = "recent" + System.nanoTime() + ".txt";
		File file = Fixtures.write(dir, name, Fixtures.SPREADSHEET);
		try (DialogAnswerer a = DialogAnswerer.answering().choosingFiles(file)) {
			Fixtures.click(ws.frame.getJMenuBar(), "File", "Load HM File or Spreadsheet...");
		}
		SwingUtilities.invokeAndWait(() -> { });
		// Reopening from the recent list opens a second editor for the same file.
		Fixtures.click(ws.frame.getJMenuBar(), "File", "Recent Files", name);
		assertEquals(2, ws.getOpenHeatmapUIs().size());

		File zip = zip("dropped.zip");
		DropTarget target = ws.frame.getDropTarget();
		// The drop event is subclassed so that no real drag is needed. It offers a file list
		// holding the spreadsheet and the zip, and accepting and completing the drop do nothing.
		target.drop(new DropTargetDropEvent(target.getDropTargetContext(), new Point(5, 5),
				DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
			@Override
			public boolean isDataFlavorSupported(DataFlavor df) {
				return DataFlavor.javaFileListFlavor.equals(df);
			}

			@Override
			public Transferable getTransferable() {
				return new Transferable() {
					public DataFlavor[] getTransferDataFlavors() {
						return new DataFlavor[] {DataFlavor.javaFileListFlavor};
					}

					public boolean isDataFlavorSupported(DataFlavor df) {
						return true;
					}

					public Object getTransferData(DataFlavor df) {
						return List.of(file, zip);
					}
				};
			}

			@Override
			public void acceptDrop(int action) {
			}

			@Override
			public void dropComplete(boolean success) {
			}
		});
		// The spreadsheet opens a third editor, and the zip opens its selection dialog instead of
		// a map.
		assertEquals(3, ws.getOpenHeatmapUIs().size());
		assertEquals(1, ws.getOpenInternalFrames(LoadFromZipDialog.class).size());
	}

	/** xls, xlsx and hms (any case) load a workspace, zip opens the zip dialog, the rest a heatmap. */
	@Test
	void filesAreRoutedByExtension() throws Exception {
		HmWorkspace source = new HmWorkspace();
		Fixtures.display(source, Fixtures.heatmap());
		// The upper-case extensions here and on the zip check that routing ignores case.
		File hms = dir.resolve("saved.HMS").toFile();
		try (DialogAnswerer a = DialogAnswerer.answering("Yes")) {
			oliver.io.workspaceio.WorkspaceIo.saveToFile(source, hms);
		}
		File zip = zip("maps.ZIP");
		File tsv = Fixtures.write(dir, "plain.tsv", Fixtures.SPREADSHEET);

		HmWorkspace ws = new HmWorkspace();
		// Each file goes through the same entry point: the hms restores sample.txt, the zip opens
		// a dialog and the tsv opens plain.tsv.
		ws.loadRecentFile(hms);
		ws.loadRecentFile(zip);
		ws.loadRecentFile(tsv);
		List<String> titles = new ArrayList<>();
		for (HeatmapEditorUi ui : ws.getOpenHeatmapUIs()) {
			titles.add(ui.getTitle());
		}
		titles.sort(null);
		assertEquals(List.of("plain.tsv", "sample.txt"), titles);
		assertEquals(1, ws.getOpenInternalFrames(LoadFromZipDialog.class).size());

		// Load Workspace... loads a single heatmap-type file as a heatmap
		HmWorkspace other = new HmWorkspace();
		// The chooser is handed a plain spreadsheet even though the item loads workspaces.
		try (DialogAnswerer a = DialogAnswerer.answering().choosingFiles(tsv)) {
			Fixtures.click(other.frame.getJMenuBar(), "File", "Load Workspace...");
		}
		assertEquals("plain.tsv", other.getOpenHeatmapUIs().get(0).getTitle());
	}

	@Test
	void legacyPreferencesAreImportedAndTheFileDeleted() throws Exception {
		// The legacy file is written in the working directory, where the import looks for it.
		File legacy = new File("HeatMapEditor.pref");
		Map<String, Serializable> old = new HashMap<>();
		old.put("legacyTestInt", 7);
		// A list of files comes back as one string of paths joined by the platform path separator,
		// for example "/a/b.txt:/c.txt" on Unix.
		old.put("legacyTestFiles", new ArrayList<>(List.of(new File("/a/b.txt"), new File("/c.txt"))));
		try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(legacy))) {
			oos.writeObject(old);
		}
		// doLegacyCheck is private, so it is invoked by reflection on the shared Preferences
		// instance.
		Method check = Preferences.class.getDeclaredMethod("doLegacyCheck");
		check.setAccessible(true);
		check.invoke(Preferences.getInstance());
		try {
			assertFalse(legacy.exists());
			assertEquals(7, Preferences.getInstance().getInt("legacyTestInt", 0));
			assertEquals("/a/b.txt" + File.pathSeparator + "/c.txt", Preferences.getInstance().get("legacyTestFiles"));
		} finally {
			// The imported keys are removed from the user preferences node in finally, so they
			// don't stay after the test.
			java.util.prefs.Preferences node = java.util.prefs.Preferences.userNodeForPackage(Preferences.class);
			node.remove("legacyTestInt");
			node.remove("legacyTestFiles");
		}
	}

	@Test
	void helpPagesFollowLinksBackAndHome() throws Exception {
		HmWorkspace ws = new HmWorkspace();
		Fixtures.click(ws.frame.getJMenuBar(), "Help", "Help Pages...");
		HmInternalFrame help = ws.getOpenInternalFrames(HelpDialogUi.class).get(0);
		JEditorPane page = Fixtures.all(help.getContentPane(), JEditorPane.class).get(0);
		assertTrue(page.getText().contains("This is the help home page"));
		// An ACTIVATED event with a null URL carries the link by its description, and the page
		// must follow it by that name.
		page.fireHyperlinkUpdate(new HyperlinkEvent(page, HyperlinkEvent.EventType.ACTIVATED, null, "HeatMap_Editor"));
		assertTrue(page.getText().contains("HeatMap Editor"), page.getText());
		page.fireHyperlinkUpdate(new HyperlinkEvent(page, HyperlinkEvent.EventType.ACTIVATED, null, "Tools_Menu"));
		assertTrue(page.getText().contains("Tools Menu"));
		// Back returns to the page shown before Tools Menu, and Home returns to the start page.
		Fixtures.button(help.getContentPane(), "Back").doClick();
		assertTrue(page.getText().contains("HeatMap Editor"));
		Fixtures.button(help.getContentPane(), "Home").doClick();
		assertTrue(page.getText().contains("This is the help home page"));
	}

	/** Types the text into the next input dialog and presses OK. */
	@Test
	void annotationIsEditedWhenHighlightedAndDocksToAFrame() throws Exception {
		HmWorkspace ws = shownWorkspace(1000, 800);
		HeatmapEditorUi editor = editorAt(ws, "a", 300, 300, 300, 200);
		// The area where a new annotation is drawn: it must be free of dark pixels before and have
		// some right after creation.
		Rectangle textArea = new Rectangle(100, 100, 60, 20);
		assertFalse(hasDarkPixel(onScreen(ws), textArea));
		Fixtures.click(ws.frame.getJMenuBar(), "View", "Annotations", "New Annotation");
		assertTrue(hasDarkPixel(onScreen(ws), textArea), "the new annotation is drawn at once");
		Annotation note = (Annotation) ws.overlays.get(0);
		Component pane = ws.getContentPane();
		// Moving over the note first highlights it. The click then opens the input dialog, which
		// is answered by typing Hi and pressing OK.
		mouse(pane, MouseEvent.MOUSE_MOVED, 105, 105, 0);
		try (DialogAnswerer a = DialogAnswerer.answering("OK").typing("Hi")) {
			mouse(pane, MouseEvent.MOUSE_CLICKED, 105, 105, 1);
		}
		assertEquals("Hi", field(note, "text"));

		paintDesktop(ws);
		// The text box's size is read from the note's dim field after painting.
		Rectangle textBounds = new Rectangle(100, 100, ((java.awt.Dimension) field(note, "dim")).width, ((java.awt.Dimension) field(note, "dim")).height);
		// The docked spot centres the text above the editor placed at 300, 300 and 300 wide: x =
		// 300 + (300 - width) / 2, y = 300 - text height.
		Point north = new Point(300 + (300 - textBounds.width) / 2, 300 - textBounds.height);
		// Moving to 101, 101 grabs the note, and a drag ending 10 px inside the north spot must
		// snap it exactly to that spot.
		mouse(pane, MouseEvent.MOUSE_MOVED, 101, 101, 0);
		mouse(pane, MouseEvent.MOUSE_DRAGGED, north.x + 10, north.y + 10, 0);
		Object pos = field(note, "pos");
		assertEquals(north, field(pos, "point"), "docked above the frame");
		editor.setLocation(400, 350);
		SwingUtilities.invokeAndWait(() -> { });
		// Moving the editor by (100, 50) must move the docked note by the same offset.
		assertEquals(new Point(north.x + 100, north.y + 50), field(pos, "point"), "follows the frame");
	}

	/** The middle of the band joining row 0 of the left editor to row 0 of the right one. */
	private static Point bandMiddle(HeatmapEditorUi left, HeatmapEditorUi right) {
		// The x midpoint lies between the left row's right edge and the right row's left edge. For
		// example, a row ending at 300 and one starting at 500 give x 400.
		Rectangle a = left.getRowPositionOnWorkspace(0), b = right.getRowPositionOnWorkspace(0);
		return new Point((a.x + a.width + b.x) / 2, (a.y + b.y) / 2);
	}

	@Test
	void bandsLinkSelectedRowsAndArePickedForTheGeneTable() throws Exception {
		HmWorkspace ws = shownWorkspace(1000, 800);
		HeatmapEditorUi left = editorAt(ws, "left", 0, 0, 300, 400);
		// With a single map open, Show Bands must only show a message and add no overlay.
		try (DialogAnswerer a = DialogAnswerer.answering("OK")) {
			Fixtures.click(ws.frame.getJMenuBar(), "View", "Overlay Bands", "Show Bands");
			assertTrue(a.seen().get(0).contains("Bands can only be shown if at least two heatmaps are open"));
		}
		assertEquals(List.of(), ws.overlays);
		HeatmapEditorUi right = editorAt(ws, "right", 500, 0, 300, 400);
		Fixtures.click(ws.frame.getJMenuBar(), "View", "Overlay Bands", "Show Bands");
		assertTrue(ws.overlays.get(0) instanceof LinkBandSet);

		Component pane = ws.getContentPane();
		Point middle = bandMiddle(left, right);
		mouse(pane, MouseEvent.MOUSE_MOVED, middle.x, middle.y, 0);
		assertTrue(((javax.swing.JComponent) pane).getToolTipText().contains("r1[col-0][1]"), ((javax.swing.JComponent) pane).getToolTipText());
		mouse(pane, MouseEvent.MOUSE_CLICKED, middle.x, middle.y, 1);
		// A single click picks the band under the mouse, and the pixel at its middle must be
		// opaque green, 0xFF00FF00. A double click then opens the gene table.
		assertEquals(0xFF00FF00, paintDesktop(ws).getRGB(middle.x, middle.y), "a picked band is green");
		mouse(pane, MouseEvent.MOUSE_CLICKED, middle.x, middle.y, 2);
		HmInternalFrame genes = ws.getOpenInternalFrames(GeneIdentifier.class).get(0);
		String table = Fixtures.all(genes.getContentPane(), JEditorPane.class).get(0).getText();
		assertTrue(table.contains("r1[col-0][1]"), table);

		genes.dispose();
		// After the table is closed, the screen must still show the picked band in green.
		assertEquals(0xFF00FF00, onScreen(ws).getRGB(middle.x, middle.y));
		Fixtures.click(ws.frame.getJMenuBar(), "View", "Annotations", "New Annotation");
		// Clicking Show Bands again unticks it. That removes the bands but keeps the annotation,
		// and the white pixel shows the desktop was repainted at once.
		Fixtures.click(ws.frame.getJMenuBar(), "View", "Overlay Bands", "Show Bands");
		assertEquals(1, ws.overlays.size());
		assertTrue(ws.overlays.get(0) instanceof Annotation, "the annotation stays");
		assertEquals(0xFFFFFFFF, onScreen(ws).getRGB(middle.x, middle.y), "unticked bands vanish at once");
	}

	@Test
	void bandsJoinTheNearestLeftNeighborPastAWiderMapOverlappingTheTarget() throws Exception {
		HmWorkspace ws = shownWorkspace(1000, 800);
		// wide spans x 0 to 600 and so overlaps right, which starts at 500. The band must still
		// come from narrow, which ends at 300, as the tooltip at their middle shows.
		editorAt(ws, "wide", 0, 0, 600, 150);
		HeatmapEditorUi narrow = editorAt(ws, "narrow", 100, 200, 200, 400);
		HeatmapEditorUi right = editorAt(ws, "right", 500, 200, 300, 400);
		Fixtures.click(ws.frame.getJMenuBar(), "View", "Overlay Bands", "Show Bands");
		Point middle = bandMiddle(narrow, right);
		mouse(ws.getContentPane(), MouseEvent.MOUSE_MOVED, middle.x, middle.y, 0);
		assertTrue(((javax.swing.JComponent) ws.getContentPane()).getToolTipText().contains("r1[col-0][1]"));
	}

	@Test
	void bandOfAnAveragedRowIsPickedForTheGeneTableWithItsOriginals() throws Exception {
		HmWorkspace ws = shownWorkspace(1000, 800);
		editorAt(ws, "left", 0, 0, 300, 400);
		// shown last, so it has the focus and its selected row (group "a": r1, r3, r5) makes the bands
		HeatmapEditorUi right = Fixtures.display(ws, new HeatmapAverager(Fixtures.heatmap()).getAveragedMap("group"));
		right.setBounds(500, 0, 300, 400);
		right.validate();
		Fixtures.click(ws.frame.getJMenuBar(), "View", "Overlay Bands", "Show Bands");
		Rectangle averaged = right.getRowPositionOnWorkspace(0);
		Component pane = ws.getContentPane();
		// A point 3 px left of the averaged row lies inside the end of its band, so the move,
		// single click and double click all hit that band.
		int x = averaged.x - 3;
		mouse(pane, MouseEvent.MOUSE_MOVED, x, averaged.y, 0);
		mouse(pane, MouseEvent.MOUSE_CLICKED, x, averaged.y, 1);
		mouse(pane, MouseEvent.MOUSE_CLICKED, x, averaged.y, 2);
		HmInternalFrame genes = ws.getOpenInternalFrames(GeneIdentifier.class).get(0);
		String table = Fixtures.all(genes.getContentPane(), JEditorPane.class).get(0).getText();
		// The table must list originals of the averaged row, r1 and r5, under their own labels.
		assertTrue(table.contains("r1[col-0][1]") && table.contains("r5[mut][2]"), table);
	}

	@Test
	void bandSettingsChangeTheDrawnBandsAndBandsFollowTheSelection() throws Exception {
		HmWorkspace ws = shownWorkspace(1000, 800);
		HeatmapEditorUi left = editorAt(ws, "left", 0, 0, 300, 400);
		HeatmapEditorUi right = editorAt(ws, "right", 500, 0, 300, 400);
		Fixtures.click(ws.frame.getJMenuBar(), "View", "Overlay Bands", "Show Bands");
		Component pane = ws.getContentPane();
		Point middle = bandMiddle(left, right);
		// A point 3 px beyond half a row height from the middle lies just outside a band as thick
		// as its row, so the tooltip must be empty.
		int halfRow = left.getRowPositionOnWorkspace(0).height / 2;
		Point justOutside = new Point(middle.x, middle.y + halfRow + 3);
		mouse(pane, MouseEvent.MOUSE_MOVED, justOutside.x, justOutside.y, 0);
		assertEquals("", ((javax.swing.JComponent) pane).getToolTipText());

		Fixtures.click(ws.frame.getJMenuBar(), "View", "Overlay Bands", "Settings...");
		HmInternalFrame settings = LinkBandSet.getSettingsDialog(ws);
		assertEquals("Overlay Band Settings", settings.getTitle());
		List<AbstractButton> up = new ArrayList<>();
		// The buttons are taken in order from the settings pane's component 7. Clicking the first
		// makes the same point fall inside the thicker band.
		for (Component c : ((java.awt.Container) settings.getContentPane().getComponent(7)).getComponents()) {
			if (c instanceof AbstractButton) {
				up.add((AbstractButton) c);
			}
		}
		up.get(0).doClick(); // Thickness up: bands twice as thick as their rows
		try {
			mouse(pane, MouseEvent.MOUSE_MOVED, justOutside.x, justOutside.y, 0);
			assertTrue(((javax.swing.JComponent) pane).getToolTipText().contains("r1[col-0][1]"));
		} finally {
			// The second button of that container is clicked in finally, whether or not the check
			// above passed.
			up.get(1).doClick();
		}

		// Selecting row 3 in both editors moves the bands there. The tooltip at their middle must
		// now name r4, so the band drawn for row index 3 carries the fourth row's label.
		left.setSelectionBlockIndexAndSize(3, 1);
		right.setSelectionBlockIndexAndSize(3, 1);
		Rectangle row3 = left.getRowPositionOnWorkspace(3), right3 = right.getRowPositionOnWorkspace(3);
		mouse(pane, MouseEvent.MOUSE_MOVED, (row3.x + row3.width + right3.x) / 2, (row3.y + right3.y) / 2, 0);
		assertTrue(((javax.swing.JComponent) pane).getToolTipText().contains("r4[mut][1]"));
	}
}
