/*
 * Collects the options for a t-test over heatmap rows and builds a map of p-values from them.
 * Reference rows and secondary grouping fields come from a separate reference-settings dialog. Its
 * apply action loads the reference indices and refreshes the grouping summary. Building the map
 * needs those indices and loads them first if apply has never succeeded. The controls are placed
 * on a two-column grid from a small table of row specs. On success the result is shown over the
 * editor frame and this dialog closes.
 */
package oliver.ui.logicdialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import oliver.logic.impl.HeatmapTtester;
import oliver.map.Heatmap;
import oliver.ui.components.TryWithErrorDialog;
import oliver.ui.mapeditor.HeatmapEditorUi;
import oliver.ui.workspace.HmWorkspace;
import oliver.util.GeneIdentifier;

public class TTestDialogUi extends LogicDialog<HeatmapTtester>
{
	private static final String defaultSecondaryGroupingInfo = "No secondary grouping (use checkboxes in reference settings)";

	private final ReferenceTableWizardDialog refSettingsDialog;
	private final Heatmap mapToTest;
	/**
	 * Stays null until reference rows have loaded once; tryLaunchResultPValueMap checks this to
	 * decide whether to load them first.
	 */
	private List<Integer>[] referenceIndices = null;
	/**
	 * Empty until the reference settings are applied; it is passed to the tester as it is, so no
	 * loaded fields means no secondary grouping.
	 */
	private String[] secondaryGroupingFields = new String[]{};
	private JLabel jlGroupingInfo = new JLabel(defaultSecondaryGroupingInfo);

	private final JComboBox comboPrimaryGroup;
	private final JComboBox comboTestType;
	private final JCheckBox jcbDebug;

	public TTestDialogUi(HeatmapEditorUi hmeParent, Heatmap mapToTest, HmWorkspace workspaceParent)
	{
		super(new HeatmapTtester(mapToTest), "T-Test Options", hmeParent, workspaceParent);

		this.mapToTest = mapToTest;

		//set up reference settings
		this.refSettingsDialog = new ReferenceTableWizardDialog(mapToTest, hmeParent, workspaceParent);
		// Each apply in the reference dialog reloads the reference indices and the grouping
		// summary shown in this dialog.
		refSettingsDialog.setApplyAction(() -> tryUpdateRefSettings());

		//set up menu for test type
		comboTestType = new JComboBox<>(new DefaultComboBoxModel(HeatmapTtester.TestType.values()));

		//set up menu for primary grouping field (extra column labels, then gene identifier headers)
		this.comboPrimaryGroup = new JComboBox<>(new DefaultComboBoxModel(
			 new ArrayList<String>()
			 {
			 	{
			 		// Extra column labels come first, then each identifier header not already in
			 		// the list, so a header that is also a column label appears only once.
			 		for(final String label : mapToTest.getExtraColumnLabels()) add(label);
			 		for(final GeneIdentifier.Header gih : GeneIdentifier.Header.values())
						if( !contains(gih.name()) )
							add(gih.name());
				}
			 }.toArray() ) );
		// PlantName is always in the list, since the loop above adds every header name that is
		// missing, so this preselection always matches an entry.
		comboPrimaryGroup.setSelectedItem(GeneIdentifier.Header.PlantName.name());


		//set up button to open reference settings dialog
		final JButton jbRefSettings = new JButton("Reference Settings...");
		jbRefSettings.addActionListener(e -> {
			// Shows the reference dialog each time the button is clicked, moved to this dialog's
			// current position.
			workspaceParent.add(this.refSettingsDialog);
			this.refSettingsDialog.setLocation(getLocation());
		});

		//this checkbox option is passed as the debug flag when building the p-value map
		this.jcbDebug = new JCheckBox("<html>Print Debug Output<br/>(appears in jvm console)</html>");

		//set up button to build p-value map
		final JButton goButton = new JButton("Build P-Value Map");
		goButton.addActionListener(e -> {
			tryLaunchResultPValueMap();
		});


		//set up layout elements using gridbag
		final JPanel jp = new JPanel();
		jp.setLayout(new GridBagLayout());
		final GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(2,2,2,2);



		//create table with layout spec
		Object[][] layoutSpecs = new Object[][]{
			{ "Test Type:", comboTestType },
			{ "Group Rows By (Primary):", comboPrimaryGroup },
			{ jlGroupingInfo },
			{ "Reference Scheme:", jbRefSettings },
			{ jcbDebug, goButton } };

		/* Layout specification table assumes that
		   specs objects can be added to gridbag
		   layout in only three ways:

		   1. String -> Label

		   2. JComponent -> individual button/label

		   3. List of JComponents -> nested box layout
		      in a single grid slot
		   */
        for(Object[] rspec : layoutSpecs){
            if( rspec.length < 1 || rspec.length > 2 )
                throw new Error("expected layout spec entries to have length 1 or 2");
            gbc.gridx = 0;
            // A single entry spans both columns (2/1 = 2) and each of two entries takes one column
            // (2/2 = 1), so the grouping-info row runs full width.
            gbc.gridwidth = 2 / rspec.length;
            for(Object o : rspec)
            {
                if( o instanceof String ) jp.add(new JLabel((String)o), gbc);
                else if( o instanceof JComponent ) jp.add((JComponent)o, gbc);
                else if( o instanceof List<?> )
                {
                    //nested box layout in single grid slot
                    final JPanel jpp = new JPanel();
                    // The stacked components share one grid cell, so the grid position only
                    // advances once per List entry.
                    jpp.setLayout(new BoxLayout(jpp, BoxLayout.Y_AXIS));
                    for(Object oo : (List)o)
                        if( oo instanceof JComponent ) jpp.add((JComponent)oo);
                        else throw new LayoutSpecError(oo);
                    jp.add(jpp, gbc);
                }
                else throw new LayoutSpecError(o);
                // Moves to the next column; gridx is reset for each row and gridy moves down one
                // after each row.
                ++gbc.gridx;
            }
            ++gbc.gridy;
        }



		jp.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		this.setContentPane(jp);
		this.pack();

		this.setLocation(hmeParent.getLocation());
	}

	private class LayoutSpecError extends Error
	{
		/**
		 * The message names the class of the entry that matched none of the three accepted kinds,
		 * and the Error stops the dialog from being built.
		 */
		LayoutSpecError(Object o)
		{
			super(MessageFormat.format(
				"unrecognized layout specificaton object of class \"{0}\"",
				o.getClass().getName() ));
		}
	}

	private void updateSecondaryGroupingInfo()
	{
		// Reads the optional matching requirements ticked in the reference dialog's logic and
		// copies them into an array.
		secondaryGroupingFields =
			refSettingsDialog.logic.
				getSelectedOptionalMatchingReqs().toArray(new String[]{});
		if( secondaryGroupingFields.length == 0 )
			jlGroupingInfo.setText(defaultSecondaryGroupingInfo);
		else
		{
			final StringBuilder sb = new StringBuilder();
			sb.append("Using ");
			if( secondaryGroupingFields.length == 1 )
			{
				sb.append(secondaryGroupingFields[0]);
				sb.append(" as secondary grouping field");
			}
			else
			{
				// For A and B this builds "Using A and B as secondary grouping fields"; for A, B
				// and C the loop adds "A, B, " before "and C".
				final int numFields = secondaryGroupingFields.length;
				if( numFields == 2 ) sb.append(secondaryGroupingFields[0]).append(" ");
				else
					for(int fieldIndex=0; fieldIndex < numFields-1; ++fieldIndex)
						sb.append(secondaryGroupingFields[fieldIndex]).append(", ");
				sb.append("and ").append(secondaryGroupingFields[numFields-1]);
				sb.append(" as secondary grouping fields");
			}
			sb.append(" (based on checkboxes in reference settings)");
			jlGroupingInfo.setText(sb.toString());
		}
		// Packs again so the dialog grows to fit the new summary text.
		pack();
	}


	private boolean tryUpdateRefSettings()
	{
		return TryWithErrorDialog.tryWithErrorDialog(
			() -> {
				// If getReferenceIndices throws, the assignment never happens and the summary is
				// not updated, so both keep their earlier values.
				referenceIndices = refSettingsDialog.logic.getReferenceIndices(mapToTest);
				updateSecondaryGroupingInfo();
			},
			this, "Error picking reference rows" );
	}


	private void tryLaunchResultPValueMap()
	{
		if( referenceIndices == null ){
			// When the first load fails, its error dialog has already been shown and no build is
			// attempted.
			if( !tryUpdateRefSettings() ) return;
		}

		TryWithErrorDialog.tryWithErrorDialog(
			() -> {
				// The controls are read at click time, so changes made after the last apply are
				// still used.
				final HeatmapTtester.TestType testType = (HeatmapTtester.TestType)comboTestType.getSelectedItem();
				final String primaryGroupingField = (String)comboPrimaryGroup.getSelectedItem();
				final boolean debug = jcbDebug.isSelected();
				final Heatmap pvalueMap = logic.buildPValueMap(referenceIndices,
																				primaryGroupingField,
																				secondaryGroupingFields,
																				testType,
																				debug);
				// null means the user declined the header warning; the dialog stays open.
				if( pvalueMap == null ) return;
				// The result replaces the view in the editor frame this dialog was opened from;
				// dispose is reached only if building did not throw.
				workspaceParent.displayHeatmapOverExistingFrame(pvalueMap, hmeParent);
				dispose();
			},
			this, "Error building p-value map" );
	}
}
