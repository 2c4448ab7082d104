/*
 * Lays out a SaCoexpResult as a single row of columns: one column per boolean result map, followed
 * by a combined column. Each column holds one panel per treatment, and the logic does all the
 * painting. A menu offers image export through the logic's own exporter.
 */
package oliver.ui.logicdialog;

import java.awt.Graphics;
import java.awt.GridLayout;

import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import oliver.logic.impl.SaCoexpResult;
import oliver.ui.logicmenu.ImageExporterMenu;
import oliver.ui.workspace.HmWorkspace;

public class SaCoexpResultDialogUi extends LogicDialog<SaCoexpResult> {

	SaCoexpResultDialogUi(HmWorkspace parent, SaCoexpResult contents) {
		super(contents, contents.title, parent);
		JPanel jp = new JPanel();
		// One row and as many columns as are added, with 5 pixel gaps.
		jp.setLayout(new GridLayout(1, 0, 5, 5));
		
		for (int mapIndex = 0; mapIndex < contents.allBoolResultMaps.size(); mapIndex++) {
			JPanel mapPanel = new JPanel();
			mapPanel.setLayout(new GridLayout(0,1));
			for (String treatment : contents.allGravitySeriesByTreatment.keySet()) {
				// The loop counter is not effectively final, so a copy is captured for the paint
				// override.
				int fi = mapIndex;
				mapPanel.add(new JPanel() {
					@Override public void paint(Graphics gfx) {
						logic.drawPanel(gfx, getWidth(), getHeight(), getBackground(), fi, treatment);
					}
				});
			}
			jp.add(mapPanel);
		}
		
		// The final column passes no map index, so the logic draws all maps combined for each
		// treatment.
		JPanel mapPanel = new JPanel();
		mapPanel.setLayout(new GridLayout(0,1));
		for (String treatment : contents.allGravitySeriesByTreatment.keySet()) {
			mapPanel.add(new JPanel() {
				@Override public void paint(Graphics gfx) {
					logic.drawCombinedPanel(gfx, getWidth(), getHeight(), getBackground(), treatment);
				}
			});
		}
		jp.add(mapPanel);
		
		jp.setBorder(new EmptyBorder(10, 10, 10, 10));
		setContentPane(jp);
		
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(new ImageExporterMenu("Export Image", workspaceParent, this, logic.getImageExporter()));
		setJMenuBar(menuBar);
		
		setSize(800, 500);
	}

}
