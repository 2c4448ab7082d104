package oliver.ui.logicdialog;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import oliver.ui.workspace.HmWorkspace;

/**
 * A column selection dialog that shows each column's date next to its index. The getters still
 * return column indices.
 */
public class DateBasedColumnSelectionDialogUi extends ColumnSelectionDialogUi {

	/**
	 * @param dates one entry per column; entries may be null or other values than dates, and the
	 * array is only read
	 */
	public DateBasedColumnSelectionDialogUi(HmWorkspace workspaceParent, int defaultStartIndex, int defaultEndIndex, int numColumns,
			Serializable[] dates) {
		// dates must have an entry for every column index; each label is the index followed by the
		// date text in parentheses.
		super(workspaceParent, defaultStartIndex, defaultEndIndex, numColumns,
				columnIndex -> columnIndex + " (" + dateText(dates[columnIndex]) + ")");
	}

	private static String dateText(Serializable date) {
		if (date == null) return "no date";
		// A Date is formatted in the default time zone; any other value shows its toString().
		return date instanceof Date ? new SimpleDateFormat("yyyy/MM/dd").format((Date) date) : date.toString();
	}
}
