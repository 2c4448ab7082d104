/*
 * Calls the workspace's client-facing methods directly and checks what they open: heatmaps from
 * files, a transposed file or zip entries, editors cascaded or placed over others, analysis
 * results replacing the last one, lookup tables, workspace captures with overlays, and scripts run
 * in the workspace. Dialogs the calls raise are answered by DialogAnswerer, which also records the
 * messages it saw.
 */
package oliver.ui.workspace;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.model.FileHeader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oliver.DialogAnswerer;
import oliver.Fixtures;
import oliver.logic.impl.LoadFromZip;
import oliver.logic.impl.ReferenceTable;
import oliver.logic.impl.SaResult;
import oliver.logic.impl.SignificanceAnalysis;
import oliver.map.Heatmap;
import oliver.overlay.Annotation;
import oliver.ui.HmInternalFrame;
import oliver.ui.logicdialog.SaResultDialogUi;
import oliver.ui.mapeditor.HeatmapEditorUi;

/** The workspace methods a python client calls through the py4j gateway, called as it would. */
class PythonClientJobsTest {

	@Test
	void loadsAHeatmapFromAPath(@TempDir Path dir) throws Exception {
		HmWorkspace ws = new HmWorkspace();
		assertEquals(6, ws.loadHeatmapFromPath(Fixtures.write(dir, "sample.txt", Fixtures.SPREADSHEET).getPath()).getRowCount());

		// Row names sit in the header and the times run down the first column; for this layout the
		// load asks one question, and No makes it return null.
		String transposed = Fixtures.write(dir, "t.txt", "name\tr1\tr2\n1\t1\t2\n2\t3\t4\n3\t5\t6\n").getPath();
		try (DialogAnswerer a = DialogAnswerer.answering("No")) {
			assertNull(ws.loadHeatmapFromPath(transposed));
			assertEquals(1, a.seen().size());
		}
		try (DialogAnswerer a = DialogAnswerer.answering("Yes")) {
			Heatmap hm = ws.loadHeatmapFromPath(transposed);
			assertEquals("t.txt (transposed)", hm.getTitle());
			// Once transposed, row r1 holds the first data column, 1, 3, 5.
			assertArrayEquals(new double[] {1, 3, 5}, hm.getValueMatrix()[0]);
		}
	}

	@Test
	void showsHeatmapsCascadedOverFramesAndRebuilt() throws Exception {
		HmWorkspace ws = new HmWorkspace();
		Heatmap a = Fixtures.heatmap();
		Heatmap b = Fixtures.heatmap();
		ws.display(a, b);
		HeatmapEditorUi uiA = ws.getUiForHeatmap(a);
		HeatmapEditorUi uiB = ws.getUiForHeatmap(b);
		assertEquals(new Point(0, 0), uiA.getLocation());
		// Each further editor is cascaded 20 pixels right and down from the one before.
		assertEquals(new Point(20, 20), uiB.getLocation());

		Heatmap c = Fixtures.heatmap();
		ws.displayHeatmapOverExistingFrame(c, uiB);
		Rectangle over = ws.getUiForHeatmap(c).getBounds();
		// Placed over uiB, the new editor takes uiB's size at a further 20-pixel offset, so it
		// sits at 40, 40.
		assertEquals(new Rectangle(40, 40, uiB.getWidth(), uiB.getHeight()), over);

		// updateDisplays builds new editors, since uiA no longer matches, while the count and c's
		// bounds stay the same.
		ws.updateDisplays();
		assertEquals(3, ws.getOpenHeatmapUIs().size());
		assertNotSame(uiA, ws.getUiForHeatmap(a));
		assertEquals(over, ws.getUiForHeatmap(c).getBounds());

		Heatmap empty = Fixtures.heatmap();
		empty.deleteRows(Arrays.asList(0, 1, 2, 3, 4, 5));
		try (DialogAnswerer d = DialogAnswerer.answering("OK")) {
			// A heatmap with no rows is refused with a message and adds no editor.
			ws.displayHeatmap(empty);
			assertTrue(d.seen().get(0).contains("Cannot display heatmap with zero rows."), d.seen().toString());
		}
		assertEquals(3, ws.getOpenHeatmapUIs().size());
	}

	@Test
	void showsAnAnalysisResultInPlaceOfTheLastOne() throws Exception {
		HmWorkspace ws = new HmWorkspace();
		SignificanceAnalysis sa = new SignificanceAnalysis(Fixtures.heatmap(), Fixtures.heatmap());
		SaResult r = sa.getAnalysisResult_PercentileThreshold(SignificanceAnalysis.Aggrogator.Absolute,
				SignificanceAnalysis.PercentileType.Entire_Map, SaResult.CombinedColorScheme.Gradient, false, false, 10, 1);
		ws.display(r);
		HmInternalFrame first = ws.getOpenInternalFrames(SaResultDialogUi.class).get(0);
		first.setBounds(30, 40, 300, 200);
		// Showing a result again leaves a single frame: a new one at the bounds the old one had
		// been given.
		ws.display(r);
		List<HmInternalFrame> shown = ws.getOpenInternalFrames(SaResultDialogUi.class);
		assertEquals(1, shown.size());
		assertNotSame(first, shown.get(0));
		assertEquals(new Rectangle(30, 40, 300, 200), shown.get(0).getBounds());

		// Element types the workspace has no view for are rejected with an exception.
		Exception e = assertThrows(Exception.class, () -> ws.display(new ReferenceTable(Fixtures.heatmap())));
		assertTrue(e.getMessage().startsWith("cannot display unsupported logical element class"), e.getMessage());
	}

	@Test
	void queriesOpenHeatmapsAndFrames() throws Exception {
		HmWorkspace ws = new HmWorkspace();
		Heatmap a = Fixtures.heatmap();
		Heatmap b = Fixtures.heatmap();
		b.setTitle("b");
		ws.display(a, b);
		HeatmapEditorUi uiA = ws.getUiForHeatmap(a);
		assertSame(a, uiA.getHeatmap());
		assertEquals(Set.of(a, b), Set.copyOf(ws.getOpenHeatmaps()));
		assertEquals(2, ws.getOpenHeatmapUIs().size());
		assertNull(ws.getUiForHeatmap(Fixtures.heatmap()));

		// An iconified editor drops out of getOpenHeatmaps and getOpenInternalFrames but still
		// counts in getAllInternalFrames.
		uiA.setIcon(true);
		assertEquals(List.of(b), ws.getOpenHeatmaps());
		assertEquals(1, ws.getOpenInternalFrames().size());
		assertEquals(2, ws.getAllInternalFrames().size());
		assertSame(ws.frame.getContentPane(), ws.getContentPane());
	}

	@Test
	void readsALutIntoAMap(@TempDir Path dir) throws Exception {
		// Each line maps its first cell to its second; a later line for the same key wins (r1 ends
		// as z), extra cells are ignored and a one-cell line is skipped.
		File lut = Fixtures.write(dir, "lut.txt", "r1\tx\textra\nlonely\nr2\ty\nr1\tz\n");
		assertEquals(Map.of("r1", "z", "r2", "y"), new HmWorkspace().loadLutFromPath(lut.getPath()));
	}

	@Test
	void capturesTheWorkspaceWithItsOverlays() throws Exception {
		HmWorkspace ws = new HmWorkspace();
		// Shown so the frame has a size to capture.
		ws.frame.setVisible(true);
		try {
			Annotation note = new Annotation(ws, new Point(100, 100));
			BufferedImage plain = ws.captureWorkspaceImage(BufferedImage.TYPE_INT_ARGB);
			assertEquals(ws.frame.getSize().width, plain.getWidth());
			ws.addOverlayElement(note);
			ws.updateOverlays();
			ws.setToolTipText("tip");
			assertFalse(samePixels(plain, ws.captureWorkspaceImage(BufferedImage.TYPE_INT_ARGB)));
			ws.removeOverlayElement(note);
			// Removing the overlay restores the capture pixel for pixel.
			assertTrue(samePixels(plain, ws.captureWorkspaceImage(BufferedImage.TYPE_INT_ARGB)));
		} finally {
			ws.frame.dispose();
		}
	}

	private static boolean samePixels(BufferedImage x, BufferedImage y) {
		// Compares the full packed ARGB arrays; images of different sizes give arrays of different
		// lengths and so compare unequal.
		return Arrays.equals(x.getRGB(0, 0, x.getWidth(), x.getHeight(), null, 0, x.getWidth()),
				y.getRGB(0, 0, y.getWidth(), y.getHeight(), null, 0, y.getWidth()));
	}

	@Test
	void runsJavaScriptWithMembersAndHistory() throws Exception {
		HmWorkspace ws = new HmWorkspace();
		// Binds the fixture heatmap to the script name hm.
		ws.getScriptRunner().addScriptableMember("hm", Fixtures.heatmap());
		assertEquals(6, ((Number) ws.getScriptRunner().runCommand("hm.getRowCount()")).intValue());
		ws.getScriptRunner().runScript(new BufferedReader(new StringReader("hm.setTitle('x')\nGLOBAL.display(hm)")));
		assertEquals("x", ws.getOpenHeatmaps().get(0).getTitle());
		// Only the runCommand call is in the history; lines run through runScript are not
		// recorded.
		assertEquals(List.of("hm.getRowCount()"), ws.getScriptRunner().getHistory());
	}

	@Test
	void loadsChosenZipEntries(@TempDir Path dir) throws Exception {
		File zip = dir.resolve("maps.zip").toFile();
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String name : new String[] {"one.txt", "two.txt", "bad.txt"}) {
				zos.putNextEntry(new ZipEntry(name));
				// bad.txt holds text that is not a spreadsheet.
				zos.write((name.equals("bad.txt") ? "nothing here" : Fixtures.SPREADSHEET).getBytes(StandardCharsets.UTF_8));
			}
		}
		HmWorkspace ws = new HmWorkspace();
		LoadFromZip lfz = new LoadFromZip(zip);
		List<FileHeader> entries = lfz.getValidEntries();
		ws.loadHeatmapsFromZipEntries(lfz, entries.subList(0, 2));
		assertEquals(Set.of("one.txt", "two.txt"), ws.getOpenHeatmaps().stream().map(Heatmap::getTitle).collect(Collectors.toSet()));
		// Loading every valid entry again throws, and the count staying at 2 shows that none of
		// that batch is opened.
		assertThrows(Exception.class, () -> ws.loadHeatmapsFromZipEntries(lfz, entries));
		assertEquals(2, ws.getOpenHeatmaps().size());
	}
}
