package oliver.ui.logicdialog;

import java.awt.BorderLayout;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;

import oliver.logic.impl.Help;
import oliver.ui.workspace.HmWorkspace;

/**
 * Browses the help pages. Back and Forward are enabled only when Help has a page to go to, since
 * Help sets the current page to null otherwise.
 */
public class HelpDialogUi extends LogicDialog<Help> {
	/**
	 * Read-only HTML view; showCurrentPage replaces its whole content.
	 */
	private final JEditorPane displayPane = new JEditorPane("text/html", "");
	private final JButton jbBack = new JButton("Back");
	private final JButton jbForward = new JButton("Forward");

	public HelpDialogUi(HmWorkspace workspaceParent) {
		super(new Help(), "Help", workspaceParent);

		displayPane.setEditable(false);
		// Hrefs are bare names, so getURL() is null and the description is used. Names are
		// written in other forms than the pages (HeatMap_Editor, KsTest), so case and underscores
		// are ignored; a link that matches no page does nothing.
		displayPane.addHyperlinkListener(hle -> {
			if (hle.getEventType() != HyperlinkEvent.EventType.ACTIVATED) return;
			Arrays.stream(Help.Page.values())
				.filter(page -> page.name().replace("_", "").equalsIgnoreCase(hle.getDescription().replace("_", "")))
				.findFirst().ifPresent(page -> {
					logic.navigateToPage(page);
					// A followed link always leaves a page to go back to.
					jbBack.setEnabled(true);
					showCurrentPage();
				});
		});

		// Help keeps one page of history in each direction.
		jbBack.addActionListener(e -> {
			logic.navigateBack();
			// Back cannot be pressed twice, as only one page is kept.
			jbBack.setEnabled(false);
			jbForward.setEnabled(true);
			showCurrentPage();
		});
		jbForward.addActionListener(e -> {
			logic.navigateForward();
			jbBack.setEnabled(true);
			jbForward.setEnabled(false);
			showCurrentPage();
		});
		final JButton jbHome = new JButton("Home");
		jbHome.addActionListener(e -> {
			// Home counts as navigation: Back returns to the page left, Forward is cleared.
			logic.navigateHome();
			jbBack.setEnabled(true);
			jbForward.setEnabled(false);
			showCurrentPage();
		});
		// The first page has no history either way.
		jbBack.setEnabled(false);
		jbForward.setEnabled(false);

		final JPanel jpButtons = new JPanel();
		jpButtons.add(jbBack);
		jpButtons.add(jbForward);
		jpButtons.add(jbHome);
		final JPanel jp = new JPanel(new BorderLayout());
		jp.add(jpButtons, BorderLayout.NORTH);
		jp.add(new JScrollPane(displayPane), BorderLayout.CENTER);
		setContentPane(jp);
		setSize(600, 500);
		showCurrentPage();
	}

	private void showCurrentPage() {
		// Relies on the enabled states above so that the current page is never null here.
		displayPane.setText(logic.getCurrentPage().htmlContent);
		// Each page opens at the top, not at the scroll position of the last one.
		displayPane.setCaretPosition(0);
	}
}
