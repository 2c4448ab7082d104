/*
 * Base for the workspace menus, keeping the owning workspace and a helper that turns a title and
 * Runnable into a menu item.
 */
package oliver.ui.workspace;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

class WsMenu extends JMenu {
	protected final HmWorkspace workspaceParent;
	
	WsMenu(String title, HmWorkspace workspaceParent) {
		super(title);
		this.workspaceParent = workspaceParent;
	}
	
	// single-line method to create JMenuItem
	protected final JMenuItem menuItem(String title, Runnable action) {
		return new JMenuItem(title) {{
			addActionListener(ae->action.run());
		}};
	}
}
