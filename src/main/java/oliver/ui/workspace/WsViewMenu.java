/*
 * Builds the View menu: clearing the workspace after confirmation, laying out open internal
 * frames, adding annotations, toggling decoration auto-hiding and showing or hiding link bands.
 * Annotation and band entries change the workspace's overlays list and then repaint. Each layout
 * is an enum constant wrapping an ArrangementAction that places frames within the main frame's
 * size.
 */
package oliver.ui.workspace;

import java.awt.Point;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import oliver.map.enums.HmEnum;
import oliver.overlay.Annotation;
import oliver.overlay.LinkBandSet;
import oliver.ui.HmInternalFrame;
import oliver.ui.mapeditor.HeatmapEditorUi;

class WsViewMenu extends WsMenu {
	final JCheckBoxMenuItem showBandsItem;
	
	WsViewMenu(HmWorkspace workspaceParent) {
		super("View",workspaceParent);
		JMenuItem clearItem = new JMenuItem("Clear Workspace");
		clearItem.addActionListener(ae->{
			if(JOptionPane.showConfirmDialog(workspaceParent.frame,
				"Are you sure you want to close everything in the workspace?\n" +
				"You will loose any unsaved data.",
				"Are you sure?",JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE)==JOptionPane.YES_OPTION) {
				for(HmInternalFrame hmif : workspaceParent.getAllInternalFrames()) hmif.dispose();
			}
		});
		add(clearItem);
		add(new JMenu("Arrange Frames") {{
			for(FrameArrangement fa : FrameArrangement.values()) {
				add(menuItem(fa.getPrettyName(),
						()->fa.arrange(workspaceParent.getOpenInternalFrames(),workspaceParent.frame)));
			}
		}});
		add(new JMenu("Annotations") {{
			add(menuItem("New Annotation",()->{
				workspaceParent.overlays.add(new Annotation(workspaceParent,new Point(100,100)));
				workspaceParent.repaint();}));
		}});
		
		final JCheckBoxMenuItem autoHideDecorationsItem =
				new JCheckBoxMenuItem("Auto-Hide Frame Decorations When Possible");
		// The checkbox shows the inverse of the static HmInternalFrame.disableAutoHide flag,
		// shared by every frame, and writes it back on each toggle.
		autoHideDecorationsItem.setSelected(!HmInternalFrame.disableAutoHide);
		autoHideDecorationsItem.addActionListener(e->{
			HmInternalFrame.disableAutoHide = !autoHideDecorationsItem.isSelected();
		});
		add(autoHideDecorationsItem);
		
		showBandsItem = new JCheckBoxMenuItem("Show Bands");
		showBandsItem.setSelected(false);
		showBandsItem.addActionListener(ae -> {
			if(showBandsItem.isSelected()) {
				final List<HeatmapEditorUi> mapList = workspaceParent.getOpenHeatmapUIs();
				// With fewer than two open heatmaps the check is undone and an error shown,
				// leaving the overlays unchanged.
				if(mapList.size()<2) {
					showBandsItem.setSelected(false);
					JOptionPane.showMessageDialog(workspaceParent.frame,
							"Bands can only be shown if at least two heatmaps are open", 
							"Unavailable", JOptionPane.ERROR_MESSAGE);
					return;
				}
				// Each successful check adds a new LinkBandSet built from the heatmap editors open
				// at that moment.
				workspaceParent.overlays.add(new LinkBandSet(workspaceParent, mapList));
			} else {
				// Unchecking removes the bands; annotations stay.
				workspaceParent.overlays.removeIf(oe -> oe instanceof LinkBandSet);
			}
			workspaceParent.repaint();
		});
		add(new JMenu("Overlay Bands") {{
			add(showBandsItem);
			add(menuItem("Settings...",
					()->workspaceParent.add(LinkBandSet.getSettingsDialog(workspaceParent))));
		}});
	}
	
	private interface ArrangementAction {void arrange(List<HmInternalFrame> hmifList, JFrame frame);}
	
	private static enum FrameArrangement implements HmEnum {
		/**
		 * Places frames diagonally, each 20 pixels right and down from the one before, starting at
		 * the top-left corner.
		 */
		Cascading((hmifList,frame) -> {
			int offset = 0;
			int diff = 20;
			for(HmInternalFrame hmif : hmifList) {
				hmif.setLocation(offset, offset);
				offset += diff;
			}
		}),
		Tiled((hmifList,frame) -> {
			int numFrames = hmifList.size();
			int height = frame.getHeight();
			int width = frame.getWidth();
			// Columns are frames times height over width in integer math: 4 frames in a 1600x800
			// frame give 2 columns, 2 rows and 800x400 tiles; 3 frames in 1000x600 give 1 column
			// of 3 rows.
			int numCols = Math.max(1, numFrames*height/width);// square
			int numRows = Math.max(1, (int)Math.ceil((double)numFrames/numCols));
			int tileWidth = width/numCols;
			int tileHeight = height/numRows;
			int rowIndex = 0;
			int colIndex = 0;
			for(HmInternalFrame hmif : hmifList) {
				// Frames are only shrunk to the tile, never enlarged, and fill each column top to
				// bottom before the next, so the 4-frame example lands at (0,0), (0,400), (800,0),
				// (800,400).
				hmif.setSize(Math.min(hmif.getWidth(),tileWidth), Math.min(hmif.getHeight(),tileHeight));
				hmif.setLocation(tileWidth*colIndex, tileHeight*rowIndex);
				if((++rowIndex)==numRows) {
					rowIndex=0;colIndex++;
				}
			}
		}),
		Tiled_with_Spacing((hmifList,frame) -> {
			int numFrames = hmifList.size();
			int pad = 10;
			int height = frame.getHeight();
			int width = frame.getWidth();
			int numCols = Math.max(1, numFrames*height/width);// square
			int numRows = Math.max(1, (int)Math.ceil((double)numFrames/numCols));
			int tileWidth = width/numCols;
			int tileHeight = height/numRows;
			int rowIndex = 0;
			int colIndex = 0;
			for(HmInternalFrame hmif : hmifList) {
				// Same grid as Tiled, but each frame is capped at the tile less 20 pixels each way
				// and moved 10 in, so the 4-frame example gives at most 780x380 at (10,10),
				// (10,410), (810,10), (810,410).
				hmif.setSize(Math.min(hmif.getWidth(),tileWidth-pad*2), Math.min(hmif.getHeight(),tileHeight-pad*2));
				hmif.setLocation(
						tileWidth*colIndex+pad, 
						tileHeight*rowIndex+pad);
				if((++rowIndex)==numRows) {
					rowIndex=0;colIndex++;
				}
			}
		}),
		;
		final ArrangementAction action;
		FrameArrangement(ArrangementAction fa){action=fa;}
		void arrange(List<HmInternalFrame> hmifList, JFrame frame) {action.arrange(hmifList,frame);}
	}
}
