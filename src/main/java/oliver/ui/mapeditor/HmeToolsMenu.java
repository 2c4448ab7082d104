/*
 * Builds the Tools menu of a heatmap editor window. Most items construct an analysis or
 * configuration dialog for the current heatmap and add it to the workspace. Actions marked
 * unstable go through UnstableWarning.showUnstableWarning, with the real action passed in as a
 * callback. Some items edit the heatmap in place, by replacing values or deleting columns. The
 * tooltip submenu toggles descriptors on the editor's tooltips object, and the search submenu
 * stays in step with the heatmap's extra columns through add/remove listeners registered on the
 * editor.
 */
package oliver.ui.mapeditor;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.FileInputStream;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import oliver.io.FileChooserUtil;
import oliver.io.SpreadsheetReader;
import oliver.listener.ExtraColumnAddRemoveListener;
import oliver.logic.impl.TrainedNeuralNetwork;
import oliver.map.ImageHeatmap;
import oliver.neuralnetwork.TrainedNetworkFromArchive;
import oliver.ui.components.TryWithErrorDialog;
import oliver.ui.components.UnstableWarning;
import oliver.ui.logicdialog.AverageDialog;
import oliver.ui.logicdialog.CaappImageConfigDialogUi;
import oliver.ui.logicdialog.HistogramDialogUi;
import oliver.ui.logicdialog.NeuralNetworkSettingsDialogUi;
import oliver.ui.logicdialog.NormalizeByColumnsDialog;
import oliver.ui.logicdialog.NormalizeDialog;
import oliver.ui.logicdialog.StatisticalTestsDialogUi;
import oliver.ui.logicdialog.TTestDialogUi;
import oliver.ui.logicdialog.TrainedNeuralNetworkDialogUi;
import oliver.ui.logicmenu.SubmapBuilderMenu;
import oliver.ui.workspace.HmWorkspace;
import oliver.util.GeneIdentifier;

class HmeToolsMenu extends HmeMenu {
    HmeToolsMenu(HeatmapEditorUi hmeui, HmWorkspace workspaceParent) {
        super("Tools", hmeui, workspaceParent);

        add(menuItem("Gene ID...", () -> workspaceParent.add(new GeneIdentifier(hmeui, workspaceParent))));

        // Goes through launchHistogramDialog, which can add a second, linked dialog when two
        // selections are active.
        add(menuItem("Histograms...", () -> launchHistogramDialog()));

        // The comparison dialog receives only the workspace, not this heatmap or this editor.
        add(menuItem("Compare Histograms...", () ->
                UnstableWarning.showUnstableWarning(this,
                        () -> workspaceParent.add(new StatisticalTestsDialogUi(workspaceParent)))));

        add(menuItem("Create P-Value (T-Test) Map", () ->
                workspaceParent.add(new TTestDialogUi(hmeui, heatmap, workspaceParent))));

        add(menuItem("Create Averaged Map...", () ->
                workspaceParent.add(new AverageDialog(hmeui, heatmap, workspaceParent))));

        JMenu neuralMenu = new JMenu("Neural Network");
        // hmeui.getPossibleNeuralNetworkInputs() is evaluated inside the callback, when the item
        // is used and after the warning, so it reflects the editor's state at that moment.
        neuralMenu.add(menuItem("Train New Neural Network...", () ->
                UnstableWarning.showUnstableWarning(this,
                        () -> workspaceParent.add(new NeuralNetworkSettingsDialogUi(hmeui, heatmap, hmeui.getPossibleNeuralNetworkInputs(), workspaceParent)))));
        // The loading steps are passed to tryWithErrorDialog together with this menu and an error
        // message for the case where they fail.
        neuralMenu.add(menuItem("Load Trained Neural Network...", () ->
                UnstableWarning.showUnstableWarning(this,
                        () -> TryWithErrorDialog.tryWithErrorDialog(() -> {
                            // The file chooser is filtered to tar.gz archives.
                            FileChooserUtil.SimpleFileFilter sff = new FileChooserUtil.SimpleFileFilter("tar.gz");
                            File networkArchive = FileChooserUtil.browseToLoadSingleFile("Load trained neural network", sff);
                            // The archive is read into a trained network before the dialog is
                            // built, so if reading throws, no dialog is added.
                            TrainedNeuralNetwork trainedNetwork = new TrainedNetworkFromArchive(networkArchive);
                            TrainedNeuralNetworkDialogUi tnnd = new TrainedNeuralNetworkDialogUi(trainedNetwork, heatmap, hmeui, workspaceParent);
                            workspaceParent.add(tnnd);
                        }, this, "Error loading saved neural network"))));
        add(neuralMenu);

        JMenu normMenu = new JMenu("Create Normalized Heatmap");
        normMenu.add(menuItem("By Columns...", () ->
                workspaceParent.add(new NormalizeByColumnsDialog(heatmap, hmeui, workspaceParent))));
        normMenu.add(menuItem("By Reference Rows...", () ->
                workspaceParent.add(new NormalizeDialog(hmeui, heatmap, workspaceParent))));
        add(normMenu);

        JMenu replaceValuesMenu = new JMenu("Replace Values");
        // The test val == 0.0 is also true for -0.0 in Java, so negative zeroes are replaced as
        // well.
        replaceValuesMenu.add(repaintingMenuItem("Replace Zeroes with NaNs",
                () -> heatmap.replaceValues(val -> val == 0.0, Double.NaN)));
        replaceValuesMenu.add(repaintingMenuItem("Replace Infinities With NaNs",
                () -> heatmap.replaceInfiniteValues(Double.NaN)));
        add(replaceValuesMenu);

        add(deleteColumnsMenu());
        add(tooltipMenu());
        add(searchMenu());
        add(new SubmapBuilderMenu(heatmap, hmeui, workspaceParent));
    }

    private JMenu deleteColumnsMenu() {
        JMenu deleteColumnsMenu = new JMenu("Delete Exclusive Columns...");

        JMenuItem deleteAllZeroColumns = new JMenuItem("Columns with only zeroes");
        // The predicate num == 0.0 matches both 0.0 and -0.0 but never NaN.
        deleteAllZeroColumns.addActionListener((ActionEvent ae) -> parent.deleteExclusiveColumns(num -> num == 0.0));
        deleteColumnsMenu.add(deleteAllZeroColumns);

        JMenuItem deleteAllNaNColumns = new JMenuItem("Columns with only NaNs");
        // NaN must be tested with Double.isNaN, because in Java NaN == NaN is false and an
        // equality test against NaN never matches.
        deleteAllNaNColumns.addActionListener((ActionEvent ae) -> parent.deleteExclusiveColumns(num -> Double.isNaN(num)));
        deleteColumnsMenu.add(deleteAllNaNColumns);

        JMenuItem deleteAllNaNOrZeroColumns = new JMenuItem("Columns with nothing but NaNs and zeroes");
        // For a column holding 0, NaN, 0 this predicate is true for every cell, while each of the
        // two earlier predicates fails on at least one cell.
        deleteAllNaNOrZeroColumns.addActionListener((ActionEvent ae)
                -> parent.deleteExclusiveColumns(num -> Double.isNaN(num) || num == 0.0));
        deleteColumnsMenu.add(deleteAllNaNOrZeroColumns);

        return deleteColumnsMenu;
    }

    private JMenu tooltipMenu() {
        // Set up tooltip submenu
        JMenu tooltipMenu = new JMenu("Tooltips");
        // The image tooltip option is offered only when the heatmap is an ImageHeatmap or a
        // subclass of it.
        if (ImageHeatmap.class.isAssignableFrom(heatmap.getClass())) {
            JCheckBoxMenuItem rad = new JCheckBoxMenuItem("Map Images");
            // Item events fire on both checking and unchecking, and isSelected tells
            // addOrRemoveTooltipComponentDescriptor which of the two to do; the CellImages
            // descriptor carries no data, so null is passed.
            rad.addItemListener(e -> parent.tooltips.addOrRemoveTooltipComponentDescriptor(HmeTooltips.ToolTipScheme.CellImages, null, rad.isSelected()));
            tooltipMenu.add(rad);
        }

        JMenu columnTooltipMenu = new JMenu("Column Based...");
        tooltipMenu.add(columnTooltipMenu);
        // One checkbox is created for each extra row label, and each is keyed by that label under
        // the ColumnBased scheme.
        for (String label : heatmap.getExtraRowLabels()) {
            JCheckBoxMenuItem rad = new JCheckBoxMenuItem(label);
            rad.addItemListener((ItemEvent ae) -> parent.tooltips.addOrRemoveTooltipComponentDescriptor(HmeTooltips.ToolTipScheme.ColumnBased, label, rad.isSelected()));
            // Because the listener is already attached, this setSelected fires an item event, so
            // the Column_Index tooltip is actually registered and not only shown as checked.
            if (label.equals("Column_Index"))
                rad.setSelected(true);
            columnTooltipMenu.add(rad);
        }

        JMenu geneIdTooltipMenu = new JMenu("From Gene ID...");
        tooltipMenu.add(geneIdTooltipMenu);
        for (GeneIdentifier.Header header : GeneIdentifier.Header.values()) {
            boolean defaultSelected = header == GeneIdentifier.Header.RowLabel;
            // Here the selected state is set in the constructor, before the listener is attached,
            // so checking RowLabel at build time fires no item event and makes no call to
            // addOrRemoveTooltipComponentDescriptor.
            JCheckBoxMenuItem rad = new JCheckBoxMenuItem(header.toString(), defaultSelected);
            rad.addItemListener((ItemEvent ea) -> parent.tooltips.addOrRemoveTooltipComponentDescriptor(HmeTooltips.ToolTipScheme.RowBased, header, rad.isSelected()));
            // Add RowLabel tooltip at top of menu for easy access
            if (header == GeneIdentifier.Header.RowLabel)
                tooltipMenu.add(rad);
            else
                geneIdTooltipMenu.add(rad);
        }

        {// Misc ToolTip types
            JCheckBoxMenuItem caappImageRad = new JCheckBoxMenuItem("CAAPP Plant Images...");
            caappImageRad.addItemListener(ae -> {
                parent.tooltips.addOrRemoveTooltipComponentDescriptor(HmeTooltips.ToolTipScheme.CaappImages, null, caappImageRad.isSelected());
                if (!caappImageRad.isSelected())
                    // User deactivated image showing, no need to open image config dialog.
                    return;
                workspace.add(new CaappImageConfigDialogUi(parent, workspace));
            });
            // Inserting at index 1 places this item right after the first entry of the tooltip
            // menu: after Map Images for image heatmaps, and after the Column Based submenu
            // otherwise.
            tooltipMenu.add(caappImageRad, 1);

            JCheckBoxMenuItem cellStringsRad = new JCheckBoxMenuItem("Cell Labels...");
            // Unlike the other tooltip items this reacts to action events; unchecking removes the
            // cell labels without reading a spreadsheet.
            cellStringsRad.addActionListener(e -> {
                HmeTooltips.ToolTipScheme tooltipScheme = HmeTooltips.ToolTipScheme.CellStrings;
                if (!cellStringsRad.isSelected()) {
                    // Removal works directly on tooltipSpecs and drops every descriptor with the
                    // CellStrings scheme.
                    parent.tooltips.tooltipSpecs.removeIf(tcd -> tcd.tooltipScheme == tooltipScheme);
                    return;
                }
                Object tooltipData = null;

                // Try-with-resources closes the reader even when parsing fails. Any exception,
                // including one thrown while choosing or opening the file, is printed and leaves
                // tooltipData null.
                try (SpreadsheetReader sr = new SpreadsheetReader(new FileInputStream(FileChooserUtil.browseToLoadSingleFile("Select spreadsheet to use for cell labels")))) {
                    sr.parseInput(true);
                    tooltipData = sr.getStringValueArr();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // A cancelled or failed load adds nothing and leaves the item unchecked.
                if (tooltipData == null)
                    cellStringsRad.setSelected(false);
                else
                    parent.tooltips.addOrRemoveTooltipComponentDescriptor(tooltipScheme, tooltipData, true);
            });
            tooltipMenu.add(cellStringsRad);
        }

        return tooltipMenu;
    }

    private JMenu searchMenu() {
        // Set up search submenu
        JMenu searchMenu = new JMenu("Search");

        JMenuItem jmiMultiSearch = new JMenuItem("Advanced Search...");
        // Advanced search also sits behind the unstable warning.
        jmiMultiSearch.addActionListener(ea -> UnstableWarning.showUnstableWarning(this, () -> parent.launchAdvancedSearchDialog()));
        searchMenu.add(jmiMultiSearch);

        // Headers in the Unspecified category go straight into the Search menu, and every other
        // category gets its own submenu.
        for (GeneIdentifier.Header header : GeneIdentifier.HeaderCatagory.Unspecified.getHeaders()) {
            JMenuItem jmi = new JMenuItem(header.toString());
            jmi.addActionListener(ae -> parent.launchSearchDialog(header));
            searchMenu.add(jmi);
        }
        for (GeneIdentifier.HeaderCatagory cat : GeneIdentifier.HeaderCatagory.values()) {
            if (cat == GeneIdentifier.HeaderCatagory.Unspecified)
                continue;
            JMenu catagoryMenu = new JMenu(cat.toString());
            for (GeneIdentifier.Header header : cat.getHeaders()) {
                JMenuItem jmi = new JMenuItem(header.toString());
                jmi.addActionListener(ae -> parent.launchSearchDialog(header));
                catagoryMenu.add(jmi);
            }
            searchMenu.add(catagoryMenu);
        }

        // Create search items for extra columns using lambdas
        ExtraColumnAddRemoveListener ecalSearch = (label, added) -> {
            if (added) {
                JMenuItem extraColumnSearchItem = new JMenuItem("By " + label);
                extraColumnSearchItem.addActionListener(ae -> parent.launchSearchDialog(label));
                searchMenu.add(extraColumnSearchItem);

                // Remove the search item again when its extra column is removed.
                parent.addExtraColumnAddRemoveListener((ecLabel, wasAdded) -> {
                    if ((!wasAdded) && ecLabel.equals(label))
                        searchMenu.remove(extraColumnSearchItem);
                });
            }
        };
        // The listener is registered first so that later additions get items, and it is then
        // called by hand for each extra column the heatmap already has.
        parent.addExtraColumnAddRemoveListener(ecalSearch);
        for (String label : heatmap.getExtraColumnLabels())
            ecalSearch.extraColumnAddedOrRemoved(label, true);

        return searchMenu;
    }

    void launchHistogramDialog() {
        // The first dialog always opens. A second one, built with the same arguments except that
        // the final boolean is true instead of false, is added only in Two_Selections mode.
        HistogramDialogUi first = new HistogramDialogUi(
                heatmap, parent, workspace, heatmap.numColumns, false);
        workspace.add(first);

        if( parent.selection.mode==HmeSelection.Mode.Two_Selections ){
            // With two selections, open a second, linked histogram dialog.
            HistogramDialogUi second = new HistogramDialogUi(
                    heatmap, parent, workspace, heatmap.numColumns, true);
            workspace.add(second);
            HistogramDialogUi.createLink(first,second);
        }
    }
}
