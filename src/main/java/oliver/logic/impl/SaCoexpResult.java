/*
 * Holds the outputs of a run over several boolean result heatmaps and draws them. For each
 * treatment it keeps one gravity color and one gravity series per map, plus combined series. The
 * constructor precomputes per-treatment y maxima so that all panels of one treatment share a
 * vertical scale. drawPanel draws one map/treatment cell and drawCombinedPanel draws the combined
 * cell for a treatment. getImageExporter lays every cell out in a grid, with one column per map
 * plus a final combined column and one row per treatment, inside a white margin.
 */
package oliver.logic.impl;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oliver.logic.Logic;
import oliver.map.Heatmap;

public class SaCoexpResult extends Logic {
    /**
     * Gap in pixels between neighbouring grid cells in exported images.
     */
    public int exportPadding = 10;
    /**
     * Border in pixels on each side of the exported grid; it is subtracted twice from both the
     * image width and the image height.
     */
    public int exportMargin = 20;
    /**
     * Height of the title band above each plot; the plots are drawn below it after a translate by
     * this amount.
     */
    public int textSpace = 13;
    public boolean exportLaunch = false;

    /**
     * Index i in this list, in allGravityColors and in each per-treatment series list all refer to
     * the same map.
     */
    public final List<Heatmap> allBoolResultMaps;
    public final List<Color> allGravityColors;
    public final Map<String, List<double[]>> allGravitySeriesByTreatment;
    public final Map<String, List<double[]>> allCumulativeSeriesByTreatment;
    /**
     * For each treatment, a 2D series whose first row sets the shared gravity maximum; the whole
     * array is passed to SaResult.drawCombinedColumnBasedYSeries.
     */
    public final Map<String, double[][]> combinedGravitySeriesByTreatment;
    public final Map<String, double[]> combinedCumulativeSeriesByTreatment;
    public final Color[] combinedGravityColors;
    public final SaResult.CombinedColorScheme combinedColorScheme;

    /**
     * When true, cumulative series are drawn with the overload that takes no maximum; when false
     * they use cumulativePlotMaxYByTreatment.
     */
    public final boolean scaleCumulatives;
    /**
     * Filled once in the constructor; a treatment missing from these maps is drawn with -1 as its
     * maximum.
     */
    public final Map<String, Double> gravityPlotMaxYByTreatment = new HashMap<String, Double>();
    public final Map<String, Double> cumulativePlotMaxYByTreatment = new HashMap<String, Double>();

    
    private final Dimension defaultExportSize;
    public final String title;
    
    /**
     * The given collections are stored by reference, so later changes the caller makes to them
     * show up in drawing.
     */
    public SaCoexpResult(String title,
        List<Heatmap> allBoolResultMaps,
        List<Color> allGravityColors,
        Map<String, List<double[]>> allGravitySeriesByTreatment,
        Map<String, List<double[]>> allCumulativeSeriesByTreatment,
        Map<String, double[][]> combinedGravitySeriesByTreatment,
        Map<String, double[]> combinedCumulativeSeriesByTreatment,
        Color[] combinedGravityColors,
        SaResult.CombinedColorScheme combinedColorScheme,
        boolean stretchCumulatives)
    {
        this.title = title;
        this.allBoolResultMaps = allBoolResultMaps;
        this.allGravityColors = allGravityColors;
        this.allGravitySeriesByTreatment = allGravitySeriesByTreatment;
        this.allCumulativeSeriesByTreatment = allCumulativeSeriesByTreatment;
        this.combinedGravitySeriesByTreatment = combinedGravitySeriesByTreatment;
        this.combinedCumulativeSeriesByTreatment = combinedCumulativeSeriesByTreatment;
        this.combinedGravityColors = combinedGravityColors;
        this.combinedColorScheme = combinedColorScheme;
        this.scaleCumulatives = stretchCumulatives;

        for (String treatment : combinedGravitySeriesByTreatment.keySet()) {
            // Starts below every finite value so the first element always replaces it; an empty
            // first row leaves -Double.MAX_VALUE as the maximum.
            double maxY = -Double.MAX_VALUE;
            for (double d : combinedGravitySeriesByTreatment.get(treatment)[0])
                if (d > maxY)
                    maxY = d;
            gravityPlotMaxYByTreatment.put(treatment, maxY);
        }
        for (String treatment : combinedCumulativeSeriesByTreatment.keySet()) {
            double[] series = combinedCumulativeSeriesByTreatment.get(treatment);
            // The last element is taken as the maximum without scanning, so each cumulative series
            // must have at least one element.
            cumulativePlotMaxYByTreatment.put(treatment, series[series.length - 1]);
        }
        // One 200-pixel column per map plus one for the combined panel; three maps give 800 by
        // 600.
        defaultExportSize = new Dimension((allBoolResultMaps.size() + 1) * 200, 600);
    }

    /**
     * Looks up the map, color and series for mapIndex and treatment, then delegates. The
     * cumulative series is passed as null when the treatment has none or its list is shorter than
     * mapIndex + 1. A treatment without a precomputed maximum passes -1.
     */
    public void drawPanel(Graphics gfx, int width, int height, Color bgColor, int mapIndex, String treatment)
    {
        Heatmap boolResultMap = allBoolResultMaps.get(mapIndex);
        Color gravityColor = allGravityColors.get(mapIndex);
        double[] gravitySeries = allGravitySeriesByTreatment.get(treatment).get(mapIndex);
        double[] cumulativeSeries = ( 
            allCumulativeSeriesByTreatment.containsKey(treatment) &&
            mapIndex < allCumulativeSeriesByTreatment.get(treatment).size() ?
            allCumulativeSeriesByTreatment.get(treatment).get(mapIndex) :
            null );

        double gravityPlotMaxY = gravityPlotMaxYByTreatment.containsKey(treatment) ?
            gravityPlotMaxYByTreatment.get(treatment) :
            -1;
        double cumulativePlotMaxY = cumulativePlotMaxYByTreatment.containsKey(treatment) ?
            cumulativePlotMaxYByTreatment.get(treatment) :
            -1;

        drawPanel(gfx, width, height, bgColor, treatment, boolResultMap, gravityColor, gravitySeries, gravityPlotMaxY, cumulativeSeries, cumulativePlotMaxY);
    }

    /**
     * Draws the title, then shifts the origin down by textSpace so the plots fill the remaining
     * height on a black background. The gravity series is drawn first and the white cumulative
     * series over it. The top 5 pixels of the plot area are then painted in bgColor. The final
     * translate restores the caller's origin, which the export grid relies on when it positions
     * the next cell.
     */
    private void drawPanel(Graphics gfx, int width, int height, Color bgColor, String treatment, Heatmap boolResultMap, Color gravityColor, double[] gravitySeries, double gravityPlotMaxY, double[] cumulativeSeries, double cumulativePlotMaxY)
    {
        gfx.setColor(Color.BLACK);
        gfx.drawString(treatment + " - " + boolResultMap.getTitle(), 5, textSpace);
        gfx.translate(0, textSpace);
        // The color is still black from the title, so this fills the plot background black.
        gfx.fillRect(0,0, width, height - textSpace);
        SaResult.drawColumnBasedYSeries((Graphics2D) gfx, width, height - textSpace, boolResultMap, gravitySeries, gravityPlotMaxY, gravityColor, true);
        if (scaleCumulatives)
            SaResult.drawColumnBasedYSeries((Graphics2D) gfx, width, height - textSpace, boolResultMap, cumulativeSeries, Color.WHITE, false);
        else
            SaResult.drawColumnBasedYSeries((Graphics2D) gfx, width, height - textSpace, boolResultMap, cumulativeSeries, cumulativePlotMaxY, Color.WHITE, false);
        gfx.setColor(bgColor);
        gfx.fillRect(0,0, width, 5);
        gfx.translate(0, -textSpace);        
    }

    /**
     * Uses the same maxima lookup as drawPanel, with -1 for treatments that have no entry.
     */
    public void drawCombinedPanel(Graphics gfx, int width, int height, Color bgCol, String treatment)
    {
        double gravityPlotMaxY = gravityPlotMaxYByTreatment.containsKey(treatment) ?
            gravityPlotMaxYByTreatment.get(treatment) :
            -1;
        double cumulativePlotMaxY = cumulativePlotMaxYByTreatment.containsKey(treatment) ?
            cumulativePlotMaxYByTreatment.get(treatment) :
            -1;

        drawCombinedPanel(gfx, width, height, bgCol, treatment, gravityPlotMaxY, cumulativePlotMaxY);
    }
    /**
     * Mirrors the single-map panel, but the first boolean map supplies the layout for the combined
     * series, so at least one map is required. The combined gravity series is colored with
     * combinedGravityColors under combinedColorScheme.
     */
    private void drawCombinedPanel(Graphics gfx, int width, int height, Color bgColor, String treatment, double gravityPlotMaxY, double cumulativePlotMaxY) {
        gfx.setColor(Color.BLACK);
        gfx.drawString(treatment + " - combined", 5, textSpace);
        gfx.translate(0, textSpace);
        gfx.setColor(Color.BLACK);
        gfx.fillRect(0, 0, width, height - textSpace);

        SaResult.drawCombinedColumnBasedYSeries((Graphics2D) gfx,
            width, height - textSpace,
            allBoolResultMaps.get(0),
            combinedGravitySeriesByTreatment.get(treatment),
            gravityPlotMaxY,
            combinedGravityColors,
            combinedColorScheme);
        
        if (scaleCumulatives)
            SaResult.drawColumnBasedYSeries((Graphics2D)gfx, width, height - textSpace, allBoolResultMaps.get(0), combinedCumulativeSeriesByTreatment.get(treatment), Color.WHITE, false);
        else
            SaResult.drawColumnBasedYSeries((Graphics2D)gfx, width, height - textSpace, allBoolResultMaps.get(0), combinedCumulativeSeriesByTreatment.get(treatment), cumulativePlotMaxY, Color.WHITE, false);
        gfx.setColor(bgColor);
        gfx.fillRect(0,0, width, 5);
        gfx.translate(0, -textSpace);
    }
    /**
     * The export size defaults to defaultExportSize. The drawing callback matches PNG, JPG and PDF
     * regardless of case and throws an Error for any other format.
     */
    public ImageExporter getImageExporter()
    {
        return new ImageExporter(defaultExportSize) {
            @Override
            public void drawImageForExport(Graphics gfx, int width, int height, String exportFormat) {
                switch(exportFormat.toUpperCase()) {
                    case "PNG":
                    case "JPG":
                        // Raster formats get a full white background first, and the grid is then
                        // drawn inset by exportMargin; an 800 by 600 image leaves a 760 by 560
                        // grid area.
                        gfx.setColor(Color.WHITE);
                        gfx.fillRect(0, 0, width, height);
                        gfx.translate(exportMargin, exportMargin);
                        renderResultsForExport(gfx, width - exportMargin*2, height - exportMargin*2);

                        break;
                    // PDF skips the full background fill. After drawing and restoring the origin,
                    // it paints a white band exportMargin + 1 pixels tall across the bottom.
                    case "PDF":
                        gfx.translate(exportMargin, exportMargin);
                        renderResultsForExport(gfx, width - exportMargin*2, height - exportMargin*2);
                        gfx.translate(-exportMargin, -exportMargin);
                        gfx.setColor(Color.WHITE);
                        gfx.fillRect(0, height - exportMargin - 1, width, exportMargin + 1);
                        break;
                    default:
                        throw new Error(MessageFormat.format("unrecognized export type \"{0}\"", exportFormat));
                }
            }
        };
    }

    /**
     * Lays out a grid of numCols = maps + 1 columns and numRows = treatments rows, with
     * exportPadding between cells. Example: width 760, three maps and padding 10 give colWidth
     * (760 - 30) / 4 = 182.5, so after truncation the columns start at 0, 192, 385 and 577, each
     * 182 wide. Height 560 with two treatments gives rows 275 high, starting at 0 and 285.
     */
    private void renderResultsForExport(Graphics gfx, int width, int height) {
        gfx.setColor(Color.WHITE);
        gfx.fillRect(0, 0, width, height);

        // Row order follows the key iteration of allGravitySeriesByTreatment. The same list is
        // reused for the combined column, so its rows line up with the map columns.
        List<String> treatments = new ArrayList<String>(allGravitySeriesByTreatment.keySet());

        int numCols = allBoolResultMaps.size() + 1;
        int numRows = treatments.size();
        int spacing = exportPadding;
        double colWidth = (width - spacing*(numCols - 1)) / (double)numCols;
        double rowHeight = (height - spacing*(numRows - 1)) / (double)numRows;

        for (int colIndex = 0; colIndex < allBoolResultMaps.size(); colIndex++) {

            Heatmap boolResultMap = allBoolResultMaps.get(colIndex);
            Color gravityColor = allGravityColors.get(colIndex);

            for (int rowIndex = 0; rowIndex < treatments.size(); rowIndex++) {
                String treatment = treatments.get(rowIndex);
                double[] gravitySeries = allGravitySeriesByTreatment.get(treatment).get(colIndex);
                // Applies the same rules as the public drawPanel: null when the series is absent
                // and -1 when no maximum exists.
                double[] cumulativeSeries = ( 
                    allCumulativeSeriesByTreatment.containsKey(treatment) &&
                    colIndex < allCumulativeSeriesByTreatment.get(treatment).size() ?
                    allCumulativeSeriesByTreatment.get(treatment).get(colIndex) :
                    null );

                double gravityPlotMaxY = gravityPlotMaxYByTreatment.containsKey(treatment) ?
                    gravityPlotMaxYByTreatment.get(treatment) :
                    -1;
                double cumulativePlotMaxY = cumulativePlotMaxYByTreatment.containsKey(treatment) ?
                    cumulativePlotMaxYByTreatment.get(treatment) :
                    -1;

                // Positions come from the unrounded cell size and are truncated only at the end,
                // so rounding does not accumulate across cells.
                int px = (int)((colWidth + spacing) * colIndex);
                int py = (int)((rowHeight + spacing) * rowIndex);
                int pw = (int)colWidth;
                int ph = (int)rowHeight;

                // Each cell is drawn at the origin after a translate that is undone right
                // afterwards, so every cell is placed relative to the grid's top-left corner.
                gfx.translate(px, py);
                drawPanel(gfx,
                    pw, ph,
                    Color.WHITE,
                    treatment, 
                    boolResultMap, 
                    gravityColor, 
                    gravitySeries, gravityPlotMaxY, 
                    cumulativeSeries, cumulativePlotMaxY );
                
                gfx.translate(-px, -py);
            }
        }
        int numTreatments = treatments.size();
        for (int treatmentIndex = 0; treatmentIndex < numTreatments; treatmentIndex++) {
            String treatment = treatments.get(treatmentIndex);

            double gravityPlotMaxY = gravityPlotMaxYByTreatment.containsKey(treatment) ?
                gravityPlotMaxYByTreatment.get(treatment) :
                -1;
            double cumulativePlotMaxY = cumulativePlotMaxYByTreatment.containsKey(treatment) ?
                cumulativePlotMaxYByTreatment.get(treatment) :
                -1;

            // The combined panels occupy the last column, index numCols - 1.
            int px = (int)((colWidth + spacing) * (numCols- 1));
            int py = (int)((rowHeight + spacing) * treatmentIndex);
            int pw = (int)colWidth;
            int ph = (int)rowHeight;

            gfx.translate(px, py);

            drawCombinedPanel(gfx,
                pw, ph,
                Color.WHITE,
                treatment,
                gravityPlotMaxY,
                cumulativePlotMaxY
            );

            gfx.translate(-px, -py);
        }
    }

}
