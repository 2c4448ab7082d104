package oliver.ui.components;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Guards features marked unstable: the action runs only if the user confirms a warning.
 */
public final class UnstableWarning {

	private UnstableWarning() {
	}

	/** Runs {@code action} synchronously if the user answers Yes; otherwise does nothing. */
	public static void showUnstableWarning(Component parent, Runnable action) {
		// Only Yes runs the action; No and closing the dialog both do nothing.
		if (JOptionPane.showConfirmDialog(parent,
				"This feature is unstable and may not work as expected.\nDo you want to continue?",
				"Unstable Feature", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
			// Runs on the calling thread after the dialog has closed.
			action.run();
		}
	}
}
