/*
 * Offers export actions for one ImageExporter: a settings dialog, file export to PNG, JPG or PDF,
 * and export to the clipboard. Each file export runs through tryExportToFile. It asks for a target
 * file, exports to it, and then opens the file with the desktop's default application if the
 * exporter's launch-after-export flag is set. Errors in each step are routed through
 * TryWithErrorDialog against the parent frame.
 */
package oliver.ui.logicmenu;

import java.awt.Desktop;
import java.io.File;

import javax.swing.JMenuItem;

import oliver.io.FileChooserUtil;
import oliver.logic.LogicalBranchingInterface;
import oliver.logic.impl.ImageExporter;
import oliver.ui.HmInternalFrame;
import oliver.ui.components.TryWithErrorDialog;
import oliver.ui.logicdialog.ImageExporterDialog;
import oliver.ui.workspace.HmWorkspace;

public class ImageExporterMenu extends LogicMenu<ImageExporter> {

    public ImageExporterMenu(String title, HmWorkspace workspaceParent, HmInternalFrame parent, ImageExporter logic) {
        // The internal frame becomes parentComponent, which anchors the error dialogs and the
        // logic's JOptionPaneLbi prompts.
        super(logic, title, parent);

        JMenuItem exportSettingsButton = new JMenuItem("Image Export Settings...");
        // Each click builds a new settings dialog over the shared exporter and adds it to the
        // workspace.
        exportSettingsButton.addActionListener( (e) -> workspaceParent.add( new ImageExporterDialog(workspaceParent, parent, logic)));
        add(exportSettingsButton);

        JMenuItem pngExportButton = new JMenuItem("Export to PNG...");
        // The lowercase format string is passed as-is and serves as the export type, the chooser's
        // second argument and the file filter.
        pngExportButton.addActionListener((e) -> tryExportToFile("png"));
        add(pngExportButton);

        JMenuItem jpgExportButton = new JMenuItem("Export to JPG...");
        jpgExportButton.addActionListener((e) -> tryExportToFile("jpg"));
        add(jpgExportButton);

        JMenuItem pdfExportButton = new JMenuItem("Export to PDF...");
        pdfExportButton.addActionListener((e) -> tryExportToFile("pdf"));
        add(pdfExportButton);

        JMenuItem clipboardItem = new JMenuItem("Export to Clipboard");
        clipboardItem.addActionListener((e) -> tryExportToClipboard());
        add(clipboardItem);

    }

    private void tryExportToClipboard() {
        TryWithErrorDialog.tryWithErrorDialog(logic::doExportToClipboard, parentComponent, "Exception while exporting image to clipboard");
    }

    private void tryExportToFile(String exportType) {
        File outputFile;
        try {
            // For "png" the chooser title becomes "export png".
            outputFile = FileChooserUtil.browseToSaveFile("export " + exportType, exportType, new FileChooserUtil.SimpleFileFilter(exportType));
        } catch (LogicalBranchingInterface.UserCanceledException e) {
            // A cancelled chooser returns quietly, with no export and no error dialog.
            return;
        }

        TryWithErrorDialog.tryWithErrorDialog(() -> logic.doExportToFile(exportType, outputFile), parentComponent, "Exception while exporting image");

        // The launch flag is read from the exporter each time, so a change made in the settings
        // dialog applies to the next export; Desktop.open hands the file to the platform's default
        // application for its type.
        if (logic.getLaunchAfterExport())
            TryWithErrorDialog.tryWithErrorDialog(() -> Desktop.getDesktop().open(outputFile), parentComponent, "Exception while launching exported image");
    }

}
