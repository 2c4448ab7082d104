/*
 * Adapts a Heatmap to ImageExporter by passing the size and two option flags to the heatmap's
 * export drawing. Both flags start false and must be set before export. A "pdf" format, in any
 * letter case, requests vectorized drawing.
 */
package oliver.logic.impl;

import java.awt.Dimension;
import java.awt.Graphics;

import oliver.map.Heatmap;

public class HeatmapImageExporter extends ImageExporter {

	private boolean includeColorLegend = false;
	private boolean includeRowLabels = false;
	private final Heatmap heatmap;
	
	public HeatmapImageExporter(Heatmap heatmap, Dimension defaultExportDimensions) {
		super(defaultExportDimensions);
		this.heatmap = heatmap;
	}
	
	@Override
	public void drawImageForExport(Graphics gfx, int width, int height, String exportFormat) {
		// Any other format, for example "png", is drawn non-vectorized.
		boolean vectorized = exportFormat.equalsIgnoreCase("pdf");
		heatmap.drawExportImage(gfx, width, height, vectorized, includeColorLegend, includeRowLabels);
	}

	public boolean getIncludeColorLegend() { return includeColorLegend; }
	public void setIncludeColorLegend(boolean includeColorLegend) { this.includeColorLegend = includeColorLegend; }

	public boolean getIncludeRowLabels() { return includeRowLabels; }
	public void setIncludeRowLabels(boolean includeRowLabels) { this.includeRowLabels = includeRowLabels; }
}
