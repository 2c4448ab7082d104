/*
 * Shows a heatmap as a radial drawing, with sliders below it that change the drawing settings held
 * in the RadialHeatmap logic object and repaint after each change. The on-screen panel and the
 * image exporter both call logic.drawMapPanel. An exported image therefore uses the current slider
 * settings, only at the size chosen for export. Hiding the dialog's decorations also hides the
 * slider panel.
 */
package oliver.ui.logicdialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JSlider;

import oliver.logic.impl.ImageExporter;
import oliver.logic.impl.RadialHeatmap;
import oliver.map.Heatmap;
import oliver.ui.logicmenu.ImageExporterMenu;
import oliver.ui.mapeditor.HeatmapEditorUi;
import oliver.ui.workspace.HmWorkspace;

public class RadialHeatmapDialogUi extends LogicDialog<RadialHeatmap> {
	/**
	 * Kept as a field so setDecorationsVisible can show or hide it; it stays null until the
	 * constructor builds it, hence the null check there.
	 */
	private JPanel settingsPanel = null;
	private final ImageExporter imageExporter;
	
	public RadialHeatmapDialogUi(HeatmapEditorUi hmeui, Heatmap map, HmWorkspace workspaceParent) {
		super(new RadialHeatmap(map), "Radial View - " + map.getTitle(), hmeui, workspaceParent);
		// Set before initSettingsPanel runs, because the map radius slider takes its starting
		// value from logic.getMapRadius(), so it opens at 80.
		logic.setMapRadius(80);
		// paint is replaced outright, so the panel draws nothing of its own; the logic draws
		// everything at the panel's current width and height.
		JPanel mapPanel = new JPanel() {
			@Override
			public void paint(Graphics gfx) { logic.drawMapPanel(gfx, getWidth(), getHeight()); }
		};
		JPanel jp = new JPanel();
		jp.setLayout(new BoxLayout(jp, BoxLayout.Y_AXIS));
		jp.add(mapPanel);
		settingsPanel = initSettingsPanel();
		jp.add(settingsPanel);
		setContentPane(jp);
		setSize(500, 500);
		// Exports default to 500 by 500; the export format argument is not passed on, so every
		// format gets the same drawing.
		imageExporter = new ImageExporter(new Dimension(500, 500)) {
			@Override
			public void drawImageForExport(Graphics gfx, int width, int height, String exportFormat) {
				logic.drawMapPanel(gfx, width, height);
			}
		};
		setJMenuBar(new JMenuBar() {{
			add(new ImageExporterMenu("Export Map Image", workspaceParent, hmeui, imageExporter));
		}});
	}
	
	protected JPanel initSettingsPanel() {
		JPanel result = new JPanel();
		result.setBackground(Color.WHITE);
		result.setLayout(new BoxLayout(result, BoxLayout.Y_AXIS));
		result.add(new JLabel("Map Radius"));
		// Both radius sliders run from 0 to 100 and start at the logic's current value.
		JSlider jsMapRadius = new JSlider(JSlider.HORIZONTAL, 0, 100, logic.getMapRadius());
		// Swing fires change events while the knob is being dragged, so the logic is updated and
		// the dialog repainted on each step, not only on release.
		jsMapRadius.addChangeListener(e -> { logic.setMapRadius(jsMapRadius.getValue()); repaint(); });
		result.add(jsMapRadius);
		
		result.add(new JLabel("Hole Radius"));
		JSlider jsHoleRadius = new JSlider(JSlider.HORIZONTAL, 0, 100, logic.getHoleRadius());
		jsHoleRadius.addChangeListener(e -> { logic.setHoleRadius(jsHoleRadius.getValue()); repaint(); });
		result.add(jsHoleRadius);
		
		result.add(new JLabel("Angle Offset"));
		JSlider jsAngleOffset = buildAngleJSlider(logic.getAngleOffset());
		jsAngleOffset.addChangeListener(e -> { logic.setAngleOffset(jsAngleOffset.getValue()); repaint(); });
		result.add(jsAngleOffset);
		
		result.add(new JLabel("Total Arc Angle"));
		JSlider jsTotalArcAngle = buildAngleJSlider(logic.getTotalArcAngle());
		jsTotalArcAngle.addChangeListener(e -> { logic.setTotalArcAngle(jsTotalArcAngle.getValue()); repaint(); });
		result.add(jsTotalArcAngle);
		
		return result;
	}
	
	private JSlider buildAngleJSlider(int defaultValue) {
		// With major ticks every 45 and snapping on, the knob settles only on 0, 45, 90 and so on
		// up to 360, which is nine positions.
		JSlider result = new JSlider(JSlider.HORIZONTAL, 0, 360, defaultValue);
		result.setMajorTickSpacing(45);
		result.setPaintTicks(true);
		result.setSnapToTicks(true);
		return result;
	}
	
	@Override protected void setDecorationsVisible(boolean visible) {
		// The base class handles its own decorations first; the slider panel then follows the same
		// visibility.
		super.setDecorationsVisible(visible);
		if (settingsPanel != null) settingsPanel.setVisible(visible);
	}

}
