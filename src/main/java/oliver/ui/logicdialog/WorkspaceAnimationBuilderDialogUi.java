/*
 * Collects settings for a workspace animation (output path, format, a selection heatmap and one
 * integer per CfgParam) and builds the animation into a frame in the workspace. Launch builds and
 * shows the result, switches its text to "Cancel" and reveals "Update Results". Pressing it again
 * while the frame is visible disposes the frame and restores both buttons. Each build parses every
 * parameter field first and hides the dialog while the builder runs. The selection list is
 * refreshed whenever a heatmap editor frame is added to the workspace.
 */
package oliver.ui.logicdialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import oliver.io.FileChooserUtil;
import oliver.logic.impl.WorkspaceAnimationBuilder;
import oliver.ui.HmInternalFrame;
import oliver.ui.components.TryWithErrorDialog;
import oliver.ui.mapeditor.HeatmapEditorUi;
import oliver.ui.workspace.HmWorkspace;

public class WorkspaceAnimationBuilderDialogUi extends LogicDialog<WorkspaceAnimationBuilder> {
	/**
	 * One text field per CfgParam, prefilled with its default value; the instance initializer
	 * fills the map before the constructor's layout loop looks fields up by constant.
	 */
	private final Map<WorkspaceAnimationBuilder.CfgParam, JTextField> intParamFields = new HashMap<WorkspaceAnimationBuilder.CfgParam, JTextField>() {
		{
			for (final WorkspaceAnimationBuilder.CfgParam ip : WorkspaceAnimationBuilder.CfgParam.values())
				put(ip, new JTextField(String.valueOf(ip.defaultVal)));
		}
	};
	private final JTextField jtfOutputPath = new JTextField();
	private final JComboBox jcbOutputFormat = new JComboBox<>(new DefaultComboBoxModel(WorkspaceAnimationBuilder.OutputFormat.values()));
	private final JComboBox jcbSelectionMap = new JComboBox<>();
	private final JButton jbBrowse = new JButton("Browse...");
	private final JButton jbLaunch = new JButton("Launch");
	/**
	 * Hidden until a launch has built a result frame, and hidden again on cancel.
	 */
	private final JButton jbUpdate = new JButton("Update Results") {
		{
			setVisible(false);
		}
	};

	public WorkspaceAnimationBuilderDialogUi(final HmWorkspace parent) {
		super(new WorkspaceAnimationBuilder(parent), "Workspace Animation Options", parent);

		jbUpdate.addActionListener(e -> {
			doUpdate();
		});

		jbBrowse.addActionListener(e -> TryWithErrorDialog.tryWithErrorDialog(
				() -> jtfOutputPath.setText(FileChooserUtil.browseToSaveFile("Save Animation", "gif").getPath()), this, "Error choosing output file"));

		jbLaunch.addActionListener((e) -> {
			// A visible result frame means a launch is active, so this press cancels it; clearing
			// the field makes the next launch create a new frame.
			if (resultFrame != null && resultFrame.isVisible()) {
				resultFrame.dispose();
				resultFrame = null;
				jbLaunch.setText("Launch");
				jbUpdate.setVisible(false);
			} else {
				doUpdate();
				jbUpdate.setVisible(true);
				jbLaunch.setText("Cancel");
			}
		});

		// Fill the choices now, then again whenever a heatmap editor frame is added.
		updateJcbSelectionMap();

		parent.addInternalFrameAdditionListener((iframe) -> {
			if (iframe instanceof HeatmapEditorUi)
				updateJcbSelectionMap();
		});

		final JPanel jp = new JPanel();
		jp.setLayout(new GridBagLayout());
		final GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridwidth = 2;
		gbc.gridheight = 1;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;

		gbc.gridx = 0;
		jp.add(new JLabel("Output Path"), gbc);
		gbc.gridx = 2;
		jp.add(jtfOutputPath, gbc);
		gbc.gridx = 4;
		jp.add(jbBrowse, gbc);

		gbc.gridy++;
		gbc.gridx = 0;
		gbc.gridwidth = 2;
		jp.add(new JLabel("Output Format"), gbc);
		gbc.gridx = 2;
		gbc.gridwidth = 4;
		jp.add(jcbOutputFormat, gbc);

		gbc.gridy++;
		gbc.gridx = 0;
		gbc.gridwidth = 2;
		jp.add(new JLabel("Selection Map"), gbc);
		gbc.gridx = 2;
		gbc.gridwidth = 4;
		jp.add(jcbSelectionMap, gbc);

		// Parameter rows put the label at column 0 and the field at column 3, both three columns
		// wide.
		gbc.gridwidth = 3;
		for (final WorkspaceAnimationBuilder.CfgParam ip : WorkspaceAnimationBuilder.CfgParam.values()) {
			gbc.gridy++;
			gbc.gridx = 0;
			jp.add(new JLabel(ip.label), gbc);
			gbc.gridx = 3;
			jp.add(intParamFields.get(ip), gbc);
		}

		gbc.gridy++;
		gbc.gridx = 0;
		jp.add(jbLaunch, gbc);
		gbc.gridx = 3;
		jp.add(jbUpdate, gbc);

		setContentPane(jp);
		pack();
		setSize(500, 300);

		allowUpdates = true;
	}

	private void updateJcbSelectionMap() {
		jcbSelectionMap.setModel(new DefaultComboBoxModel<>(workspaceParent.getOpenHeatmapUIs().toArray()));
		validate();
	}

	/**
	 * doUpdate returns at once until the constructor's last step sets this to true.
	 */
	private boolean allowUpdates = false;

	private void doUpdate() {
		if (!allowUpdates)
			return;

		final File outputFile = new File(jtfOutputPath.getText());
		final Map<WorkspaceAnimationBuilder.CfgParam, Integer> intParamVals = new HashMap<>();
		for (final WorkspaceAnimationBuilder.CfgParam ip : WorkspaceAnimationBuilder.CfgParam.values()) {
			// The first field that fails to parse shows an error naming its parameter and ends the
			// update before anything is built; for example, "12a" stops it.
			if (!TryWithErrorDialog.tryWithErrorDialog(() -> {
				intParamVals.put(ip, Integer.parseInt(intParamFields.get(ip).getText().trim()));
			}, this, MessageFormat.format("Invalid value entered for \"{0}\"", ip)))
				return;
		}

		// The model holds the workspace's open heatmap editors, hence the cast.
		final HeatmapEditorUi selectionMap = (HeatmapEditorUi) jcbSelectionMap.getSelectedItem();
		final WorkspaceAnimationBuilder.OutputFormat outputFormat = (WorkspaceAnimationBuilder.OutputFormat) jcbOutputFormat.getSelectedItem();

		// If building throws, the error dialog appears and nothing is added to the workspace.
		TryWithErrorDialog.tryWithErrorDialog(() -> workspaceParent.add(buildAnimation(outputFile, intParamVals, selectionMap, outputFormat)), this,
				"Error while building animation");
	}

	/**
	 * A single result frame is reused across updates; it is created on the first build and cleared
	 * on cancel.
	 */
	private HmInternalFrame resultFrame = null;

	private HmInternalFrame buildAnimation(final File outputFile, final Map<WorkspaceAnimationBuilder.CfgParam, Integer> intParamVals,
			final HeatmapEditorUi selectionMap, final WorkspaceAnimationBuilder.OutputFormat outputFormat) throws Exception {
		// The dialog is hidden while the animation is built, then shown again, also when it fails.
		setVisible(false);
		try {
			logic.buildAnimation(outputFile, intParamVals, selectionMap);
		} finally {
			setVisible(true);
		}

		// The frame is created with the URL of the first output file, and later updates return the
		// same frame, still holding that URL.
		if (resultFrame == null) {
			resultFrame = new AnimationDisplayDialog(workspaceParent, outputFile.toURI().toURL());
			resultFrame.setSize(800, 500);
			resultFrame.setTitle("Workspace Animation");
		}

		return resultFrame;
	}
}
