package oliver.ui.mapeditor;

import java.util.ArrayList;
import java.util.List;

public class HmeSelection {
	public enum Mode {
		Single_Selection_and_Insert(true,
			"Use the blue cursors to select one or more rows in a continuous block.",
			"The red cursor falls between two adjacent rows, allowing the",
			"user to remove and re-insert the selected rows to the red cursor's position",
			"by hitting the return key."),
		Two_Selections(true,
			"In this mode, both the blue and red cursors are used to select one or more rows in",
			"blocks. Typically after making selections, you would use \"Tools\", \"Histograms\"",
			"to make statistical comparisons between the rows"),
		Discontinuous_Selection(false,
			"A single selection of rows that don't have to be in a coninuouts block.",
			"This mode may be automatically triggered when selecting rows through \"Tools\",",
					"\"Search\"");
		public final String description;
		/**
		 * Discontinuous_Selection is the only mode marked not settable.
		 */
		public final boolean settable;
		/**
		 * The description lines are joined with single spaces into one help paragraph.
		 */
		Mode(boolean settable, String...desc) {
			this.description = String.join(" ", desc);
			this.settable = settable;
		}
		@Override
		public String toString() {
			return name().replaceAll("_", " ");
		}
		public String getHelpDescription() {
			return description;
		}
	}
	
	/**
	 * The cursors start at row 0 size 1, insertion at 1, and second selection at 2 size 1, so they
	 * begin apart.
	 */
	Mode mode = Mode.Single_Selection_and_Insert;
	int selectionRowIndex = 0;
	int selectionSize = 1;
	int insertionRowIndex = 1;
	int secondSelectionRowIndex = 2;
	int secondSelectionSize = 1;
	final List<Integer> discontinuousIndices = new ArrayList<>();
	
	/**
	 * This method enables the selection model to handle cases where a data edit changes the number of
	 * rows, but does so without alerting the selection model of such changes.
	 * @param numRows the current number of rows
	 */
	protected void keepCursorsBounded(int numRows) {
		// Sizes are raised to at least 1 first, so the trimming below starts from a positive size.
		if (selectionSize < 1) selectionSize = 1;
		if (secondSelectionSize < 1) secondSelectionSize = 1;
		// With no rows every index wraps to 0, and the blocks below are cut to size 0.
		int wrap = Math.max(numRows, 1);
		while (selectionRowIndex < 0) selectionRowIndex += wrap;
		while (secondSelectionRowIndex < 0) secondSelectionRowIndex += wrap;
		// An index past the end wraps around: with 10 rows, index 12 becomes 2. A negative index
		// is wrapped up by adding numRows.
		if (selectionRowIndex >= numRows) selectionRowIndex %= wrap;
		// A block that would run past the last row is cut short to end at it.
		if (selectionRowIndex + selectionSize > numRows) selectionSize = numRows - selectionRowIndex;
		if (secondSelectionRowIndex >= numRows) secondSelectionRowIndex %= wrap;
		if (secondSelectionRowIndex + secondSelectionSize > numRows) secondSelectionSize = numRows - secondSelectionRowIndex;
		
		while (insertionRowIndex < 0) insertionRowIndex += wrap;
		// The insertion cursor may equal numRows, a gap after the last row; beyond that it resets
		// to 0 rather than wrapping.
		if (insertionRowIndex > numRows) insertionRowIndex = 0;
		// Discontinuous indices at or past the row count are dropped rather than wrapped.
		discontinuousIndices.removeIf(i -> i >= numRows);
	}
}
