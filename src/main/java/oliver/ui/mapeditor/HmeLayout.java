/*
 * Arranges the heatmap editor's panels and connects color mapping changes to a redraw.
 * layoutComponents stacks the legend title and preview vertically, puts the left pane at the west
 * of a new content pane, and lays out the map pane and right pane in a grid bag in the center. It
 * reads the parent's panels, so they must already exist when it runs.
 */
package oliver.ui.mapeditor;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import oliver.ui.workspace.HmWorkspace;

class HmeLayout extends HmeHelper {

    HmeLayout(HeatmapEditorUi parent, HmWorkspace workspace) {
        super(parent, workspace);
    }
    void layoutComponents() {
        parent.displays.colorLegendPane.setLayout(new BoxLayout(parent.displays.colorLegendPane, BoxLayout.Y_AXIS));
        parent.displays.colorLegendPane.setBorder(new EmptyBorder(10, 10, 10, 10));
        // Clearing the cached pre-rendered grid image before repainting makes the grid draw again
        // with the changed mapping.
        parent.mapToEdit.getColorMapping().addChangeListener(() -> {
            parent.mapToEdit.preRendereredGridImage = null;
            parent.doRepaint();
        });
        JPanel colorLegendTitlePanel = new JPanel();
        parent.displays.colorLegendPane.add(colorLegendTitlePanel);
        parent.displays.colorLegendPane.add(parent.displays.colorLegendPreviewPane);

        JPanel cp = new JPanel();
        cp.setBorder(new EmptyBorder(10, 10, 10, 10));
        cp.setLayout(new BorderLayout());
        parent.leftPane.setLayout(new BoxLayout(parent.leftPane, BoxLayout.X_AXIS));
        cp.add(parent.leftPane, BorderLayout.WEST);
        JPanel containsMapPaneAndRightPane = new JPanel();
        cp.add(containsMapPaneAndRightPane, BorderLayout.CENTER);
        parent.setContentPane(cp);
        containsMapPaneAndRightPane.setLayout(new GridBagLayout());
        // One constraints object is reused, so each add inherits every field not reset before it.
        // Here the map pane and the right pane both sit in row 0, span two rows and get weightx 1,
        // so they share spare width equally.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weighty = 1;
        gbc.gridy = 0;
        gbc.gridheight=2;
        gbc.weightx = 1;
        gbc.gridx = 1;
        containsMapPaneAndRightPane.add(parent.displays.mapPane, gbc);
        gbc.gridx = 2;
        containsMapPaneAndRightPane.add(parent.rightPane, gbc);
        parent.rightPane.setLayout(new GridBagLayout());
        // Within the right pane, the cursor pane keeps gridheight 2 and spans both rows, and its
        // weight of 0.2 against 1 gives it about a sixth of any spare width.
        gbc.gridx = 2;
        gbc.weightx = 0.2;
        parent.rightPane.add(parent.displays.cursorPane, gbc);
        gbc.weightx = 1;
        gbc.gridheight=1;
        gbc.gridx = 3;
        parent.rightPane.add(parent.displays.selectionPane, gbc);
        // The selection pane takes row 0 of column 3 and the legend takes row 1 below it.
        gbc.gridy = 1;
        parent.rightPane.add(parent.displays.colorLegendPane, gbc);
    }
}
