package oliver.logic;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * The questions a logic object may ask the user, independent of how they are shown.
 */
public interface LogicalBranchingInterface {

	/**
	 * Thrown when the user cancels or declines, so that the current action stops quietly.
	 */
	class UserCanceledException extends Exception {
		/**
		 * Exception is Serializable, so a fixed UID is declared.
		 */
		private static final long serialVersionUID = 1L;
	}

	/**
	 * prepopulatedResponse is the text the input starts with.
	 */
	String promptForString(String message, String prepopulatedResponse) throws UserCanceledException;

	String promptForPassword(String message) throws UserCanceledException;

	/** Yes gives true, No gives false, Cancel throws. */
	boolean showConfirmDialog(String message) throws UserCanceledException;

	/** Yes gives true; anything else gives false. */
	boolean showConfirmDialog(Object message, String title);

	/**
	 * Cancelling throws UserCanceledException; the browse methods do not return null for it.
	 */
	File browseToLoadSingleFile(String dialogTitle, FileFilter... filters) throws UserCanceledException;

	File browseForDirectory(String dialogTitle) throws UserCanceledException;

	/** @param extension the default extension, without the dot */
	File browseToSaveFile(String dialogTitle, String extension) throws UserCanceledException;
}
