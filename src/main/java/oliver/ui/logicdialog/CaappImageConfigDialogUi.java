package oliver.ui.logicdialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import oliver.io.FileChooserUtil;
import oliver.ui.HmInternalFrame;
import oliver.ui.components.TryWithErrorDialog;
import oliver.ui.mapeditor.HeatmapEditorUi;
import oliver.ui.workspace.HmWorkspace;
import oliver.util.CaappImageFetcher;

/**
 * Sets where the CAAPP image tooltips find their images. The settings are held by the shared
 * {@link CaappImageFetcher} for the rest of the session.
 */
public class CaappImageConfigDialogUi extends HmInternalFrame {

	public CaappImageConfigDialogUi(HeatmapEditorUi hmeParent, HmWorkspace workspaceParent) {
		super(workspaceParent, "CAAPP Image Settings", true, true, false, false);
		// One instance for the session, so every tooltip sees the changes made here.
		final CaappImageFetcher fetcher = CaappImageFetcher.getInstance();
		// The fields start from the fetcher's current settings; a null setting shows as an empty
		// field.
		final JTextField jtfRootDir = new JTextField(fetcher.rootDirPath, 30);
		final JTextField jtfImagePrefix = new JTextField(fetcher.imagePrefix);
		final JTextField jtfImageJPath = new JTextField(fetcher.imageJPath);

		final JButton jbBrowse = new JButton("Browse...");
		// Canceling the chooser keeps the current path.
		jbBrowse.addActionListener(e -> TryWithErrorDialog.tryWithErrorDialog(
				() -> jtfRootDir.setText(FileChooserUtil.browseForDirectory("Select CAAPP Root Directory").getPath()),
				this, "Error choosing root directory"));

		final JButton jbOkay = new JButton("OK");
		// Only OK writes to the fetcher, all three settings at once; closing the frame any other
		// way leaves them unchanged.
		jbOkay.addActionListener(e -> {
			// An empty field counts as not set; an unset ImageJ path runs the bundled ImageJ.
			fetcher.rootDirPath = emptyToNull(jtfRootDir.getText());
			fetcher.imagePrefix = emptyToNull(jtfImagePrefix.getText());
			fetcher.imageJPath = emptyToNull(jtfImageJPath.getText());
			dispose();
		});

		final JPanel jp = new JPanel(new GridBagLayout());
		final GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(2, 2, 2, 2);
		// Fields stretch to the width of their column.
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridy = 0;
		// Each row of the spec is one grid row; strings become labels.
		final Object[][] layoutSpecs = {
			{ "Root Directory:", jtfRootDir, jbBrowse },
			{ "Image Prefix:", jtfImagePrefix },
			{ "ImageJ Jar (optional):", jtfImageJPath },
			{ "", new JLabel("<html>Rows need the label fields Experiment and Camera,<br/>and may give a selection as x_y_w_h.</html>"), jbOkay } };
		for (Object[] rspec : layoutSpecs) {
			gbc.gridx = 0;
			for (Object o : rspec) {
				// Any non-String entry must be a JComponent, or the cast throws.
				jp.add(o instanceof String ? new JLabel((String) o) : (JComponent) o, gbc);
				++gbc.gridx;
			}
			++gbc.gridy;
		}

		jp.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		setContentPane(jp);
		pack();
		setLocation(hmeParent.getLocation());
	}

	private static String emptyToNull(String text) {
		// Stored trimmed: "  img_ " becomes "img_", and whitespace-only becomes null.
		return text.trim().isEmpty() ? null : text.trim();
	}
}
