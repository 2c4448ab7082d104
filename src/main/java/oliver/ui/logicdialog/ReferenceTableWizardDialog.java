/*
 * Lets the user choose how a ReferenceTable picks reference rows: from a built-in table, from a
 * custom lookup table file, or from the editor's current selection. It can also add optional
 * matching requirements. Radio clicks, Enter in the path field, Browse, and selection changes in
 * the parent editor all lead to update(). update() sets which controls are enabled, loads a custom
 * table when one is chosen, and rewrites the selection label with the current row count. Apply
 * writes the choices into the logic, runs the action given through setApplyAction and closes the
 * dialog. That action must therefore be set before Apply is clicked.
 */
package oliver.ui.logicdialog;

import java.io.File;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import oliver.io.FileChooserUtil;
import oliver.logic.impl.CustomLut;
import oliver.logic.impl.ReferenceTable;
import oliver.logic.impl.ReferenceTable.ReferenceType;
import oliver.map.Heatmap;
import oliver.ui.components.TryWithErrorDialog;
import oliver.ui.mapeditor.HeatmapEditorUi;
import oliver.ui.workspace.HmWorkspace;

public class ReferenceTableWizardDialog extends LogicDialog<ReferenceTable> {
	/**
	 * Iterating a HashMap gives no fixed order, so the buttons appear in the panel in map order,
	 * not in the order of the put calls below.
	 */
	private final Map<ReferenceType, JRadioButton> radioButtonsByReferenceType = new HashMap<>();
	private final JTextField jtfCustomLutPath;
	private final JButton jbBrowse;
	private final JButton jbApply;
	/**
	 * Stays null until setApplyAction is called; applyClicked runs it without a check.
	 */
	private Runnable applyAction = null;
	/**
	 * One checkbox per optional matching requirement named by the logic, keyed by that name; the
	 * boxes start unchecked.
	 */
	private final Map<String, JCheckBox> jcbAddMatchingReqs = new HashMap<>();
	
	public ReferenceTableWizardDialog(Heatmap hm, HeatmapEditorUi hmeParent, HmWorkspace workspaceParent) {
		super(new ReferenceTable(hm), "Reference Table Wizard", hmeParent, workspaceParent);
		radioButtonsByReferenceType.put(ReferenceType.BuiltInLUT, new JRadioButton("Built-in mutant-reference table"));
		radioButtonsByReferenceType.put(ReferenceType.CustomLUT, new JRadioButton("Custom lookup table"));
		radioButtonsByReferenceType.put(ReferenceType.FixedSelection, new JRadioButton(
				"<html>Use current selection as references for all rows<br/>" +
				"(set in stone when you click \"apply\")"));
		// The group is never stored; it exists only to make the three radio buttons mutually
		// exclusive.
		new ButtonGroup() {{
			for (JRadioButton jrb : radioButtonsByReferenceType.values()) {
				add(jrb);
				jrb.addActionListener(e -> update());
			}
		}};
		// Starts on whatever reference type the logic already holds.
		radioButtonsByReferenceType.get(logic.getReferenceType()).setSelected(true);
		
		jbApply = new JButton("Apply");
		jbApply.addActionListener(e -> applyClicked());
		
		jtfCustomLutPath = new JTextField();
		// A path typed by hand is taken, like a browsed one, when Enter is pressed in the field.
		jtfCustomLutPath.addActionListener(e -> update());
		jbBrowse = new JButton("Browse...");
		// If the chooser throws, for example when it is cancelled, the path field keeps its old
		// text, and update() still runs.
		jbBrowse.addActionListener(e -> {
			try {
				String customLutPath = lbi.browseToLoadSingleFile(
						"Load custom mutant-reference lookup table", FileChooserUtil.ffLut)
						.getAbsolutePath();
				jtfCustomLutPath.setText(customLutPath);
			} catch (Exception e1) {
				// user probably just cancelled out of the browser window
			}
			update();
		});
		
		for (String req : logic.getAllOptionalMatchingReqs())
			jcbAddMatchingReqs.put(req, new JCheckBox(req));
		
		JPanel jp = new JPanel();
		jp.setLayout(new BoxLayout(jp, BoxLayout.Y_AXIS));
		for (JRadioButton jrb : radioButtonsByReferenceType.values()) jp.add(jrb);
		
		JPanel jpCustom = new JPanel();
		jpCustom.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		jpCustom.setLayout(new BoxLayout(jpCustom, BoxLayout.X_AXIS));
		jpCustom.add(jtfCustomLutPath);
		jpCustom.add(jbBrowse);
		jp.add(jpCustom);
		
		// The heading and checkboxes are added only when the logic offers at least one optional
		// requirement.
		if (!jcbAddMatchingReqs.isEmpty()) {
			jp.add(new JLabel("Also require that references match..."));
			for (JCheckBox jcb : jcbAddMatchingReqs.values()) jp.add(jcb);
		}
		jp.add(jbApply);
		jp.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		setContentPane(jp);
		pack();
		// Keeps the packed size but enforces a minimum of 500 by 300: for example, packed 420 by
		// 250 becomes 500 by 300, and packed 600 by 250 becomes 600 by 300.
		setSize(Math.max(500, getSize().width), Math.max(300, getSize().height));
		
		// A new selection in the editor refreshes the row count in the label; because update()
		// runs in full, it also reloads the custom table if one is chosen.
		hmeParent.addSelectionListener(() -> update());
	}
	
	/**
	 * The custom table has already been loaded into the logic by update(), so Apply only copies
	 * the reference type, the requirement flags and the selected rows before running the action
	 * and closing.
	 */
	private void applyClicked() {
		ReferenceType rtSelected = getSelectedReferenceType();
		logic.setReferenceType(rtSelected);
		for (String req : jcbAddMatchingReqs.keySet())
			logic.setOptionalMatchingReqRequired(req, jcbAddMatchingReqs.get(req).isSelected());
		// The selected rows are copied at click time whatever type is chosen; this is the point at
		// which the selection is "set in stone".
		logic.setSelectionRowIndices(hmeParent.getSelectionRowIndices());
		applyAction.run();
		dispose();
	}
	
	public void setApplyAction(Runnable applyAction) {
		// A second call throws instead of replacing the first action.
		if (this.applyAction != null) throw new Error("Apply action already set");
		this.applyAction = applyAction;
	}
	
	private void updateFixedSelectionRadioButtonLabel() {
		JRadioButton jrb = radioButtonsByReferenceType.get(ReferenceType.FixedSelection);
		// The count is read on every call, so the label always shows the selection as it stands
		// now.
		int numSelectedRows = hmeParent.getSelectionRowCount();
		jrb.setText(
				MessageFormat.format(
				"<html>Use current selection as references for all rows<br/>"+
				"({0} rows, set in stone when you click \"Apply\" below)",
				numSelectedRows));
	}
	
	private void updateCustomLutElements() {
		ReferenceType rtSelected = getSelectedReferenceType();
		// The path field and Browse are usable only while the custom lookup table option is
		// chosen.
		jtfCustomLutPath.setEnabled(rtSelected == ReferenceType.CustomLUT);
		jtfCustomLutPath.setEditable(rtSelected == ReferenceType.CustomLUT);
		jbBrowse.setEnabled(rtSelected == ReferenceType.CustomLUT);
		String customLutPath = jtfCustomLutPath.getText().trim();
		// Apply is blocked only when the custom option is chosen and the trimmed path is empty;
		// the other two options never need a path.
		if (customLutPath.isEmpty() && rtSelected == ReferenceType.CustomLUT) jbApply.setEnabled(false);
		else jbApply.setEnabled(true);
		// The file is read again on every update while the custom option has a path, and a failure
		// shows an error dialog instead of propagating.
		if (rtSelected == ReferenceType.CustomLUT && !customLutPath.isEmpty()) {
			File customLutFile = new File(customLutPath);
			TryWithErrorDialog.tryWithErrorDialog(() -> {
				CustomLut customLut = new CustomLut(customLutFile);
				logic.setCustomLut(customLut);
			}, this, "Error loading custom LUT");
		}
	}
	
	/**
	 * Returns the type of the first selected button found, or null if none is selected.
	 */
	private ReferenceType getSelectedReferenceType() {
		ReferenceType rtSelected = null;
		for (ReferenceType rt : radioButtonsByReferenceType.keySet()) {
			if (radioButtonsByReferenceType.get(rt).isSelected()) {
				rtSelected = rt;
				break;
			}
		}
		return rtSelected;
	}
	
	private void update() {
		updateCustomLutElements();
		updateFixedSelectionRadioButtonLabel();
	}

}
