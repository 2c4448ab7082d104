package oliver.ui.workspace;

import java.awt.Dimension;
import java.awt.Point;

import oliver.logic.Logic;
import oliver.logic.impl.SaResult;
import oliver.ui.HmInternalFrame;
import oliver.ui.logicdialog.SaResultDialogUi;
import oliver.ui.mapeditor.HeatmapEditorUi;

public class DisplayInWorkspace {
    
    /**
     * Logic classes listed here get at most one display frame in the workspace; matching uses
     * isAssignableFrom, so subclasses count too.
     */
    @SuppressWarnings("unchecked")
    private static final Class<? extends Logic>[] singleDisplayLogicClasses = new Class[]{SaResult.class};
    
    /**
     * Code to update all currently open heatmap views in the given HmWorkspace.
     * 
     * This method creates a new HeatmapEditorUi for each currently open HeatmapEditorUi in the workspace, adds the new
     * UI to the workspace with the same bounds and closes the original UI.
     * 
     * @param target 
     *      The HmWorkspace to be updated.
     */
    public static void updateDisplays(HmWorkspace target) {
        // The list is built before the loop, so frames added here are not revisited and closing
        // the originals does not disturb iteration.
        for (HeatmapEditorUi hmeui : target.getOpenHeatmapUIs()) {
            // The heatmap object is reused, not copied; only the editor frame is rebuilt.
            HeatmapEditorUi newUi = new HeatmapEditorUi(hmeui.getHeatmap(), target);
            newUi.setBounds(hmeui.getBounds());
            target.add(newUi);
            // The new frame is added before the old one is disposed, so the workspace always holds
            // a view of each heatmap.
            hmeui.dispose();
        }
    }
    
    /**
     * Code to display the given Logic objects in a given HmWorkspace.
     * 
     * Each element gets its own display frame. For logic classes that should only be displayed once in the workspace,
     * any open frame of the same display class is closed and the new frame takes over its location and size.
     * 
     * @param target 
     *      The HmWorkspace in which to place the logic object's display.
     * @param elementsToDisplay
     *      The logic objects to display.
     * @throws Exception 
     *      Thrown if a passed element could not be displayed.
     */
    public static void display(HmWorkspace target, Logic... elementsToDisplay) throws Exception {
        for (Logic dl : elementsToDisplay) {
            // The frame is built before any existing frame is closed, so an unsupported element
            // throws without closing anything.
            HmInternalFrame displayFrame = buildDisplayFrame(target, dl);
            
            Dimension previousSingleDisplaySize = null;
            Point previousSingleDisplayLoc = null;
            
            if (isSingleDisplay(dl)) {
                @SuppressWarnings("unchecked")
                Class<? extends HmInternalFrame> clazz = displayFrame.getClass();
                
                // If several matching frames are open, all are closed and the new frame takes the
                // bounds of the last one in component order.
                for (HmInternalFrame hmif : target.getOpenInternalFrames()) {
                    if (clazz.isAssignableFrom(hmif.getClass())) {
                        
                        // Replace the existing frame, keeping its position and size
                        previousSingleDisplayLoc = hmif.getLocation();
                        previousSingleDisplaySize = hmif.getSize();
                        hmif.dispose();
                    }
                }
            }
            
            // Without an earlier matching frame, location and size stay whatever the new frame
            // chose for itself.
            if (previousSingleDisplayLoc != null) {
                displayFrame.setLocation(previousSingleDisplayLoc);
            }
            if (previousSingleDisplaySize != null) {
                displayFrame.setSize(previousSingleDisplaySize);
            }
            target.add(displayFrame);
        }
    }
    
    private static HmInternalFrame buildDisplayFrame(HmWorkspace target, Logic content) throws Exception {
        if (content instanceof SaResult) {
            return new SaResultDialogUi(target, (SaResult) content);
        }
        else {
            // Any Logic other than SaResult lands here; elements before it in the same call have
            // already been added.
            throw new Exception("cannot display unsupported logical element class: " + content.getClass());
        }
    }
    
    private static boolean isSingleDisplay(Logic dl) {
        for (Class c : singleDisplayLogicClasses) {
            if (c.isAssignableFrom(dl.getClass())) {
                return true;
            }
        }
        return false;
    }
}
