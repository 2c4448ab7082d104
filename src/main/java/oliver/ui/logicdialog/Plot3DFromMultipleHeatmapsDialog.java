/*
 * Draws a 3D plot from three open heatmaps, one picked per axis, using the rows selected in the
 * first open editor. Points are either all black or grouped and colored by an extra column label
 * gathered across editors. updateDisplay is the single refresh path: it rebuilds the selections in
 * the Plot3DFromMultipleHeatmaps logic and swaps in a new plot panel. It runs on axis or color
 * choice and on selection or extra column changes in the editors. Only editors open during
 * construction get listeners and appear in the axis lists.
 */
package oliver.ui.logicdialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import oliver.color.ColorMapping;
import oliver.logic.impl.Plot3DFromMultipleHeatmaps;
import oliver.map.Heatmap;
import oliver.ui.mapeditor.HeatmapEditorUi;
import oliver.ui.workspace.HmWorkspace;

public class Plot3DFromMultipleHeatmapsDialog extends LogicDialog<Plot3DFromMultipleHeatmaps> {
	/**
	 * The color dropdown always lists this option first, and updateDisplay compares colorOption to
	 * it with equals to pick the all-black branch.
	 */
	private static final String defaultColorOption = "All Black";
	private String colorOption = defaultColorOption;
	
	private final JComboBox jcbColor = new JComboBox();
	/**
	 * Axis indices 0, 1 and 2 stand for X, Y and Z, matching the index passed to
	 * setSelectedHeatmap.
	 */
	private final JComboBox[] jcbAxis = new JComboBox[] {new JComboBox(), new JComboBox(), new JComboBox()} ;
	/**
	 * A 1 by 1 GridLayout makes the single plot panel fill the container.
	 */
	private final JPanel plotPanelContainer = new JPanel() {{
		setLayout(new GridLayout(1, 1));
	}};
	
	public Plot3DFromMultipleHeatmapsDialog(HmWorkspace workspace) {
		super(new Plot3DFromMultipleHeatmaps(), "Plot from multiple heatmaps", workspace);
		// Runs before any items or listeners exist, with colorOption still at its default.
		updateDisplay();
		
		//Add listeners
		for(int axisIndex = 0; axisIndex < 3; axisIndex++) {
			final JComboBox jcb = jcbAxis[axisIndex];
			// The placeholder String fails the Heatmap cast below, and the caught exception leaves
			// null, which is passed on for that axis.
			jcb.addItem("Select a heatmap");
			int fi = axisIndex; //for lambda below
			jcb.addActionListener( e -> {
				Heatmap selected = null;
				try {
					selected = (Heatmap) jcb.getSelectedItem();
				}
				catch(Exception ex) {
					// leave as null
				}
				logic.setSelectedHeatmap(fi, selected);
				updateDisplay();
			}); //ActionListener
		} //for(axisIndex)
		
		for(HeatmapEditorUi hmeui : workspace.getOpenHeatmapUIs()) {
			hmeui.addSelectionListener(() -> updateDisplay());
			hmeui.addExtraColumnChangeListener(s -> updateDisplay());
			// Adding or removing an extra column changes the available labels, so the dropdown is
			// rebuilt.
			hmeui.addExtraColumnAddRemoveListener((label, added) -> updateColorDropdown());
			for(JComboBox jcb : jcbAxis) {
				jcb.addItem(hmeui.getHeatmap());
			}
		}
		
		// Filling the dropdown before the item listener is attached keeps this first fill from
		// calling colorOptionSelected.
		updateColorDropdown();
		jcbColor.addItemListener((ItemEvent e) -> colorOptionSelected((String) e.getItem()));
		
		//Build pop-up panel
		JPanel colorPanel = new JPanel();
		colorPanel.setLayout(new BoxLayout(colorPanel, BoxLayout.X_AXIS));
		colorPanel.add(new JLabel("Line colors based on "));
		colorPanel.add(jcbColor);
		colorPanel.setPreferredSize(new Dimension(200, jcbColor.getMinimumSize().height));
		JPanel[] axisPanels = new JPanel[3];
		
		for(int axisIndex = 0; axisIndex < 3; axisIndex++) {
			final JPanel jp = new JPanel();
			jp.setLayout(new BoxLayout(jp, BoxLayout.X_AXIS));
			// Gives X, Y and Z for indices 0, 1 and 2.
			jp.add(new JLabel("XYZ".substring(axisIndex, axisIndex + 1) + "-Axis values from "));
			jp.add(jcbAxis[axisIndex]);
			jp.setPreferredSize(new Dimension(200, jcbColor.getMinimumSize().height));
			axisPanels[axisIndex] = jp;
		}
		JPanel bottomPanel = new JPanel();
		bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.Y_AXIS));
		
		for(JPanel axisPanel : axisPanels) {
			bottomPanel.add(axisPanel);
		}
		bottomPanel.add(colorPanel);
		
		final JPanel cp = new JPanel();
		cp.setLayout(new BorderLayout());
		cp.add(plotPanelContainer, BorderLayout.CENTER);
		cp.add(bottomPanel, BorderLayout.SOUTH);
		setContentPane(cp);
		
		setSize(500, 500);
	} // ctor()
	
	
	/**
	 * Updates the plot when a different color option is chosen
	 * @param sel the selected color option
	 */
	private void colorOptionSelected(String sel) {
		// Swing sends separate deselect and select events; the deselect of the current option
		// matches colorOption and returns here, so only the newly selected option triggers a
		// rebuild.
		if(sel.equals(colorOption)) {
			return; //already did this
		}
		colorOption = sel;
		updateDisplay();
	}


	private void updateColorDropdown() {
		// Rebuilt from scratch so that removed labels disappear; the default option is always
		// first.
		jcbColor.removeAllItems();
		jcbColor.addItem(defaultColorOption);
		for(String ecLabel : getExtraColumnLabels()) {
			jcbColor.addItem(ecLabel);
		}
	} // updateColorDropdown()

	
	/**
	 * Collects labels across open editors in first-seen order; the contains check drops
	 * duplicates.
	 */
	private List<String> getExtraColumnLabels() {
		List<String> result = new ArrayList<String>();
		
		for(HeatmapEditorUi hmeui : workspaceParent.getOpenHeatmapUIs()) {
			for(String label : hmeui.getExtraColumnLabels()) {
				if(!result.contains(label)) { // no duplicates
					result.add(label);
				}
			}
		}
		
		return result;
	} // getExtraColumnLabels()
	
	
	/**
	 * The first editor that lists the label wins; an Error is thrown when no editor has it.
	 */
	private HeatmapEditorUi getHmeuiWithExtraColumn(List<HeatmapEditorUi> openHeatmaps, String ecLabel) {
		for(HeatmapEditorUi hmeui : openHeatmaps) {
			if(hmeui.getExtraColumnLabels().contains(ecLabel)) {
				return hmeui;
			}
		}
		
		throw new Error(MessageFormat.format("Could not find heatmap with extra column \"{0}\"", ecLabel));
	} // getHmeuiWithExtraColumn()
	
	
	private void updateDisplay() { // must do this when selection is changed
		// The old plot is removed first, so the fewer-than-two case below shows only its message.
		plotPanelContainer.removeAll();
		
		final List<HeatmapEditorUi> openHeatmaps = workspaceParent.getOpenHeatmapUIs();
		if(openHeatmaps.size() < 2) {
			plotPanelContainer.add(new JLabel("You must have at least 2 heatmaps open"));
			return;
		}
		
		logic.clearSelections();
		
		// Row indices come from the first editor's selection, and they also index into the extra
		// column values below.
		List<Integer> rowsToPlot = openHeatmaps.get(0).getSelectionRowIndices();
		
		//setup logic
		if(colorOption.equals(defaultColorOption)) {
			logic.setSelection(0, rowsToPlot);
			logic.setSelectionColor(0, Color.BLACK);
		}
		else {
			HeatmapEditorUi hmeui = getHmeuiWithExtraColumn(openHeatmaps, colorOption);
			Serializable[] ecValues = hmeui.getExtraColumnValues(colorOption);
			ColorMapping ecColorMap = hmeui.getExtraColumnColorMap(colorOption);
			
			//catalog indices by extra column value
			Map<Serializable, List<Integer>> rowIndicesByUniqueEcValue = new HashMap<>();
			for(int rowIndex : rowsToPlot) {
				// The value may be null, which HashMap accepts as a key, so such rows form their
				// own group.
				Serializable ecVal = ecValues[rowIndex];
				
				if(!rowIndicesByUniqueEcValue.containsKey(ecVal)) {
					rowIndicesByUniqueEcValue.put(ecVal, new ArrayList<>());
				}
				rowIndicesByUniqueEcValue.get(ecVal).add(rowIndex);
			}
			//Generate a selection for each set of same-colored points
			int selectionIndex = 0;
			for(Serializable uniqueEcVal : rowIndicesByUniqueEcValue.keySet()) {
				logic.setSelection(selectionIndex, rowIndicesByUniqueEcValue.get(uniqueEcVal));
				logic.setSelectionColor(selectionIndex, ecColorMap.getColor(uniqueEcVal));
				selectionIndex++;
			}
		}
		
		//now actually display the plot
		plotPanelContainer.add(logic.buildPlotPanel());
		setSize(getSize()); // force relayout
		repaint();
	} // updateDisplay()

}
