/*
 * Builds an Import menu whose two items pass a BufferedReader to the same consumer: one reads a
 * file the user picks, the other the clipboard's text. Failures on either path are shown by
 * tryWithErrorDialog, with the menu as the parent.
 */
package oliver.ui.components;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.util.function.Consumer;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import oliver.io.FileChooserUtil;

/**
 * Builds an "Import ..." menu that hands text from a file or from the clipboard to a reader. The
 * menu closes the reader after the consumer returns.
 */
public class StringImportMenu {
	private final String what;
	private final Consumer<BufferedReader> reader;

	public StringImportMenu(String what, Consumer<BufferedReader> reader) {
		this.what = what;
		this.reader = reader;
	}

	public JMenu buildJMenu() {
		JMenu menu = new JMenu("Import " + what);
		JMenuItem fromFile = new JMenuItem("From File...");
		fromFile.addActionListener(e -> TryWithErrorDialog.tryWithErrorDialog(() -> {
			File file = FileChooserUtil.browseToLoadSingleFile("Import " + what, FileChooserUtil.ffText);
			// The reader is closed as soon as the consumer returns, so the consumer must read all
			// it needs before returning and must not keep the reader.
			try (BufferedReader br = new BufferedReader(new FileReader(file))) {
				reader.accept(br);
			}
		}, menu, "Error importing " + what));
		JMenuItem fromClipboard = new JMenuItem("From Clipboard");
		fromClipboard.addActionListener(e -> TryWithErrorDialog.tryWithErrorDialog(() -> {
			// getData throws UnsupportedFlavorException when the clipboard holds no text, and that
			// becomes the error dialog.
			String text = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
			// This path is wrapped like the file path, so the consumer sees the same kind of
			// reader from both sources.
			try (BufferedReader br = new BufferedReader(new StringReader(text))) {
				reader.accept(br);
			}
		}, menu, "Error importing " + what));
		menu.add(fromFile);
		menu.add(fromClipboard);
		return menu;
	}
}
