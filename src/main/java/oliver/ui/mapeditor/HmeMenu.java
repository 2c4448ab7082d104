/*
 * Base menu for the editor's menus, holding the editor, its heatmap and the workspace. Helper
 * methods build items that run an action, with an optional repaint after it, and a shared data
 * export submenu offering row order and spreadsheet exports.
 */
package oliver.ui.mapeditor;

import java.io.PrintStream;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import oliver.io.heatmapio.SpreadsheetHeatmapIo;
import oliver.map.Heatmap;
import oliver.ui.components.StringExportMenu;
import oliver.ui.components.TryWithErrorDialog;
import oliver.ui.workspace.HmWorkspace;

@SuppressWarnings("serial")
class HmeMenu extends JMenu {
    protected final HeatmapEditorUi parent;
    protected final Heatmap heatmap;
    protected final HmWorkspace workspace;

    HmeMenu(String title, HeatmapEditorUi parent, HmWorkspace workspace) {
        super(title);
        this.heatmap = parent.mapToEdit;
        this.parent = parent;
        this.workspace = workspace;
    }

    protected final JMenuItem menuItem(String title, Runnable action) {
        return new JMenuItem(title) {{addActionListener(ae -> action.run());}};
    }

    /**
     * The repaint runs only after the action returns normally, so an exception thrown by the
     * action skips it.
     */
    protected final JMenuItem repaintingMenuItem(String title, Runnable action) {
        return new JMenuItem(title) {{addActionListener(ae -> { action.run(); parent.doRepaint();});}};
    }

    /**
     * This overload uses the default title "Export Data".
     */
    protected static final JMenu buildDataExportMenu(Heatmap hm, HeatmapEditorUi hmeui) {
        return buildDataExportMenu("Export Data", hm, hmeui);
    }

    protected static final JMenu buildDataExportMenu(String title, Heatmap hm, HeatmapEditorUi hmeui) {
        JMenu result = new JMenu(title) {{
            // Each export gets a writer that receives an output stream, and the row labels are
            // printed through a PrintStream wrapped around it.
            StringExportMenu sem = new StringExportMenu("row order", os -> hm.printRowLabels(new PrintStream(os)));
            this.add(sem.buildJMenu());
            // Spreadsheet write errors are shown in a dialog owned by the editor and are not
            // passed on to the export menu.
            sem = new StringExportMenu("spreadsheet", os -> TryWithErrorDialog.tryWithErrorDialog(() -> SpreadsheetHeatmapIo.getInstance().impl_writeToStream(hm, os), hmeui, "Error exporting spreadsheet"));
            this.add(sem.buildJMenu());
        }};
        return result;
    }
}
