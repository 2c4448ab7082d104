/*
 * A base internal frame that owns a Logic instance and gives it a JOptionPaneLbi, built around the
 * optional parent editor, as its branching interface. The three-argument constructor passes null
 * for that editor.
 */
package oliver.ui.logicdialog;

import oliver.logic.Logic;
import oliver.ui.HmInternalFrame;
import oliver.ui.JOptionPaneLbi;
import oliver.ui.mapeditor.HeatmapEditorUi;
import oliver.ui.workspace.HmWorkspace;

public class LogicDialog<T extends Logic> extends HmInternalFrame
{
    public final T logic;
    protected final HeatmapEditorUi hmeParent;
    protected final JOptionPaneLbi lbi;

    public LogicDialog(T logic, String title, HmWorkspace workspaceParent)
    {
        this(logic, title, null, workspaceParent);
    }

    public LogicDialog(T logic, String title, HeatmapEditorUi hmeParent, HmWorkspace workspaceParent)
    {
        super(workspaceParent, title, true, true, false, false);
        this.logic = logic;
        this.hmeParent = hmeParent;
        this.lbi = new JOptionPaneLbi(hmeParent);
        logic.setLogicalBranchingInterface(lbi);
    }
}
