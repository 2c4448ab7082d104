/*
 * Dialog that sets the start and end column indexes on a NormalizeByColumns instance and, when
 * Normalize is pressed, opens the normalized heatmap in a new editor. Each field writes its
 * trimmed integer value into `logic` on every edit; text that does not parse is ignored and the
 * previous index stays. If getNormalizedHeatmap throws, the stack trace is printed, a warning is
 * shown and the dialog stays open so the indexes can be corrected.
 */
package oliver.ui.logicdialog;

import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import oliver.listener.SimpleDocumentListener;
import oliver.logic.impl.NormalizeByColumns;
import oliver.map.Heatmap;
import oliver.ui.mapeditor.HeatmapEditorUi;
import oliver.ui.workspace.HmWorkspace;

public class NormalizeByColumnsDialog extends LogicDialog<NormalizeByColumns> {
    public NormalizeByColumnsDialog(Heatmap mapToNormalize,
                                    HeatmapEditorUi hmeParent,
                                    HmWorkspace workspaceParent) {
        super(new NormalizeByColumns(mapToNormalize), "Normalize By Columns", hmeParent, workspaceParent);

        // Both fields start with the indexes already held by `logic`.
        final JTextField columnStartIndexField = new JTextField(String.valueOf(logic.startCol));
        columnStartIndexField.getDocument().addDocumentListener(new SimpleDocumentListener() {
            @Override
            public void update() {
                try {
                    logic.startCol = Integer.parseInt(columnStartIndexField.getText().trim());
                } catch (Exception e) {
                    //nothing to do
                }
            }
        });

        final JTextField columnEndIndexField = new JTextField(String.valueOf(logic.endCol));
        columnEndIndexField.getDocument().addDocumentListener(new SimpleDocumentListener() {
            @Override
            public void update() {
                try {
                    logic.endCol = Integer.parseInt(columnEndIndexField.getText().trim());
                } catch (Exception e) {
                    //nothing to do
                }
            }
        });


        final JButton normalizeButton = new JButton("Normalize");
        normalizeButton.addActionListener((e) -> {
            final Heatmap normedMap;

            // On failure the handler returns before the editor is created, so dispose runs only
            // after a successful normalization.
            try {
                normedMap = logic.getNormalizedHeatmap();
            } catch (Exception ex) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(this, ex.getMessage(), "Error creating normalized heatmap", JOptionPane.WARNING_MESSAGE);
                return;
            }

            workspaceParent.add(new HeatmapEditorUi(normedMap, workspaceParent));
            dispose();
        });

        final JPanel columnSelectionPanel = new JPanel();
        columnSelectionPanel.setLayout(new BoxLayout(columnSelectionPanel, BoxLayout.X_AXIS));
        columnSelectionPanel.add(new JLabel("column start index: "));
        columnSelectionPanel.add(columnStartIndexField);
        // A very large maximum width combined with the field's minimum height lets the fields and
        // panel stretch horizontally while keeping BoxLayout from making them taller.
        final Dimension stripSize = new Dimension(999999, columnStartIndexField.getMinimumSize().height);
        columnStartIndexField.setMaximumSize(stripSize);

        columnSelectionPanel.add(new JLabel("column end index: "));
        columnSelectionPanel.add(columnEndIndexField);
        columnEndIndexField.setMaximumSize(stripSize);

        columnSelectionPanel.add(normalizeButton);
        columnSelectionPanel.setMaximumSize(stripSize);
        columnSelectionPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        add(columnSelectionPanel);
        setSize(400, 120);
        // The dialog opens directly to the right of the editor it normalizes.
        setLocation(hmeParent.getX() + hmeParent.getWidth(), hmeParent.getY());
    }
}
