/*
 * Drives export jobs through the real menus and dialogs and checks the files they write: map
 * images as PNG, JPEG, PDF and clipboard, row order and spreadsheet text, histogram values, gene
 * tables, significance boolean sheets, screenshots and a workspace animation. export clicks a menu
 * path while DialogAnswerer supplies the file, only(...) flushes the event queue and then expects
 * exactly one frame of a type, and fieldAfter finds dialog fields by the label in front of them.
 */
package oliver.ui.workspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oliver.DialogAnswerer;
import oliver.Fixtures;
import oliver.ui.HmInternalFrame;
import oliver.ui.logicdialog.AnimationDisplayDialog;
import oliver.ui.logicdialog.HistogramDialogUi;
import oliver.ui.logicdialog.ImageExporterDialog;
import oliver.ui.logicdialog.SaResultDialogUi;
import oliver.ui.logicdialog.SignificanceAnalysisDialogUi;
import oliver.ui.logicdialog.WorkspaceAnimationBuilderDialogUi;
import oliver.ui.mapeditor.HeatmapEditorUi;
import oliver.util.GeneIdentifier;

/** E1–E7: exporting images, values and tables, screenshots and the workspace animation. */
class WorkspaceExportJobsTest {

	/**
	 * A fresh temporary folder per test receives the chosen export files.
	 */
	@TempDir
	Path dir;

	/** Clicks the menu path and answers its file chooser with the named file in dir. */
	private File export(HmInternalFrame frame, String name, String... path) throws Exception {
		// The file is only named here; the job behind the menu item writes it.
		File file = dir.resolve(name).toFile();
		try (DialogAnswerer a = DialogAnswerer.answering().choosingFiles(file)) {
			Fixtures.click(frame.getJMenuBar(), path);
		}
		return file;
	}

	private static HmInternalFrame only(HmWorkspace ws, Class<? extends HmInternalFrame> type) throws Exception {
		// An empty task run with invokeAndWait returns only after work already queued on the event
		// thread, such as opening a frame, has run, so the count sees it.
		SwingUtilities.invokeAndWait(() -> { });
		List<HmInternalFrame> frames = ws.getOpenInternalFrames(type);
		assertEquals(1, frames.size(), type.getSimpleName());
		return frames.get(0);
	}

	/** @return the text field placed right after the label with the given text */
	private static JTextField fieldAfter(Container c, String label) {
		// Relies on each label being immediately followed by its field in the container's child
		// order; any other next component fails the cast.
		Component[] comps = c.getComponents();
		for (int i = 0; i < comps.length - 1; i++) {
			if (comps[i] instanceof JLabel && label.equals(((JLabel) comps[i]).getText())) {
				return (JTextField) comps[i + 1];
			}
		}
		throw new AssertionError("no field after " + label);
	}

	private static String formatOf(File file) throws Exception {
		// Identifies the format from the file's bytes through the first matching reader, not from
		// its name.
		try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
			return ImageIO.getImageReaders(in).next().getFormatName().toLowerCase();
		}
	}

	@Test
	void mapImageExportsAsPngJpgPdfAndToTheClipboard() throws Exception {
		HmWorkspace ws = new HmWorkspace();
		HeatmapEditorUi editor = Fixtures.display(ws, Fixtures.heatmap());
		Fixtures.click(editor.getJMenuBar(), "File", "Export Map Image", "Image Export Settings...");
		HmInternalFrame settings = only(ws, ImageExporterDialog.class);
		Container grid = (Container) settings.getContentPane().getComponent(0);
		fieldAfter(grid, "Width (pixels)").setText("120");
		fieldAfter(grid, "Height (pixels)").setText("80");
		// Apply stores the 120 by 80 size that the exports below are checked against.
		Fixtures.button(settings.getContentPane(), "Apply").doClick();

		File png = export(editor, "map.png", "File", "Export Map Image", "Export to PNG...");
		File jpg = export(editor, "map.jpg", "File", "Export Map Image", "Export to JPG...");
		File pdf = export(editor, "map.pdf", "File", "Export Map Image", "Export to PDF...");
		assertEquals("png", formatOf(png));
		assertEquals("jpeg", formatOf(jpg));
		BufferedImage pngImage = ImageIO.read(png), jpgImage = ImageIO.read(jpg);
		assertEquals(120, jpgImage.getWidth());
		assertEquals(80, jpgImage.getHeight());
		// JPEG is lossy, so the same pixel is compared channel by channel: shifts 0, 8 and 16 pick
		// blue, green and red, each allowed to differ by under 40; alpha is skipped.
		int p = pngImage.getRGB(100, 40), j = jpgImage.getRGB(100, 40);
		for (int shift = 0; shift < 24; shift += 8) {
			assertTrue(Math.abs((p >> shift & 255) - (j >> shift & 255)) < 40, "the JPEG shows the same map");
		}
		// A PDF file starts with the four bytes %PDF.
		assertEquals("%PDF", new String(Files.readAllBytes(pdf.toPath()), 0, 4));

		Fixtures.click(editor.getJMenuBar(), "File", "Export Map Image", "Export to Clipboard");
		BufferedImage clip = (BufferedImage) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.imageFlavor);
		assertEquals(120, clip.getWidth());
		// Unlike the JPEG, the clipboard image must match the PNG pixel exactly.
		assertEquals(pngImage.getRGB(100, 40), clip.getRGB(100, 40));
	}

	@Test
	void heatmapDataExportsAsRowOrderAndSpreadsheet() throws Exception {
		HmWorkspace ws = new HmWorkspace();
		HeatmapEditorUi editor = Fixtures.display(ws, Fixtures.heatmap());
		File order = export(editor, "order.txt", "File", "Export Data", "Export row order", "To File...");
		File sheet = export(editor, "sheet.txt", "File", "Export Data", "Export spreadsheet", "To File...");
		// The row order file keeps full labels, one per line, in display order.
		assertEquals(List.of("r1[col-0][1]", "r2[col-0][2]", "r3[col-0][3]", "r4[mut][1]", "r5[mut][2]", "r6[mut][3]"),
				Files.readAllLines(order.toPath()));
		List<String> lines = Files.readAllLines(sheet.toPath());
		assertEquals("name[PlantName][rep]\t1.0\t2.0\t3.0\t4.0\tgroup\tscore", lines.get(0));
		assertEquals("r4[mut][1]\t10.0\t20.0\t30.0\t40.0\tb\t3.5", lines.get(4));
	}

	@Test
	void histogramSampleValuesExport() throws Exception {
		HmWorkspace ws = new HmWorkspace();
		HeatmapEditorUi editor = Fixtures.display(ws, Fixtures.heatmap());
		// Selects rows 3 and 4, whose values feed the histogram.
		editor.setSelectionBlockIndexAndSize(3, 2);
		Fixtures.click(editor.getJMenuBar(), "Tools", "Histograms...");
		HmInternalFrame histogram = only(ws, HistogramDialogUi.class);
		File values = export(histogram, "values.txt", "Export", "Export sample values", "To File...");
		double[] read = Arrays.stream(Files.readString(values.toPath()).trim().split("\\s+"))
				.mapToDouble(Double::parseDouble).sorted().toArray();
		// Two rows of four columns give eight values; sorting them first makes the check
		// independent of the order written.
		assertEquals(Arrays.toString(new double[] {10, 20, 20, 30, 30, 40, 40, 50}), Arrays.toString(read));
		// open histograms share one value range across workspaces
		histogram.dispose();
	}

	@Test
	void geneTableExportsTheSelectedRows() throws Exception {
		HmWorkspace ws = new HmWorkspace();
		HeatmapEditorUi editor = Fixtures.display(ws, Fixtures.heatmap());
		// Rows 1 and 2, which are r2 and r3.
		editor.setSelectionBlockIndexAndSize(1, 2);
		Fixtures.click(editor.getJMenuBar(), "Tools", "Gene ID...");
		File table = export(only(ws, GeneIdentifier.class), "genes.txt", "Export", "spreadsheet...");
		List<String> lines = Files.readAllLines(table.toPath());
		// A header line plus one line per selected row.
		assertEquals(3, lines.size());
		assertTrue(lines.get(0).startsWith("RowLabel\tGoEF_Catagory\tPlantName\t"), lines.get(0));
		assertTrue(lines.get(1).startsWith("r2[col-0][2]\t"), lines.get(1));
		assertTrue(lines.get(2).startsWith("r3[col-0][3]\t"), lines.get(2));
	}

	@Test
	void significanceResultsExportOneBooleanSheetPerMap() throws Exception {
		HmWorkspace ws = new HmWorkspace();
		Fixtures.display(ws, Fixtures.heatmap());
		Fixtures.click(ws.frame.getJMenuBar(), "Tools", "Significance Analysis");
		HmInternalFrame settings = only(ws, SignificanceAnalysisDialogUi.class);
		Fixtures.button(settings.getContentPane(), "Launch/Update").doClick();
		HmInternalFrame result = only(ws, SaResultDialogUi.class);
		// The chooser is answered with a folder rather than a file.
		Path out = Files.createDirectory(dir.resolve("out"));
		try (DialogAnswerer a = DialogAnswerer.answering().choosingFiles(out.toFile())) {
			Fixtures.click(result.getJMenuBar(), "Export", "Export all boolean spreadsheets to files...");
		}
		String[] written = out.toFile().list();
		assertEquals(1, written.length, Arrays.toString(written));
		assertTrue(written[0].startsWith("boolean_"), written[0]);
		// A header line plus the fixture's six rows.
		assertEquals(7, Files.readAllLines(out.resolve(written[0])).size());
	}

	@Test
	void screenshotsOfTheWorkspaceAndOfAFrameAreWrittenToTheWorkingDirectory() throws Exception {
		HmWorkspace ws = new HmWorkspace();
		HeatmapEditorUi editor = Fixtures.display(ws, Fixtures.heatmap());
		// Screenshots go to the working directory under generated names, so the folder is listed
		// before and after and only new names are kept.
		List<String> before = Arrays.asList(new File(".").list());
		Fixtures.click(ws.frame.getJMenuBar(), "Tools", "Capture Screenshot", "Capture Workspace Screenshot");
		Fixtures.click(ws.frame.getJMenuBar(), "Tools", "Capture Screenshot", "Capture sample.txt");
		List<String> added = new ArrayList<>(Arrays.asList(new File(".").list()));
		added.removeAll(before);
		added.sort(null);
		assertEquals(2, added.size(), added.toString());
		// Sorted by name, the editor's shot comes first; both patterns allow an optional _number
		// suffix.
		assertTrue(added.get(0).matches("HeatmapEditorUi(_\\d+)?\\.png"), added.toString());
		assertTrue(added.get(1).matches("JFrame(_\\d+)?\\.png"), added.toString());
		// Index 1 is the workspace shot, taken at the frame's width; index 0 is the editor's.
		assertEquals(ws.frame.getWidth(), ImageIO.read(new File(added.get(1))).getWidth());
		assertEquals(editor.getWidth(), ImageIO.read(new File(added.get(0))).getWidth());
		editor.doDefaultCloseAction();
		// Flushes queued event-thread work before the menu is inspected.
		SwingUtilities.invokeAndWait(() -> { });
		// The submenu's first sub element is its popup, whose items are counted; with the editor
		// closed, only the two workspace captures remain.
		assertEquals(2, Fixtures.item(ws.frame.getJMenuBar(), "Tools", "Capture Screenshot").getSubElements()[0].getSubElements().length,
				"the closed frame's capture item is gone");
	}

	@Test
	void workspaceAnimationIsBuiltToTheChosenFileFromTheStartIndexAndShown() throws Exception {
		HmWorkspace ws = new HmWorkspace();
		HeatmapEditorUi editor = Fixtures.display(ws, Fixtures.heatmap());
		Fixtures.click(ws.frame.getJMenuBar(), "Tools", "Capture Screenshot", "Capture Workspace Animation");
		HmInternalFrame dialog = only(ws, WorkspaceAnimationBuilderDialogUi.class);
		Container panel = dialog.getContentPane();
		File gif = dir.resolve("anim.gif").toFile();
		try (DialogAnswerer a = DialogAnswerer.answering().choosingFiles(gif)) {
			// Browse takes the output file from the answered chooser.
			Fixtures.button(panel, "Browse...").doClick();
		}
		fieldAfter(panel, "Number of Frames").setText("3");
		fieldAfter(panel, "Selection Start Index").setText("2");
		fieldAfter(panel, "Selection Size").setText("1");
		Fixtures.button(panel, "Launch").doClick();

		// Three frames starting at 2, one row per frame, show rows 2, 3 and 4, leaving the
		// selection at 4.
		assertEquals(4, editor.getSelectionRowIndex(), "start 2, then one row per frame");
		try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
			ImageReader reader = ImageIO.getImageReaders(in).next();
			reader.setInput(in);
			// true lets the reader scan the whole stream to count the frames.
			assertEquals(3, reader.getNumImages(true));
			assertEquals(ws.frame.getWidth(), reader.getWidth(0));
		}
		assertEquals("Workspace Animation", only(ws, AnimationDisplayDialog.class).getTitle());
	}

	@Test
	void workspaceAnimationOptionsStayShownAfterAFailedBuild() throws Exception {
		HmWorkspace ws = new HmWorkspace();
		Fixtures.display(ws, Fixtures.heatmap());
		Fixtures.click(ws.frame.getJMenuBar(), "Tools", "Capture Screenshot", "Capture Workspace Animation");
		HmInternalFrame dialog = only(ws, WorkspaceAnimationBuilderDialogUi.class);
		fieldAfter(dialog.getContentPane(), "Output Path").setText(dir.toString()); // a folder, not a writable file
		try (DialogAnswerer a = DialogAnswerer.answering("OK")) {
			Fixtures.button(dialog.getContentPane(), "Launch").doClick();
			// The error message appears in a dialog that is answered with OK.
			assertTrue(a.seen().get(0).contains("invalid output path"), a.seen().toString());
		}
		assertTrue(dialog.isVisible());
	}
}
