package oliver.ui.mapeditor;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import oliver.color.ColorMapping;
import oliver.map.AveragedHeatmap;
import oliver.map.HeatmapRow;
import oliver.map.renderers.D2RowRenderer;
import oliver.ui.components.ImageToolTipJPanel;
import oliver.ui.workspace.HmWorkspace;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** This class encapsulates the rendering components added to the heatmap editor for rendering.
  * Includes the:
  *   map pane
  *   cursor pane
  *   selection preview image pane (of current selection and recommended insertion locations)
  *   color legend preview pane
  */
class HmeDisplays extends HmeHelper {
    private static final Logger logger = LoggerFactory.getLogger(HmeDisplays.class);
    /**
     * Width in pixels of the coloured outline drawn around each preview box.
     */
    private static final int previewBorderSize = 2;  // TODO: add option to make this a property of the widget class
    final static Color defaultBackgroundCol = Color.WHITE;  // TODO: make this less global
    final static int defaultCursorThickness = 2;

    boolean overlayCursorsOnMap = true;
    boolean overlayCursorsOnExtraColumns = true;
    Color selectionCol  = HeatmapEditorUi.defaultSelectionCol;
    Color insertionCol = HeatmapEditorUi.defaultInsertionCol;
    int cursorThickness = defaultCursorThickness;


    /* ************************** UI Components ************************** */
    final ImageToolTipJPanel mapPane = new ImageToolTipJPanel() {
        { this.setName("mapPane"); }
        @Override
        public void paint(Graphics gfx) {
            final int width = this.getWidth();
            final int height = this.getHeight();

            // render the map (with the 2D row renderer if there is a d2 map)
            if (parent.d2Map == null) {
                // 50 is the pixel height given to each visible extra row, matching the offsets
                // used by the cursor overlays.
                heatmap.drawGridImage(gfx, width, height, HeatmapEditorUi.extraRowHeight);
            } else {
                heatmap.drawGridImage(gfx, width, height,
                        new D2RowRenderer(heatmap.getTimeLabels(), heatmap.getDayIndices(),
                                          heatmap.getColorMapping(), heatmap.getColumnWidthScheme(),
                                          parent.d2Map),
                        HeatmapEditorUi.extraRowHeight);
            }

            // add some translucent cursors, so the user can see all visible rows
            if (overlayCursorsOnMap) {
                // Cursors are shifted down past the extra rows (50 pixels each) so they line up
                // with data rows; the translation is undone afterward so later painting is not
                // offset.
                int yoffset = HeatmapEditorUi.extraRowHeight * heatmap.countVisibleExtraRows();
                gfx.translate(0, yoffset);
                overlayHorizontalCursors(gfx, width, height - yoffset);
                gfx.translate(0, -yoffset);
            }
        }
    };

    final JPanel colorLegendPane = new JPanel();
    final JPanel colorLegendPreviewPane = new JPanel() {
        { this.setName("colorLegendPane"); }
        @Override
        public void paint(Graphics gfx) {
            // TODO: add db click handler to bring up color legend editor; add to help screen
            gfx.translate(0, gfx.getFontMetrics().getHeight());
            gfx.setColor(Color.BLACK);
            gfx.drawString("Color Legend - right click to edit", 0, 0);
            int width = this.getWidth();
            int height = this.getHeight();
            // Shifts left by an eighth of the width and draws 1.2 times wider, so part of the
            // legend image lies outside the panel and is clipped.
            gfx.translate(-width/8, 0);
            heatmap.drawColorLegendImage(gfx, (int)(width*1.2), 2*height/3);
        }
    };

    final ImageToolTipJPanel cursorPane = new ImageToolTipJPanel() {
        { this.setName("cursorPane"); }
        @Override
        public void paint(Graphics gfx) {
            // transparency is supported by this graphics context, so just paint a HUD over the map pane
            int yoffset = HeatmapEditorUi.extraRowHeight * heatmap.countVisibleExtraRows();
            gfx.translate(0, yoffset);
            drawSelectionCursors((Graphics2D)gfx, this.getWidth(), this.getHeight() - yoffset);
            gfx.translate(0, -yoffset);
        }
    };

    // TODO: make this panel fixed to a proper size, not within the draggable / resizable BorderLayout
    final ImageToolTipJPanel selectionPane = new ImageToolTipJPanel() {
        { this.setName("selectionPane"); }
        @Override
        public void paint(Graphics gfx) {
            // TODO: add db click handler to bring up region editor; add to help screen
            gfx.translate(previewBorderSize, 0);
            drawSelectionPreview(gfx, this.getWidth() - previewBorderSize, this.getHeight());
            gfx.translate(-previewBorderSize, 0);
        }
    };


    /* ********************* Constructor ************************** */
    HmeDisplays(HeatmapEditorUi parent, HmWorkspace workspace) {
        super(parent, workspace);
    }


    private void drawSelectionCursors(Graphics2D gfx, int width, int height) {
        // add an outline, so the user can tell which parts of the map will be visible in the preview window
        overlayHorizontalCursors(gfx, width, height);

        // Discontinuous selections get only the translucent row boxes from the overlay, with no
        // edge bar.
        if (selection.mode == HmeSelection.Mode.Discontinuous_Selection) {  // TODO: add cursors for discontiguous selection
            return;
        }

        // paint a bar along the right edge, so the user always knows where the focus is
        int rowIndex = selection.selectionRowIndex;
        int selSize = selection.selectionSize;
        int selectionBlockY = (int)heatmap.getRowPosition(rowIndex, height);
        // The block height is held to at least 1 pixel so a selection of very small rows still
        // shows a visible bar.
        int selectionBlockHeight = Math.max((int)heatmap.getBlockHeight(rowIndex, selSize, height), 1);
        gfx.setColor(selectionCol);
        gfx.fillRect(width - cursorThickness, selectionBlockY, cursorThickness, selectionBlockHeight);

        // if there is a two-part selection or an insertion point, then we will need a second cursor
        gfx.setColor(insertionCol);
        switch (selection.mode) {
            case Single_Selection_and_Insert:
                // the rest of the paint of an insertion cursor is handled by overlayHorizontalCursors, so just break here
                break;

            case Two_Selections:
                rowIndex = selection.secondSelectionRowIndex;
                selSize = selection.secondSelectionSize;
                selectionBlockY = (int)heatmap.getRowPosition(rowIndex, height);
                selectionBlockHeight = Math.max((int)heatmap.getBlockHeight(rowIndex, selSize, height), 1);
                gfx.fillRect(width - cursorThickness, selectionBlockY, cursorThickness, selectionBlockHeight);
                break;
            default:
                // Discontinuous_Selection returned earlier, so any other mode reaching here is not
                // handled.
                throw new Error("unrecognized selectionMode");
        }
    }

    private void drawSelectionPreview(Graphics gfx, int width, int height) {
        // Default layout with thirds: selection preview from height/9 to 4h/9, insertion preview
        // from 5h/9 to 8h/9.
        int selectionPreviewHeight = height / 3;
        int selectionPreviewX = 0;
        int selectionPreviewY = height / 9;
        int insertionPreviewHeight = height / 3;
        int insertionPreviewX = 0;
        int insertionPreviewY = 5 * height / 9;

        // TODO: put this in its own panel, and refactor the preview pane classes so that nothing is unique between the two panes
        // average panel preview
        if (heatmap instanceof AveragedHeatmap) {
            // For an averaged heatmap a third box for the averaged row's originals goes on top.
            // Each box shrinks to h/6; for h=180 the boxes start at y=20, 70 and 120, each 30
            // pixels tall.
            insertionPreviewHeight = height / 6;
            selectionPreviewHeight = height / 6;
            selectionPreviewY = (2 * height / 9) + (height / 6);
            insertionPreviewY = (3 * height / 9) + (2 * height / 6);

            // render
            int avrowPreviewX = 0;
            int avrowPreviewY = height / 9;
            gfx.translate(avrowPreviewX, avrowPreviewY);
            gfx.translate(previewBorderSize, previewBorderSize);
            // The cast assumes every row of an AveragedHeatmap is an AveragedHeatmapRow; a null
            // first selection skips the drawing but still draws the outline.
            AveragedHeatmap.AveragedHeatmapRow avrow = (AveragedHeatmap.AveragedHeatmapRow)parent.getFirstSelectedRow(); // TODO: make this responsive to other selections as well
            if (avrow != null) {
                drawRowsWithLabels(avrow.originals, gfx, width - 2*previewBorderSize, selectionPreviewHeight - 2*previewBorderSize);
            }
            gfx.translate(-previewBorderSize, -previewBorderSize);

            // outline and label the preview
            gfx.setColor(Color.BLACK);
            gfx.drawString("averaged values - for first selected row", 0, 0);
            // Magenta sets this box apart from the selection and insertion outlines.
            gfx.setColor(Color.MAGENTA); // some non-red, non-blue, non-black color that will stand out from the background colors
            int avrowPreviewHeight = height / 6;
            gfx.fillRect(0, 0, width, previewBorderSize);                    // top border
            gfx.fillRect(0, 0, previewBorderSize, avrowPreviewHeight);        // left border
            gfx.fillRect(0, avrowPreviewHeight - previewBorderSize, width, previewBorderSize); // bottom border
            gfx.fillRect(width - previewBorderSize, 0, previewBorderSize, avrowPreviewHeight); // right border
            gfx.translate(-avrowPreviewX, -avrowPreviewY);
        }

        // selection preview
        gfx.translate(selectionPreviewX, selectionPreviewY);
        gfx.translate(previewBorderSize, previewBorderSize);
        if (selection.mode == HmeSelection.Mode.Discontinuous_Selection) {
            drawIndexedRowsWithLabels(selection.discontinuousIndices, gfx, width - 2*previewBorderSize, selectionPreviewHeight - 2*previewBorderSize);
        } else {
            drawBlockOfRowsWithLabels(selection.selectionRowIndex, selection.selectionSize, gfx, width - 2*previewBorderSize, selectionPreviewHeight - 2*previewBorderSize);
        }
        gfx.translate(-previewBorderSize, -previewBorderSize);

        // outline and label the preview
        gfx.setColor(Color.BLACK);
        gfx.drawString(
                "selection: " + ((selection.mode == HmeSelection.Mode.Discontinuous_Selection)
                        ? selection.discontinuousIndices.size() + " row(s) (discontinuous)"
                        : selection.selectionSize + " row(s) - [arrow keys]"),
                0, 0);
        gfx.setColor(selectionCol);
        gfx.fillRect(0, 0, width, previewBorderSize);                    // top border
        gfx.fillRect(0, 0, previewBorderSize, selectionPreviewHeight);        // left border
        gfx.fillRect(0, selectionPreviewHeight - previewBorderSize, width, previewBorderSize); // bottom border
        gfx.fillRect(width - previewBorderSize, 0, previewBorderSize, selectionPreviewHeight); // right border
        gfx.translate(-selectionPreviewX, -selectionPreviewY);

        // if the selection has a pending drop point somewhere, then render a preview
        switch(selection.mode) {
            case Single_Selection_and_Insert:
                gfx.translate(insertionPreviewX, insertionPreviewY);
                // render the rows above and below the insertion point (TODO: add geometry / format awareness e.g for dates)
                if (selection.insertionRowIndex > 0) {
                    drawBlockOfRowsWithLabels(selection.insertionRowIndex - 1, 1, gfx, width, insertionPreviewHeight / 2);
                    heatmap.overlayDayBreaks(gfx, width / 2, insertionPreviewHeight / 2);
                }
                if (selection.insertionRowIndex < heatmap.getRowCount()) {
                    gfx.translate(0, insertionPreviewHeight / 2);
                    drawBlockOfRowsWithLabels(selection.insertionRowIndex, 1, gfx, width, insertionPreviewHeight / 2);
                    heatmap.overlayDayBreaks(gfx, width / 2, insertionPreviewHeight / 2);
                    gfx.translate(0, -insertionPreviewHeight / 2);
                }

                // label the insertion panel, and add a stark insertion cursor along its boundary
                gfx.setColor(Color.BLACK);
                gfx.drawString("insertion point - [wsad]", 0,0);
                gfx.setColor(insertionCol);
                // A 2-pixel line across the middle marks where the selection would be dropped,
                // between the row above and the row below.
                gfx.fillRect(0, insertionPreviewHeight/2 - 1, width, 2);
                gfx.translate(-insertionPreviewX, -insertionPreviewY);
                break;
            case Two_Selections:
                int rowIndex = selection.secondSelectionRowIndex;
                int selSize = selection.secondSelectionSize;
                gfx.translate(insertionPreviewX, insertionPreviewY);
                gfx.translate(previewBorderSize, previewBorderSize);
                drawBlockOfRowsWithLabels(rowIndex, selSize, gfx, width - 2*previewBorderSize, insertionPreviewHeight - 2*previewBorderSize);
                gfx.translate(-previewBorderSize, -previewBorderSize);

                gfx.setColor(Color.BLACK);
                gfx.drawString(MessageFormat.format("selection: {0} row(s) - [arrow keys]", selSize), 0,0);

                gfx.setColor(insertionCol);
                gfx.fillRect(0, 0, width, previewBorderSize);                    // top border
                gfx.fillRect(0, 0, previewBorderSize, insertionPreviewHeight);        // left border
                gfx.fillRect(0, insertionPreviewHeight - previewBorderSize, width, previewBorderSize); // bottom border
                gfx.fillRect(width - previewBorderSize, 0, previewBorderSize, insertionPreviewHeight); // right border
                gfx.translate(-insertionPreviewX, -insertionPreviewY);
                break;
            case Discontinuous_Selection:
                break;
            default:
                throw new Error("unrecognized selectionMode");
        }
    }

    /** Draws <code>numRows</code> consecutive rows from <code>heatmap</code>
     *  starting at <code>startIndex</code>, with row labels in a <code>width</code> x
     *  <code>height</code> pixel image on <code>gfx</code>.
     */
    private void drawBlockOfRowsWithLabels(int startIndex, int numRows, Graphics gfx, int width, int height) {
        List<HeatmapRow> rowsToDraw = new ArrayList<>();
        // Indices are not range-checked here; callers pass the current selection or insertion
        // neighbours.
        for (int rowIndex = startIndex ; rowIndex < (startIndex + numRows) ; rowIndex++) {
            rowsToDraw.add(heatmap.getRow(rowIndex));
        }
        drawRowsWithLabels(rowsToDraw, gfx, width, height);
    }

    /** like the preceding function, but takes an arbitrary List of row indices
     */
    private void drawIndexedRowsWithLabels(List<Integer> rowIndices, Graphics gfx, int width, int height) {
        List<HeatmapRow> rowsToDraw = new ArrayList<>();
        for (int rowIndex : rowIndices) {
            rowsToDraw.add(heatmap.getRow(rowIndex));
        }
        drawRowsWithLabels(rowsToDraw, gfx, width, height);
    }

    /** draw a list of rows in a labeled image with the given rows in order, extra columns on the left and labels on the right
      *
      * TODO: set height w/o adjusting each individual row height
      */
    private void drawRowsWithLabels(List<HeatmapRow> rowsToDraw, Graphics gfx, int width, int height) {
        // declare extra column drawing characteristics.  TODO: set this more intelligently (per extra column?)
        final int numExtraCols = parent.extraColumnColorMaps.size();
        final int singleExtraColumnWidth = 20;
        final int allExtraColumnsWidth = singleExtraColumnWidth * numExtraCols;

        // Half of the width left after the extra columns goes to row data, and the right half
        // holds the labels. For width 200 with 2 extra columns: (200 - 40) / 2 = 80.
        int rowDataWidth = (width - allExtraColumnsWidth) / 2;

        // if there's room, label all of the rows
        int numRows = rowsToDraw.size();
        int fontHeight = gfx.getFontMetrics().getHeight();
        // Every row is labelled only if each gets at least fontHeight+1 pixels; otherwise only the
        // first and last labels are drawn. An empty list would fail at get(0).
        boolean drawAllRowLabels = ((fontHeight + 1) * numRows <= height);
        if (!drawAllRowLabels) {
            gfx.setColor(Color.BLACK);
            gfx.translate(allExtraColumnsWidth, 0);
            gfx.drawString(rowsToDraw.get(0).getLabel(false), rowDataWidth, 2*fontHeight / 3);  // first row label
            gfx.drawString(rowsToDraw.get(numRows-1).getLabel(false), rowDataWidth, height-1);  // last row label
            gfx.translate(-allExtraColumnsWidth, 0);
        }

        // rows each show equal area
        double rowHeight = ((double)height) / numRows;

        for (int rowIndex = 0 ; rowIndex < numRows ; rowIndex++) {
            // Each row's y offset is truncated from a fractional height, and rows are drawn 1
            // pixel taller to cover rounding gaps.
            int dy = (int)(rowIndex * rowHeight);
            HeatmapRow hmr = rowsToDraw.get(rowIndex);
            gfx.translate(0, dy);

            // draw all extra colors
            int ecIndex = 0;
            for (String ecLabel : parent.extraColumnColorMaps.keySet()) {
                // A row with no value for a column leaves that slot blank; ecIndex still advances,
                // so later columns keep their slots.
                if (!hmr.extraColumnValues.containsKey(ecLabel)) { ecIndex++; continue; }
                Serializable ecVal = hmr.extraColumnValues.get(ecLabel);
                Color ecColor;
                try {
                    ecColor = parent.extraColumnColorMaps.get(ecLabel).getColor(ecVal);
                } catch (Exception e) {
                    logger.error(MessageFormat.format("Could not pick extra column color for value \"{0}\", under extra column \"{1}\" at row index {2}", ecVal, ecLabel, rowIndex));
                    // A value the colour map cannot handle is logged and drawn red instead of
                    // stopping the paint.
                    ecColor = Color.RED;
                }
                gfx.setColor(ecColor);
                int offsetX = singleExtraColumnWidth * ecIndex;
                gfx.translate(offsetX, 0);
                // Each swatch is 5 pixels narrower than its slot, leaving a gap between columns.
                gfx.fillRect(0, 0, singleExtraColumnWidth-5, (int)rowHeight+1);
                gfx.translate(-offsetX, 0);
                ecIndex++;
            }

            // draw row data after accounting for width of extra colors and labels
            gfx.translate(allExtraColumnsWidth, 0);
            heatmap.drawSingleRow(hmr, gfx, rowDataWidth, (int)rowHeight+1);
            if (drawAllRowLabels) {
                gfx.setColor(Color.BLACK);
                gfx.drawString(rowsToDraw.get(rowIndex).getLabel(false), rowDataWidth + 5, (int)(rowHeight / 2d));
            }
            gfx.translate(-allExtraColumnsWidth, 0);

            gfx.translate(0, -dy);
        }

        // draw day breaks
        gfx.translate(allExtraColumnsWidth, 0);
        heatmap.overlayDayBreaks(gfx, rowDataWidth, height);
        gfx.translate(-allExtraColumnsWidth, 0);
    }

    /** Operates on top of the existing graphics object, presumably in a transparent canvas
     *  over the content that's already been drawn.  Draws horizontal lines around the selection
     *  (or translucent boxes over each row of a discontinuous selection), plus the insertion line
     *  or second selection, if there is one.
     */
    private void overlayHorizontalCursors(Graphics gfx, int width, int height) {
        if (selection.mode == HmeSelection.Mode.Discontinuous_Selection) {
            // An alpha of 122 out of 255 lets the map show through the selection boxes.
            gfx.setColor(new Color(selectionCol.getRed(), selectionCol.getGreen(), selectionCol.getBlue(), 122));  // partly opaque version of selection color
            for (int rowIndex : selection.discontinuousIndices) {
                int rowY = (int) heatmap.getRowPosition(rowIndex, height);
                int rowH = (int) heatmap.getRowHeight(rowIndex, height) + 1;
                gfx.fillRect(0, rowY, width, rowH);
            }

        } else {
            int selIndex = selection.selectionRowIndex;
            int selSize = selection.selectionSize;
            // The line is centred on the row boundary by moving it up half its thickness.
            int selectionBlockY = (int) heatmap.getRowPosition(selIndex, height) - cursorThickness / 2;
            int selectionBlockHeight = Math.max((int) heatmap.getBlockHeight(selIndex, selSize, height), 1);
            gfx.setColor(selectionCol);
            gfx.fillRect(0, selectionBlockY, width, cursorThickness);
            gfx.fillRect(0, selectionBlockY + selectionBlockHeight, width, cursorThickness);
        }

        // insertion point, if there is one
        gfx.setColor(insertionCol);
        switch (selection.mode) {
            case Single_Selection_and_Insert:
                int insertionLineY = (int)heatmap.getRowPosition(selection.insertionRowIndex, height) - cursorThickness / 2;
                gfx.fillRect(0, insertionLineY, width, cursorThickness);
                break;
            case Two_Selections:
                int rowIndex = selection.secondSelectionRowIndex;
                int selSize = selection.secondSelectionSize;
                int selectionBlockY = (int)heatmap.getRowPosition(rowIndex, height) - cursorThickness / 2;
                int selectionBlockHeight = Math.max((int)heatmap.getBlockHeight(rowIndex, selSize, height), 1);
                gfx.fillRect(0, selectionBlockY, width, cursorThickness);
                gfx.fillRect(0, selectionBlockY + selectionBlockHeight, width, cursorThickness);
                break;
            case Discontinuous_Selection:
                break;
            default:
                throw new Error("unrecognized selectionMode");
        }
    }

    void drawExtraColumnImage(String label, Graphics gfx, int width, int height) {
        // offset y if there are visible extra rows, to not overlap them
        int offsetY = heatmap.countVisibleExtraRows() * HeatmapEditorUi.extraRowHeight;
        // Drawing goes to a copy of the graphics context, so the translation here does not affect
        // the caller's context.
        gfx = gfx.create();
        gfx.translate(0, offsetY);
        // The height is reduced by the offset so row positions fit the area below the extra rows.
        height -= offsetY;

        FontMetrics fm = gfx.getFontMetrics();
        int fontHeight = fm.getHeight();

        // draw the label down the side of the image
        int ypos;
        gfx.setColor(Color.BLACK);
        ypos = fontHeight;
        for (char ch : label.toCharArray()) {
            // The label is drawn one character per line, each centred near x=3.
            gfx.drawString(String.valueOf(ch), 3 - (fm.charWidth(ch)/2), ypos);
            ypos += fontHeight;
        }

        // draw the extra column
        int columnDrawWidth = width / 2;  // TODO: add some visual aesthetic scaling?
        int columnDrawX = width / 4;
        Serializable[] values = heatmap.getExtraColumnValues(label);
        double boxY = 0;
        ColorMapping colorMap = parent.extraColumnColorMaps.get(label);
        for (int index = 0; index < values.length; index++) {
            // Boxes are stacked using each row's own height, so the column stays aligned with rows
            // of uneven height.
            double boxHeight = heatmap.getRowHeight(index, height);
            gfx.setColor(colorMap.getColor(values[index]));
            gfx.fillRect(columnDrawX, (int)boxY, columnDrawWidth, (int)boxHeight+1);
            boxY += boxHeight;
        }

        // overlay the cursors if we're meant to
        if (overlayCursorsOnExtraColumns) {
            overlayHorizontalCursors(gfx, width, height);
        }
    }
}
