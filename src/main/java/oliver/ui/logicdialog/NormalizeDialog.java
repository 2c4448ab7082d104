/*
 * Gathers normalization options for one heatmap and passes them to a HeatmapNormalizer built over
 * that same map. The user picks a transformation type, an optional minimum raw value threshold and
 * a debug flag, and can choose reference rows in a separate ReferenceTableWizardDialog whose apply
 * action copies the chosen row indices into this dialog. Pressing normalize parses the threshold
 * and fetches reference indices if none are stored yet. It then builds the normalized map, shows
 * it over the editor frame and closes the dialog. Parse and build failures are shown in message
 * dialogs.
 */
package oliver.ui.logicdialog;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import oliver.logic.impl.HeatmapNormalizer;
import oliver.map.Heatmap;
import oliver.ui.components.TryWithErrorDialog;
import oliver.ui.mapeditor.HeatmapEditorUi;
import oliver.ui.workspace.HmWorkspace;

public class NormalizeDialog extends LogicDialog<HeatmapNormalizer> {
	private final ReferenceTableWizardDialog refSettingsDialog;
	private final Heatmap mapToNormalize;
	/**
	 * Stays null until tryUpdateReferenceIndices succeeds at least once; the normalize action uses
	 * null as its cue to fetch the indices itself.
	 */
	private List<Integer>[] referenceIndices = null;

	@SuppressWarnings("unchecked")
    public NormalizeDialog(
			HeatmapEditorUi hmeParent,
			Heatmap mapToNormalize,
			HmWorkspace workspaceParent) {
		// The normalizer is created before any field here is assigned, because the super call must
		// come first.
		super(new HeatmapNormalizer(mapToNormalize), "Normalization Options", hmeParent, workspaceParent);
		
		this.mapToNormalize = mapToNormalize;
		this.refSettingsDialog = new ReferenceTableWizardDialog(
			mapToNormalize,
			hmeParent,
			workspaceParent);
		
		// Each apply in the wizard overwrites referenceIndices, so normalize uses the rows from
		// the last successful apply.
		refSettingsDialog.setApplyAction(() -> tryUpdateReferenceIndices());			
		final JButton jbRefSettings = new JButton("Reference Settings...");
		jbRefSettings.addActionListener(e -> {
			// Each click adds the same wizard instance to the workspace and moves it to this
			// dialog's current position.
			workspaceParent.add(refSettingsDialog);
			refSettingsDialog.setLocation(getLocation());
		});
		
		final JComboBox jcbTransformationType = new JComboBox<>(
				new DefaultComboBoxModel(HeatmapNormalizer.TransformationType.values()));
		
		// minimum value threshold
		final JCheckBox jcbThreshold = new JCheckBox("<html>Use mimumum value threshold.<br/>(Default to zero if both mutant and reference are below threshold)</html>");
		final JTextField jtfThreshold = new JTextField();
		jtfThreshold.setPreferredSize(new Dimension(100, jtfThreshold.getMinimumSize().height));
		// The field starts disabled, and the checkbox listener below keeps its enabled state equal
		// to the checkbox state.
		jtfThreshold.setEnabled(false);
		jcbThreshold.addActionListener(e -> jtfThreshold.setEnabled(jcbThreshold.isSelected()));
		
		// Debug (print debug output to JVM console)
		final JCheckBox jcbDebug = new JCheckBox("<html>Print debug output to JVM console (slow)</html>");
		
		// normalize button
		final JButton goButton = new JButton("normalize");
		goButton.addActionListener(e -> {
			final HeatmapNormalizer.TransformationType transType = (HeatmapNormalizer.TransformationType)(jcbTransformationType.getSelectedItem());
			// NaN is the value handed on when the threshold checkbox is clear.
			double minRawValueThreshold = Double.NaN;
			if(jcbThreshold.isSelected()) {
				try {
					// Text such as "0.5" or "1e3" parses; empty or non-numeric text throws, shows
					// the error and returns before any normalization starts.
					minRawValueThreshold = Double.parseDouble(jtfThreshold.getText());
				}
				catch(Exception ex) {
					JOptionPane.showMessageDialog(
						this,
						MessageFormat.format("Error parsing threshold value from \"{0}\"", jtfThreshold.getText()),
						"Error",
						JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			
			if(referenceIndices == null) {
				// If this fetch fails, its error dialog is shown and referenceIndices is still
				// null when buildNormalizedMap is called.
				tryUpdateReferenceIndices(); //in case user never went to reference dialog
			}
			
			// The lambda can only capture effectively final locals, and minRawValueThreshold is
			// reassigned above.
			final double finalMinRawValueThreshold = minRawValueThreshold; //for our lambda expression contract
			TryWithErrorDialog.tryWithErrorDialog(
				() -> {
					Heatmap normalizedHeatmap = logic.buildNormalizedMap(
						transType,
						referenceIndices,
						finalMinRawValueThreshold,
						jcbDebug.isSelected());
					workspaceParent.displayHeatmapOverExistingFrame(normalizedHeatmap, hmeParent);
					// Runs only after the map is built and displayed; if either step throws, the
					// dialog stays open.
					dispose();
				},
				this,
				"Error building normalized heatmap");
		});
		
		// Now build the panel
		final JPanel jp = new JPanel();
		jp.setLayout(new GridBagLayout());
		final GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.gridx = 0;
		gbc.gridy = 0;
		
		// Each inner array is one grid row, and each element takes the next column. A String
		// becomes a JLabel, a JComponent is added as is, a List is stacked vertically in a
		// sub-panel, and anything else throws LayoutSpecError. For example, the third row puts
		// jcbThreshold at (0,2) and jtfThreshold at (1,2).
		Object[][] layoutSpecs = {
			{"Transformation:", jcbTransformationType},
			{"Reference Rows:", jbRefSettings},
			{jcbThreshold, jtfThreshold},
			{jcbDebug, goButton}
		};
		for(Object[] row : layoutSpecs) {
			gbc.gridx = 0;
			for(Object obj : row) {
				if(obj instanceof String) {
					jp.add(new JLabel((String)obj), gbc);
				}
				else if(obj instanceof JComponent) {
					jp.add((JComponent)obj, gbc);
				}
				else if(obj instanceof List) {
					JPanel jpp = new JPanel();
					jpp.setLayout(new BoxLayout(jpp, BoxLayout.Y_AXIS));
					for(Object oo : (List<Object>)obj) {
						if(oo instanceof JComponent) {
							jpp.add((JComponent)oo);
						}
						else {
							throw new LayoutSpecError(oo);
						}
					}
					jp.add(jpp, gbc);
				}
				else {
					throw new LayoutSpecError(obj);
				}
				gbc.gridx++;
			}
			gbc.gridy++;
		}
		
		setContentPane(jp);
		pack();
		setLocation(hmeParent.getLocation());
	} // ctor()
	
	
	/**
	 * Helper method called by the reference dialog's apply action or by the normalize button
	 */
	private void tryUpdateReferenceIndices() {
		TryWithErrorDialog.tryWithErrorDialog(
			() -> {
				// The whole array is replaced; if the call throws, the earlier value is kept.
				referenceIndices = refSettingsDialog.logic.getReferenceIndices(mapToNormalize);
			},
			this,
			"Error picking reference rows");
	} // tryUpdateReferenceIndices()
	
	
	/**
	 * Extends Error, so it is unchecked and escapes the constructor when a layout spec entry has
	 * an unsupported type; the message names that entry's class.
	 */
	private class LayoutSpecError extends Error
	{
		LayoutSpecError(Object obj) {
			super(MessageFormat.format("unrecognized layout specificaton object of class \"{0}\"", obj.getClass().getName()));
		}
	}
}
