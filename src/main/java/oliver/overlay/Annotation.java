/*
 * Draws an editable text label on the workspace overlay. The label sits either at a free point or
 * docked to the north, south, east or west side of an internal frame. Text size needs a Graphics,
 * so draw measures lazily and then resolves a docked point. Hovering highlights the label.
 * Clicking a highlighted label prompts for new text. Dragging it snaps to any frame side within a
 * Manhattan distance of 50, and otherwise leaves it free at the cursor. While docked, a component
 * listener on the frame recomputes the point when the frame moves or resizes.
 */
package oliver.overlay;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.text.MessageFormat;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import oliver.ui.HmInternalFrame;
import oliver.ui.workspace.HmWorkspace;

public class Annotation extends OverlayElement {
    
    /**
     * Taken from the look-and-feel defaults once, when the class loads.
     */
    private final static Font defaultFont = UIManager.getDefaults().getFont("TabbedPane.font");
    private final static Color defaultColor = Color.BLACK;
    private final static Color highlightColor = Color.YELLOW;
    /**
     * Width in pixels of each yellow bar drawn around a highlighted label.
     */
    private final static int highlightThickness = 5;
    
    private Font font = defaultFont;
    private Color color = defaultColor;
    private String text = "Enter Text Here";
    /**
     * A null point means a docked position still has to be computed from the frame and the text
     * size.
     */
    private Position pos;
    /**
     * A null value marks the size as stale; only draw fills it in.
     */
    private Dimension dim = null;
    /**
     * Set only by hover in mouseMoved. It gates both text editing and dragging.
     */
    private boolean highlighted = false;
    
    /**
     * Each relative value names the side of a frame the label docks to, such as Relative_N placing
     * it just above the frame.
     */
    private enum PositionScheme {
        Absolute,
        Relative_N(0, -1),
        Relative_S(0, 1),
        Relative_E(-1, 0),
        Relative_W(1, 0),
        ;
        
        PositionScheme() {
            this(0, 0);
        }
        
        PositionScheme(int dx, int dy) {
            this.dx = dx;
            this.dy = dy;
        }
        
        final int dx, dy;
    }
    
    /**
     * Create a new positioning object.
     * 
     * Creates either a relative or absoloute position.
     * If the type is absolute, lcoation is treated as an absoloute coordinate.
     */
    private class Position {
        
        /**
         * Holds a docked position whose point stays null until it is computed. Passing Absolute
         * throws Error.
         */
        Position(PositionScheme scheme, HmInternalFrame parent) {
            if (scheme == PositionScheme.Absolute)
                throw new Error("Mistake in source, should use other constructor for absoloute positions");
            this.scheme = scheme;
            this.positionParent = parent;
        }
        
        /**
         * Keeps the given Point object itself; a later drag changes its x and y in place.
         */
        Position(Point absoluteLocation) {
            this.scheme = PositionScheme.Absolute;
            this.point = absoluteLocation;
        }
        
        PositionScheme scheme;
        HmInternalFrame positionParent = null;
        Point point = null;
        
    }
    
    /**
     * A new label starts free, not docked, at the given point.
     */
    public Annotation(HmWorkspace workspace, Point position) {
        super(workspace);
        this.pos = new Position(position);
    }
    
    /**
     * Stores the docked point in pos.point. It throws for a free position, which has nothing to
     * recompute.
     */
    private void updatePosition() {
        switch (pos.scheme) {
            case Relative_N:
            case Relative_S:
            case Relative_E:
            case Relative_W:
                pos.point = getAbsoluteLocation(pos);
                break;
            case Absolute:
                throw new Error("Cannot update absolute position");
            default:
                throw new Error("Unrecognized position scheme \"" + pos.scheme + "\"");
        }
    }
    
    /**
     * Needs dim to be set. The label is centred along the chosen side and placed just outside it,
     * with the point as its top-left corner. For a 200x100 frame at (100,50) and 60x20 text, ox=70
     * and oy=40. This gives N (170,30), S (170,150), E (300,90) and W (40,90).
     */
    private Point getAbsoluteLocation(Position relative) {
        int width = dim.width;
        int height = dim.height;
        int pw = relative.positionParent.getWidth();
        int ph = relative.positionParent.getHeight();
        int px = relative.positionParent.getX();
        int py = relative.positionParent.getY();
        int ox = (pw - width) / 2;
        int oy = (ph - height) / 2;
        int xpos, ypos;
        switch (relative.scheme) {
            case Relative_N:
                xpos = px + ox;
                ypos = py - height;
                break;
            case Relative_S:
                xpos = px + ox;
                ypos = py + ph;
                break;
            case Relative_E:
                xpos = px + pw;
                ypos = py + oy;
                break;
            case Relative_W:
                xpos = px - width;
                ypos = py + oy;
                break;
            default:
                throw new Error(MessageFormat.format("Unrecognized position scheme \"{0}\"", pos.scheme));
        }
        return new Point(xpos, ypos);
    }

    @Override
    public void draw(Graphics gfx) {
        
        // Dimensions need a Graphics for font metrics, so they are computed lazily on the first
        // draw after a change; a docked point depends on them, so it is recomputed with them.
        if (dim == null) {
            updateDimensions(gfx);
            // A free point does not depend on size, so only a docked point is dropped here.
            if (pos.scheme != PositionScheme.Absolute)
                pos.point = null;
        }
        if (pos.point == null)
            updatePosition();
        
        gfx.setFont(font);
        gfx.setColor(color);
        // The point is the top-left corner, so the baseline is drawn one full line height lower.
        gfx.drawString(text, pos.point.x, pos.point.y + dim.height);
        
        if (highlighted) {
            gfx.setColor(highlightColor);
            // The four bars lie just outside the text box and leave its corners unfilled.
            gfx.fillRect(pos.point.x - highlightThickness, pos.point.y, highlightThickness, dim.height); // left
            gfx.fillRect(pos.point.x, pos.point.y - highlightThickness, dim.width, highlightThickness); // top
            gfx.fillRect(pos.point.x + dim.width, pos.point.y, highlightThickness, dim.height); // right
            gfx.fillRect(pos.point.x, pos.point.y + dim.height, dim.width, highlightThickness); // bottom
        }
        
    }

    @Override
    public void mouseClicked() {
        // A cancelled dialog returns null and is ignored, the same as blank input, so the old text
        // stays.
        if (highlighted) {
            String rval = JOptionPane.showInputDialog("Click here to change text");
            if (rval == null || rval.trim().isEmpty())
                return;
            
            text = rval;
            
            queueDimensionUpdate();
        }
    }
    
    private void updateText(String text) {
        this.text = text;
        queueDimensionUpdate();
    }
    
    private void updateFont(Font font) {
        this.font = font;
        queueDimensionUpdate();
    }
    
    /**
     * Clearing dim and repainting makes the next draw remeasure the text and re-place any docked
     * point.
     */
    private void queueDimensionUpdate() {
        this.dim = null;
        parent.repaint();
    }
    
    private void updateDimensions(Graphics gfx) {
        FontMetrics fm = gfx.getFontMetrics(font);
        // The width is the rendered text width, and the height is one line height of the font,
        // including descent and leading.
        this.dim = new Dimension(fm.stringWidth(text), fm.getHeight());
    }
    
    /**
     * For example, (0,0) and (3,4) are 3+4 = 7 apart.
     */
    private int getManhattanDistance(Point pa, Point pb) {
        return Math.abs(pa.x - pb.x) + Math.abs(pa.y - pb.y);
    }
    
    /**
     * Registered on the frame the label is docked to, so the label follows that frame's moves and
     * resizes.
     */
    private ComponentListener dockListener = new ComponentListener() {
        
        @Override public void componentResized(ComponentEvent ce) {
            updatePosition();
            parent.repaint();
        }

        @Override public void componentMoved(ComponentEvent ce) {
            updatePosition();
            parent.repaint();
        }

        @Override public void componentShown(ComponentEvent ce) { }
        @Override public void componentHidden(ComponentEvent ce) { }
        
    };
    
    @Override
    public void mouseMoved(int x, int y, boolean mouseDown) {
        // make sure this dimensions have already been set
        if (pos.point == null || dim == null)
            return;
        // Highlight is not updated while the button is down, so a drag keeps going after the
        // cursor leaves the box.
        if (mouseDown) {
            if (highlighted) {
                boolean docked = false;
                // Try see if we can dock
                search:
                for (HmInternalFrame hmif : parent.getOpenInternalFrames()) {
                    for (PositionScheme ps : PositionScheme.values()) {
                        if (ps == PositionScheme.Absolute)
                            continue;
                        Position testPosition = new Position(ps, hmif);
                        Point absLoc = getAbsoluteLocation(testPosition);
                        int md = getManhattanDistance(new Point(x, y), absLoc);
                        System.out.println(md);
                        if (md < 50) {
                            // we can dock here
                            // first, tell the previous parent that we're not here
                            docked = true;
                            // The listener on the previous frame must be removed; otherwise that
                            // frame's moves would keep repositioning this label.
                            if (pos.scheme != PositionScheme.Absolute)
                                pos.positionParent.removeComponentListener(dockListener);
                            pos = new Position(ps, hmif);
                            hmif.addComponentListener(dockListener);
                            pos.point = absLoc;
                        }
                        if (docked)
                            break search;
                    }
                }
                // With no side close enough, the label goes free, and its top-left corner jumps to
                // the cursor.
                if (!docked) {
                    // stop following the frame we were docked to
                    if (pos.scheme != PositionScheme.Absolute)
                        pos.positionParent.removeComponentListener(dockListener);
                    pos.scheme = PositionScheme.Absolute;
                    this.pos.point.x = x;
                    this.pos.point.y = y;
                }
                parent.repaint();
            }
        } else {
            // see if the mouse landed in our rectangular bounds
            boolean wasHighlighted = highlighted;
            // The hit box uses the top-left point and the measured size.
            highlighted = new Rectangle(pos.point.x, pos.point.y, dim.width, dim.height).contains(x, y);
            if (wasHighlighted != highlighted)
                parent.repaint(); // do a repaint to update the highlighted status
        }
    }
}
