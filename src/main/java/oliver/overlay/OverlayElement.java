package oliver.overlay;

import java.awt.Graphics;

import oliver.ui.workspace.HmWorkspace;

/**
 * An overlay element is something drawn over the workspace, and can receive input events as well.
 */
public abstract class OverlayElement {
    protected final HmWorkspace parent;

    public OverlayElement(HmWorkspace parent) {
        this.parent = parent;
    }

    /**
     * Detaches this element from its workspace; the workspace stops drawing it and sending it
     * events.
     */
    protected void dispose() {
        parent.removeOverlayElement(this);
    }

    public abstract void draw(Graphics gfx);

    /**
     * Input hooks do nothing by default, so subclasses override only the ones they need.
     */
    public void mouseMoved(int mouseX, int mouseY, boolean dragging) { }

    public void mouseClicked() { }

    public void mouseDoubleClicked() { }
}
