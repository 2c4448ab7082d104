package oliver.ui.components;

import java.awt.Component;

import javax.swing.JOptionPane;

import oliver.logic.LogicalBranchingInterface.UserCanceledException;

/**
 * Runs an action and shows any exception it throws in an error dialog instead of letting it
 * propagate. A {@link UserCanceledException} is a cancel, not an error: no dialog is shown.
 */
public final class TryWithErrorDialog {

	@FunctionalInterface
	public interface ThrowingRunnable {
		/**
		 * Lets actions throw checked exceptions, which are reported here.
		 */
		void run() throws Exception;
	}

	private TryWithErrorDialog() {
	}

	/**
	 * @param action run synchronously on the calling thread
	 * @param parent the parent of the error dialog (may be null)
	 * @param message a short heading for the error dialog
	 * @return true if the action completed, false if it threw or was canceled
	 */
	public static boolean tryWithErrorDialog(ThrowingRunnable action, Component parent, String message) {
		try {
			action.run();
			return true;
		} catch (UserCanceledException e) {
			return false;
		} catch (Exception e) {
			// Only Exceptions are caught; an Error still propagates. The trace also goes to
			// stderr.
			e.printStackTrace();
			// Modal: blocks until the user dismisses it.
			JOptionPane.showMessageDialog(parent, message + ":\n" + e, "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}
}
