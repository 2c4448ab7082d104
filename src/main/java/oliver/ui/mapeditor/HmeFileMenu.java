/*
 * Builds the editor's "File" menu, which holds a heatmap save item, an image export submenu and
 * the shared data export submenu. Saving asks for a target file first and writes only when the
 * user picks one.
 */
package oliver.ui.mapeditor;

import java.io.File;

import javax.swing.JMenuItem;

import oliver.io.FileChooserUtil;
import oliver.io.heatmapio.HeatmapIo;
import oliver.logic.LogicalBranchingInterface;
import oliver.logic.impl.ImageExporter;
import oliver.ui.components.TryWithErrorDialog;
import oliver.ui.logicmenu.ImageExporterMenu;
import oliver.ui.workspace.HmWorkspace;

class HmeFileMenu extends HmeMenu {

    HmeFileMenu(ImageExporter hmImageExporter, HeatmapEditorUi hmeui, HmWorkspace workspace) {
        super("File", hmeui, workspace);
        JMenuItem saveButton = new JMenuItem("Save Heatmap...");
        saveButton.addActionListener(e -> browseToSaveHeatmap());
        this.add(saveButton);
        this.add(new ImageExporterMenu("Export Map Image", workspace, hmeui, hmImageExporter));
        this.add(buildDataExportMenu(heatmap, hmeui));
    }

    private void browseToSaveHeatmap() {
        File outputFile;
        try {
            outputFile = FileChooserUtil.browseToSaveFile("Save Heatmap", HeatmapIo.getSupportedFiletypes(), "txt");
        } catch (LogicalBranchingInterface.UserCanceledException e) {
            return;
        }
        // Save failures are shown in an error dialog owned by this menu and are not thrown to the
        // caller.
        TryWithErrorDialog.tryWithErrorDialog(() -> HeatmapIo.saveToFile(heatmap, outputFile), this, "Exception while saving Heatmap");
    }
}
