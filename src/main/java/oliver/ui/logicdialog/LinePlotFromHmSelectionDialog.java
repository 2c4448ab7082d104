/*
 * Keeps a line plot of the rows selected in a heatmap editor in step with that editor. Selection
 * and extra-column listeners call updateDisplay, which clears and rebuilds the plot's selection
 * groups each time. Lines are colored either per selection cursor or, when an extra column is
 * chosen in the dropdown, by grouping the first selection's rows by that column's value and
 * coloring each group through the column's color map.
 */
package oliver.ui.logicdialog;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import oliver.color.ColorMapping;
import oliver.logic.impl.LinePlotFromHmSelection;
import oliver.map.Heatmap;
import oliver.ui.mapeditor.HeatmapEditorUi;
import oliver.ui.mapeditor.HmeSelection;
import oliver.ui.workspace.HmWorkspace;

public class LinePlotFromHmSelectionDialog extends LogicDialog<LinePlotFromHmSelection>
{
    /**
     * Dropdown entry meaning color by cursor; it is also the starting choice and always the first
     * item.
     */
    private static final String defaultColorOption="Selection Cursor(s)";

    private final HeatmapEditorUi parent;

    private String colorOption=defaultColorOption;

    private final JComboBox jcbColor=new JComboBox();

    public LinePlotFromHmSelectionDialog( Heatmap map,HeatmapEditorUi parent,HmWorkspace workspaceParent )
    {
        super(new LinePlotFromHmSelection(map),"Plot of selected rows in "+parent.getTitle(),parent,workspaceParent);
        this.parent=parent;

        updateDisplay();
        parent.addSelectionListener(()->updateDisplay());
        parent.addExtraColumnChangeListener(s->updateDisplay());
        // Adding or removing an extra column only refills the dropdown and does not call
        // updateDisplay itself.
        parent.addExtraColumnAddRemoveListener( (label,added)->updateColorDropdown());
        updateColorDropdown();
        // Added after the first fill, so filling the list at construction fires nothing here; a
        // deselect event passes the current option and stops at the equality check in
        // colorOptionSelected.
        jcbColor.addItemListener(e->colorOptionSelected((String)e.getItem()));

        JPanel colorPanel=new JPanel();
        colorPanel.setLayout(new BoxLayout(colorPanel,BoxLayout.X_AXIS));
        colorPanel.add(new JLabel("Line colors based on "));
        colorPanel.add(jcbColor);

        JPanel cp=new JPanel();
        cp.setLayout(new BoxLayout(cp,BoxLayout.Y_AXIS));
        cp.add(logic.getPlotPanel());
        cp.add(colorPanel);
        setContentPane(cp);

        setSize(500,500);
    }

    private void colorOptionSelected( String sel)
    {
        if(sel.equals(colorOption)) return;//nothing changing
        colorOption=sel;
        updateDisplay();
    }

    private void updateColorDropdown()
    {
        // Refilled from scratch so that removed columns disappear from the list.
        jcbColor.removeAllItems();
        jcbColor.addItem(defaultColorOption);
        for (String ecLabel : parent.getExtraColumnLabels()) jcbColor.addItem(ecLabel);
    }

    private void updateDisplay()
    {
        // Cleared first so groups from a previous option or mode do not linger.
        logic.clearSelections();
        HmeSelection.Mode selectionMode=parent.getSelectionMode();

        if (colorOption.equals(defaultColorOption))
        {
            logic.setSelectionColor(0, Color.BLUE);
            logic.setSelection(0,parent.getSelectionRowIndices());

            // The second cursor is plotted, in red, only in two-selection mode.
            if (selectionMode == HmeSelection.Mode.Two_Selections)
            {
                logic.setSelectionColor(1,Color.RED);
                logic.setSelection(1,parent.getSecondSelectionRowIndices());
            }
        }
        else
        {
            Serializable[] ecValues=parent.getExtraColumnValues(colorOption);
            ColorMapping ecColorMap=parent.getExtraColumnColorMap(colorOption);

            // Example: selected rows 3, 5 and 8 with values a, b, a give {a: [3, 8], b: [5]},
            // hence two plot groups. HashMap order decides which group gets which index, but each
            // group's color comes from its own value.
            Map<Serializable,List<Integer>> rowIndicesByUniqueEcValue=new HashMap<>();
            for (int rowIndex : parent.getSelectionRowIndices())
            {
                Serializable ecVal=ecValues[rowIndex];
                if (!rowIndicesByUniqueEcValue.containsKey(ecVal)) rowIndicesByUniqueEcValue.put(ecVal,new ArrayList<>());
                rowIndicesByUniqueEcValue.get(ecVal).add(rowIndex);
            }

            int selectionIndex=0;
            for (Serializable uniqueEcVal : rowIndicesByUniqueEcValue.keySet())
            {
                logic.setSelection(selectionIndex,rowIndicesByUniqueEcValue.get(uniqueEcVal));
                logic.setSelectionColor(selectionIndex,ecColorMap.getColor(uniqueEcVal));
                selectionIndex++;
            }
        }

        logic.updatePlotPanel();

        repaint();
    }
}
