/*
 * Builds an Export menu whose two items feed the same writer: one passes an in-memory buffer whose
 * text goes to the system clipboard, the other a file the user picks. Failures on either path are
 * shown by tryWithErrorDialog, with the menu as the parent.
 */
package oliver.ui.components;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.function.Consumer;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import oliver.io.FileChooserUtil;

/**
 * Builds an "Export ..." menu that sends the text a writer produces to the clipboard or to a file.
 * The menu, not the writer, flushes and closes the stream.
 */
public class StringExportMenu {
	private final String what;
	private final Consumer<OutputStream> writer;

	public StringExportMenu(String what, Consumer<OutputStream> writer) {
		this.what = what;
		this.writer = writer;
	}

	public JMenu buildJMenu() {
		JMenu menu = new JMenu("Export " + what);
		JMenuItem toClipboard = new JMenuItem("To Clipboard");
		toClipboard.addActionListener(e -> TryWithErrorDialog.tryWithErrorDialog(() -> {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			writer.accept(bos);
			// ByteArrayOutputStream.toString decodes with the platform default charset. The
			// selection is passed as its own clipboard owner.
			StringSelection ss = new StringSelection(bos.toString());
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, ss);
		}, menu, "Error exporting " + what));
		JMenuItem toFile = new JMenuItem("To File...");
		toFile.addActionListener(e -> TryWithErrorDialog.tryWithErrorDialog(() -> {
			File file = FileChooserUtil.browseToSaveFile("Export " + what, "txt");
			// Try-with-resources closes the file even when the writer throws.
			try (OutputStream os = new FileOutputStream(file)) {
				writer.accept(os);
			}
		}, menu, "Error exporting " + what));
		menu.add(toClipboard);
		menu.add(toFile);
		return menu;
	}
}
