/*
 * Pushes one editor's row order, extra columns and row selection to every other editor in
 * linkedMaps. Each kind is enabled by its flag and applied in that order; the source is skipped
 * using equals.
 */
package oliver.logic.impl;

import java.util.ArrayList;
import java.util.List;

import oliver.logic.Logic;
import oliver.ui.mapeditor.HeatmapEditorUi;

public class HeatmapLinking extends Logic {
	
	public final List<HeatmapEditorUi> linkedMaps = new ArrayList<>();
	
	public void forceUpdate(HeatmapEditorUi hmeui, boolean enableOrderLink, boolean enableExtraColLink, boolean enableSelectionLink) throws Exception {
		if (enableOrderLink) for (HeatmapEditorUi other : linkedMaps) if (!other.equals(hmeui)) other.setOrderFromPeer(hmeui);
		if (enableExtraColLink) for (HeatmapEditorUi other : linkedMaps) if (!other.equals(hmeui)) other.setExtraColumnsFromPeer(hmeui);
		if (enableSelectionLink) for (HeatmapEditorUi other : linkedMaps) if (!other.equals(hmeui)) other.setRowSelectionFromPeer(hmeui);
	}
}
