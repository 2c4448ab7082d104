/*
 * Shows message, prompt and file dialogs through JOptionPane and FileChooserUtil. Each text prompt
 * puts a label and a field in a panel, shows it in a blocking OK/Cancel dialog and throws
 * UserCanceledException unless OK was chosen. The parent component is passed only to the confirm
 * dialogs; the prompt dialogs are created without it. File choices are handed to FileChooserUtil
 * unchanged.
 */
package oliver.ui;

import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import oliver.io.FileChooserUtil;
import oliver.logic.LogicalBranchingInterface;

/**
 * A class for showing dialogs and prompting the user for information in a graphical mode.
 */
public class JOptionPaneLbi implements LogicalBranchingInterface {

	/** a reference to the parent of the dialog frame */
	private final Component parentComponent;

	/**
	 * Construct a new JOptionPaneLbi, used for showing dialogs and prompts for information.
	 * @param parentComponent a reference to the parent of the dialog frame
	 */
	public JOptionPaneLbi(Component parentComponent) {
		this.parentComponent = parentComponent;
	}

	@Override
	public String promptForString(String message, String prepopulatedResponse) throws UserCanceledException {
		
		JPanel jp = new JPanel();
		jp.setLayout(new BoxLayout(jp, BoxLayout.Y_AXIS));
		jp.add(new JLabel(message));
		final JTextField jtf = new JTextField(prepopulatedResponse);
		jp.add(jtf);
		// PLAIN_MESSAGE shows no icon, and OK_CANCEL_OPTION gives the two buttons whose value is
		// checked after the dialog closes.
		JOptionPane pane = new JOptionPane(jp, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		JDialog dialog = pane.createDialog("Response Required");
		// Focus is requested only once the dialog is shown, because the field cannot take focus
		// before its window is visible; this lets typing go straight into the field.
		dialog.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent ce) {jtf.requestFocusInWindow();}
		});
		// The dialog from createDialog is modal, so this call blocks until the user closes it, and
		// only then can the pane's value be read.
		dialog.setVisible(true);
		// Only OK returns the text; Cancel or closing the dialog is a cancel.
		if (!Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue())) {
			throw new UserCanceledException();
		}
		return new String(jtf.getText());
	}

	@Override
	public String promptForPassword(String message) throws UserCanceledException {
		
		JPanel jp = new JPanel();
		jp.setLayout(new BoxLayout(jp, BoxLayout.Y_AXIS));
		jp.add(new JLabel(message));
		final JPasswordField pf = new JPasswordField();
		jp.add(pf);
		JOptionPane pane = new JOptionPane(jp, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		JDialog dialog = pane.createDialog("Password Required");
		dialog.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent ce) {pf.requestFocusInWindow();}
		});
		dialog.setVisible(true);

		// The value is null when the dialog is closed without a button, and that case is mapped to
		// CLOSED_OPTION.
		Object selectedValue = pane.getValue();
		int rval;
		if (selectedValue == null) {
			rval = JOptionPane.CLOSED_OPTION;
		} else {
			// A button choice is an Integer, so its text parses back to the option code, e.g. OK
			// gives 0 and passes, and Cancel gives 2 and throws.
			rval = Integer.parseInt(selectedValue.toString());
		}
		
        if(rval == JOptionPane.CANCEL_OPTION || rval == JOptionPane.CLOSED_OPTION) {
        	throw new UserCanceledException();
        }
		// getPassword returns a char array, which is turned into a String here.
		return new String(pf.getPassword());
	}

	@Override
	public boolean showConfirmDialog(String message) throws UserCanceledException {
		// With no option type this shows Yes, No and Cancel buttons.
		int rval = JOptionPane.showConfirmDialog(this.parentComponent, message);
        // Cancel and closing the dialog both throw; only Yes and No are answers.
        if(rval == JOptionPane.CANCEL_OPTION || rval == JOptionPane.CLOSED_OPTION) {
        	throw new UserCanceledException();
        }
        return (rval == JOptionPane.YES_OPTION);
	}

	@Override
	public boolean showConfirmDialog(Object message, String title) {
		// Only Yes and No are offered, and closing the dialog counts as No instead of throwing.
		int rval = JOptionPane.showConfirmDialog(this.parentComponent, message, title, JOptionPane.YES_NO_OPTION);
		return (rval == JOptionPane.YES_OPTION);
	}

	@Override
	public File browseToLoadSingleFile(String dialogTitle, FileFilter... filters) throws UserCanceledException {
		return FileChooserUtil.browseToLoadSingleFile(dialogTitle, filters);
	}

	@Override
	public File browseForDirectory(String dialogTitle) throws UserCanceledException {
		return FileChooserUtil.browseForDirectory(dialogTitle);
	}

	@Override
	public File browseToSaveFile(String dialogTitle, String extension) throws UserCanceledException {
		return FileChooserUtil.browseToSaveFile(dialogTitle, extension);
	}
}
