/*
 * Builds the Help menu: a help dialog added to the workspace, a fixed web page opened in the
 * desktop browser, and a feedback e-mail drafted in the desktop mail client.
 */
package oliver.ui.workspace;

import java.awt.Desktop;
import java.net.URI;

import oliver.ui.components.TryWithErrorDialog;
import oliver.ui.logicdialog.HelpDialogUi;

class WsHelpMenu extends WsMenu {
	WsHelpMenu(HmWorkspace workspaceParent) {
		super("Help",workspaceParent);
		
		add(menuItem("Help Pages...",()->workspaceParent.add(new HelpDialogUi(workspaceParent))));
		// Both Desktop calls run inside tryWithErrorDialog, with the link named in the message.
		add(menuItem("Visit Website",()->TryWithErrorDialog.tryWithErrorDialog(
				() -> Desktop.getDesktop().browse(new URI("http://www.university.example/~developer")),
				workspaceParent.frame,"Exception visiting url \"http://www.university.example/~developer\"")));
		add(menuItem("Send Developer Feedback",()->TryWithErrorDialog.tryWithErrorDialog(
				() -> Desktop.getDesktop().mail(new URI("mailto:developer@mail.example?subject=OLIVER%20Feedback")),
				workspaceParent.frame,"Exception while launching \"mailto:\" link")));
	}
}
