/*
 * Keeps a set of open heatmap editors linked, so that a row order change, a row selection change
 * or an added or removed extra column in one editor is copied to every other linked editor, and
 * each kind of linking is gated by its checkbox. Editors join the set when the dialog is built, or
 * later when the workspace adds a frame, and they leave when they close. The shared HeatmapLinking
 * logic holds the list, and the force-update combo lets a user push one editor's state to the rest
 * on demand.
 */
package oliver.ui.logicdialog;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import oliver.listener.InternalFrameAdditionListener;
import oliver.logic.impl.HeatmapLinking;
import oliver.ui.HmInternalFrame;
import oliver.ui.components.TryWithErrorDialog;
import oliver.ui.components.UnstableWarning;
import oliver.ui.mapeditor.HeatmapEditorUi;
import oliver.ui.workspace.HmWorkspace;

/**
 * Dialog for logically linking heatmaps
 */
public class LinkingDialog extends LogicDialog<HeatmapLinking>
{

    /**
     * These checkboxes are the live switches that every propagation listener reads. They are also
     * cleared for a moment to stop propagation from feeding back on itself.
     */
    private final JCheckBox jcbEnableOrderLink = new JCheckBox("Enable Order Linking");
    private final JCheckBox jcbEnableSelectionLink = new JCheckBox("Enable Selection Linking");
    private final JCheckBox jcbEnableExtraColLink = new JCheckBox("Enable Extra Column Linking");

    /**
     * Item 0 is a placeholder; the real entries are rebuilt each time the popup opens.
     */
    private final JComboBox comboForceUpdate = new JComboBox(new String[]{"Force Update..."});

    public LinkingDialog(final HmWorkspace parent)
    {

        super(new HeatmapLinking(), "Heatmap Linking", parent);

        comboForceUpdate.addPopupMenuListener(new PopupMenuListener()
        {
            public void popupMenuWillBecomeVisible(PopupMenuEvent pme)
            {
                // The list is rebuilt from logic.linkedMaps on every opening so it reflects
                // editors that joined or closed since then, and the placeholder is re-added first.
                comboForceUpdate.removeAllItems();
                comboForceUpdate.addItem("Force Update...");
                for (HeatmapEditorUi hmeui : logic.linkedMaps)
                    comboForceUpdate.addItem(new HmeuiWrapper(hmeui));
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent pme)
            {
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent pme)
            {
            }
        });
        // This fires on any selection change, including the placeholder; forceUpdate ignores
        // anything that is not an HmeuiWrapper.
        comboForceUpdate.addActionListener(e ->
                TryWithErrorDialog.tryWithErrorDialog(this::forceUpdate, this, "Error forcing update"));

        final JButton histogram2DButton = new JButton("Launch 2D Histogram");
        // The button is enabled only while exactly two editors are linked, which the get(0) and
        // get(1) calls below rely on.
        histogram2DButton.setEnabled(false);
        histogram2DButton.addActionListener(e -> UnstableWarning.showUnstableWarning(this, () -> {
            workspaceParent.add(new Histogram2DDialogUi(logic.linkedMaps.get(0), logic.linkedMaps.get(1), workspaceParent, false));
        }));

        JButton okayButton = new JButton("Okay");
        okayButton.addActionListener(e -> setVisible(false));

        // Unchecking order linking also unchecks the other two kinds, and checking either of those
        // turns order linking on, so these clicks keep selection and extra column linking tied to
        // order linking.
        jcbEnableOrderLink.addActionListener(e ->
        {
            if (!jcbEnableOrderLink.isSelected())
            {
                jcbEnableSelectionLink.setSelected(false);
                jcbEnableExtraColLink.setSelected(false);
            }
        });
        jcbEnableExtraColLink.addActionListener(e ->
        {
            if (jcbEnableExtraColLink.isSelected())
                jcbEnableOrderLink.setSelected(true);
        });
        jcbEnableSelectionLink.addActionListener(e ->
        {
            // The same holds for selection linking.
            if (jcbEnableSelectionLink.isSelected())
                jcbEnableOrderLink.setSelected(true);
        });

        // Registers a heatmap editor with the linking logic and ignores frames of other types. It
        // is called below for each frame already open, and through the workspace for each frame
        // added later.
        final InternalFrameAdditionListener ifal = hmif ->
        {

            if (HeatmapEditorUi.class.isAssignableFrom(hmif.getClass()))
            {
                final HeatmapEditorUi newHmeui = (HeatmapEditorUi) hmif;

                newHmeui.addInternalFrameListener(new InternalFrameAdapter()
                {
                    // On close the editor leaves the list and the histogram button is checked
                    // again; for example, going from two linked maps to one disables it.
                    public void internalFrameClosed(InternalFrameEvent ife)
                    {
                        logic.linkedMaps.remove(newHmeui);
                        histogram2DButton.setEnabled(logic.linkedMaps.size() == 2);
                    }
                });
                logic.linkedMaps.add(newHmeui);
                histogram2DButton.setEnabled(logic.linkedMaps.size() == 2);
                // The three listeners share one pattern: the checkbox is cleared while peers are
                // updated, so the change events those peers raise see it unchecked and do not push
                // back, and then it is set again.
                newHmeui.addRowOrderChangeListener(() ->
                {
                    if (jcbEnableOrderLink.isSelected())
                    {
                        jcbEnableOrderLink.setSelected(false);
                        for (HeatmapEditorUi other : logic.linkedMaps)
                            if (!other.equals(newHmeui))
                                other.setOrderFromPeer(newHmeui);
                        jcbEnableOrderLink.setSelected(true);
                    }
                });
                newHmeui.addExtraColumnAddRemoveListener((label, added) ->
                {
                    if (jcbEnableExtraColLink.isSelected())
                    {
                        jcbEnableExtraColLink.setSelected(false);
                        for (HeatmapEditorUi other : logic.linkedMaps)
                            if (!other.equals(newHmeui))
                            {
                                // A failure in one peer is printed and skipped, so the remaining
                                // peers still get updated and the checkbox is still set again
                                // afterwards.
                                try
                                {
                                    other.setExtraColumnsFromPeer(newHmeui);
                                } catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        jcbEnableExtraColLink.setSelected(true);
                    }
                });
                newHmeui.addSelectionListener(() ->
                {
                    if (jcbEnableSelectionLink.isSelected())
                    {
                        jcbEnableSelectionLink.setSelected(false);
                        for (HeatmapEditorUi other : logic.linkedMaps)
                            if (!other.equals(newHmeui))
                                other.setRowSelectionFromPeer(newHmeui);
                        jcbEnableSelectionLink.setSelected(true);
                    }
                });
            }
        };
        // Skips this dialog itself; frames that are not editors fall through the type check in
        // ifal.
        for (HmInternalFrame hmeui : parent.getOpenInternalFrames())
            if (!hmeui.equals(this))
                ifal.frameAdded(hmeui);

        JPanel mainPane = new JPanel();
        mainPane.setLayout(new BorderLayout());

        JPanel topPane = new JPanel();
        topPane.setLayout(new BoxLayout(topPane, BoxLayout.Y_AXIS));
        jcbEnableOrderLink.setAlignmentX(Component.LEFT_ALIGNMENT);
        topPane.add(jcbEnableOrderLink);
        jcbEnableSelectionLink.setAlignmentX(Component.LEFT_ALIGNMENT);
        topPane.add(jcbEnableSelectionLink);
        jcbEnableExtraColLink.setAlignmentX(Component.LEFT_ALIGNMENT);
        topPane.add(jcbEnableExtraColLink);
        mainPane.add(topPane, BorderLayout.NORTH);

        JPanel bottomPane = new JPanel();
        bottomPane.setLayout(new BorderLayout());

        JPanel buttonPane = new JPanel();
        buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.Y_AXIS));
        buttonPane.add(histogram2DButton);

        bottomPane.add(buttonPane, BorderLayout.WEST);
        comboForceUpdate.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
        bottomPane.add(comboForceUpdate, BorderLayout.NORTH);
        bottomPane.add(okayButton, BorderLayout.EAST);

        // An empty filler in CENTER keeps the histogram button on the left and the Okay button on
        // the right.
        bottomPane.add(new JPanel(), BorderLayout.CENTER);

        mainPane.add(bottomPane, BorderLayout.SOUTH);
        mainPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // Registered after the existing frames are processed, so frames added from now on are
        // linked too.
        parent.addInternalFrameAdditionListener(ifal);

        setContentPane(new JScrollPane(mainPane));
        pack();
    }

    /**
     * Pushes the chosen editor's state to the others using the kinds of linking currently checked.
     * For example, with order and selection checked and extra columns not, the call is
     * forceUpdate(editor, true, false, true). All boxes are cleared during the call so the
     * editors' own listeners do not also propagate.
     */
    private void forceUpdate() throws Exception
    {
        Object objSelected = comboForceUpdate.getSelectedItem();

        if (objSelected != null && objSelected instanceof HmeuiWrapper)
        {
            HeatmapEditorUi hmeuiSelected = ((HmeuiWrapper) objSelected).hmeui;
            JCheckBox[] allJcb = new JCheckBox[]
            {
                    jcbEnableOrderLink,
                    jcbEnableExtraColLink,
                    jcbEnableSelectionLink
            };
            final int numCheckboxes = allJcb.length;
            boolean[] selectedCheckbozes = new boolean[numCheckboxes];
            for (int checkboxIndex = 0; checkboxIndex < numCheckboxes; checkboxIndex++)
                selectedCheckbozes[checkboxIndex] = allJcb[checkboxIndex].isSelected();

            for (JCheckBox jcb : allJcb)
                jcb.setSelected(false);

            // The argument order is order, extra column, selection, matching the allJcb order
            // rather than the on-screen checkbox order. The saved states come back even when the
            // update fails.
            try
            {
                logic.forceUpdate(hmeuiSelected, selectedCheckbozes[0], selectedCheckbozes[1], selectedCheckbozes[2]);
            } finally
            {
                for (int checkboxIndex = 0; checkboxIndex < numCheckboxes; checkboxIndex++)
                    allJcb[checkboxIndex].setSelected(selectedCheckbozes[checkboxIndex]);
            }
        }
    }

    /**
     * A combo box item that wraps an editor; toString supplies the text shown, which is "based on
     * " followed by the editor's title.
     */
    private class HmeuiWrapper
    {
        final HeatmapEditorUi hmeui;

        HmeuiWrapper(HeatmapEditorUi hmeui)
        {
            this.hmeui = hmeui;
        }

        @Override
        public String toString()
        {
            return "based on " + hmeui.getTitle();
        }
    }
}
