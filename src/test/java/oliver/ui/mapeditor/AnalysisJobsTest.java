/*
 * Runs the editor's and the workspace's analysis jobs the way a user does: menus and buttons are
 * clicked on the Swing event thread, and the frames they open are found in one shared HmWorkspace.
 * open() parses tab-separated text into a heatmap and shows it in an editor, creating the
 * workspace on first use. only() and editor() then locate the single dialog or result editor by
 * type or title. Event-thread work is drained with flush() and background results are polled with
 * waitFor() before asserting, and each test's frames are disposed afterwards.
 */
package oliver.ui.mapeditor;

import static oliver.Fixtures.all;
import static oliver.Fixtures.button;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.apache.commons.math3.stat.inference.KolmogorovSmirnovTest;
import org.apache.commons.math3.stat.inference.TTest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.math.plot.Plot2DPanel;
import org.math.plot.Plot3DPanel;

import oliver.DialogAnswerer;
import oliver.Fixtures;
import oliver.color.HmColorMapping;
import oliver.io.heatmapio.HeatmapIo;
import oliver.io.heatmapio.SpreadsheetHeatmapIo;
import oliver.logic.impl.HeatmapAverager;
import oliver.logic.impl.Histogram2D;
import oliver.logic.impl.SignificanceAnalysis;
import oliver.map.AveragedHeatmap;
import oliver.map.Heatmap;
import oliver.map.HeatmapRow;
import oliver.ui.HmInternalFrame;
import oliver.ui.logicdialog.AverageDialog;
import oliver.ui.logicdialog.ColumnSelectionDialogUi;
import oliver.ui.logicdialog.DateBasedColumnSelectionDialogUi;
import oliver.ui.logicdialog.Histogram2DDialogUi;
import oliver.ui.logicdialog.HistogramDialogUi;
import oliver.ui.logicdialog.LinePlotFromHmSelectionDialog;
import oliver.ui.logicdialog.LinkingDialog;
import oliver.ui.logicdialog.NormalizeByColumnsDialog;
import oliver.ui.logicdialog.NormalizeDialog;
import oliver.ui.logicdialog.NoteDialogUi;
import oliver.ui.logicdialog.PaletteEditorDialogUi;
import oliver.ui.logicdialog.Plot3DFromMultipleHeatmapsDialog;
import oliver.ui.logicdialog.ReferenceTableWizardDialog;
import oliver.ui.logicdialog.SaResultDialogUi;
import oliver.ui.logicdialog.SearchDialogUi;
import oliver.ui.logicdialog.SignificanceAnalysisDialogUi;
import oliver.ui.logicdialog.StatisticalTestsDialogUi;
import oliver.ui.logicdialog.TTestDialogUi;
import oliver.ui.workspace.HmWorkspace;
import oliver.util.GeneIdentifier;

/**
 * The analysis jobs (A1-A18, T1-T5, S8) run as a user runs them: from the editor's and the
 * workspace's menus, through the dialogs they open.
 */
class AnalysisJobsTest {

	/** Two replicate rows for two SALK lines (sample LUT ids) and for the col-0 reference. */
	private static final String DATA = String.join("\n",
			"name[line][rep]\t0\t8\t24\t32\tscore\tgroup",
			"SALK_000001[a][1]\t10\t12\t14\t16\t1.5\tx",
			"SALK_000001[a][2]\t11\t14\t15\t19\t2.5\tx",
			"SALK_000002[a][1]\t1\t2\t3\t4\t3.5\ty",
			"SALK_000002[a][2]\t2\t3\t5\t5\t4.5\ty",
			"col-0[a][1]\t5\t6\t7\t8\t5.5\tx",
			"col-0[a][2]\t6\t8\t8\t9\t6.5\ty");

	/**
	 * JUnit makes a new instance for each test, so each test starts with no workspace until its
	 * first open().
	 */
	private HmWorkspace ws;

	@AfterEach
	void closeFrames() throws Exception {
		if (ws != null) {
			// Every frame is disposed and the event queue drained, so no frame of this test
			// lingers and pending event-thread work finishes before the next test.
			ws.getAllInternalFrames().forEach(HmInternalFrame::dispose);
			flush();
		}
	}

	// ---- A1 - A3

	@Test
	void geneIdTableFollowsTheSelection() throws Exception {
		HeatmapEditorUi ed = open("data.txt", DATA);
		// With row 0 selected, the gene table shows that row's AtNumber and description.
		ed.setSelectionBlockIndexAndSize(0, 1);
		click(ed.getJMenuBar(), "Tools", "Gene ID...");
		GeneIdentifier gi = only(GeneIdentifier.class);
		JEditorPane pane = all(gi, JEditorPane.class).get(0);
		assertTrue(pane.getText().contains("AT1G01010"), pane.getText());
		assertTrue(pane.getText().contains("photosynthesis"));
		// Moving the selection to row 2 changes the table only once update is pressed; the old
		// row's number is then gone.
		ed.setSelectionBlockIndexAndSize(2, 1);
		press(button(gi, "update"));
		assertTrue(pane.getText().contains("AT1G01020"));
		assertFalse(pane.getText().contains("AT1G01010"));
	}

	@Test
	void searchByAnExtraColumnSelectsTheHits() throws Exception {
		HeatmapEditorUi ed = open("data.txt", DATA);
		click(ed.getJMenuBar(), "Tools", "Search", "By group");
		SearchDialogUi sd = only(SearchDialogUi.class);
		assertEquals("Search by group", sd.getTitle());
		// Rows 2, 3 and 5 hold y in the group column, which is why the button offers 3 results.
		all(sd, JTextField.class).get(0).setText("y");
		press(button(sd, "Search"));
		press(button(sd, "select all 3 results"));
		assertEquals(List.of(2, 3, 5), ed.getSelectionRowIndices());
	}

	@Test
	void advancedSearchUsesOnlyTheFilledFields() throws Exception {
		HeatmapEditorUi ed = open("data.txt", DATA);
		// Advanced Search asks one question first, answered Yes.
		try (DialogAnswerer a = DialogAnswerer.answering("Yes")) {
			click(ed.getJMenuBar(), "Tools", "Search", "Advanced Search...");
		}
		SearchDialogUi sd = only(SearchDialogUi.class);
		List<JTextField> fields = all(sd, JTextField.class);
		int numHeaders = GeneIdentifier.Header.values().length;
		// The fields are taken to be one per gene header in ordinal order, then one per extra
		// column in label order.
		fields.get(GeneIdentifier.Header.AtNumber.ordinal()).setText("at1g0101");
		// Only rows 0 and 1 match both the partial number and group x. Row 4 is in group x too but
		// is left out by the number field.
		fields.get(numHeaders + ed.getHeatmap().getExtraColumnLabels().indexOf("group")).setText("x");
		press(button(sd, "Search"));
		press(button(sd, "select all 2 results"));
		assertEquals(List.of(0, 1), ed.getSelectionRowIndices());
	}

	@Test
	void histogramsShowBothSelectionsOverOneRange() throws Exception {
		// Blue covers rows 0-1 and red rows 2-3. Both histograms span the pooled range, from 1 in
		// row 2 up to 19 in row 1.
		HeatmapEditorUi ed = twoSelections(0, 2, 2, 2);
		click(ed.getJMenuBar(), "Tools", "Histograms...");
		flush();
		HistogramDialogUi blue = histogram(ed, true), red = histogram(ed, false);
		assertArrayEquals(new double[][] {{10, 12, 14, 16}, {11, 14, 15, 19}}, blue.getAllConsideredValues());
		assertArrayEquals(new double[][] {{1, 2, 3, 4}, {2, 3, 5, 5}}, red.getAllConsideredValues());
		for (HistogramDialogUi h : List.of(blue, red)) {
			assertEquals(1, h.logic.getDrawer().min);
			assertEquals(19, h.logic.getDrawer().max);
		}
		// Densities summing to 1 show that the maximum, 19, falls into the last bin rather than
		// past it.
		assertEquals(1, Arrays.stream(blue.logic.getDensitiesByBin()).sum(), 1e-12, "the largest value 19 is counted");
	}

	@Test
	void aClosedHistogramNoLongerFollowsTheSelection() throws Exception {
		HeatmapEditorUi ed = open("data.txt", DATA);
		click(ed.getJMenuBar(), "Tools", "Histograms...");
		flush();
		HistogramDialogUi h = histogram(ed, true);
		// The close runs on the event thread as a user's click would, and the values shown at that
		// moment are kept for comparison.
		SwingUtilities.invokeAndWait(h::doDefaultCloseAction);
		double[][] shown = h.getAllConsideredValues();
		// Selecting rows 2-3 would change an open histogram's values; the closed one must ignore
		// the change.
		SwingUtilities.invokeAndWait(() -> ed.setSelectionBlockIndexAndSize(2, 2));
		flush();
		assertArrayEquals(shown, h.getAllConsideredValues());
	}

	// ---- A4 and the tests it runs (T1 - T5)

	@Test
	void comparisonFollowsTheHistogramsAndSwitchesBackToOverlap() throws Exception {
		HeatmapEditorUi ed = twoSelections(0, 2, 2, 2);
		StatisticalTestsDialogUi st = compareHistograms(ed);
		JTextArea report = all(st, JTextArea.class).get(0);
		// The blue values 10..19 and the red values 1..5 share no bin, so the overlap is 0.
		assertEquals("Overlap Rate: 0.0", report.getText());

		// the red selection moves onto the blue rows: the dialog redraws from the new histograms
		SwingUtilities.invokeAndWait(() -> {
			// The field is set directly, so updateSelectionListeners is called by hand to notify
			// the histograms and the dialog.
			ed.selection.secondSelectionRowIndex = 0;
			ed.updateSelectionListeners();
		});
		flush();
		// With red now on the same rows as blue, the overlap equals the blue histogram's whole
		// density.
		double expected = Arrays.stream(histogram(ed, true).getDensitiesByBin()).sum();
		assertEquals("Overlap Rate: " + expected, report.getText());

		// The menu's label carries the current test's name, so switching to CompareNormals and
		// back needs the two different labels.
		useTest(st, "Using Test:OverlapTest", "CompareNormals");
		useTest(st, "Using Test: CompareNormals", "OverlapTest");
		assertEquals("Statistical Tests - OverlapTest", st.getTitle());
		assertEquals("Overlap Rate: " + expected, report.getText());
	}

	@Test
	void overlapNeedsTheSameNumberOfBins() throws Exception {
		HeatmapEditorUi ed = twoSelections(0, 2, 2, 2);
		StatisticalTestsDialogUi st = compareHistograms(ed);
		SwingUtilities.invokeAndWait(() -> {
			try {
				// The blue histogram gets 10 bins while red keeps its count, and then the dialog
				// is told to recompute. binNumberChanged's checked exception is rethrown unchecked
				// inside the lambda.
				histogram(ed, true).logic.binNumberChanged(10);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			st.histogramChanged();
		});
		assertEquals("Different number of bins, could not perform test", report(st));
	}

	@Test
	void compareCumulativesShowsItsNoteAndStatistic() throws Exception {
		StatisticalTestsDialogUi st = compareHistograms(twoSelections(0, 2, 2, 2));
		useTest(st, "Using Test:OverlapTest", "CompareCumulatives");
		// Choosing CompareCumulatives opens its note as one extra frame.
		assertEquals(1, ws.getOpenInternalFrames(NoteDialogUi.class).size());
		// the two sets do not overlap, so the cumulative curves are 1 apart at the gap
		assertTrue(report(st).startsWith("KSTest Statistic = 1, area = "), report(st));
	}

	@Test
	void compareCumulativesRanksAgainstRandomRowBlocks() throws Exception {
		// both selections on the first of two rows far apart
		HeatmapEditorUi ed = open("two.txt", "name\t0\t8\nlow\t1\t2\nhigh\t11\t12");
		ed.setSelectionMode(HmeSelection.Mode.Two_Selections);
		ed.selection.secondSelectionRowIndex = 0;
		ed.setSelectionBlockIndexAndSize(0, 1);
		StatisticalTestsDialogUi st = compareHistograms(ed);
		useTest(st, "Using Test:OverlapTest", "CompareCumulatives");
		// The report only gains a Rank after the permutation pool is built, so the test polls for
		// it.
		press(button(st, "Update Permutation Pool"));
		waitFor(() -> report(st).contains("Rank"));
		// the observed gap is 0; a random block is the other row about half of the time, with a gap of 1
		double rank = Double.parseDouble(report(st).replaceAll("(?s).*Statistic Rank = ([0-9.]+),.*", "$1"));
		assertTrue(rank > 0.25, report(st));
	}

	@Test
	void compareNormalsReportsMeanAndStd() throws Exception {
		StatisticalTestsDialogUi st = compareHistograms(twoSelections(0, 1, 2, 1));
		useTest(st, "Using Test:OverlapTest", "CompareNormals");
		// Blue row 0 (10, 12, 14, 16) has mean 13 and population variance (9+1+1+9)/4 = 5, giving
		// std 2.236. Red row 2 (1..4) has mean 2.5 and variance 1.25, giving std 1.118.
		assertEquals("firstDist:\tmean:\t13, std:\t2.236\nsecondDist:\tmean:\t2.5, std:\t1.118", report(st));
	}

	@Test
	void ksTestReportsTheTwoSampleP() throws Exception {
		HeatmapEditorUi ed = twoSelections(0, 2, 2, 2);
		StatisticalTestsDialogUi st = compareHistograms(ed);
		useTest(st, "Using Test:OverlapTest", "KsTest");
		// KsTest computes only after Update, and its report fills in later, hence the wait.
		press(button(st, "Update"));
		waitFor(() -> report(st).startsWith("p = "));
		// The report must print Commons Math's two-sided p, with strict set to false, verbatim.
		double p = new KolmogorovSmirnovTest().kolmogorovSmirnovTest(
				flat(histogram(ed, true).getAllConsideredValues()), flat(histogram(ed, false).getAllConsideredValues()), false);
		assertEquals("p = " + p, report(st));
		// Of the C(16,8) = 12870 orderings of 8 against 8 values, only the 2 fully apart ones are
		// as extreme.
		assertEquals(2.0 / 12870, p, 1e-12, "8 against 8 values, fully apart");
	}

	@Test
	void multipleKsTestRanksThePAgainstRandomRows() throws Exception {
		// Blue covers rows 2-5 and red rows 3-4. Red is a subset of blue, so the KS p is large.
		HeatmapEditorUi ed = twoSelections(2, 4, 3, 2);
		StatisticalTestsDialogUi st = compareHistograms(ed);
		useTest(st, "Using Test:OverlapTest", "MultipleKsTest");
		press(button(st, "Update"));
		waitFor(() -> report(st).startsWith("p: "));
		// The report is split on colons and commas; the odd parts hold the p value, the rank and a
		// third number.
		String[] parts = report(st).split("[:,] *");
		double p = new KolmogorovSmirnovTest().kolmogorovSmirnovTest(
				flat(histogram(ed, true).getAllConsideredValues()), flat(histogram(ed, false).getAllConsideredValues()), false);
		assertEquals(p, Double.parseDouble(parts[1]), 1e-3);
		int rank = Integer.parseInt(parts[3]);
		// The third number must equal p times 101 divided by the rank.
		assertEquals(p * 101 / rank, Double.parseDouble(parts[5]), 1e-3);
		assertTrue(p > 0.5);
	}

	// ---- A5 - A9

	@Test
	void pValueMapTestsEachPlantAgainstCol0() throws Exception {
		HeatmapEditorUi ed = open("data.txt", DATA);
		// With the default settings rows are grouped by PlantName, so the map has one row per
		// plant, three here.
		click(ed.getJMenuBar(), "Tools", "Create P-Value (T-Test) Map");
		press(button(only(TTestDialogUi.class), "Build P-Value Map"));
		Heatmap pm = editor("data.txt P-Values for each PlantName").getHeatmap();
		assertEquals(3, pm.getRowCount());
		// Each plant's two replicates are t-tested against the two col-0 replicates, column by
		// column: column 0 compares 10 and 11 with 5 and 6.
		assertEquals(new TTest().tTest(new double[] {10, 11}, new double[] {5, 6}), row(pm, "SALK_000001").values[0], 1e-12);
		assertEquals(new TTest().tTest(new double[] {3, 5}, new double[] {7, 8}), row(pm, "SALK_000002").values[2], 1e-12);
		// col-0 tested against itself gives p = 1.
		assertEquals(1, row(pm, "col-0").values[3], 1e-12);
	}

	@Test
	void declinedHeaderWarningLeavesThePValueDialogOpen() throws Exception {
		HeatmapEditorUi ed = open("data.txt", DATA);
		click(ed.getJMenuBar(), "Tools", "Create P-Value (T-Test) Map");
		TTestDialogUi tt = only(TTestDialogUi.class);
		// Grouping by AtNumber makes the build warn first, and answering No cancels the build.
		all(tt, JComboBox.class).get(1).setSelectedItem("AtNumber");
		try (DialogAnswerer a = DialogAnswerer.answering("No")) {
			press(button(tt, "Build P-Value Map"));
			assertEquals(1, a.seen().size(), a.seen().toString());
			assertTrue(a.seen().get(0).contains("reccomended that you average by PlantName"));
		}
		// No new map editor has opened, and the dialog stays visible.
		assertEquals(1, ws.getOpenHeatmapUIs().size());
		assertTrue(tt.isVisible());
	}

	@Test
	void referenceSettingsFixTheSelectedRowsAsReferences() throws Exception {
		HeatmapEditorUi ed = open("data.txt", DATA);
		click(ed.getJMenuBar(), "Tools", "Create P-Value (T-Test) Map");
		TTestDialogUi tt = only(TTestDialogUi.class);
		press(button(tt, "Reference Settings..."));
		ReferenceTableWizardDialog wizard = only(ReferenceTableWizardDialog.class);
		// Rows 2-3, the SALK_000002 replicates, become the fixed references, and the button's
		// label counts them as 2 rows.
		ed.setSelectionBlockIndexAndSize(2, 2);
		AbstractButton fixed = all(wizard, AbstractButton.class).stream()
				.filter(b -> b.getText().contains("Use current selection")).findFirst().get();
		assertTrue(fixed.getText().contains("(2 rows"), fixed.getText());
		press(fixed);
		// Pressing line adds line to the grouping, as the map title shows.
		press(button(wizard, "line"));
		press(button(wizard, "Apply"));
		press(button(tt, "Build P-Value Map"));
		Heatmap pm = editor("data.txt P-Values for each PlantName, line").getHeatmap();
		// SALK_000001[a] column 0, with values 10 and 11, is now tested against the fixed
		// references' 1 and 2.
		assertEquals(new TTest().tTest(new double[] {10, 11}, new double[] {1, 2}), row(pm, "SALK_000001[a]").values[0], 1e-12);
	}

	@Test
	void referenceSettingsTakeACustomTablePathTypedByHand(@TempDir Path dir) throws Exception {
		HeatmapEditorUi ed = open("data.txt", DATA);
		click(ed.getJMenuBar(), "Tools", "Create P-Value (T-Test) Map");
		TTestDialogUi tt = only(TTestDialogUi.class);
		press(button(tt, "Reference Settings..."));
		ReferenceTableWizardDialog wizard = only(ReferenceTableWizardDialog.class);
		press(button(wizard, "Custom lookup table"));
		JTextField path = all(wizard, JTextField.class).get(0);
		// The table's single line pairs SALK_000001 with SALK_000002 as its reference.
		path.setText(Fixtures.write(dir, "refs.txt", "SALK_000001\tSALK_000002\n").getPath());
		SwingUtilities.invokeAndWait(path::postActionEvent); // Enter
		press(button(wizard, "Apply"));
		press(button(tt, "Build P-Value Map"));
		Heatmap pm = editor("data.txt P-Values for each PlantName").getHeatmap();
		// SALK_000001 is tested against its table reference's values 1 and 2 rather than against
		// col-0.
		assertEquals(new TTest().tTest(new double[] {10, 11}, new double[] {1, 2}), row(pm, "SALK_000001").values[0], 1e-12);
	}

	@Test
	void averagedMapByPlantName() throws Exception {
		HeatmapEditorUi ed = open("data.txt", DATA);
		click(ed.getJMenuBar(), "Tools", "Create Averaged Map...");
		press(button(only(AverageDialog.class), "Build Averaged Map"));
		Heatmap avg = editor("data.txt averaged by PlantName").getHeatmap();
		assertTrue(avg instanceof AveragedHeatmap);
		assertEquals(3, avg.getRowCount());
		// Replicates are averaged per column, (10+11)/2 = 10.5, (12+14)/2 = 13 and so on, and the
		// group value x is kept.
		assertArrayEquals(new double[] {10.5, 13, 14.5, 17.5}, row(avg, "SALK_000001").values);
		assertEquals("x", row(avg, "SALK_000001").extraColumnValues.get("group"));
	}

	@Test
	void averagedMapByAnExtraColumn() throws Exception {
		HeatmapEditorUi ed = open("data.txt", DATA);
		click(ed.getJMenuBar(), "Tools", "Create Averaged Map...");
		AverageDialog d = only(AverageDialog.class);
		@SuppressWarnings("unchecked")
		JComboBox<HeatmapAverager.PrimaryMatchOption> combo = all(d, JComboBox.class).get(0);
		for (int i = 0; i < combo.getItemCount(); i++) {
			// Picks the entry that matches on the extra column group; if several matched, the last
			// one would win.
			if (combo.getItemAt(i).type == HeatmapAverager.PrimaryMatchType.ExtraColumn && combo.getItemAt(i).strValue.equals("group")) {
				combo.setSelectedIndex(i);
			}
		}
		press(button(d, "Build Averaged Map"));
		Heatmap avg = editor("data.txt averaged by group").getHeatmap();
		assertEquals(2, avg.getRowCount());
		// Group x holds rows 0, 1 and 4: column 0 gives (10+11+5)/3 = 26/3 and column 3 gives
		// (16+19+8)/3 = 43/3.
		assertArrayEquals(new double[] {26 / 3.0, 32 / 3.0, 12, 43 / 3.0}, row(avg, "x").values, 1e-12);
	}

	@Test
	void normaliseByReferenceRowsGivesFoldChanges() throws Exception {
		HeatmapEditorUi ed = open("data.txt", DATA);
		click(ed.getJMenuBar(), "Tools", "Create Normalized Heatmap", "By Reference Rows...");
		press(button(only(NormalizeDialog.class), "normalize"));
		Heatmap norm = editor("Fold Change - data.txt").getHeatmap();
		// Each value becomes (v - ref) / ref, where ref is the col-0 mean of that column; column
		// 0's ref is (5+6)/2 = 5.5.
		assertEquals((10 - 5.5) / 5.5, norm.getRow(0).values[0], 1e-12);
		// Row 2, column 3 gives (4 - 8.5) / 8.5, where 8.5 is (8+9)/2.
		assertEquals((4 - 8.5) / 8.5, norm.getRow(2).values[3], 1e-12);
		assertEquals(ed.getHeatmap().getExtraColumnLabels(), norm.getExtraColumnLabels());
	}

	@Test
	void normaliseByAColumnWindow() throws Exception {
		HeatmapEditorUi ed = open("data.txt", DATA);
		click(ed.getJMenuBar(), "Tools", "Create Normalized Heatmap", "By Columns...");
		NormalizeByColumnsDialog d = only(NormalizeByColumnsDialog.class);
		// With start 0 and end 2, the expected divisor 11 is the mean of row 0's first two values,
		// 10 and 12, so column 2 is outside the window.
		all(d, JTextField.class).get(0).setText("0");
		all(d, JTextField.class).get(1).setText("2");
		press(button(d, "Normalize"));
		Heatmap norm = editor("data.txt - normalized by columns 0-2").getHeatmap();
		assertArrayEquals(new double[] {10 / 11.0, 12 / 11.0, 14 / 11.0, 16 / 11.0}, norm.getRow(0).values, 1e-12);
	}

	// ---- A10 - A14

	@Test
	void replaceZeroesAndInfinitiesWithNaN() throws Exception {
		HeatmapEditorUi ed = open("data.txt", DATA);
		double[] values = ed.getHeatmap().getRow(0).values;
		// values is the row's own array, so the menu jobs' changes show up in it.
		values[1] = 0;
		values[2] = Double.NEGATIVE_INFINITY;
		click(ed.getJMenuBar(), "Tools", "Replace Values", "Replace Zeroes with NaNs");
		// The first job replaces zeros only and leaves negative infinity for the second.
		assertArrayEquals(new double[] {10, Double.NaN, Double.NEGATIVE_INFINITY, 16}, values);
		click(ed.getJMenuBar(), "Tools", "Replace Values", "Replace Infinities With NaNs");
		assertArrayEquals(new double[] {10, Double.NaN, Double.NaN, 16}, values);
	}

	@Test
	void deleteColumnsHoldingOnlyZeroes() throws Exception {
		HeatmapEditorUi ed = open("data.txt", DATA);
		Heatmap hm = ed.getHeatmap();
		// Column 1 becomes zero in every row. Row 0's lone zero in column 3 must not get that
		// column deleted.
		for (int r = 0; r < hm.getRowCount(); r++) {
			hm.getRow(r).values[1] = 0;
		}
		hm.getRow(0).values[3] = 0;
		click(ed.getJMenuBar(), "Tools", "Delete Exclusive Columns...", "Columns with only zeroes");
		assertArrayEquals(new double[] {10, 14, 0}, hm.getRow(0).values);
		// Only time 8 is gone, and row 0 keeps its own zero in the last place, now shifted.
		assertArrayEquals(new double[] {0, 24, 32}, hm.getTimeLabels());
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		SpreadsheetHeatmapIo.getInstance().impl_writeToStream(hm, saved, "data.txt");
		assertFalse(saved.toString(StandardCharsets.UTF_8).contains("*"), "the built-in extra rows are not saved: " + saved);
		// the map keeps working on its new column count
		click(ed.getJMenuBar(), "Tools", "Replace Values", "Replace Zeroes with NaNs");
		// Row 0's zero, now at index 2, turns into NaN, so the job works on three columns.
		assertTrue(Double.isNaN(hm.getRow(0).values[2]));
	}

	@Test
	void submapsByExtraColumnWithReferenceRows() throws Exception {
		HeatmapEditorUi ed = open("data.txt", DATA);
		try (DialogAnswerer a = DialogAnswerer.answering("Yes")) {
			click(ed.getJMenuBar(), "Tools", "Build Submap(s)", "Submaps by Extra Column", "Submaps by group");
			// The question about reference rows is answered Yes.
			assertTrue(a.seen().get(0).contains("include reference rows"), a.seen().toString());
		}
		// rows of group x, plus their col-0 references from the built-in table
		assertEquals(List.of("SALK_000001[a][1]", "SALK_000001[a][2]", "col-0[a][1]", "col-0[a][2]"),
				Arrays.asList(editor("x - submap of data.txt").getHeatmap().getRowLabels(true)));
		assertEquals(4, editor("y - submap of data.txt").getHeatmap().getRowCount());
	}

	@Test
	void closingTheReferenceQuestionBuildsNoSubmaps() throws Exception {
		HeatmapEditorUi ed = open("data.txt", DATA);
		// With no answer the question is closed, and the job stops before building any submap.
		try (DialogAnswerer a = DialogAnswerer.answering()) {
			click(ed.getJMenuBar(), "Tools", "Build Submap(s)", "Submaps by Extra Column", "Submaps by group");
			assertEquals(1, a.seen().size(), a.seen().toString());
		}
		assertEquals(1, ws.getOpenHeatmapUIs().size());
	}

	@Test
	void submapsByDay() throws Exception {
		HeatmapEditorUi ed = open("data.txt", DATA);
		click(ed.getJMenuBar(), "Tools", "Build Submap(s)", "Build Submaps by Day");
		// The times 0, 8, 24 and 32 split into two days, and day 2's 24 and 32 are shown as 0 and
		// 8.
		Heatmap day2 = editor("data.txt - day 2").getHeatmap();
		assertArrayEquals(new double[] {0, 8}, day2.getTimeLabels());
		assertArrayEquals(new double[] {14, 16}, day2.getRow(0).values);
		assertArrayEquals(new double[] {0, 8}, editor("data.txt - day 1").getHeatmap().getTimeLabels());
	}

	@Test
	void submapOfAColumnRange() throws Exception {
		HeatmapEditorUi ed = open("data.txt", DATA);
		click(ed.getJMenuBar(), "Tools", "Build Submap(s)", "Subset of Columns...");
		ColumnSelectionDialogUi d = only(ColumnSelectionDialogUi.class);
		assertFalse(d instanceof DateBasedColumnSelectionDialogUi);
		// Start index 1 and end index 2 give the title columns 1-3 and keep columns 1 and 2; their
		// times 8 and 24 are shifted to 0 and 16.
		all(d, JComboBox.class).get(0).setSelectedIndex(1);
		all(d, JComboBox.class).get(1).setSelectedIndex(2);
		press(button(d, "OK"));
		Heatmap sub = editor("data.txt - (columns 1-3)").getHeatmap();
		assertArrayEquals(new double[] {0, 16}, sub.getTimeLabels());
		assertArrayEquals(new double[] {12, 14}, sub.getRow(0).values);
	}

	@Test
	void submapOfADateRangeOffersTheDates() throws Exception {
		// Date headers make the dialog the date-based kind; the four dates lie 0, 1, 2 and 4 days
		// after the first.
		HeatmapEditorUi ed = open("dated.txt", DATA.replace("\t0\t8\t24\t32\t", "\t01/01/2020\t01/02/2020\t01/03/2020\t01/05/2020\t"));
		click(ed.getJMenuBar(), "Tools", "Build Submap(s)", "Subset of Columns...");
		ColumnSelectionDialogUi d = only(DateBasedColumnSelectionDialogUi.class);
		JComboBox<?> last = all(d, JComboBox.class).get(1);
		assertEquals("3 (2020/01/05)", last.getItemAt(3));
		last.setSelectedIndex(3);
		press(button(d, "OK"));
		Heatmap sub = editor("dated.txt - (columns 0-4)").getHeatmap();
		// The times are hours after the first date: 0, 24, 48 and 96.
		assertArrayEquals(new double[] {0, 24, 48, 96}, sub.getTimeLabels());
	}

	// ---- A15 - A18, S8

	@Test
	void extraColumnLinkingCopiesAndShowsThePeersColumns() throws Exception {
		HeatmapEditorUi a = open("a.txt", DATA);
		HeatmapEditorUi b = open("b.txt", DATA.replace("score\tgroup", "u\tv"));
		LinkingDialog ld = linking();
		// Enabling extra-column linking also switches on order linking.
		press(button(ld, "Enable Extra Column Linking"));
		assertTrue(button(ld, "Enable Order Linking").isSelected());
		// A column added on a alone carries over to b, whose own u and v columns give way to a's.
		click(a.getJMenuBar(), "Extra Data", "Add Extra Column", "AtNumber");
		assertEquals(a.getHeatmap().getExtraColumnLabels(), b.getHeatmap().getExtraColumnLabels());
		assertEquals(3, a.getHeatmap().getExtraColumnLabels().size());
		// b's column strips are keyed in this order.
		assertEquals(List.of("AtNumber", "group", "score"), new ArrayList<>(b.extraColumnPanels.keySet()));
		assertNotNull(b.getExtraColumnColorMap("AtNumber"));
		assertEquals("AT1G01010", b.getExtraColumnValues("AtNumber")[0]);
	}

	@Test
	void extraColumnLinkingCopiesTheValuesByRowLabel() throws Exception {
		HeatmapEditorUi a = open("a.txt", DATA);
		String[] lines = DATA.split("\n");
		// b holds only the fourth and first data rows of DATA, in that order, with u and v in
		// place of a's columns.
		HeatmapEditorUi b = open("b.txt", String.join("\n", lines[0].replace("score\tgroup", "u\tv"), lines[4], lines[1]));
		LinkingDialog ld = linking();
		press(button(ld, "Enable Extra Column Linking"));
		assertTrue(button(ld, "Enable Extra Column Linking").isSelected());
		click(a.getJMenuBar(), "Extra Data", "Add Extra Column", "AtNumber");
		assertEquals(List.of("SALK_000002[a][2]", "SALK_000001[a][1]"), List.of(b.getHeatmap().getRowLabels(true)));
		// Values are copied by row label, not by position: b's first row is SALK_000002[a][2], so
		// it gets score 4.5.
		assertEquals(List.of(4.5, 1.5), List.of(b.getExtraColumnValues("score")));
		assertEquals(List.of("AT1G01020", "AT1G01010"), List.of(b.getExtraColumnValues("AtNumber")));
	}

	@Test
	void forceUpdatePushesOneMapsOrderAndColumnsToTheOthers() throws Exception {
		HeatmapEditorUi a = open("a.txt", DATA);
		HeatmapEditorUi b = open("b.txt", DATA.replace("score\tgroup", "u\tv"));
		// b's reversed order must be overwritten by a's.
		b.getHeatmap().reverseRowOrder();
		LinkingDialog ld = linking();
		press(button(ld, "Enable Extra Column Linking"));
		JComboBox<?> force = all(ld, JComboBox.class).get(0);
		SwingUtilities.invokeAndWait(() -> {
			force.firePopupMenuWillBecomeVisible(); // opening the list offers one entry per linked map
			for (int i = 0; i < force.getItemCount(); i++) {
				// Selecting the entry is what pushes a's order and columns to b.
				if (force.getItemAt(i).toString().equals("based on a.txt")) {
					force.setSelectedIndex(i);
				}
			}
		});
		assertArrayEquals(a.getHeatmap().getRowLabels(true), b.getHeatmap().getRowLabels(true));
		assertEquals(a.getHeatmap().getExtraColumnLabels(), b.getHeatmap().getExtraColumnLabels());
		assertEquals(a.getHeatmap().getExtraColumnLabels().size(), b.extraColumnPanels.size());
		assertTrue(button(ld, "Enable Extra Column Linking").isSelected(), "the links are restored");
	}

	@Test
	void aFailedForceUpdateKeepsTheLinks() throws Exception {
		open("a.txt", DATA);
		HeatmapEditorUi b = open("b.txt", DATA);
		// a column a script put straight into the map has no strip, and copying columns onto b fails on it
		b.getHeatmap().addExtraColumn("note", new String[6]);
		LinkingDialog ld = linking();
		// Selection linking is switched on too, so the check below covers all three links.
		press(button(ld, "Enable Selection Linking"));
		press(button(ld, "Enable Extra Column Linking"));
		JComboBox<?> force = all(ld, JComboBox.class).get(0);
		try (DialogAnswerer ans = DialogAnswerer.answering("OK")) {
			SwingUtilities.invokeAndWait(() -> {
				force.firePopupMenuWillBecomeVisible();
				for (int i = 0; i < force.getItemCount(); i++) {
					if (force.getItemAt(i).toString().equals("based on a.txt")) {
						force.setSelectedIndex(i);
					}
				}
			});
			// The failure is reported in an OK dialog rather than thrown.
			assertTrue(ans.seen().get(0).contains("Error forcing update"), ans.seen().toString());
		}
		for (String link : List.of("Order", "Selection", "Extra Column")) {
			assertTrue(button(ld, "Enable " + link + " Linking").isSelected(), link);
		}
	}

	@Test
	void twoDimensionalHistogramOfTwoLinkedMaps() throws Exception {
		HeatmapEditorUi a = open("a.txt", DATA);
		HeatmapEditorUi b = open("b.txt", DATA);
		LinkingDialog ld = linking();
		try (DialogAnswerer ans = DialogAnswerer.answering("Yes")) {
			press(button(ld, "Launch 2D Histogram"));
		}
		Histogram2DDialogUi h2 = only(Histogram2DDialogUi.class);
		List<HeatmapEditorUi> linked = new ArrayList<>(ld.logic.linkedMaps);
		assertEquals(linked, List.of(h2.logic.hmeParents));
		assertTrue(h2.logic.getNumBins() > 0);
		// rows 0-1 give the points (v, v) for v = 10, 12, 14, 16, 11, 14, 15, 19; in bins of width 1 a
		// point on an edge counts once, so the fullest bin holds the two 14s
		h2.logic.hmeParents[0].setSelectionBlockIndexAndSize(0, 2);
		h2.logic.hmeParents[1].setSelectionBlockIndexAndSize(0, 2);
		// Nine bins over the range 10..19 make each bin 1 wide.
		h2.logic.binNumberChanged(9);
		assertEquals(2, h2.logic.getColorMapping().getRawValueBounds()[1], "the highest count");
		// Swapping the axes reverses the parents.
		click(h2.getJMenuBar(), "View", "Swap Axis");
		assertEquals(List.of(linked.get(1), linked.get(0)), List.of(h2.logic.hmeParents));
	}

	@Test
	void twoDimensionalHistogramAnimationKeepsTheColoursAndTheShownRange(@TempDir Path dir) throws Exception {
		open("a.txt", DATA);
		open("b.txt", DATA);
		try (DialogAnswerer ans = DialogAnswerer.answering("Yes")) {
			press(button(linking(), "Launch 2D Histogram"));
		}
		Histogram2D h2 = only(Histogram2DDialogUi.class).logic;
		HmColorMapping colours = h2.getColorMapping();
		// A green colour at raw value 0 marks the empty bins.
		colours.addColor(0, Color.GREEN);
		// The image shown before animating, kept to compare with the image after.
		int[] shown = pixels(h2.buildHistogramImageWithMargins(120, 120));
		File gif = dir.resolve("h2.gif").toFile();
		// The animation must draw with the edited mapping and afterwards restore both the shown
		// columns and the same mapping object.
		h2.writeAnimationToFile(gif, 3, 120, 120);
		assertTrue(Arrays.stream(pixels(ImageIO.read(gif))).anyMatch(p -> (p & 0xffffff) == 0x00ff00), "empty bins are green");
		assertSame(colours, h2.getColorMapping());
		assertArrayEquals(shown, pixels(h2.buildHistogramImageWithMargins(120, 120)), "the selected columns are shown again");
	}

	@Test
	void plotSelectedRowsAcrossHeatmaps() throws Exception {
		HeatmapEditorUi a = open("a.txt", DATA);
		HeatmapEditorUi b = open("b.txt", DATA);
		// Rows 0-1 are selected in both maps.
		a.setSelectionBlockIndexAndSize(0, 2);
		b.setSelectionBlockIndexAndSize(0, 2);
		try (DialogAnswerer ans = DialogAnswerer.answering("Yes")) {
			click(wsMenu(), "Tools", "3D Plot from multiple heatmaps");
		}
		Plot3DFromMultipleHeatmapsDialog d = only(Plot3DFromMultipleHeatmapsDialog.class);
		List<JComboBox> combos = all(d, JComboBox.class);
		// Choosing two maps gives a 2D scatter that pairs their selected values.
		combos.get(0).setSelectedItem(a.getHeatmap());
		combos.get(1).setSelectedItem(b.getHeatmap());
		Plot2DPanel plot = all(d, Plot2DPanel.class).get(0);
		double[][] points = plot.getPlots().get(0).getData();
		// Two rows of 4 columns give 8 points. Point 4 is row 1, column 0 in both maps, value 11.
		assertEquals(8, points.length);
		assertArrayEquals(new double[] {11, 11}, points[4]);
		// Choosing a third map turns the plot into one 3D panel.
		combos.get(2).setSelectedItem(a.getHeatmap());
		assertEquals(1, all(d, Plot3DPanel.class).size());
	}

	@Test
	void significanceAnalysisOverTheOpenMaps() throws Exception {
		open("a.txt", DATA);
		open("b.txt", DATA);
		click(wsMenu(), "Tools", "Significance Analysis");
		press(button(only(SignificanceAnalysisDialogUi.class), "Launch/Update"));
		SaResultDialogUi result = only(SaResultDialogUi.class);
		assertEquals("Significance Analysis, highlighting top and bottom 5.0% of values in each heatmap.", result.getTitle());
		// There is one boolean result map per open heatmap.
		assertEquals(2, result.logic.allBoolResultMaps.size());
		click(result.getJMenuBar(), "Tools", "Open Combined Heatmap");
		Heatmap combined = editor("combined").getHeatmap();
		// 24 values: the lowest (1) and the highest (19) lie outside the 5% tails, in both maps
		assertEquals(3, combined.getRow(1).values[3]);
		// Row 2, column 0 holds the 1, and only these two cells are non-zero.
		assertEquals(3, combined.getRow(2).values[0]);
		assertEquals(2, Arrays.stream(combined.getValueMatrix()).flatMapToDouble(Arrays::stream).filter(v -> v != 0).count());
	}

	@Test
	void significanceColoursComeFromTheEditedPalette() throws Exception {
		open("a.txt", DATA);
		click(wsMenu(), "Tools", "Significance Analysis");
		SignificanceAnalysisDialogUi sa = only(SignificanceAnalysisDialogUi.class);
		press(button(sa, "Edit Color Palette"));
		PaletteEditorDialogUi palette = only(PaletteEditorDialogUi.class);
		List<JTextField> rgb = all(palette, JTextField.class);
		try {
			rgb.get(0).setText("1");
			rgb.get(1).setText("2");
			rgb.get(2).setText("3");
			press(button(palette, "Apply"));
			// Apply closes the palette editor.
			assertFalse(palette.isVisible());
			press(button(sa, "Launch/Update"));
			// The next launch takes colour 0 from the edited palette.
			assertEquals(new Color(1, 2, 3), only(SaResultDialogUi.class).logic.allGravityColors.get(0));
		} finally {
			// boolMapColors is static and shared, so colour 0 is put back to red even when an
			// assertion fails.
			SignificanceAnalysis.boolMapColors.set(0, Color.RED);
		}
	}

	@Test
	void linePlotOfTheSelectedRows() throws Exception {
		HeatmapEditorUi ed = open("data.txt", DATA);
		// Rows 1 to 3 are selected.
		ed.setSelectionBlockIndexAndSize(1, 3);
		click(ed.getJMenuBar(), "Selection", "LinePlot From Selection(s)");
		Plot2DPanel plot = only(LinePlotFromHmSelectionDialog.class).logic.getPlotPanel();
		assertEquals(3, plot.getPlots().size());
		// Point 2 of the first plot pairs time 24 with row 1's value 15.
		assertArrayEquals(new double[] {24, 15}, plot.getPlots().get(0).getData()[2]);
	}

	// ---- helpers

	private HeatmapEditorUi open(String name, String text) throws Exception {
		// All calls within one test share a single workspace, created on the first call.
		if (ws == null) {
			ws = new HmWorkspace();
		}
		// The given name becomes the heatmap's name, which result titles build on.
		Heatmap hm = HeatmapIo.readFromStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), name);
		return Fixtures.display(ws, hm);
	}

	/** the editor in Two_Selections mode: blue rows [first, first+n1), red rows [second, second+n2) */
	private HeatmapEditorUi twoSelections(int first, int n1, int second, int n2) throws Exception {
		HeatmapEditorUi ed = open("data.txt", DATA);
		ed.setSelectionMode(HmeSelection.Mode.Two_Selections);
		// These fields are written directly and notify no one; the blue block set next goes
		// through the editor.
		ed.selection.secondSelectionRowIndex = second;
		ed.selection.secondSelectionSize = n2;
		ed.setSelectionBlockIndexAndSize(first, n1);
		return ed;
	}

	/** opens the comparison, then the histograms, and picks them in the comparison's menus */
	private StatisticalTestsDialogUi compareHistograms(HeatmapEditorUi ed) throws Exception {
		// Yes answers the question the command asks before it opens.
		try (DialogAnswerer a = DialogAnswerer.answering("Yes")) {
			click(ed.getJMenuBar(), "Tools", "Compare Histograms...");
		}
		StatisticalTestsDialogUi st = only(StatisticalTestsDialogUi.class);
		// The histograms open only after the comparison, so they appear in its menus when those
		// menus are opened.
		click(ed.getJMenuBar(), "Tools", "Histograms...");
		flush();
		for (int slot = 0; slot < 2; slot++) {
			JMenu menu = (JMenu) st.getJMenuBar().getMenu(0).getItem(slot);
			menu.setSelected(true); // opening the menu lists the histograms open now
			// Slot 0 takes the blue histogram and slot 1 the red, each picked by the number in its
			// item label.
			press(button(menu.getPopupMenu(), "select histogram " + histogram(ed, slot == 0).indexNumber));
			menu.setSelected(false);
		}
		// The comparison must now hold exactly those two histograms.
		assertEquals(histogram(ed, true), st.getFirstHist());
		assertEquals(histogram(ed, false), st.getSecondHist());
		return st;
	}

	private void useTest(StatisticalTestsDialogUi st, String menu, String test) throws Exception {
		click(st.getJMenuBar(), "Settings", menu, test);
		// Drains the follow-up events so the report reflects the new test.
		flush();
	}

	private static String report(StatisticalTestsDialogUi st) {
		return all(st, JTextArea.class).get(0).getText();
	}

	private HistogramDialogUi histogram(HeatmapEditorUi ed, boolean blue) {
		// A blue foreground marks the first selection's histogram; the colour is compared by
		// identity with Color.BLUE.
		return frames(HistogramDialogUi.class).stream()
				.filter(h -> h.getHmeParent() == ed && (h.getForegroundColor() == Color.BLUE) == blue)
				.findFirst().get();
	}

	private LinkingDialog linking() throws Exception {
		click(wsMenu(), "Tools", "Linking");
		return only(LinkingDialog.class);
	}

	private JMenuBar wsMenu() {
		// The workspace's menu bar belongs to the window around its content pane.
		return ((JFrame) SwingUtilities.getWindowAncestor(ws.getContentPane())).getJMenuBar();
	}

	private HeatmapEditorUi editor(String title) {
		List<String> titles = new ArrayList<>();
		for (HeatmapEditorUi ui : ws.getOpenHeatmapUIs()) {
			if (ui.getTitle().equals(title)) {
				return ui;
			}
			titles.add(ui.getTitle());
		}
		// The error lists the open titles to show what was built instead.
		throw new AssertionError("no editor \"" + title + "\" among " + titles);
	}

	private static HeatmapRow row(Heatmap hm, String label) {
		for (int r = 0; r < hm.getRowCount(); r++) {
			if (hm.getRow(r).getLabel(true).equals(label)) {
				return hm.getRow(r);
			}
		}
		throw new AssertionError("no row " + label + " in " + Arrays.toString(hm.getRowLabels(true)));
	}

	private <T> List<T> frames(Class<T> type) {
		// Returns all internal frames of the type, not only heatmap editors.
		return ws.getAllInternalFrames().stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
	}

	private <T> T only(Class<T> type) {
		List<T> found = frames(type);
		assertEquals(1, found.size(), type.getSimpleName() + " frames");
		return found.get(0);
	}

	private static int[] pixels(BufferedImage bi) {
		// Returns packed ARGB values, row by row.
		return bi.getRGB(0, 0, bi.getWidth(), bi.getHeight(), null, 0, bi.getWidth());
	}

	private static double[] flat(double[][] values) {
		return Arrays.stream(values).flatMapToDouble(Arrays::stream).toArray();
	}

	/** clicks the menu item on the event thread, as a user's click runs */
	private static void click(MenuElement root, String... path) throws Exception {
		SwingUtilities.invokeAndWait(() -> Fixtures.click(root, path));
	}

	private static void press(AbstractButton b) throws Exception {
		// Runs doClick on the event thread and waits for its listeners to finish.
		SwingUtilities.invokeAndWait(b::doClick);
	}

	private static void flush() throws Exception {
		// Three empty tasks let work queued by earlier events, and any work that work queues in
		// turn, run first.
		for (int i = 0; i < 3; i++) {
			SwingUtilities.invokeAndWait(() -> { });
		}
	}

	private static void waitFor(Supplier<Boolean> condition) throws Exception {
		// Polls every 50 ms, at most 200 times (about 10 seconds), for results produced off the
		// event thread.
		for (int i = 0; i < 200 && !condition.get(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.get(), "timed out");
	}
}
