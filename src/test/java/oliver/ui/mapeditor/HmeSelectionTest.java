/*
 * Checks how keepCursorsBounded pulls the selection fields back within a row count: wrapping
 * cursors, cutting blocks and dropping stray indices.
 */
package oliver.ui.mapeditor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class HmeSelectionTest {

	@Test
	void indicesPastTheEndWrapAround() {
		HmeSelection s = new HmeSelection();
		s.selectionRowIndex = 12;
		s.secondSelectionRowIndex = -3;
		// Wraps by the row count: 12 becomes 2 and -3 becomes 7.
		s.keepCursorsBounded(10);
		assertEquals(2, s.selectionRowIndex);
		assertEquals(7, s.secondSelectionRowIndex);
	}

	@Test
	void blocksAreCutAtTheLastRowAndSizesKeptPositive() {
		HmeSelection s = new HmeSelection();
		s.selectionRowIndex = 8;
		s.selectionSize = 5;
		s.secondSelectionSize = 0;
		// Only rows 8 and 9 fit, so a block of 5 shrinks to 2, and a size of 0 is raised to 1.
		s.keepCursorsBounded(10);
		assertEquals(2, s.selectionSize);
		assertEquals(1, s.secondSelectionSize);
	}

	@Test
	void insertionPointAndDiscontinuousIndicesStayInBounds() {
		HmeSelection s = new HmeSelection();
		s.insertionRowIndex = 10;
		s.keepCursorsBounded(10);
		assertEquals(10, s.insertionRowIndex, "the gap after the last row is allowed");
		s.insertionRowIndex = 11;
		s.discontinuousIndices.addAll(List.of(1, 9, 10, 14));
		// 11 lies past the gap after row 9 and comes back as 0; indices 10 and 14 are dropped.
		s.keepCursorsBounded(10);
		assertEquals(0, s.insertionRowIndex);
		assertEquals(List.of(1, 9), s.discontinuousIndices);
	}
}
