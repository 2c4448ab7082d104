/*
 * Places an element on the workspace overlay whose draw method paints nothing; it only stores two
 * fixed layout constants.
 */
package oliver.overlay;

import java.awt.Graphics;

import oliver.ui.workspace.HmWorkspace;

public class DendrogramOverlay extends OverlayElement {
    
    private final static int width = 400;
    private final static int rightMargin = 10;
    
    public DendrogramOverlay(HmWorkspace parent) {
        super(parent);
    }

    @Override
    public void draw(Graphics gfx) {
        
    }
    
}
