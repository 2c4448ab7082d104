package oliver.ui.logicdialog;

import java.awt.GridLayout;
import java.util.function.IntFunction;
import java.util.stream.IntStream;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import oliver.ui.HmInternalFrame;
import oliver.ui.components.TryWithErrorDialog;
import oliver.ui.workspace.HmWorkspace;

/**
 * Lets the user pick a range of columns: a first and a last column, both included. The confirm
 * action reads the range through the getters, with the end index exclusive.
 */
public class ColumnSelectionDialogUi extends HmInternalFrame {
	private final JComboBox<String> jcbFirstColumn;
	private final JComboBox<String> jcbLastColumn;
	/**
	 * Must be set before the user can press OK.
	 */
	private Runnable confirmAction = null;

	public ColumnSelectionDialogUi(HmWorkspace workspaceParent, int defaultStartIndex, int defaultEndIndex, int numColumns) {
		// Labels are the bare indices "0", "1", and so on.
		this(workspaceParent, defaultStartIndex, defaultEndIndex, numColumns, String::valueOf);
	}

	/**
	 * @param columnLabel gives the text shown for each column index
	 */
	protected ColumnSelectionDialogUi(HmWorkspace workspaceParent, int defaultStartIndex, int defaultEndIndex, int numColumns,
			IntFunction<String> columnLabel) {
		super(workspaceParent, "Select Columns", true, true, false, false);
		// One label per column, for indices 0 to numColumns - 1.
		final String[] labels = IntStream.range(0, numColumns).mapToObj(columnLabel).toArray(String[]::new);
		jcbFirstColumn = new JComboBox<>(labels);
		jcbLastColumn = new JComboBox<>(labels);
		// The defaults must fit the labels: start below numColumns, end from 1 to numColumns.
		jcbFirstColumn.setSelectedIndex(defaultStartIndex);
		// The end index is exclusive, so the last column shown is the one before it.
		jcbLastColumn.setSelectedIndex(defaultEndIndex - 1);

		final JButton jbConfirm = new JButton("OK");
		// The dialog stays open if the action fails, so the range can be changed.
		jbConfirm.addActionListener(e -> {
			if (TryWithErrorDialog.tryWithErrorDialog(confirmAction::run, this, "Error using the selected columns"))
				dispose();
		});

		// Three rows of two cells; an empty label fills the left cell beside OK.
		final JPanel jp = new JPanel(new GridLayout(3, 2, 5, 5));
		jp.add(new JLabel("First Column:"));
		jp.add(jcbFirstColumn);
		jp.add(new JLabel("Last Column:"));
		jp.add(jcbLastColumn);
		jp.add(new JLabel());
		jp.add(jbConfirm);
		jp.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(jp);
		pack();
	}

	/**
	 * Runs when the user confirms, before the dialog is disposed.
	 */
	public void setConfirmAction(Runnable action) {
		this.confirmAction = action;
	}

	public int getColumnStartIndex() {
		// Not checked against the last column, so start may be at or past end.
		return jcbFirstColumn.getSelectedIndex();
	}

	/**
	 * @return the index after the last selected column
	 */
	public int getColumnEndIndex() {
		// Selecting 2 as first and 4 as last gives start 2 and end 5, covering columns 2, 3 and 4.
		return jcbLastColumn.getSelectedIndex() + 1;
	}
}
