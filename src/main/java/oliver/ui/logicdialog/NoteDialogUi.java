/*
 * Shows a Note's HTML content read-only in a 400 by 400 scroll pane.
 */
package oliver.ui.logicdialog;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import oliver.logic.impl.Note;
import oliver.ui.workspace.HmWorkspace;

public class NoteDialogUi extends LogicDialog<Note> {
	private final JEditorPane displayPane = new JEditorPane("text/html", "");
	
	public NoteDialogUi(
			HmWorkspace parent,
			String content,
			boolean oneTime) {
		super(new Note(content, oneTime),
			  "Note",
			  parent);
		
		displayPane.setText(logic.content);
		displayPane.setEditable(false);
		setContentPane(new JScrollPane(displayPane));
		setSize(400, 400);
		
		if( logic.disposeImmediately ) {
			// Deferring dispose lets the constructor return before the dialog closes itself.
			SwingUtilities.invokeLater(() -> dispose());
		}
	} // ctor()
} // class NoteDialogUi
