package oliver.ui.logicdialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;

import oliver.listener.ExtraColumnChangeListener;
import oliver.map.Heatmap;
import oliver.ui.HmInternalFrame;
import oliver.ui.mapeditor.HeatmapEditorUi;
import oliver.ui.workspace.HmWorkspace;

/**
 * A table of the edited heatmap's extra-column values, one row per heatmap row. Each edited cell
 * is written to its row at once, and the listeners are told which column changed.
 */
public class ExtraColumnEditorDialogUi extends HmInternalFrame {
	/**
	 * Called in the order added, after the row value has been stored.
	 */
	private final List<ExtraColumnChangeListener> changeListeners = new ArrayList<>();

	public ExtraColumnEditorDialogUi(HeatmapEditorUi hmeParent, HmWorkspace workspaceParent) {
		super(workspaceParent, "Extra Column Editor", true, true, false, false);
		final Heatmap heatmap = hmeParent.getHeatmap();
		// The editor's label set is live, so it is copied before use.
		final List<String> ecLabels = new ArrayList<>(hmeParent.getExtraColumnLabels());
		// A column holding only Doubles (or nulls) is edited as Double, so it stays numeric.
		final boolean[] numeric = new boolean[ecLabels.size()];
		// Decided once when the dialog opens; an empty or all-null column counts as numeric.
		for (int col = 0; col < numeric.length; col++)
			numeric[col] = Arrays.stream(heatmap.getExtraColumnValues(ecLabels.get(col))).allMatch(v -> v == null || v instanceof Double);

		final DefaultTableModel model = new DefaultTableModel() {
			@Override
			public boolean isCellEditable(int row, int column) {
				// Column 0 holds the row labels and is read-only.
				return column > 0;
			}

			@Override
			public Class<?> getColumnClass(int column) {
				// Double.class makes the table edit and render the cell as a number.
				return column > 0 && numeric[column - 1] ? Double.class : Object.class;
			}
		};
		// Model column 0 holds the row labels, so extra column i sits at model column i + 1, the
		// offset the listener removes.
		model.addColumn("Row", heatmap.getRowLabels(false));
		for (String ecLabel : ecLabels)
			model.addColumn(ecLabel, heatmap.getExtraColumnValues(ecLabel));

		model.addTableModelListener(e -> {
			// Skips inserts and deletes, and events for all columns, which report column -1.
			if (e.getType() != TableModelEvent.UPDATE || e.getColumn() < 1) return;
			final String ecLabel = ecLabels.get(e.getColumn() - 1);
			// A non-numeric column stores the typed text.
			heatmap.getRow(e.getFirstRow()).extraColumnValues.put(ecLabel, (Serializable) model.getValueAt(e.getFirstRow(), e.getColumn()));
			// Listeners are told only after the row holds the new value.
			changeListeners.forEach(l -> l.extraColumnChanged(ecLabel));
		});

		final JTable table = new JTable(model);
		table.getTableHeader().setReorderingAllowed(false);
		setContentPane(new JScrollPane(table));
		setSize(500, 400);
		// Placed just right of the editor frame.
		setLocation(hmeParent.getX() + hmeParent.getWidth(), hmeParent.getY());
	}

	/**
	 * The listener receives the label of each column whose values were edited.
	 */
	public void addChangeListener(ExtraColumnChangeListener listener) {
		changeListeners.add(listener);
	}
}
