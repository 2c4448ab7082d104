package oliver.ui.components;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import oliver.io.FileChooserUtil;

/**
 * Edits a server host/URL and the SSH key file used to reach it. The getters return what the panel
 * currently holds; the key file is null until one is chosen.
 */
public class ServerHostWithKeySettingsPanel extends JPanel {
	private final JTextField jtfServerUrl;
	private final JLabel jlKeyFile = new JLabel();
	private File keyFile;

	public ServerHostWithKeySettingsPanel() {
		// An empty URL and no key file, so the label starts as "(none)".
		this("", null);
	}

	public ServerHostWithKeySettingsPanel(String serverUrl, File keyFile) {
		super(new BorderLayout());
		jtfServerUrl = new JTextField(serverUrl, 30);
		// Set through setKeyFile so the label matches the field from the start.
		setKeyFile(keyFile);
		JButton jbBrowse = new JButton("Browse\u2026");
		// Cancel keeps the old key file.
		jbBrowse.addActionListener(e -> TryWithErrorDialog.tryWithErrorDialog(
				() -> setKeyFile(FileChooserUtil.browseToLoadSingleFile("Select Key File")), this, "Error selecting key file"));
		JPanel urlRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
		urlRow.add(new JLabel("Server:"));
		urlRow.add(jtfServerUrl);
		JPanel keyRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
		keyRow.add(new JLabel("Key file:"));
		keyRow.add(jlKeyFile);
		keyRow.add(jbBrowse);
		// Zero rows means any number of rows in one column, each of the same height.
		JPanel rows = new JPanel(new GridLayout(0, 1));
		rows.add(urlRow);
		rows.add(keyRow);
		// NORTH keeps the rows at their preferred height when the panel is taller.
		add(rows, BorderLayout.NORTH);
	}

	/**
	 * The only writer of keyFile, so the field and its label never disagree.
	 */
	private void setKeyFile(File keyFile) {
		this.keyFile = keyFile;
		jlKeyFile.setText(keyFile == null ? "(none)" : keyFile.getAbsolutePath());
	}

	public String getServerUrl() {
		// The text as typed: not trimmed or checked.
		return jtfServerUrl.getText();
	}

	public File getKeyFile() {
		return keyFile;
	}
}
