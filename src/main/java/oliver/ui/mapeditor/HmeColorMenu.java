package oliver.ui.mapeditor;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.JMenu;
import javax.swing.filechooser.FileFilter;

import oliver.color.ColorMappingFromFiji;
import oliver.color.ColorUtil;
import oliver.color.HmColorMapping;
import oliver.io.FileChooserUtil;
import oliver.logic.LogicalBranchingInterface;
import oliver.map.enums.HmEnum;
import oliver.ui.HmInternalFrame;
import oliver.ui.components.TryWithErrorDialog;
import oliver.ui.logicdialog.HmColorMappingDialog;
import oliver.ui.logicdialog.PaletteEditorDialogUi;
import oliver.ui.workspace.HmWorkspace;

/** This class encapsulates the "Map Colors" sub menu of the heatmap editor.
  */
class HmeColorMenu extends HmeMenu {
    HmeColorMenu(HeatmapEditorUi hmeui, HmWorkspace workspace) {
        super("Map Colors", hmeui, workspace);

        // add a colormap preset selector
        add(new JMenu("Presets") {{
            // Each built-in preset becomes one menu item; the enum's declaration order sets the
            // menu order.
            for (Preset preset : Preset.values()) {
                add(menuItem(preset.getPrettyName(), () -> applyPreset(preset)));
            }
            add(new JMenu("Fiji / ImageJ Luts") {{
                // If the Fiji tables cannot be read, an error dialog is shown and the submenu is
                // left with whatever items were added before the failure, which may be none.
                TryWithErrorDialog.tryWithErrorDialog(() -> {
                    Map<String, HmColorMapping> fijiPresets = ColorMappingFromFiji.getBuiltInFijiLuts();
                    List<String> orderedNames = new ArrayList<>(fijiPresets.keySet());
                    // The map's key order is not relied on; names are sorted so the submenu lists
                    // them alphabetically.
                    orderedNames.sort(String::compareTo);

                    for (String lutName : orderedNames) {
                        // The ".lut" suffix is stripped only from the label, while the lookup
                        // still uses the full key.
                        add(menuItem(lutName.replace(".lut", ""), () -> applyPreset(fijiPresets.get(lutName))));
                    }
                }, hmeui, "Warning");
            }});
        }});

        // add a color legend editor
        add(menuItem("Edit Color Mapping", () -> launchColorLegendEditor()));

        // add a color pallette editor
        add(menuItem("Edit Color Pallette", () -> launchPaletteEditor()));

        // add a button to load in a paraview preset or Fiji LUT
        add(menuItem("Load Preset...", () -> promptToLoadPreset()));

        // add a day break color editor, if there are multiple days in the heatmap
        if (heatmap.getDayIndices().size() > 1) {
            // The item is added only when the heatmap has more than one day index, so with a
            // single day there is no divider colour to edit.
            add(menuItem("Edit Day-Divider Colors", () -> launchDayBreakColorEditor()));
        }
    }

    /**
     * Built-in colour schemes; each pairs a value-to-colour mapping over -1..1 with a day-break
     * line colour that contrasts with it.
     */
    private enum Preset implements HmEnum {
        Five_Colors(buildMapping(Color.BLUE, Color.GREEN, Color.BLACK, Color.ORANGE, Color.RED), Color.WHITE),
        Red_White_and_Blue(buildMapping(Color.BLUE, Color.WHITE, Color.RED), Color.BLACK);

        private final HmColorMapping mapping;
        private final Color dayBreakColor;

        Preset(HmColorMapping mapping, Color dayBreakColor) {
            this.mapping = mapping;
            this.dayBreakColor = dayBreakColor;
        }
    }

    /**
     * Builds a three-stop mapping anchored at -1, 0 and 1, so values below zero blend from
     * lowColor toward zeroColor and values above blend toward hiColor.
     */
    private static HmColorMapping buildMapping(Color lowColor, Color zeroColor, Color hiColor) {
        HmColorMapping result = new HmColorMapping();
        result.addColor(-1d, lowColor);
        result.addColor( 0d, zeroColor);
        result.addColor( 1d,   hiColor);
        return result;
    }

    /**
     * Adds stops at -0.5 and 0.5 to the three-stop mapping, giving five stops at -1, -0.5, 0, 0.5
     * and 1.
     */
    private static HmColorMapping buildMapping(Color lowColor, Color medLowColor, Color zeroColor, Color medHiColor, Color hiColor) {
        HmColorMapping result = buildMapping(lowColor, zeroColor, hiColor);
        result.addColor(-.5d, medLowColor);
        result.addColor( .5d, medHiColor);
        return result;
    }

    /**
     * Applies both the mapping and the day-break colour, then repaints the editor so the change
     * shows at once.
     */
    private void applyPreset(Preset preset) {
        heatmap.setColorMap(preset.mapping, true);
        heatmap.dayBreakLineColor = preset.dayBreakColor;
        parent.doRepaint();
    }

    /**
     * Fiji tables carry no day-break colour, so the current one is kept.
     */
    private void applyPreset(HmColorMapping map) {
        heatmap.setColorMap(map, true);  // TODO: allow opting to replace the existing mapping?
        parent.doRepaint();
    }

    /** Pull up a file chooser, so the user can select a
      * paraview preset or Fiji LUT to load over top of this map editor.
      */
    private void promptToLoadPreset() {
        FileFilter[] filterOptions = {
            FileChooserUtil.ffParaviewPreset,
            FileChooserUtil.ffFijiLut
        };

        File f;
        // Cancelling the chooser ends the method quietly, with no dialog and no change.
        try { f = FileChooserUtil.browseToLoadSingleFile(filterOptions); }
        catch (LogicalBranchingInterface.UserCanceledException ex) { return; }

        TryWithErrorDialog.tryWithErrorDialog(() -> {
            HmColorMapping colorMap;
            // The stream is closed when the block ends, whether loading succeeds or throws; a
            // failure shows the dialog and leaves the colour map unchanged.
            try (FileInputStream fis = new FileInputStream(f)) {
                // if the file ends in .lut, load with the Fiji-style loader, otherwise assume Paraview xml Preset
                if (f.getName().toLowerCase().endsWith(".lut")) {
                    colorMap = ColorMappingFromFiji.loadFromFijiLut(fis);
                } else {
                    colorMap = ColorUtil.loadFromParaviewPreset(fis);
                }
            }
            // Unlike the presets, this call passes false as the second argument.
            heatmap.setColorMap(colorMap, false);
            parent.doRepaint();
            repaint();
        }, this, MessageFormat.format("Unable to load from file \"{0}\"", f.getName()));
    }

    /** Launches a <code>{@link HmColorMappingDialog}</code>, on top of the workspace.
      */
    private void launchColorLegendEditor() {
        HmInternalFrame cme = new HmColorMappingDialog(
                heatmap.getColorMapping(),
                ("Color Editor - " + parent.getTitle()),
                parent, workspace);
        // Opens the dialog just to the right of this menu, level with its top.
        cme.setLocation(getX() + getWidth(), getY());
        workspace.add(cme);  // TODO: check visibility / usability
    }

    /** Launches a <code>{@link oliver.ui.logicdialog.PaletteEditorDialogUi}</code>.
      */
    private void launchPaletteEditor() {
        PaletteEditorDialogUi cme = heatmap.getColorMapping().getPaletteEditor(workspace);
        cme.setTitle("Color Editor - " + parent.getTitle());
        workspace.add(cme);  // TODO: check visibility / usability
    }

    /** Launches a <code>{@link oliver.ui.logicdialog.PaletteEditorDialogUi}</code>,
      * that lets the user edit the color of dividers between days.  When the palette
      * changes, the heatmap's day break color is updated and the rendered image invalidated.
      */
    private void launchDayBreakColorEditor() {
        // A mutable one-element list is used because the palette editor works on a list; the
        // listener reads element 0 back.
        List<Color> paletteColors = new ArrayList<>(Arrays.asList(heatmap.dayBreakLineColor));
        PaletteEditorDialogUi result =
                new PaletteEditorDialogUi(workspace, paletteColors, null, false);
        result.addChangeListener(() -> {
            heatmap.dayBreakLineColor = paletteColors.get(0);
            // Clearing the cached grid image forces the next paint to redraw with the new divider
            // colour.
            heatmap.preRendereredGridImage = null;  //invalidate rendered image
            parent.doRepaint();
        });
        workspace.add(result);
    }
}
