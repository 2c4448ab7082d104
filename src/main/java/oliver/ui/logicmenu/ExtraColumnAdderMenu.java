/*
 * Builds a menu whose items each add one extra column to the heatmap through the menu's
 * ExtraColumnAdder. The column comes from either a LUT file the user picks or a built-in gene
 * identifier header. After the column is added, its label and color mapping are passed to the
 * editor so the editor can show a display panel for it. Headers in the Unspecified category appear
 * as top-level items, and each other category gets its own submenu.
 */
package oliver.ui.logicmenu;

import java.io.File;
import java.text.MessageFormat;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import oliver.io.FileChooserUtil;
import oliver.logic.impl.CustomLut;
import oliver.logic.impl.ExtraColumnAdder;
import oliver.map.Heatmap;
import oliver.ui.components.TryWithErrorDialog;
import oliver.ui.mapeditor.HeatmapEditorUi;
import oliver.util.GeneIdentifier;

public class ExtraColumnAdderMenu extends LogicMenu<ExtraColumnAdder> {

    /**
     * Kept as a HeatmapEditorUi because the base class holds the editor only as a plain Component,
     * and addExtraColumnDisplayPanel needs the editor type.
     */
    private final HeatmapEditorUi mapEditor;

    public ExtraColumnAdderMenu(Heatmap heatmap, HeatmapEditorUi mapEditor) {
        // Each menu creates its own ExtraColumnAdder for this heatmap, and the base constructor
        // attaches a JOptionPaneLbi bound to the editor.
        super(new ExtraColumnAdder(heatmap), "Add Extra Column", mapEditor);

        this.mapEditor = mapEditor;

        JMenuItem customLutItem = new JMenuItem("Custom LUT...");
        customLutItem.addActionListener(e -> tryAddExtraColumnFromCustomLut());
        add(customLutItem);

        // Unspecified headers go straight into this menu with no category submenu.
        for (GeneIdentifier.Header header : GeneIdentifier.HeaderCatagory.Unspecified.getHeaders()) {
            JMenuItem jmi = new JMenuItem(header.toString());
            jmi.addActionListener(e -> tryAddExtraColumnFromGeneIdentifier(header));
            add(jmi);
        }

        for (GeneIdentifier.HeaderCatagory cat : GeneIdentifier.HeaderCatagory.values()) {
            // Unspecified is skipped here because its headers were already added at the top level
            // above; without this check they would appear twice.
            if (cat != GeneIdentifier.HeaderCatagory.Unspecified) {
                JMenu catagoryMenu = new JMenu(cat.toString());
                for (GeneIdentifier.Header header : cat.getHeaders()) {
                    JMenuItem jmi = new JMenuItem(header.toString());
                    jmi.addActionListener(e -> tryAddExtraColumnFromGeneIdentifier(header));
                    catagoryMenu.add(jmi);
                }
                add(catagoryMenu);
            }
        }
    }

    private void tryAddExtraColumnFromCustomLut() {
        TryWithErrorDialog.tryWithErrorDialog(() -> {
            File lutFile = FileChooserUtil.browseToLoadSingleFile("Load LUT to add an extra column", FileChooserUtil.ffLut);
            // The chosen file's name becomes the column label; if the chooser throws, the lambda
            // stops before any column is added.
            logic.addExtraColumn(new CustomLut(lutFile), lutFile.getName());
            // The label and color mapping are read only after addExtraColumn has run.
            mapEditor.addExtraColumnDisplayPanel(logic.getLabel(), logic.getColorMapping());
        }, this, "Error adding extra column using custom lut");
    }

    private void tryAddExtraColumnFromGeneIdentifier(GeneIdentifier.Header header) {
        // The error message names the header by name(), whereas the menu item text uses
        // toString().
        TryWithErrorDialog.tryWithErrorDialog(() -> {
            logic.addExtraColumn(header);
            mapEditor.addExtraColumnDisplayPanel(logic.getLabel(), logic.getColorMapping());
        }, this, MessageFormat.format("Error adding extra column using built-in lookup table \"{0}\"", header.name()));
    }

}
