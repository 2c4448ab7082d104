/*
 * Splits a heatmap into submaps with SubmapBuilder: by day, by a column range, by an extra column
 * shown in the editor, by a built-in gene identifier header, or by a custom LUT file. A reference
 * settings wizard is also offered, and applying it hands the wizard's logic to the builder as its
 * reference table. Each multi-map result goes through displaySubmaps, which asks for confirmation
 * above five maps before the workspace displays them. The extra-column submenu is rebuilt whenever
 * the editor reports that an extra column was added or removed.
 */
package oliver.ui.logicmenu;

import java.io.File;
import java.text.MessageFormat;
import java.util.Set;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import oliver.io.FileChooserUtil;
import oliver.logic.LogicalBranchingInterface;
import oliver.logic.impl.CustomLut;
import oliver.logic.impl.SubmapBuilder;
import oliver.map.Heatmap;
import oliver.ui.components.TryWithErrorDialog;
import oliver.ui.logicdialog.ColumnSelectionDialogUi;
import oliver.ui.logicdialog.DateBasedColumnSelectionDialogUi;
import oliver.ui.logicdialog.ReferenceTableWizardDialog;
import oliver.ui.mapeditor.HeatmapEditorUi;
import oliver.ui.workspace.HmWorkspace;
import oliver.util.GeneIdentifier;

public class SubmapBuilderMenu extends LogicMenu<SubmapBuilder>{

    private final Heatmap heatMap;
    private final HeatmapEditorUi mapEditor;
    private final HmWorkspace workspaceParent;
    /**
     * A single wizard is created per menu and reused on every launch, so its state persists
     * between openings.
     */
    private final ReferenceTableWizardDialog referenceSettingsDialog;

    public SubmapBuilderMenu(Heatmap heatMap, HeatmapEditorUi mapEditor, HmWorkspace workspaceParent) {
        super(new SubmapBuilder(heatMap), "Build Submap(s)", mapEditor);

        this.heatMap = heatMap;
        this.mapEditor = mapEditor;
        this.workspaceParent = workspaceParent;

        referenceSettingsDialog = new ReferenceTableWizardDialog(heatMap, mapEditor, workspaceParent);
        // Applying the wizard calls tryApplyReferenceSettings, which copies the wizard's logic
        // into the builder.
        referenceSettingsDialog.setApplyAction(this::tryApplyReferenceSettings);

        JMenuItem dayBreakItem = new JMenuItem("Build Submaps by Day");
        // Fewer than two day indices disables the item; this check runs once at construction and
        // is not repeated later.
        if (heatMap.getDayIndices().size() < 2) {
            dayBreakItem.setEnabled(false);
        }
        dayBreakItem.addActionListener( (e) -> tryLaunchSubMapsByDay() );
        add(dayBreakItem);

        JMenuItem columnSubmapItem = new JMenuItem("Subset of Columns...");
        columnSubmapItem.addActionListener( (e) -> tryLaunchSubmapByColumns() );
        add(columnSubmapItem);

        JMenu ecSubmapMenu = new JMenu("Submaps by Extra Column");
        // The submenu is filled once now, and the listener then rebuilds it on every add or
        // remove, ignoring the label and added arguments in favour of the editor's current labels.
        updateExtraColumnSubmapMenu(ecSubmapMenu);
        mapEditor.addExtraColumnAddRemoveListener((label, added) -> updateExtraColumnSubmapMenu(ecSubmapMenu));
        add(ecSubmapMenu);

        JMenu giSubmapMenu = new JMenu("Submaps by Built-In LUT");
        // Built-in headers follow the same layout as the extra-column adder: Unspecified headers
        // at this level and one submenu per other category.
        for (GeneIdentifier.Header header : GeneIdentifier.HeaderCatagory.Unspecified.getHeaders()) {
            JMenuItem jmi = new JMenuItem(header.toString());
            jmi.addActionListener(e -> tryLaunchSubmapsByBuiltInLut(header));
            giSubmapMenu.add(jmi);
        }

        for (GeneIdentifier.HeaderCatagory cat : GeneIdentifier.HeaderCatagory.values()) {
            if (cat != GeneIdentifier.HeaderCatagory.Unspecified) {
                JMenu catagoryMenu = new JMenu(cat.toString());
                for (GeneIdentifier.Header header : cat.getHeaders()) {
                    JMenuItem jmi = new JMenuItem(header.toString());
                    jmi.addActionListener(e -> tryLaunchSubmapsByBuiltInLut(header));
                    catagoryMenu.add(jmi);
                }
                giSubmapMenu.add(catagoryMenu);
            }
        }

        add(giSubmapMenu);

        JMenuItem lutSubmapItem = new JMenuItem("Submaps by Custom LUT..");
        lutSubmapItem.addActionListener( (e) -> tryLaunchSubmapsByCustomLut() );
        add(lutSubmapItem);

        JMenuItem referenceItem = new JMenuItem("Reference Settings...");
        referenceItem.addActionListener( (e) -> tryLaunchReferenceSettings() );
        add(referenceItem);

    }

    private void tryLaunchReferenceSettings() {
        TryWithErrorDialog.tryWithErrorDialog( () -> {
            // The wizard is moved to the editor's position before it is added to the workspace.
            referenceSettingsDialog.setLocation(mapEditor.getLocation());
            workspaceParent.add(referenceSettingsDialog);
        }, this, "Error launching reference settings wizard");
    }

    private void tryApplyReferenceSettings() {
        TryWithErrorDialog.tryWithErrorDialog( () -> logic.setReferenceTable(referenceSettingsDialog.logic), this, "Error applying reference settings");
    }

    private void updateExtraColumnSubmapMenu(JMenu ecSubmapMenu) {
        // Old items are cleared first; otherwise each rebuild would append duplicates of every
        // label.
        ecSubmapMenu.removeAll();
        Set<String> extraColumnLabels = mapEditor.getExtraColumnLabels();
        // With no extra columns, a disabled placeholder is added so the submenu still shows
        // something.
        if (extraColumnLabels.isEmpty()) {
            JMenuItem naItem = new JMenuItem("(No Valid Extra Columns)");
            naItem.setEnabled(false);
            ecSubmapMenu.add(naItem);
        } else {
            for (String label : extraColumnLabels) {
                JMenuItem ecSubmapItem = new JMenuItem("Submaps by " + label);
                // Each item captures its own label, so clicking it builds submaps for that column
                // only.
                ecSubmapItem.addActionListener( (e) -> tryLaunchSubmapsByExtraColumn(label) );
                ecSubmapMenu.add(ecSubmapItem);
            }
        }
    }

    private void tryLaunchSubmapsByBuiltInLut(GeneIdentifier.Header header) {
        TryWithErrorDialog.tryWithErrorDialog( () -> {
                Heatmap[] submaps = logic.getSubmapsByGiHeader(header);
                displaySubmaps(submaps);
            }, this, MessageFormat.format("Error creating submaps by built-in look-up table \"{0}\"", header));
    }

    private void tryLaunchSubmapsByExtraColumn(String label) {
        TryWithErrorDialog.tryWithErrorDialog( () -> {
                Heatmap[] submaps = logic.getSubmapsByExtraColumn(label);
                displaySubmaps(submaps);
            }, this, MessageFormat.format("Error creating submaps by extra column \"{0}\"", label));
    }

    private void tryLaunchSubmapsByCustomLut() {
        TryWithErrorDialog.tryWithErrorDialog( () -> {
                File lutFile = FileChooserUtil.browseToLoadSingleFile("Load LUT to add an extra column", FileChooserUtil.ffLut);
                Heatmap[] submaps = logic.getSubmaps( new CustomLut(lutFile) );
                displaySubmaps(submaps);
            }, this, "Error creating submaps using custom lut");
    }

    /**
     * Unlike the other launchers, this one is not wrapped in TryWithErrorDialog, and its confirm
     * action calls the builder directly.
     */
    private void tryLaunchSubmapByColumns() {

        ColumnSelectionDialogUi dialog;

        if (heatMap.hasExtraRow("Date")) {
            // The dialog receives 0, half the column count by integer division (7 columns gives 3)
            // and the column count; when a "Date" extra row exists, its values go to the
            // date-based dialog.
            dialog = new DateBasedColumnSelectionDialogUi(workspaceParent, 0, heatMap.numColumns/2, heatMap.numColumns, heatMap.getExtraRowValues("Date"));
        } else {
            dialog = new ColumnSelectionDialogUi(workspaceParent, 0, heatMap.numColumns/2, heatMap.numColumns);
        }

        dialog.setConfirmAction( () -> {
            int startCol = dialog.getColumnStartIndex();
            int endCol = dialog.getColumnEndIndex();
            // MessageFormat groups large numbers by locale, so in an English locale column 1234
            // appears as "1,234" in the title.
            String title = MessageFormat.format("{0} - (columns {1}-{2})", mapEditor.getTitle(), startCol, endCol);
            Heatmap submap = logic.getSubmapByColumns(startCol, endCol, title);
            // The single submap opens in its own new editor rather than going through
            // displaySubmaps.
            workspaceParent.add(new HeatmapEditorUi(submap, workspaceParent));
        });

        workspaceParent.add(dialog);
    }

    private void tryLaunchSubMapsByDay() {
        TryWithErrorDialog.tryWithErrorDialog( () -> {
                Heatmap[] submaps = logic.getSubmapsByDay();
                displaySubmaps(submaps);
            }, this, "Error creating submaps by day");
    }

    /**
     * Six or more maps trigger the prompt and five do not; declining throws UserCanceledException
     * out through the caller's lambda, so nothing is displayed.
     */
    private void displaySubmaps(Heatmap[] maps) throws Exception {
        // If there are more than 5 maps to view at once, double check with the user
        if ( maps.length > 5 && !tryShowConfirmDialog(MessageFormat.format("Are you sure? {0} submaps will be launched.", maps.length)) ) {
            throw new LogicalBranchingInterface.UserCanceledException();
        }

        workspaceParent.display(maps);
    }

    /**
     * Any exception from the prompt counts as a refusal, so a failed prompt cancels the launch
     * instead of opening the maps.
     */
    private boolean tryShowConfirmDialog(String message) {
        try {
            return lbi.showConfirmDialog(message);
        } catch (Exception e) {
            return false;
        }
    }
}
