/*
 * Builds the Scripting menu around the one ScriptRunner given to the constructor. Run Command, Run
 * Script from File, Export History and Clear History all act on that runner, so they share its
 * history. Running a command or a script goes through tryWithErrorDialog, so a failure becomes a
 * dialog over the workspace's content pane and does not reach Swing.
 */
package oliver.ui.components;

import java.awt.Container;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import oliver.io.FileChooserUtil;
import oliver.scripting.OnlineExamplesUtil;
import oliver.scripting.ScriptRunner;
import oliver.ui.logicdialog.ScriptEditorDialogUi;
import oliver.ui.workspace.HmWorkspace;

/**
 * Builds the workspace's scripting menu: the script editor, the online examples, and single
 * commands, script files and the command history of the runner.
 */
public class ScriptingUi {
	private final ScriptRunner runner;

	public ScriptingUi(ScriptRunner runner) {
		this.runner = runner;
	}

	public JMenu getScriptMenu(HmWorkspace workspace) {
		// The content pane is the parent of the command input dialog and of both error dialogs.
		Container parent = workspace.getContentPane();
		JMenu menu = new JMenu("Scripting");

		JMenuItem editorItem = new JMenuItem("Script Editor...");
		editorItem.addActionListener(e -> workspace.add(new ScriptEditorDialogUi(workspace)));
		menu.add(editorItem);
		menu.add(OnlineExamplesUtil.buildMenu(workspace));
		menu.addSeparator();

		// Goes through runCommand, so the command is recorded in the history.
		JMenuItem commandItem = new JMenuItem("Run Command...");
		commandItem.addActionListener(e -> {
			String cmd = JOptionPane.showInputDialog(parent, "Command:", "Run Command", JOptionPane.PLAIN_MESSAGE);
			// showInputDialog returns null on Cancel, so nothing runs then; an empty entry is
			// still passed to the runner.
			if (cmd != null) {
				TryWithErrorDialog.tryWithErrorDialog(() -> runner.runCommand(cmd), parent, "Error running command");
			}
		});
		menu.add(commandItem);

		JMenuItem scriptItem = new JMenuItem("Run Script from File...");
		scriptItem.addActionListener(e -> TryWithErrorDialog.tryWithErrorDialog(() -> {
			// Any exception from the chooser, from opening the file or from the script reaches
			// tryWithErrorDialog.
			File file = FileChooserUtil.browseToLoadSingleFile("Run Script", FileChooserUtil.ffText);
			// Try-with-resources closes the reader even when runScript throws.
			try (BufferedReader br = new BufferedReader(new FileReader(file))) {
				runner.runScript(br);
			}
		}, parent, "Error running script"));
		menu.add(scriptItem);
		menu.addSeparator();

		// The runner's history is written through a PrintStream over whichever stream
		// StringExportMenu supplies: the clipboard buffer or the chosen file.
		menu.add(new StringExportMenu("History", os -> runner.writeHistorytoScript(new PrintStream(os))).buildJMenu());
		JMenuItem clearItem = new JMenuItem("Clear History");
		// Clearing happens at once, with no confirmation and no error dialog around it.
		clearItem.addActionListener(e -> runner.clearHistory());
		menu.add(clearItem);
		return menu;
	}
}
