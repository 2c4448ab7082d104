/*
 * Builds the Selection menu of a heatmap editor window; its actions read or change the selection
 * held by the editor stored as `parent` and act on the superclass's heatmap. Most items are fixed
 * once the constructor runs, but two parts keep changing afterwards. The union and intersection
 * submenus gain an entry for each other editor opened in the workspace and lose it when that
 * editor closes. The mode radio buttons follow mode changes made elsewhere through selection
 * listeners on the editor.
 */
package oliver.ui.mapeditor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

import oliver.listener.InternalFrameAdditionListener;
import oliver.map.HeatmapRow;
import oliver.ui.logicdialog.LinePlotFromHmSelectionDialog;
import oliver.ui.workspace.HmWorkspace;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class HmeSelectionMenu extends HmeMenu {
    private static final Logger logger = LoggerFactory.getLogger(HmeSelectionMenu.class);

    HmeSelectionMenu(HeatmapEditorUi hmeui, HmWorkspace workspace) {
        super("Selection", hmeui, workspace);
        add(selectAllButton());
        add(invertSelectionButton());

        // The union and intersection submenus come back as a pair because a single frame-addition
        // listener fills both of them.
        unionAndIntersectionMenus().forEach(menu -> add(menu));

        add(selectionModeMenu());
        add(deleteSelectionButton());
        add(submapFromSelectionButton());
        add(lineplotFromSelectionButton());
    }

    private JMenuItem lineplotFromSelectionButton() {
        return menuItem("LinePlot From Selection(s)", () -> {
            try {
                // Any exception from building or adding the dialog is printed and swallowed, so it
                // does not leave the menu action.
                workspace.add(new LinePlotFromHmSelectionDialog(heatmap, parent, workspace));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    private JMenuItem submapFromSelectionButton() {
        return menuItem("Submap From Selection", () -> parent.launchSubMap(parent.getSelectionRowIndices()));
    }

    private JMenuItem deleteSelectionButton() {
        return repaintingMenuItem("Delete Selected Rows", () -> {
            // Rows are removed by object rather than by index, so each removal does not depend on
            // where the other removed rows sat.
            for (HeatmapRow hmr : parent.getSelectionRows())
                heatmap.removeRow(hmr);
            // After the deletion the selection cursors may point past the new last row, so they
            // are clamped to the new row count before the listeners are told.
            parent.selection.keepCursorsBounded(heatmap.getRowCount());
            parent.updateSelectionListeners();
            // Dropping the cached pre-rendered grid image keeps it from being reused with the
            // removed rows still drawn.
            heatmap.preRendereredGridImage = null;
        });
    }

    private JMenu selectionModeMenu() {
        // Set up selection mode submenu
        JMenu selectionModeMenu = new JMenu("Selection Mode");
        // The button group lets only one mode be checked at a time.
        ButtonGroup bgSelectionMode = new ButtonGroup();
        for (HmeSelection.Mode selectionMode : HmeSelection.Mode.values()) {
            JRadioButtonMenuItem jrbmi = new JRadioButtonMenuItem(selectionMode.toString());
            bgSelectionMode.add(jrbmi);
            jrbmi.setToolTipText(selectionMode.description);
            // Modes whose settable flag is false are still listed with their description tooltip,
            // but they cannot be picked from the menu.
            jrbmi.setEnabled(selectionMode.settable);
            jrbmi.setSelected(parent.selection.mode == selectionMode);
            jrbmi.addActionListener(e -> parent.setSelectionMode(selectionMode));
            // Each button registers its own listener, so when the mode changes by any route the
            // button for the new mode checks itself and the group unchecks the rest.
            parent.addSelectionListener(() -> {
                if (parent.selection.mode == selectionMode)
                    jrbmi.setSelected(true);
            });
            selectionModeMenu.add(jrbmi);
        }
        return selectionModeMenu;
    }

    private List<JMenu> unionAndIntersectionMenus() {
        JMenu unionMenu = new JMenu("Union With...");
        JMenu intersectMenu = new JMenu("Intersection With...");
        // Runs for every frame later added to the workspace, and once below for each editor
        // already open; it skips frames that are not heatmap editors and skips this editor itself.
        InternalFrameAdditionListener ifalAndOr = frame -> {
            if (!HeatmapEditorUi.class.isAssignableFrom(frame.getClass()))
                return;
            HeatmapEditorUi hmeuiOther = (HeatmapEditorUi) frame;
            if (hmeuiOther.equals(parent))
                return;
            // Both entries take the peer's title at the moment it is added, and a later title
            // change is not reflected.
            JMenuItem unionItem = menuItem(
                    hmeuiOther.getTitle(),
                    () -> parent.unionSelectionFromPeer(hmeuiOther));
            unionMenu.add(unionItem);
            JMenuItem intersectItem = menuItem(
                    hmeuiOther.getTitle(),
                    () -> parent.intersectSelectionFromPeer(hmeuiOther));
            intersectMenu.add(intersectItem);

            // When the peer closes, both of its entries are removed so that no item targets a
            // closed editor.
            hmeuiOther.addInternalFrameListener(new InternalFrameAdapter() {
                @Override
                public void internalFrameClosed(InternalFrameEvent ife) {
                    unionMenu.remove(unionItem);
                    intersectMenu.remove(intersectItem);
                }
            });
        };
        // Editors already open are registered by hand first, and the listener then picks up the
        // ones opened later.
        for (HeatmapEditorUi hmeuiOther : workspace.getOpenHeatmapUIs()) {
            ifalAndOr.frameAdded(hmeuiOther);
        }
        workspace.addInternalFrameAdditionListener(ifalAndOr);

        return Arrays.asList(unionMenu, intersectMenu);
    }

    private JMenuItem selectAllButton() {
        // Selects a block that starts at row 0 and spans the row count, so for example rows 0 to 9
        // of a 10-row heatmap.
        return repaintingMenuItem("Select All", () -> parent.setSelectionBlockIndexAndSize(0, heatmap.getRowCount()));
    }

    private JMenuItem invertSelectionButton() {
        return repaintingMenuItem("Invert Selection", () -> {
            // Builds the complement of the current selection: with 5 rows and rows 1 and 3
            // selected, the new selection is 0, 2 and 4.
            List<Integer> oldSel = parent.getSelectionRowIndices();
            List<Integer> newSel = new ArrayList<Integer>();
            int numRows = heatmap.getRowCount();
            for (Integer rowIndex = 0; rowIndex < numRows; rowIndex++)
                if (!oldSel.contains(rowIndex))
                    newSel.add(rowIndex);
            parent.setArbitraryRowSelection(newSel);
        });
    }
}
