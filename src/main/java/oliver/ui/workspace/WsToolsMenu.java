/*
 * Builds the Tools menu, whose entries open analysis dialogs in the workspace and capture
 * screenshots of the workspace or its internal frames. The screenshot submenu follows the
 * workspace through an addition listener, gaining a capture item for each new frame and losing it
 * when that frame closes.
 */
package oliver.ui.workspace;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

import javax.imageio.ImageIO;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

import oliver.ui.components.UnstableWarning;
import oliver.ui.logicdialog.LinkingDialog;
import oliver.ui.logicdialog.Plot3DFromMultipleHeatmapsDialog;
import oliver.ui.logicdialog.SignificanceAnalysisDialogUi;
import oliver.ui.logicdialog.WorkspaceAnimationBuilderDialogUi;

class WsToolsMenu extends WsMenu {

	WsToolsMenu(HmWorkspace workspaceParent) {
		super("Tools",workspaceParent);
		
		// The 3D plot dialog launch is passed to UnstableWarning together with the main frame
		// rather than added directly.
		add(menuItem("3D Plot from multiple heatmaps",
				()->UnstableWarning.showUnstableWarning(workspaceParent.frame,
						()->workspaceParent.add(new Plot3DFromMultipleHeatmapsDialog(workspaceParent)))));
		add(menuItem("Linking",()->launchLinkingDialog()));
		add(buildScreenshotMenu());
		add(menuItem("Significance Analysis",
				()->workspaceParent.add(new SignificanceAnalysisDialogUi(workspaceParent))));
	}
	
	private JMenu buildScreenshotMenu() {
		JMenu result = new JMenu("Capture Screenshot");
		result.add(menuItem("Capture Workspace Screenshot", ()->captureScreenshot(workspaceParent.frame)));
		
		result.add(menuItem("Capture Workspace Animation",
				()->workspaceParent.add(new WorkspaceAnimationBuilderDialogUi(workspaceParent))));
		
		workspaceParent.addInternalFrameAdditionListener(frame->{
			// The item is built once and held in captureItem so the close listener removes exactly
			// this frame's entry.
			final JMenuItem captureItem = menuItem("Capture "+frame.getTitle(),()->captureScreenshot(frame));
			frame.addInternalFrameListener(new InternalFrameAdapter() {
				@Override
					public void internalFrameClosed(InternalFrameEvent ife) {
						result.remove(captureItem);
					}
				});
				result.add(captureItem);
			});
		return result;
	}
		
	private void captureScreenshot(Component compToCapture) {
		int width = compToCapture.getWidth();
		int height = compToCapture.getHeight();
		BufferedImage bi = new BufferedImage(
					width,height,BufferedImage.TYPE_INT_ARGB);
		// The image takes the component's current size and is filled by painting the component
		// into its graphics.
		compToCapture.paint(bi.getGraphics());
				
		String simpleName = compToCapture.getClass().getSimpleName();
		// Files go to the working directory, named after the component's class: for a class Foo
		// the first free name among Foo.png, Foo_0.png, Foo_1.png and so on is used.
		File out = new File(simpleName+".png");
		int indexInFilename = 0;
		while(out.exists()) {
			out = new File(simpleName+"_"+(indexInFilename++)+".png");
		}
			
		try {
			ImageIO.write(bi, "PNG", out);
			Desktop.getDesktop().open(out);
			System.out.println(MessageFormat.format("saved captured image to file \"{0}\"",out));
		} catch (IOException ex) {
			System.err.println(MessageFormat.format("Error saving image to file \"{0}\":",out));
			ex.printStackTrace();
        }
    }
	
	
	/**
	 * Created on first use and reused, so later launches add the same dialog instance again.
	 */
	private LinkingDialog linkingDialog = null;
	private void launchLinkingDialog() {
		if(linkingDialog==null) {
			linkingDialog = new LinkingDialog(workspaceParent);
		}
		workspaceParent.add(linkingDialog);
	}
	
}
