package oliver.ui.logicdialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import oliver.logic.impl.HeatmapAverager;
import oliver.map.AveragedHeatmap;
import oliver.map.Heatmap;
import oliver.ui.components.TryWithErrorDialog;
import oliver.ui.mapeditor.HeatmapEditorUi;
import oliver.ui.workspace.HmWorkspace;
import oliver.util.GeneIdentifier;

/**
 * Options dialog for building an averaged heatmap: rows are grouped by a primary field plus any
 * checked secondary fields, and each group becomes one averaged row.
 */
public class AverageDialog extends LogicDialog<HeatmapAverager> {

	public AverageDialog(HeatmapEditorUi hmeParent, Heatmap mapToAverage, HmWorkspace workspaceParent) {
		super(new HeatmapAverager(mapToAverage), "Averaged Map Options", hmeParent, workspaceParent);

		// logic is the averager held by LogicDialog. If no option is PlantName, the combo keeps
		// its first item; had several matched, the last one would be chosen.
		final JComboBox<HeatmapAverager.PrimaryMatchOption> comboPrimaryGroup = new JComboBox<>(logic.getPrimaryMatchOptions());
		// PlantName is preselected, as the logic warns for other built-in headers.
		for (int i = 0; i < comboPrimaryGroup.getItemCount(); i++)
			if (comboPrimaryGroup.getItemAt(i).strValue.equals(GeneIdentifier.Header.PlantName.name()))
				comboPrimaryGroup.setSelectedIndex(i);

		// A name that is both a label field and an extra column gets one checkbox.
		final List<JCheckBox> secondaryBoxes = logic.getAdditionalMatchOptions().stream()
				.distinct().map(JCheckBox::new).collect(Collectors.toList());
		// One checkbox per distinct option, stacked vertically in the order the logic lists them.
		final JPanel jpSecondary = new JPanel();
		jpSecondary.setLayout(new BoxLayout(jpSecondary, BoxLayout.Y_AXIS));
		secondaryBoxes.forEach(jpSecondary::add);

		final JButton goButton = new JButton("Build Averaged Map");
		goButton.addActionListener(e -> TryWithErrorDialog.tryWithErrorDialog(() -> {
			final HeatmapAverager.PrimaryMatchOption primary = (HeatmapAverager.PrimaryMatchOption) comboPrimaryGroup.getSelectedItem();
			final List<String> secondaryFields = secondaryBoxes.stream()
					.filter(JCheckBox::isSelected).map(JCheckBox::getText).collect(Collectors.toList());
			// Secondary fields are passed in checkbox order, checked boxes only.
			final AveragedHeatmap result = logic.buildAveragedMap(primary.type, primary.strValue, secondaryFields, false);
			// null means the user declined the header warning; the dialog stays open.
			if (result == null) return;
			// dispose is reached only if display succeeds; an exception shows the error and leaves
			// the dialog open for another try.
			workspaceParent.displayHeatmapOverExistingFrame(result, hmeParent);
			dispose();
		}, this, "Error building averaged heatmap"));

		// One constraints object is reused for every cell; GridBagLayout copies it on add, so
		// changing gridx and gridy afterwards is fine.
		final JPanel jp = new JPanel(new GridBagLayout());
		final GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(2, 2, 2, 2);
		gbc.gridy = 0;
		// Each row of the spec is one grid row; strings become labels.
		final Object[][] layoutSpecs = {
			{ "Group Rows By (Primary):", comboPrimaryGroup },
			{ "Also Group By (Secondary):", jpSecondary },
			{ new JLabel(), goButton } };
		// Columns go left to right: the last row puts an empty label in column 0 and the button in
		// column 1.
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
		// Opens at the editor's top-left corner.
		setLocation(hmeParent.getLocation());
	}
}
