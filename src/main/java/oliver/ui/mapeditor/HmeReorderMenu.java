/*
 * Builds the editor's Reorder menu. Reverse works on the whole map or only on the selected rows,
 * depending on a check box, and then signals the row order change. Further items open file
 * ordering, a dialog for each sorting mode, or sort by row labels. Each extra column gets its own
 * sort item through a listener. That item registers a second listener that removes it again when
 * the column is removed.
 */
package oliver.ui.mapeditor;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

import oliver.listener.ExtraColumnAddRemoveListener;
import oliver.logic.impl.Sorting;
import oliver.ui.workspace.HmWorkspace;

class HmeReorderMenu extends HmeMenu {
	/**
	 * Read on each Reverse click, so ticking it later affects later reversals without rebuilding
	 * the menu.
	 */
	final JCheckBoxMenuItem sortOnlySelectionCheckBox;
	HmeReorderMenu(HeatmapEditorUi hmeui, HmWorkspace workspace) {
		super("Reorder", hmeui, workspace);
		this.sortOnlySelectionCheckBox = new JCheckBoxMenuItem("Reorder Selection Only");
		add(sortOnlySelectionCheckBox);
		JMenuItem reverseButton = new JMenuItem("Reverse");
		reverseButton.addActionListener(ae -> {
			if (sortOnlySelectionCheckBox.isSelected()) {
				heatmap.reverseRowOrderInSelection(hmeui.getSelectionRowIndices());
			} else {
				heatmap.reverseRowOrder();
			}
			hmeui.alertRowOrderChange();
		});
		add(reverseButton);
		
		JMenuItem fileOrderButton = new JMenuItem("Order from File...");
		fileOrderButton.addActionListener(ae -> { hmeui.chooseOrderFromFile(); });
		add(fileOrderButton);
		
		// One item is added per sorting mode, in the enum's declared order, and each one opens
		// that mode's dialog.
		for (Sorting.SortingMode sm : Sorting.SortingMode.values()) {
			JMenuItem sortingButton = new JMenuItem("Sort by " + sm + "...");
			sortingButton.addActionListener(ae -> { hmeui.launchSortingDialog(sm); });
			add(sortingButton);
		}
		
		JMenuItem sortByLabelsButton = new JMenuItem("Sort by Row Labels");
		sortByLabelsButton.addActionListener(e -> hmeui.sortRowsByLabel());
		add(sortByLabelsButton);
		
		// This listener ignores removals. Each added column instead gets a nested listener that
		// removes only that column's own sort item.
		ExtraColumnAddRemoveListener ecalSorting = (extraLabel, added) -> {
			if (!added) return;
			JMenuItem extraColumnSortingButton = new JMenuItem("Sort by " + extraLabel);
			extraColumnSortingButton.addActionListener(e -> {
				hmeui.sortRowsByExtraColumn(extraLabel);
				hmeui.doRepaint();
			});
			
			// keep an eye on remove events
			hmeui.addExtraColumnAddRemoveListener((newLabel, wasAdded) -> {
				if (newLabel.equals(extraLabel) && !wasAdded) {
					remove(extraColumnSortingButton);
				}
			});
			
			add(extraColumnSortingButton);
		};
		hmeui.addExtraColumnAddRemoveListener(ecalSorting);
		// The listener sees only later add and remove events, so columns that already exist are
		// fed through it here to get their sort items.
		for (String label : heatmap.getExtraColumnLabels()) {
			ecalSorting.extraColumnAddedOrRemoved(label, true);
		}
		
	}
}
