/*
 * Draws translucent bands over the workspace that link the rows selected in one heatmap to
 * matching rows in each neighboring pair of heatmaps. Resize, move, show, hide, focus and
 * selection events on every tracked heatmap call update(). update() picks the source heatmap,
 * rebuilds every band through computeAllDrawShapes, computeBands and buildBand, then repaints. The
 * style settings are static fields shared by all instances, and the lazily built settings frame
 * edits them before asking the workspace to refresh its overlays. Mouse moves mark hovered bands
 * and set the tooltip, clicks collect band labels that draw() lists under the bands, and a double
 * click opens a GeneIdentifier on the collected rows.
 */
package oliver.overlay;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import oliver.map.AveragedHeatmap;
import oliver.map.HeatmapRow;
import oliver.ui.HmInternalFrame;
import oliver.ui.mapeditor.HeatmapEditorUi;
import oliver.ui.workspace.HmWorkspace;
import oliver.util.GeneIdentifier;

/**
 * The core object used to map correlations between rows from different heatmaps.
 */
public class LinkBandSet extends OverlayElement {

    /**
     * These static settings are shared by every LinkBandSet and are written only by the settings
     * frame's controls, each of which then calls updateOverlays so bands are rebuilt with the new
     * value.
     */
    private static GeneIdentifier.Header matchScheme = GeneIdentifier.Header.RowLabel;
    private static BandShape bandShape = BandShape.Curvy;
    /**
     * Number of interpolated points per curved edge, changed in steps of 10 and never below 10;
     * Straight bands ignore it.
     */
    private static int numCurvePoints = 100;
    /**
     * Multiplier on row height: buildBand makes each band end height * curveThickness tall, so row
     * height 10 with thickness 2 gives a 20-pixel end.
     */
    private static int curveThickness = 1;
    /**
     * Percent from 5 to 100 in steps of 5, turned into an alpha as opacity * 255 / 100, so 50
     * gives 127.
     */
    private static int opacity = 50;
    private static ColorMode colorMode = ColorMode.DEFAULT;

    /**
     * Curvy and Wavy produce the same cosine edges in buildBand; they differ only in computeBands,
     * where Curvy draws one direct band when each side has exactly one match.
     */
    private enum BandShape { Curvy, Wavy, Straight }

    private enum ColorMode {
        DEFAULT("All bands will have the same color"),
        GRADIENT_STARTING("Bands will be color-coded by row, where starting-adjacent rows have similar colors"),
        BY_MAP("Bands will be color-coded by heatmap")
        ;
        final String tooltip;
        ColorMode(String tooltip) {
            this.tooltip = tooltip;
        }

        /**
         * Splits the constant name on underscores and capitalizes each part, so GRADIENT_STARTING
         * becomes "Gradient Starting " with a trailing space.
         */
        public String toString() {
            String result = "";
            for (String parts : super.toString().split("_"))
                result += parts.substring(0, 1).toUpperCase() + parts.substring(1).toLowerCase() + " ";
            return result;
        }

        /**
         * Builds an HTML table with one row per mode, and the settings frame uses it as the
         * tooltip of the Color Mode label.
         */
        static String getFullToolTip() {
            StringBuilder sb = new StringBuilder();
            sb.append("<html>Effects the color of individual bands<table>");
            for (ColorMode cm : values())
                sb.append("<tr><td><b>").append(cm.toString()).append(":</b></td><td>")
                .append(cm.tooltip).append("</td></tr>");
            sb.append("</table></html>");
            return sb.toString();
        }
    }

    /**
     * Built on the first call and reused afterwards, so later calls get the frame whose listeners
     * hold the parent passed the first time.
     */
    private static HmInternalFrame settingsDialog = null;
    public static HmInternalFrame getSettingsDialog(HmWorkspace parent) {
        if (settingsDialog == null)
            settingsDialog = buildSettingsDialog(parent);
        return settingsDialog;
    }
    private static HmInternalFrame buildSettingsDialog(HmWorkspace parent) {
        ButtonGroup styleGroup = new ButtonGroup();
        for (BandShape shape : BandShape.values()) {
            JRadioButton rbShape = new JRadioButton(shape.name(), bandShape == shape);
            rbShape.addActionListener(e -> {
                bandShape = shape;
                parent.updateOverlays();
            });
            styleGroup.add(rbShape);
        }

        ButtonGroup colorGroup = new ButtonGroup();
        for (ColorMode cm : ColorMode.values()) {
            JRadioButton jrb = new JRadioButton(cm.toString(), colorMode == cm);
            jrb.addActionListener(e -> {
                colorMode = cm;
                parent.updateOverlays();
            });
            jrb.setToolTipText(cm.tooltip);
            colorGroup.add(jrb);
        }

        // The value fields are read-only, so only the arrow buttons change these settings, which
        // keeps each one inside its clamped range.
        JTextField curvePointField = new JTextField("" + numCurvePoints);
        curvePointField.setEditable(false);
        JButton curvePointIncButton = new JButton("↑");
        curvePointIncButton.addActionListener(e -> {
            numCurvePoints += 10;
            curvePointField.setText("" + numCurvePoints);
            parent.updateOverlays();
        });
        JButton curvePointDecButton = new JButton("↓");
        curvePointDecButton.addActionListener(e -> {
            numCurvePoints = Math.max(10, numCurvePoints - 10);
            curvePointField.setText("" + numCurvePoints);
            parent.updateOverlays();
        });

        JTextField curveThickField = new JTextField("" + curveThickness);
        curveThickField.setEditable(false);
        JButton curveThickIncButton = new JButton("↑");
        curveThickIncButton.addActionListener(e -> {
            curveThickness++;
            curveThickField.setText("" + curveThickness);
            parent.updateOverlays();
        });
        JButton curveThickDecButton = new JButton("↓");
        curveThickDecButton.addActionListener(e -> {
            // Thickness has a floor of 1 but no upper limit.
            curveThickness = Math.max(1, curveThickness - 1);
            curveThickField.setText("" + curveThickness);
            parent.updateOverlays();
        });

        JTextField transField = new JTextField("" + opacity);
        transField.setEditable(false);
        JButton transIncButton = new JButton("↑");
        transIncButton.addActionListener(e -> {
            opacity = Math.min(100, opacity + 5);
            transField.setText("" + opacity);
            parent.updateOverlays();
        });
        JButton transDecButton = new JButton("↓");
        transDecButton.addActionListener(e -> {
            opacity = Math.max(5, opacity - 5);
            transField.setText("" + opacity);
            parent.updateOverlays();
        });

        JComboBox cbMatchScheme = new JComboBox(GeneIdentifier.Header.values());
        cbMatchScheme.setSelectedItem(matchScheme);
        cbMatchScheme.addActionListener(e -> {
            matchScheme = (GeneIdentifier.Header)cbMatchScheme.getSelectedItem();
            parent.updateOverlays();
        });

        // Each spec starts with its label string, followed by components or a ButtonGroup whose
        // buttons are laid out in a row; the row index is also used to pick the label's tooltip
        // from rowTooltips, so the two arrays must stay in the same order.
        Object[][] layoutSpecs = {
                new Object[] { "Match Rows By", cbMatchScheme },
                new Object[] { "Style", styleGroup },
                new Object[] { "Vertices", curvePointField, curvePointIncButton, curvePointDecButton },
                new Object[] { "Thickness", curveThickField, curveThickIncButton, curveThickDecButton },
                new Object[] { "Color Mode", colorGroup },
                new Object[] { "Opacity", transField, transIncButton, transDecButton }
        };

        String[] rowTooltips = {
                "Every selected row is expected to have at most one match in every other heatmap, based on the selected option",
                "Curvy style looks prettier, but uses more memory",
                "Dictates the level of drawing detail, not applicable when \"straight\" is selected above",
                "By default, band thickness is equal to row thickness. Setting thickness to \"2\" will cause bands to be twice as thick as their corresponding rows",
                ColorMode.getFullToolTip(),
                "Changes the percentage of opacity for each individual band. Opacities will \"stack\" where bands overlap"
        };

        // In the two-column grid, the label fills the first cell of each spec and a horizontal box
        // panel fills the second; after the first object, rowPanel switches to that box so the
        // remaining controls go into it, each followed by a 5-pixel strut.
        JPanel cp = new JPanel();
        cp.setLayout(new GridLayout(0, 2));
        for (int specIndex = 0; specIndex < layoutSpecs.length; specIndex++) {
            JPanel rowPanel = cp;
            boolean first = true;

            List<Object> rowList = Arrays.asList(layoutSpecs[specIndex]);
            for (int rowIndex = 0; rowIndex < rowList.size(); rowIndex++) {
                Object obj = rowList.get(rowIndex);
                if (obj instanceof String) {
                    JLabel jl = new JLabel((String)obj);
                    jl.setToolTipText(rowTooltips[specIndex]);
                    rowPanel.add(jl);
                } else if (obj instanceof ButtonGroup) {
                    for (AbstractButton ab : Collections.list(((ButtonGroup)obj).getElements()))
                        rowPanel.add(ab);
                } else if (obj instanceof Component) {
                    rowPanel.add((Component)obj);
                } else
                    throw new Error(MessageFormat.format(
                            "Could not recognize specification object with class \"{0}\"", obj.getClass()));
                if (first) {
                    first = false;
                    JPanel rp = new JPanel();
                    rp.setLayout(new BoxLayout(rp, BoxLayout.X_AXIS));
                    cp.add(rp);
                    rowPanel = rp;
                }
                rowPanel.add(Box.createHorizontalStrut(5));
            }
        }

        HmInternalFrame result = new HmInternalFrame(parent, "Overlay Band Settings",
                false, true, false, false);
        result.setContentPane(cp);
        result.pack();
        return result;
    }

    /**
     * A private copy that grows as heatmaps are added to the workspace and is re-sorted by x on
     * every update.
     */
    private final List<HeatmapEditorUi> hmList;
    /**
     * Cleared and refilled on every update, so hover flags last only until the next rebuild.
     */
    private final List<Band> allBands = new ArrayList<>();
    /**
     * Union of the bounds of all non-iconified heatmaps, used by draw() to place the
     * selected-label box just below them.
     */
    private Rectangle bandBounds = null;
    /**
     * Keeps the selection source when no heatmap has focus, so bands still follow the heatmap that
     * last did.
     */
    private HeatmapEditorUi selectorHeatmapFromLastUpdate = null;

    /**
     * Kept in click order for the label box, with no duplicates, and paired by key with
     * selectedRows.
     */
    private final List<String> selectedLabels = new ArrayList<>();
    /** the rows behind each picked label, as its band had them when it was picked */
    private final Map<String, List<HeatmapRow>> selectedRows = new HashMap<>();

    /**
     * One filled polygon, together with its tooltip and selection key (value) and the rows behind
     * it.
     */
    private class Band {
        boolean hovered = false;
        Polygon drawShape;
        /**
         * Takes the opacity current when the band is built; buildBand may replace the color and
         * then scales its alpha by match strength.
         */
        Color color = new Color(100, 100, 255, LinkBandSet.opacity * 255 / 100);
        String value;
        /** the selected rows, or an averaged row's originals, whose match values make up value */
        List<HeatmapRow> rows;
        Band(Polygon shape, String value, List<HeatmapRow> rows) {
            this.drawShape = shape;
            this.value = value;
            this.rows = rows;
        }
    }

    public LinkBandSet(HmWorkspace parent, List<HeatmapEditorUi> hmList) {
        super(parent);
        this.hmList = new ArrayList<>(hmList);

        // The same listener instances are attached to every heatmap, and any event on any of them
        // rebuilds all bands.
        ComponentListener cl = new ComponentListener() {
            @Override public void componentResized(ComponentEvent componentEvent) { update(); }
            @Override public void componentMoved(ComponentEvent componentEvent) { update(); }
            @Override public void componentShown(ComponentEvent componentEvent) { update(); }
            @Override public void componentHidden(ComponentEvent componentEvent) { update(); }
        };
        FocusListener fl = new FocusListener() {
            @Override public void focusGained(FocusEvent focusEvent) { update(); }
            @Override public void focusLost(FocusEvent focusEvent) { update(); }
        };
        for (HeatmapEditorUi hm : hmList) {
            hm.addComponentListener(cl);
            hm.addFocusListener(fl);
            hm.addSelectionListener(() -> update());
        }
        // Heatmaps opened later are tracked only if they are HeatmapEditorUi frames, and they get
        // the same listeners as the initial ones.
        parent.addInternalFrameAdditionListener(frame -> {
            if (HeatmapEditorUi.class.isAssignableFrom(frame.getClass())) {
                HeatmapEditorUi hm = (HeatmapEditorUi)frame;
                this.hmList.add(hm);
                hm.addComponentListener(cl);
                hm.addFocusListener(fl);
                hm.addSelectionListener(() -> update());
            }
        });

        // Builds the bands straight away; this needs at least one heatmap in the list, because
        // with none and no earlier selector, update() calls hmList.get(0).
        update();
    }

    public void update() {
        allBands.clear();

        // Sorting by x gives BY_MAP colors a left-to-right order.
        hmList.sort((hma, hmb) -> hma.getX() - hmb.getX());

        // The focused heatmap takes priority; failing that, the last update's selector is kept,
        // and the first heatmap in x order is used only when neither exists.
        HeatmapEditorUi selector = selectorHeatmapFromLastUpdate;
        for (HeatmapEditorUi hmeui : hmList)
            if (hmeui.hasFocus()) {
                selector = hmeui;
                break;
            }

        if (selector == null)
            selector = hmList.get(0); // no other options with no focused heatmap

        // Every adjacent pair uses this one heatmap's selection, so the bands in all pairs follow
        // the same selected rows.
        computeAllDrawShapes(hmList, selector.getSelectionRows());
        selectorHeatmapFromLastUpdate = selector;
        parent.repaint();
    }

    /**
     * Assigned by pair index and cycled, so a fifth pair reuses red.
     */
    private static final Color byMapColors[] = new Color[] { Color.RED, Color.BLUE, Color.GREEN, Color.ORANGE };

    /**
     * In x order, every non-iconified heatmap widens bandBounds, and each one with a left neighbor
     * forms one pair with it; the color index advances only for pairs, so the first pair is red
     * and the second blue.
     */
    private void computeAllDrawShapes(List<HeatmapEditorUi> mapList, List<HeatmapRow> selection) {
        bandBounds = null;

        int colorIndex = 0;
        Color byMapColor = null;

        for (HeatmapEditorUi right : mapList) {
            if (right.isIcon())
                continue;
            if (bandBounds == null)
                bandBounds = new Rectangle(right.getBounds());
            else
                bandBounds.add(right.getBounds());
            HeatmapEditorUi left = getLeftNeighbor(right);
            if (left == null)
                continue;
            if (colorMode == ColorMode.BY_MAP) {
                Color color = byMapColors[colorIndex++ % byMapColors.length];
                byMapColor = new Color(color.getRed(), color.getGreen(), color.getBlue(), opacity * 255 / 100);
            }
            computeBands(left, right, selection, byMapColor);
        }
    }

    /**
     * A heatmap is a left neighbor only if it ends at or before right's left edge; one that
     * overlaps right is skipped, as a narrower one after it in x order may still qualify.
     */
    private HeatmapEditorUi getLeftNeighbor(HeatmapEditorUi right) {
        int shortestDistance = Integer.MAX_VALUE;
        HeatmapEditorUi result = null;
        for (HeatmapEditorUi hm : hmList) {
            if (hm.isIcon())
                continue;
            // The gap between hm's right edge and right's left edge: hm at x 0 with width 200 and
            // right at x 250 give 50, and right itself gives minus its width, so it is skipped.
            int distance = right.getX() - hm.getX() - hm.getWidth();
            if (distance < 0)
                continue;
            if (distance < shortestDistance) {
                shortestDistance = distance;
                result = hm;
            }
        }
        return result;
    }

    /**
     * Keeps only rows with positive strength, keyed by their rectangle on the workspace; because
     * Rectangle compares by value, rows with identical rectangles end up as a single entry.
     */
    private Map<Rectangle, Double> getRowPositionsForMatches(double[] match, HeatmapEditorUi hmeui) {
        int len = match.length;
        Map<Rectangle, Double> result = new HashMap<>();
        for (int index = 0; index < len; index++)
            if (match[index] > 0)
                result.put(hmeui.getRowPositionOnWorkspace(index), match[index]);
        return result;
    }

    /**
     * A weight-averaged rectangle, truncated to int: y 100 at weight 1 and y 200 at weight 0.5
     * give (100 + 100) / 1.5 = 133; callers pass only non-empty maps, so totalWeight is positive.
     */
    private Rectangle getWeightedAverageRect(Map<Rectangle, Double> rects) {
        double[] totalRect = new double[4];
        double totalWeight = 0;
        for (Rectangle rect : rects.keySet()) {
            double weight = rects.get(rect);
            totalRect[0] += rect.x * weight;
            totalRect[1] += rect.y * weight;
            totalRect[2] += rect.width * weight;
            totalRect[3] += rect.height * weight;
            totalWeight += weight;
        }
        return new Rectangle(
                (int)(totalRect[0] / totalWeight),
                (int)(totalRect[1] / totalWeight),
                (int)(totalRect[2] / totalWeight),
                (int)(totalRect[3] / totalWeight));
    }

    /**
     * Returns a zero-width rectangle halfway across the gap, since buildBand joins the left end's
     * x + width to the right end's x: avgA at x 0 with width 200 and avgB at x 300 give a center x
     * of 250.
     */
    private Rectangle computeCenter(Map<Rectangle, Double> rectsA, Map<Rectangle, Double> rectsB) {
        if (rectsA.isEmpty() || rectsB.isEmpty())
            return null;
        Rectangle avgA = getWeightedAverageRect(rectsA);
        Rectangle avgB = getWeightedAverageRect(rectsB);
        return new Rectangle(
                (avgA.x + avgA.width + avgB.x) / 2,
                (avgA.y + avgB.y) / 2,
                0,
                (avgA.height + avgB.height) / 2
        );
    }

    /**
     * Scales the values so the largest becomes 1; an array whose maximum is 0 is left unchanged.
     */
    private void normalize(double[] arr) {
        double max = Arrays.stream(arr).max().orElse(0);
        if (max == 0)
            return;
        for (int index = 0; index < arr.length; index++)
            arr[index] /= max;
    }

    /**
     * For each selected row, an averaged row stands in for its originals, and their match values
     * under matchScheme are scored against both heatmaps using the same pair of arrays.
     */
    private void computeBands(HeatmapEditorUi leftA, HeatmapEditorUi rightB, List<HeatmapRow> selection, Color byMapColor) {
        for (int rowIndex = 0; rowIndex < selection.size(); rowIndex++) {
            List<HeatmapRow> averagedRowList = new ArrayList<>();
            HeatmapRow sel = selection.get(rowIndex);
            if (sel instanceof AveragedHeatmap.AveragedHeatmapRow)
                averagedRowList.addAll(((AveragedHeatmap.AveragedHeatmapRow)sel).originals);
            else
                averagedRowList.add(sel);
            List<String> valueList = new ArrayList<>();
            for (HeatmapRow hmr : averagedRowList)
                valueList.add(GeneIdentifier.lookupInfoSingle(hmr, matchScheme));

            double[] matchA = new double[leftA.getHeatmap().getRowCount()];
            double[] matchB = new double[rightB.getHeatmap().getRowCount()];
            for (String value : valueList) {
                leftA.getMatchStrengthByRowIndex(matchScheme, value, matchA);
                rightB.getMatchStrengthByRowIndex(matchScheme, value, matchB);
            }

            // After normalizing, the best match on each side has strength 1 and so draws at the
            // full band alpha in buildBand.
            normalize(matchA);
            normalize(matchB);

            Map<Rectangle, Double> rectsA = getRowPositionsForMatches(matchA, leftA);
            Map<Rectangle, Double> rectsB = getRowPositionsForMatches(matchB, rightB);

            Color bandColor = null;
            switch (colorMode) {
                case GRADIENT_STARTING:
                    // The color follows the row's position in the selection, so neighboring
                    // selected rows get similar colors.
                    bandColor = getGradientColor(rowIndex, selection.size());
                    break;
                case BY_MAP:
                    bandColor = byMapColor;
                    break;
                case DEFAULT:
                    break; // default color will be used
                default:
                    throw new Error(MessageFormat.format("unrecognized colorMode: \"{0}\"", colorMode.name()));
            }

            // With Curvy and exactly one match on each side, one direct band is drawn at strength
            // 1; otherwise bands fan out from each left match to a shared center and from the
            // center to each right match, each weighted by its strength, and a row with no match
            // on one side draws nothing.
            if (bandShape == BandShape.Curvy && rectsA.size() == 1 && rectsB.size() == 1) {
                Rectangle ra = rectsA.keySet().stream().findFirst().get();
                Rectangle rb = rectsB.keySet().stream().findFirst().get();
                allBands.add(buildBand(ra, rb, bandColor, valueList, averagedRowList, 1));
            } else {
                Rectangle center = computeCenter(rectsA, rectsB);
                if (center == null)
                    continue;
                for (Rectangle left : rectsA.keySet())
                    if (left != null)
                        allBands.add(buildBand(left, center, bandColor, valueList, averagedRowList, rectsA.get(left)));
                for (Rectangle right : rectsB.keySet())
                    if (right != null)
                        allBands.add(buildBand(center, right, bandColor, valueList, averagedRowList, rectsB.get(right)));
            }
        }
    }

    private Band buildBand(Rectangle ra, Rectangle rb, Color color, List<String> valueList, List<HeatmapRow> rows, double strength) {
        Polygon shape = new Polygon();

        // Half the band end height, at least 1: row height 10 with thickness 1 gives 5, and the
        // end spans y - 5 to y + 5.
        int oa = Math.max(1, ra.height * curveThickness / 2), ob = Math.max(1, rb.height * curveThickness / 2);
        switch (bandShape) {
            case Curvy:
            case Wavy:
                // Each call traces one edge, from the right heatmap's end to the left heatmap's
                // end, and these two calls give the top and bottom edges.
                addCurve(shape, ra.x + ra.width, ra.y - oa, rb.x, rb.y - ob);
                addCurve(shape, rb.x, rb.y + ob, ra.x + ra.width, ra.y + oa);
                break;
            case Straight:
                shape.addPoint(ra.x + ra.width, ra.y + -oa);
                shape.addPoint(ra.x + ra.width, ra.y + oa);
                shape.addPoint(rb.x, rb.y + ob);
                shape.addPoint(rb.x, rb.y - ob);
                break;
            default:
                throw new Error(MessageFormat.format("unrecognized band shape \"{0}\"", bandShape));
        }

        // value is the single match value, or a bracketed list such as "[A, B]" for averaged rows;
        // bands from the same selected row share it, so hovering or clicking treats them as one
        // label.
        Band band = new Band(shape, valueList.size() == 1
                ? valueList.get(0)
                : Arrays.toString(valueList.toArray()), rows);
        if (color != null)
            band.color = color;
        // With opacity 50 the alpha is 127, and strength 0.5 lowers it to 63.
        band.color = new Color(band.color.getRed(), band.color.getGreen(), band.color.getBlue(),
                (int)(band.color.getAlpha() * strength));
        return band;
    }

    private Color getGradientColor(int rowIndex, int rowCount) {
        // Red rises from 0 toward 255 while blue falls: with 4 rows the red values are 0, 63, 127
        // and 191. rowCount is never 0 here, because the loop that calls this runs only over a
        // non-empty selection.
        int hue = rowIndex * 255 / rowCount;
        return new Color(hue, 0, 255 - hue, opacity * 255 / 100);
    }

    /**
     * Adds the start point, numCurvePoints steps from start x toward end x, and the end point, so
     * 100 gives 102 points per edge. y follows half a cosine, moving from starty to endy and
     * staying flat near both ends.
     */
    private void addCurve(Polygon out, double endx, double endy, double startx, double starty) {
        out.addPoint((int)startx, (int)starty);
        for (int pointIndex = 0; pointIndex < numCurvePoints; pointIndex++) {
            double xpos = startx + (endx - startx) * pointIndex / numCurvePoints;
            double ypos = endy + (Math.cos((xpos - startx) / (endx - startx) * Math.PI) + 1) / 2 * (starty - endy);
            out.addPoint((int)xpos, (int)ypos);
        }
        out.addPoint((int)endx, (int)endy);
    }

    public void mouseMoved(int mouseX, int mouseY, boolean dragging) {
        if (allBands == null)
            return;

        // Each hovered band adds one HTML table row, and the tooltip is empty when nothing is
        // hovered.
        String tooltip = "";
        for (Band band : allBands) {
            band.hovered = band.drawShape.contains(mouseX, mouseY);
            if (band.hovered)
                tooltip += MessageFormat.format("<tr><td>{0}</td></tr>", band.value);
        }

        if (!tooltip.isEmpty())
            tooltip = MessageFormat.format("<html><table>{0}</table></html>", tooltip);
        parent.setToolTipText(tooltip);
        // Repaints so the hover highlight in draw() follows the pointer.
        parent.repaint();
    }

    /**
     * Adds each hovered band's label once, with its rows; labels are never removed here.
     */
    @Override
    public void mouseClicked() {
        for (Band band : allBands)
            if (band.hovered)
                if (!selectedLabels.contains(band.value)) {
                    selectedLabels.add(band.value);
                    // Stores the band's own row list, which computeBands builds fresh for every
                    // selected row, so later updates do not change what was stored.
                    selectedRows.put(band.value, band.rows);
                }
    }

    @Override
    public void mouseDoubleClicked() {
        // Opens the identifier only when the double click lands on a band, and passes the rows of
        // every label picked so far, not only those under the pointer.
        if (allBands.stream().anyMatch(band -> band.hovered)) {
            List<HeatmapRow> rowList = new ArrayList<HeatmapRow>();
            // A label is a row label only when rows are matched by it and the row is not averaged,
            // so the rows come from the picked bands.
            for (String label : selectedLabels)
                rowList.addAll(selectedRows.get(label));
            parent.add(new GeneIdentifier(rowList, parent));
        }
    }

    /**
     * Searches the heatmaps in their current x order and returns the first row with this label, or
     * throws an Error if no heatmap has one.
     */
    private HeatmapRow getHeatmapRowByLabel(String label) {
        for (HeatmapEditorUi hm : hmList) {
            HeatmapRow hmr = hm.getRowByLabel(label);
            if (hmr != null)
                return hmr;
        }
        throw new Error(MessageFormat.format("could not find heat map row with label \"{0}\"", label));
    }

    public void draw(Graphics gfx) {
        if (allBands == null)
            return;
        for (Band band : allBands) {
            // A selected label shows in opaque green, which outranks the yellow hover color, which
            // outranks the band's own color.
            gfx.setColor(
                    selectedLabels.contains(band.value) ? Color.GREEN :
                            band.hovered ? Color.YELLOW : band.color);
            gfx.fillPolygon(band.drawShape);
        }
        if (bandBounds != null && !selectedLabels.isEmpty()) {
            FontMetrics fm = gfx.getFontMetrics();
            int lineHeight = fm.getHeight();
            int lineSpacing = 2;
            int padding = 5;
            // The box is as wide as the widest label plus padding on both sides, and as tall as
            // the padding plus one line height and spacing per label: labels of width 40 and 60
            // with line height 15 give 70 by 44.
            int width = 0, height = padding * 2;
            for (String s : selectedLabels) {
                int tw = fm.stringWidth(s) + padding * 2;
                if (tw > width)
                    width = tw;
                height += lineHeight + lineSpacing;
            }
            int xpos = bandBounds.x + bandBounds.width / 2 - width / 2, ypos = bandBounds.y + bandBounds.height;
            gfx.setColor(Color.WHITE);
            gfx.fillRect(xpos, ypos, width, height);
            gfx.setColor(Color.BLACK);
            gfx.drawRect(xpos, ypos, width, height);
            // drawString takes a baseline, so adding lineHeight keeps the first line inside the
            // box.
            for (int labelIndex = 0; labelIndex < selectedLabels.size(); labelIndex++)
                gfx.drawString(selectedLabels.get(labelIndex),
                    xpos + padding, ypos + padding + lineHeight + labelIndex * (lineHeight + lineSpacing));
        }
    }
}
