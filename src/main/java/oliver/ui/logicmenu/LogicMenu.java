/*
 * Base menu that binds one Logic to a title and parent component, installing a JOptionPaneLbi on
 * that component as the logic's branching interface at construction.
 */
package oliver.ui.logicmenu;

import java.awt.Component;

import javax.swing.JMenu;

import oliver.logic.Logic;
import oliver.ui.JOptionPaneLbi;

public class LogicMenu<T extends Logic> extends JMenu {

    public final T logic;
    protected final JOptionPaneLbi lbi;
    protected final Component parentComponent;

    public LogicMenu(T logic, String title, Component parentComponent) {
        super(title);
        this.logic = logic;
        this.parentComponent = parentComponent;
        lbi = new JOptionPaneLbi(parentComponent);
        logic.setLogicalBranchingInterface(lbi);
    }

}
