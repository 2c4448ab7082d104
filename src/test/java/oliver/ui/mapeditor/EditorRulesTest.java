/*
 * Checks editor and heatmap rules by calling them directly: selection changes from synthetic mouse
 * drags, row sorts by extra columns, by labels and by row statistics, deletion of columns whose
 * values all pass a test, and how colour mappings are rescaled, edited and parsed. Small heatmaps
 * are read from tab-separated text through read, and their rows are compared by name through
 * names.
 */
package oliver.ui.mapeditor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import oliver.Fixtures;
import oliver.color.HmColorMapping;
import oliver.color.InherentColorMap;
import oliver.io.heatmapio.HeatmapIo;
import oliver.logic.impl.Sorting;
import oliver.map.Heatmap;
import oliver.ui.workspace.HmWorkspace;

/** The rules the editor jobs rest on: selection by drag, sort order, column deletion, rescaling, colours. */
class EditorRulesTest {

	private static Heatmap read(String spreadsheet) throws Exception {
		// Reads the UTF-8 bytes as if from a file named rules.txt; the first line holds the column
		// times, each later line one row.
		return HeatmapIo.readFromStream(new ByteArrayInputStream(spreadsheet.getBytes(StandardCharsets.UTF_8)), "rules.txt");
	}

	private static List<String> names(Heatmap hm) {
		List<String> names = new ArrayList<>();
		for (String label : hm.getRowLabels(false)) {
			// Cuts each label at its first '[', so r1[col-0][1] compares as r1, while labels
			// without brackets stay whole.
			names.add(label.replaceAll("\\[.*", ""));
		}
		return names;
	}

	private static void drag(JPanel map, int buttons, int y) throws Exception {
		// The buttons mask is the modifier that tells a left drag from a right one; invokeAndWait
		// lets the handler finish on the event thread before the caller asserts.
		SwingUtilities.invokeAndWait(() -> map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_DRAGGED, 0, buttons, 5, y, 0, false)));
	}

	@Test
	void draggingAboveTheAnchorRestartsTheBlockAndTheRightButtonDragsTheSecondSelection() throws Exception {
		HmWorkspace ws = new HmWorkspace();
		SwingUtilities.getWindowAncestor(ws.getContentPane()).setVisible(true);
		try {
			HeatmapEditorUi ed = Fixtures.display(ws, Fixtures.heatmap());
			JPanel map = ed.displays.mapPane;
			// Six rows fill the pane, so each drag below aims at the middle of row r.
			int rowHeight = map.getHeight() / 6;
			// Anchors a block of two at row 3, covering rows 3 and 4.
			ed.setSelectionBlockIndexAndSize(3, 2);
			drag(map, InputEvent.BUTTON1_DOWN_MASK, 1 * rowHeight + rowHeight / 2);
			assertEquals(List.of(1), ed.getSelectionRowIndices(), "above the anchor: a block of one at the new row");
			// The right button drives the second selection: dragging to row 5, below the anchor at
			// 3, sets the insertion row there and selects rows 3 and 4.
			drag(map, InputEvent.BUTTON3_DOWN_MASK, 5 * rowHeight + rowHeight / 2);
			assertEquals(5, ed.selection.insertionRowIndex);
			assertEquals(List.of(3, 4), ed.getSecondSelectionRowIndices(), "below the anchor: up to the row dragged to");
			drag(map, InputEvent.BUTTON3_DOWN_MASK, 2 * rowHeight + rowHeight / 2);
			assertEquals(List.of(2), ed.getSecondSelectionRowIndices());
		} finally {
			SwingUtilities.getWindowAncestor(ws.getContentPane()).dispose();
		}
	}

	@Test
	void extraColumnSortIsNumericForNumbersTextForTextNullsLastAndCanBeLimitedToARange() throws Exception {
		// Extra column values are given in row order a to e, so n is a=10, b=null, c=9, d=-1,
		// e=NaN.
		Heatmap hm = read("name\t1\t2\na\t1\t1\nb\t1\t1\nc\t1\t1\nd\t1\t1\ne\t1\t1");
		hm.addExtraColumn("n", new Serializable[] {10.0, null, 9.0, -1.0, Double.NaN});
		hm.addExtraColumn("t", new Serializable[] {"pear", "apple", null, "Zebra", "fig"});
		hm.sortRowsByExtraColumn("n");
		assertEquals(List.of("d", "c", "a", "e", "b"), names(hm), "9 before 10, NaN after the numbers, null last");
		// t is a=pear, b=apple, c=null, d=Zebra, e=fig and follows its rows; Zebra leads because
		// 'Z' codes below every lower-case letter.
		hm.sortRowsByExtraColumn("t");
		assertEquals(List.of("d", "b", "e", "a", "c"), names(hm), "text by its characters (capitals first), null last");
		// The end is exclusive: of d,b,e,a,c only positions 1 to 3 (b null, e NaN, a 10) are
		// sorted, giving a, e, b.
		hm.sortRowsByExtraColumn("n", 1, 4);
		assertEquals(List.of("d", "a", "e", "b", "c"), names(hm), "only rows 1 to 3 move");
		hm.sortRowsByLabel(0, 3);
		assertEquals(List.of("a", "d", "e", "b", "c"), names(hm));
	}

	@Test
	void statisticSortUsesTheInclusiveColumnWindowAndWritesBackIntoTheChosenRows() throws Exception {
		Heatmap hm = read("name\t1\t2\t3\na\t9\t0\t1\nb\t1\t5\t5\nc\t0\t1\t1\nd\t5\t3\t3\ne\t2\t2\t3");
		// Sorts only rows 0, 2 and 4 by their mean over columns 1 to 2 inclusive; those rows are
		// already ascending, so writing them back moves nothing.
		hm.sortRows(0, List.of(0, 2, 4), new int[] {1, 2}, Sorting.SortingMode.Average);
		assertEquals(List.of("a", "b", "c", "d", "e"), names(hm), "columns 1 and 2 give a 0.5, c 1, e 2.5");
		// The window {0, 0} is column 0 alone: a 9, b 1, c 0, d 5, e 2.
		hm.sortRows(0, new int[] {0, 0}, Sorting.SortingMode.Max);
		assertEquals(List.of("c", "b", "e", "d", "a"), names(hm));
		// Pearson sorts by the correlation with the master row over the window
		hm.sortRows(3, new int[] {0, 2}, Sorting.SortingMode.Pearson);
		assertEquals(List.of("c", "b", "e", "a", "d"), names(hm), "the master row correlates best with itself");
	}

	@Test
	void onlyColumnsWhollyMatchingAreDeletedWithTheirTimesAndExtraRowValues() throws Exception {
		HmWorkspace ws = new HmWorkspace();
		Heatmap hm = read("name\t1\t2\t3\t4\t5\nr1\t0\tNaN\t0\t1\tNaN\nr2\t0\tNaN\t4\t2\t3");
		HeatmapEditorUi ed = Fixtures.display(ws, hm);
		// Only columns 1 (0, 0) and 2 (NaN, NaN) pass in both rows; a single failing value, as in
		// column 3 (0, 4), keeps a column.
		ed.deleteExclusiveColumns(v -> Double.isNaN(v) || v == 0.0);
		assertArrayEquals(new double[] {3, 4, 5}, hm.getTimeLabels());
		assertArrayEquals(new double[] {0, 1, Double.NaN}, hm.getRow(0).values);
		assertArrayEquals(new double[] {4, 2, 3}, hm.getRow(1).values);
		assertEquals(List.of(2, 3, 4), Arrays.asList(hm.getExtraRowValues("Column_Index")));
	}

	@Test
	void rescalingMovesEveryStopLinearlyOntoTheNewRange() throws Exception {
		HmColorMapping mapping = new HmColorMapping();
		mapping.addColor(-1, Color.BLUE);
		mapping.addColor(0.5, Color.WHITE);
		mapping.addColor(1, Color.RED);
		// The span -1..1 maps onto 10..50, so a stop s moves to 10 + (s + 1) / 2 * 40 and 0.5
		// lands on 40.
		mapping.rescaleRanges(10, 50);
		assertEquals(List.of(10.0, 40.0, 50.0), mapping.getMappedRawValues().stream().sorted().toList());
		assertArrayEquals(new double[] {10, 50}, mapping.getLegendBounds());
		assertEquals(Color.WHITE, mapping.getColorForRawValue(40));
		assertEquals(Color.BLUE, mapping.getColorForRawValue(-100), "values past the range take the end colours");
		// 25 lies halfway between the stops at 10 and 40.
		assertEquals(HmColorMapping.interpolate(Color.BLUE, Color.WHITE, 0.5), mapping.getColorForRawValue(25));

		Heatmap hm = Fixtures.heatmap();
		hm.setColorMap(mapping, false);
		assertArrayEquals(new double[] {10, 50}, hm.getColorMapping().getRawValueBounds(), "kept as given");
		hm.setColorMap(mapping, true);
		assertArrayEquals(new double[] {-60, 60}, hm.getColorMapping().getRawValueBounds(), "onto ±the largest value");
		assertArrayEquals(new double[] {10, 50}, mapping.getRawValueBounds(), "the given mapping is left as it was");
	}

	@Test
	void removedAndAddedKeysMoveTheBoundsOfTheMapping() {
		HmColorMapping mapping = new HmColorMapping();
		mapping.addColor(0, Color.BLACK);
		mapping.addColor(5, Color.GRAY);
		mapping.addColor(10, Color.WHITE);
		// With 10 gone, 5 is the top key, so 7 lies past the end.
		mapping.removeValueMapping(10);
		assertEquals(Color.GRAY, mapping.getColorForRawValue(7), "past the new top key: its colour");
		mapping.putValueMapping(20, 10);
		assertArrayEquals(new double[] {0, 20}, mapping.getLegendBounds());
		assertEquals(Color.WHITE, mapping.getColorForRawValue(20));
	}

	@Test
	void inherentColoursMayHaveSpacesAfterTheCommas() {
		assertEquals(new Color(1, 2, 3), new InherentColorMap().getColor("rgb(1, 2, 3)"));
		assertEquals(new Color(4, 5, 6, 7), new InherentColorMap().getColor("4, 5, 6, 7"));
	}
}
