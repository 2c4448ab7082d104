/*
 * Shows one checkbox per series name and keeps a SeriesSelection in step with the boxes, so the
 * logic always holds the current choice. A select-all button flips every box. The Okay button runs
 * the action set by setOkayAction, then closes the dialog. Callers must set that action before
 * Okay can be pressed, and they read the choice back through getSelectionSeries.
 */
package oliver.ui.logicdialog;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import oliver.logic.impl.SeriesSelection;
import oliver.ui.workspace.HmWorkspace;

public class SeriesSelectionDialogUi extends LogicDialog<SeriesSelection> {

    /**
     * Okay calls run() on this without checking for null, so it must be set before the user
     * presses Okay.
     */
    private Runnable okayAction=null;

    public SeriesSelectionDialogUi(final HmWorkspace parent, final Set<String> seriesOptions) {
        super(new SeriesSelection(seriesOptions), "Found multiple series. Select which series to load", parent);
        final DialogComps comps=initComps(seriesOptions);
        final JPanel jp=layoutComps(comps);
        setContentPane(jp);
        setSize(400, 400);
    }

    public void setOkayAction(final Runnable action) {
        okayAction=action;
    }

    public List<String> getSelectionSeries() {
        return logic.getSelectedOptions();
    }

    private DialogComps initComps(final Set<String> seriesOptions) {
        final DialogComps result=new DialogComps();
            result.entryBoxes=new ArrayList<>();
                // Boxes appear in the iteration order of the given set.
                for (final String option : seriesOptions) {
                    result.entryBoxes.add(new JCheckBox(option) {{
                        // The listener fires on user clicks and on setSelected calls, so the
                        // select-all button also updates the logic.
                        addItemListener(e -> {
                            if (isSelected()) {
                                logic.setSelected(option, true);
                            } else {
                                logic.setSelected(option, false);
                            }
                        });
                    }});
                }
            result.jbSelectAll=new JButton("Select/Deselect All") {{
                addActionListener(ae -> {
                    // The first box decides the new state. If it is unchecked, every box becomes
                    // checked; otherwise every box becomes unchecked. An empty list gives false
                    // and the loop does nothing.
                    final boolean selected = result.entryBoxes.size() > 0 && !result.entryBoxes.get(0).isSelected(); // apply opposite of currently selected settings of the first checkbox
                    for (final JCheckBox jcb : result.entryBoxes) {
                        jcb.setSelected(selected);
                    }
                });
            }};
            result.jbLoad=new JButton("Okay") {{
                addActionListener(ef -> {
                    // The action runs while the dialog is still open, so it can read the selection
                    // before dispose.
                    okayAction.run();
                    dispose();
                });
            }};

        return result;
    }

    private JPanel layoutComps(final DialogComps comps) {
        final JPanel result = new JPanel();
        result.setLayout(new BoxLayout(result, BoxLayout.Y_AXIS));
        final JPanel entryPanel = new JPanel();
        entryPanel.setLayout(new BoxLayout(entryPanel, BoxLayout.Y_AXIS));
        for (final JCheckBox jcb : comps.entryBoxes) {
            entryPanel.add(jcb);
        }
        result.add(new JScrollPane(entryPanel));
        final JPanel bottomPanel = new JPanel();
        // Fixing the bottom row at 30 px makes the vertical BoxLayout give the remaining height to
        // the scroll pane of checkboxes.
        bottomPanel.setMinimumSize(new Dimension(Integer.MAX_VALUE, 30));
        bottomPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));
        bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.X_AXIS));
        bottomPanel.add(comps.jbSelectAll);
        bottomPanel.add(comps.jbLoad);
        result.add(bottomPanel);
        return result;
    }

    /**
     * Carries the components built in initComps to layoutComps; its fields are filled there and
     * are not changed afterwards.
     */
    private class DialogComps {

        List<JCheckBox> entryBoxes;
        JButton jbSelectAll;
        JButton jbLoad;

    }

}
