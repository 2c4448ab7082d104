/*
 * Base for editor helpers that caches the parent editor, its heatmap and selection, and the
 * workspace once at construction.
 */
package oliver.ui.mapeditor;

import oliver.map.Heatmap;
import oliver.ui.workspace.HmWorkspace;

abstract class HmeHelper {
    protected final HmWorkspace workspace;
    protected final HeatmapEditorUi parent;
    protected final Heatmap heatmap;
    protected final HmeSelection selection;

    HmeHelper(HeatmapEditorUi parent, HmWorkspace workspace) {
        this.parent = parent;
        // Because the fields are final, later reassignment of parent.mapToEdit is not seen here.
        this.heatmap = parent.mapToEdit;
        this.workspace = workspace;
        this.selection = parent.selection;
    }
}
