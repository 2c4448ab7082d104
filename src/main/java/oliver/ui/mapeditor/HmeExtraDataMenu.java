/*
 * Builds the heatmap editor's "Extra Data" menu, with toggles for how each extra row is drawn, an
 * extra-column editor dialog, an adder submenu and a removal submenu. The removal submenu follows
 * the parent editor's extra-column add/remove events: it starts with one item per column present
 * at build time and gains one on each later addition. The row toggles write a renderer, or null,
 * into the heatmap and then repaint the parent.
 */
package oliver.ui.mapeditor;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import oliver.color.ColorMapping;
import oliver.listener.ExtraColumnAddRemoveListener;
import oliver.logic.impl.ExtraColumnAdder;
import oliver.map.renderers.LinePlotRowRenderer;
import oliver.map.renderers.RowRenderer;
import oliver.ui.logicdialog.ExtraColumnEditorDialogUi;
import oliver.ui.logicmenu.ExtraColumnAdderMenu;
import oliver.ui.workspace.HmWorkspace;

class HmeExtraDataMenu extends HmeMenu {

    HmeExtraDataMenu(HeatmapEditorUi hmeui, HmWorkspace workspace) {
        super("Extra Data", hmeui, workspace);
        add(extraRowMenu());
        this.add(extraColumnEditorItem());
        this.add(new ExtraColumnAdderMenu(heatmap, hmeui));
        this.add(removeExtraColumnMenu());
    }

    private JMenu removeExtraColumnMenu() {
        JMenu removeExtraColumnMenu = new JMenu("Remove Extra Column");
        // adds a removal item per extra column, which drops itself once that column is removed
        final ExtraColumnAddRemoveListener ecalRemove = (extraLabel, added) -> {
            // Removal events are ignored here because each item's own listener takes care of
            // dropping that item.
            if (!added)
                return;
            JMenuItem extraColumnRemovalButton = new JMenuItem("remove " + extraLabel);
            extraColumnRemovalButton.addActionListener(e -> {
                parent.removeExtraColumn(extraLabel);
            });
            // Each removal item adds a listener that unregisters itself once its column is
            // removed, so listeners do not accumulate as columns come and go.
            parent.addExtraColumnAddRemoveListener(new ExtraColumnAddRemoveListener() {
                @Override
                public void extraColumnAddedOrRemoved(String ecLabel, boolean wasAdded) {
                    // Matching on the label means only this item's column can drop it, and an add
                    // event with the same label leaves it in place.
                    if (!ecLabel.equals(extraLabel) || wasAdded)
                        return;
                    removeExtraColumnMenu.remove(extraColumnRemovalButton);
                    parent.removeExtraColumnAddRemoveListener(this);
                }
            });
            removeExtraColumnMenu.add(extraColumnRemovalButton);
        };
        // Existing columns are replayed through the same listener with added=true, because the
        // listener registered next only hears later changes.
        for (String label : heatmap.getExtraColumnLabels())
            ecalRemove.extraColumnAddedOrRemoved(label, true);
        parent.addExtraColumnAddRemoveListener(ecalRemove);
        return removeExtraColumnMenu;
    }

    private JMenuItem extraColumnEditorItem() {
        return menuItem("Extra Column Editor...", () -> {
            // The dialog's instance initializer adds a change listener that passes each edited
            // column label on to the parent's extra-column listeners and then repaints.
            workspace.add(new ExtraColumnEditorDialogUi(parent, workspace) {
                {
                    addChangeListener(ecLabel -> {
                        HmeExtraDataMenu.this.parent.alertExtraColumnChangeListeners(ecLabel);
                        HmeExtraDataMenu.this.parent.doRepaint();
                    });
                }
            });
        });
    }

    private JMenu extraRowMenu() {
        JMenu extraRowMenu = new JMenu("Toggle Extra Rows");
        for (final String extraRowLabel : heatmap.getExtraRowLabels()) {
            // The "column_index" row, in any letter case, gets no toggle.
            if (extraRowLabel.equalsIgnoreCase("column_index"))
                continue;
            JMenu erm = new JMenu(extraRowLabel);
            // The starting check state mirrors the heatmap: "as lineplot" is ticked if the current
            // renderer is a LinePlotRowRenderer, and "as heatmap row" if the row has a color map.
            JCheckBoxMenuItem jmiLinePlot = new JCheckBoxMenuItem("as lineplot",
                    heatmap.getExtraRowRenderer(extraRowLabel) instanceof LinePlotRowRenderer);
            JCheckBoxMenuItem jcbmiHmr = new JCheckBoxMenuItem("as heatmap row", heatmap.getExtraRowColorMap(extraRowLabel) != null);
            // The two items exclude each other, and calling setSelected on the other item fires no
            // ActionEvent, so only the clicked item's renderer is applied; unticking sets the
            // renderer to null.
            jmiLinePlot.addActionListener(e -> {
                if (jmiLinePlot.isSelected()) {
                    jcbmiHmr.setSelected(false);
                    heatmap.setExtraRowRenderer(extraRowLabel, new LinePlotRowRenderer(heatmap.getTimeLabels(), heatmap.getColumnWidthScheme(), heatmap.getDayIndices()));
                } else {
                    heatmap.setExtraRowRenderer(extraRowLabel, null);
                }
                parent.doRepaint();
            });
            jcbmiHmr.addActionListener(e -> {
                if (jcbmiHmr.isSelected()) {
                    jmiLinePlot.setSelected(false);
                    // The domain holds the row's distinct values, so values [1, 2, 2, 3] give {1,
                    // 2, 3}, and the color mapping is picked by the same rule used for extra
                    // columns.
                    Set<Serializable> domain = Arrays.stream(heatmap.getExtraRowValues(extraRowLabel)).collect(Collectors.toSet());
                    ColorMapping cm = ExtraColumnAdder.pickColorMappingForExtraColumnDomain(domain);
                    heatmap.setExtraRowRenderer(extraRowLabel, new RowRenderer(heatmap.getTimeLabels(), cm, heatmap.getColumnWidthScheme(), heatmap.getDayIndices()));
                } else {
                    heatmap.setExtraRowRenderer(extraRowLabel, null);
                }
                parent.doRepaint();
            });
            erm.add(jmiLinePlot);
            erm.add(jcbmiHmr);
            extraRowMenu.add(erm);
        }
        return extraRowMenu;
    }
}
