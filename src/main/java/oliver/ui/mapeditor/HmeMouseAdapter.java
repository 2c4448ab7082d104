/*
 * Handles mouse input for one heatmap editor window. Right clicks build a context popup whose
 * items depend on which pane was clicked. Presses and drags on the map or cursor pane move the
 * blue and red selection cursors, and motion sets tooltip images. The constructor copies pane and
 * extra-column references from the parent editor, and each event compares its source against them.
 * Each selection change here runs in the same order: write parent.selection, call
 * keepCursorsBounded with the row count, notify selection listeners, then repaint. Cell tooltips
 * are built on background threads that share one flag.
 */
package oliver.ui.mapeditor;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.plaf.basic.BasicInternalFrameUI;

import oliver.color.CategoricalColorMap;
import oliver.color.ColorMapping;
import oliver.color.HmColorMapping;
import oliver.color.InherentColorMap;
import oliver.logic.impl.HeatmapImageExporter;
import oliver.map.AveragedHeatmap;
import oliver.map.Heatmap;
import oliver.map.HeatmapRow;
import oliver.ui.components.ImageToolTipJPanel;
import oliver.ui.components.TimedMessagePopup;
import oliver.ui.components.TooltipComp;
import oliver.ui.logicmenu.ImageExporterMenu;
import oliver.ui.workspace.HmWorkspace;
import oliver.util.CaappImageFetcher;

/**
 * One listener serves several panes of the same editor. It keeps no selection state of its own and
 * writes only to the parent's selection model.
 */
class HmeMouseAdapter extends HmeHelper implements MouseListener, MouseMotionListener {
	private final JPanel leftPane;
	private final JPanel rightPane;
	private final ImageToolTipJPanel mapPane;
	private final ImageToolTipJPanel cursorPane;
	private final ImageToolTipJPanel selectionPane;
	private final JPanel colorLegendPane;
	/**
	 * Holds the parent's map object itself, not a copy, so any extra column panels the parent
	 * later puts in that map are compared against event sources too.
	 */
	private final SortedMap<String,JPanel> extraColumnPanels;
	private final Map<String,ColorMapping> extraColumnColorMaps;

	HmeMouseAdapter(HeatmapEditorUi parent, HmWorkspace workspace) {
		super(parent, workspace);
		this.leftPane = parent.leftPane;
		this.rightPane = parent.rightPane;
		this.mapPane = parent.displays.mapPane;
		this.cursorPane = parent.displays.cursorPane;
		this.selectionPane = parent.displays.selectionPane;
		this.colorLegendPane = parent.displays.colorLegendPane;
		this.extraColumnPanels = parent.extraColumnPanels;
		this.extraColumnColorMaps = parent.extraColumnColorMaps;
	}
	
	/* **************************************************************************************
	 * Mouse Listener implementation
	 ****************************************************************************************/
	
	@Override
	public void mouseClicked(MouseEvent me) {
		// Only a right click (BUTTON3) builds a popup. Cursor moves from other buttons are handled
		// in mousePressed.
		if (me.getButton() != MouseEvent.BUTTON3) {
			return;
		}
		Object source = me.getSource();
		boolean showMenu = false;
		JPopupMenu jpm = new JPopupMenu();
		// The source is the internal frame's title bar. This cast requires the parent's UI to be a
		// BasicInternalFrameUI.
		if (source == ((BasicInternalFrameUI) parent.getUI()).getNorthPane()) {
			showMenu = true;
			jpm.add(new JMenuItem("Rename...") {{
				addActionListener(e -> {
					String newTitle = (String) JOptionPane.showInputDialog(
									parent, "Enter a new title for this heatmap:", "Rename Heatmap", 
									JOptionPane.PLAIN_MESSAGE, null, null, parent.getTitle());
					// A cancelled dialog returns null, and blank or whitespace-only titles are
					// rejected, so the title stays unchanged in both cases.
					if (newTitle != null && !newTitle.trim().isEmpty()) {
						parent.setTitle(newTitle);
					}
				});
			}});
		}
		if (source.equals(mapPane)) {
			showMenu = true;
			jpm.add(new ImageExporterMenu("Export Map Image", workspace, parent, parent.mapImageExporter));
			jpm.add(HmeMenu.buildDataExportMenu("Export Map Data", heatmap, parent));
			// Extra rows are drawn above the map rows. With 2 visible extra rows, any y below 2 ×
			// extraRowHeight lands on them, and y / extraRowHeight gives index 0 or 1 into the
			// visible extra row labels.
			int offsetY = HeatmapEditorUi.extraRowHeight * heatmap.countVisibleExtraRows();
			if (me.getY() - offsetY < 0) { // over extra row space
				int extraRowIndex = me.getY() / HeatmapEditorUi.extraRowHeight; // assume height of 50
				String extraRowLabel = heatmap.getVisibleExtraRowLabels().get(extraRowIndex);
				ColorMapping cm = heatmap.getExtraRowColorMap(extraRowLabel);
				// An HmColorMapping gets both a mapping editor and a palette editor. Any other
				// non-null mapping only gets a disabled item that names its kind. A null mapping
				// adds nothing.
				if (cm instanceof HmColorMapping) {
					jpm.add(new JMenuItem(MessageFormat.format("edit {0} color mapping", extraRowLabel)) {{
						addActionListener(e -> parent.launchExtraRowColorMapEditor(extraRowLabel));
					}});
					jpm.add(new JMenuItem(MessageFormat.format("edit {0} color pallette", extraRowLabel)) {{
						addActionListener(e -> {
							// The change listener is registered when the item is chosen, so
							// palette edits cause the editor to repaint.
							cm.addChangeListener(() -> parent.doRepaint());
							workspace.add(cm.getPaletteEditor(workspace));
						});
					}});
				} else if (cm != null) {
					String type = "catagorical";
					if (cm instanceof InherentColorMap) {
						type = "inherent-color";
					}
					jpm.add(new JMenuItem(MessageFormat.format("Cannot edit colors for {0} extra column values", type)) {{
						setEnabled(false);
					}});
				}
				
			}
		}
		if (source.equals(colorLegendPane) || source.equals(mapPane)) {
			showMenu = true;
			jpm.add(new HmeColorMenu(parent, workspace));
		}
		if (source.equals(mapPane) || source.equals(cursorPane) || source.equals(selectionPane)) {
			showMenu = true;
			jpm.add(new JMenuItem("Toggle Right Panel") {{
				addActionListener(e -> rightPane.setVisible(!rightPane.isVisible()));
			}});
		}
		// The left panel holds the extra column panels, so toggling it is offered only when at
		// least one extra column exists.
		if (!extraColumnPanels.isEmpty() && (source.equals(leftPane) || source.equals(mapPane))) {
			showMenu = true;
			jpm.add(new JMenuItem("Toggle Left Panel") {{
				addActionListener(e -> leftPane.setVisible(!leftPane.isVisible()));
			}});
		}
		
		
		for (String ecLabel : extraColumnPanels.keySet()) {
			if (source.equals(extraColumnPanels.get(ecLabel))) {
				showMenu = true;
				ColorMapping cm = extraColumnColorMaps.get(ecLabel);
				// HmColorMapping columns get both editors, CategoricalColorMap columns only the
				// palette editor, and InherentColorMap columns a disabled explanatory item.
				if (cm instanceof HmColorMapping || cm instanceof CategoricalColorMap) {
					if (cm instanceof HmColorMapping) {
						jpm.add(new JMenuItem(MessageFormat.format("edit {0} color mapping", ecLabel)) {{
							addActionListener(e -> parent.launchExtraColumnColorMapEditor(ecLabel));
						}});
					}
					jpm.add(new JMenuItem(MessageFormat.format("edit {0} color pallette", ecLabel)) {{
						addActionListener(e -> parent.launchExtraColumnPalletteEditor(ecLabel));
					}});
				} else if (cm instanceof InherentColorMap) {
					jpm.add(new JMenuItem(MessageFormat.format("Cannot edit colors for {0} extra column", cm.getClass().getSimpleName())) {{
						setEnabled(false);
					}});
				}
			}
		}
		if (source.equals(selectionPane)) {
			showMenu = true;
			/* Submap for selection exports */
			List<HeatmapRow> rowList = new ArrayList<>();
			List<Integer> rowIndicesInMapToEdit = new ArrayList<Integer>();

			// An averaged heatmap's selection pane is split into three bands by y * 3 / height.
			// With height 150, y = 70 gives 1, the middle band, which is the first selection. y =
			// 110 gives 2, the second selection. The top band uses the original rows behind the
			// averaged selected row.
			if (heatmap instanceof AveragedHeatmap) {
				switch (me.getY() * 3 / selectionPane.getHeight()) {
					case 0:
						rowList.addAll(((AveragedHeatmap.AveragedHeatmapRow)heatmap.getRow(parent.selection.selectionRowIndex)).originals);
						break;
					case 1:
						rowList.addAll(parent.getSelectionRows());
						rowIndicesInMapToEdit.addAll(parent.getSelectionRowIndices());
						break;
					default:
						rowList.addAll(parent.getSecondSelectionRows());
						rowIndicesInMapToEdit.addAll(parent.getSecondSelectionRowIndices());
				}
			} else if (parent.selection.mode == HmeSelection.Mode.Two_Selections && me.getY() > selectionPane.getHeight() / 2) {
				rowList.addAll(parent.getSecondSelectionRows());
				rowIndicesInMapToEdit.addAll(parent.getSecondSelectionRowIndices());
			} else {
				rowList.addAll(parent.getSelectionRows()); // for a two-selections mode, which one?
				rowIndicesInMapToEdit.addAll(parent.getSelectionRowIndices());
			}
			
			// Export items appear only when map row indices were collected. The top band of an
			// averaged map fills rowList but no indices, so it adds no export items.
			if (!rowIndicesInMapToEdit.isEmpty()) {
				Heatmap submap = null;
				try {
					submap = heatmap.getSubMap(rowIndicesInMapToEdit);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				if (submap != null) {
					HeatmapImageExporter submapImageExporter = 
							new HeatmapImageExporter(submap, submap.getRecommendedImageExportDimension());
					JMenu exportMapImageMenu = new ImageExporterMenu("Export Selection Heatmap Image", workspace, parent, submapImageExporter);
					jpm.add(exportMapImageMenu);
					JMenu exportMapDataMenu = HmeMenu.buildDataExportMenu("Export Selection Heatmap Data", submap, parent);
					jpm.add(exportMapDataMenu);
				}
			}
		}
		
		// The popup appears only if the source matched at least one branch above, and it opens at
		// the click point on the clicked component.
		if (showMenu) {
			jpm.show(me.getComponent(), me.getX(), me.getY());
		}
	}

	@Override
	public void mousePressed(MouseEvent me) {
		Object source = me.getSource();
		// Only the map and cursor panes move the cursors on press. The right panes and the legend
		// react only to clicks.
		if (source.equals(mapPane) || source.equals(cursorPane)) {
			mousePressedForSelection(me);
		}
	}
	
	@Override public void mouseReleased(MouseEvent me) {}
	
	@Override public void mouseEntered(MouseEvent me) {}
	
	@Override public void mouseExited(MouseEvent me) {}

	/* **************************************************************************************
	 * Mouse Motion Listener implementation
	 ****************************************************************************************/
	
	@Override
	public void mouseMoved(final MouseEvent me) {
		// The selection pane chooses its rows with the same band and half rules as the click menu,
		// and it shows a zoomed image of those rows as its tooltip.
		if (me.getSource().equals(selectionPane)) {
			List<HeatmapRow> rowList = null;
			if (heatmap instanceof AveragedHeatmap) {
				switch (me.getY() * 3 / selectionPane.getHeight()) {
					case 0:
						rowList = ((AveragedHeatmap.AveragedHeatmapRow)parent.getSelectionRows().get(0)).originals;
						break;
					case 1:
						rowList = parent.getSelectionRows();
						break;
					default:
						rowList = parent.getSecondSelectionRows();
				}
			} else if (parent.selection.mode == HmeSelection.Mode.Two_Selections && me.getY() > selectionPane.getHeight() / 2) {
				rowList = parent.getSecondSelectionRows();
			} else {
				rowList = parent.getSelectionRows();
			}
			if (rowList != null) {
				selectionPane.setToolTipImage(parent.tooltips.buildZoomedSelectionTooltipImage(rowList));
			}
		} else {
			// Outside the selection pane, a pointer over the extra rows gets a tooltip built right
			// away on the event thread. Anywhere lower gets a cell tooltip built on a background
			// thread.
			int offsetY = HeatmapEditorUi.extraRowHeight * heatmap.countVisibleExtraRows(); // assume 50 px per extra row
			if (me.getY() - offsetY < 0) { // over extra row space
				List<TooltipComp> tooltipComps = new ArrayList<TooltipComp>();
				int extraRowIndex = me.getY() / HeatmapEditorUi.extraRowHeight; // assume height of 50
				String extraRowLabel = "Extra Row? Error retrieving label";
				extraRowLabel = heatmap.getVisibleExtraRowLabels().get(extraRowIndex);
				Serializable hoverValue = "";
				// The cursor pane has no column position, so its extra-row tooltip shows the label
				// without a looked-up value.
				if (!me.getSource().equals(cursorPane)) {
					int hoverColumn = heatmap.getColumnIndexForXPosition(me.getX(), mapPane.getWidth());
					hoverValue = heatmap.getExtraRowValue(extraRowLabel, hoverColumn);
				}
				tooltipComps.add(new TooltipComp(extraRowLabel + ": " + hoverValue));
				String boundsLabel = heatmap.getBoundsLabelForExtraRow(extraRowLabel);
				if (boundsLabel != null && !boundsLabel.trim().isEmpty()) {
					// A multi-line bounds label is split so each line becomes its own tooltip line
					// below the value.
					for (String s : boundsLabel.split("\n")) {
						tooltipComps.add(new TooltipComp(s));
					}
				}
				BufferedImage tooltipImage = TooltipComp.getImageForComps(tooltipComps);
				mapPane.setToolTipImage(tooltipImage);
				// Both panes get the same image, so the tooltip matches whichever pane is hovered.
				cursorPane.setToolTipImage(tooltipImage);
				return;
			}
			// Cell tooltips are built on a new thread for each move. If the flag shows one is
			// already running, the new thread returns, so fast motion drops events instead of
			// queueing them. The flag is tested and set in one step, so only one thread gets it.
			new Thread(() -> {
				if (!tooltipLock.compareAndSet(false, true)) return;
				try {
					int hoverRowIndex = heatmap.getRowIndexForYPosition(me.getY() - offsetY, mapPane.getHeight() - offsetY);
					int hoverColumn;
					if (me.getSource().equals(cursorPane)) {
						// The cursor pane has no column, so Integer.MAX_VALUE is passed in place
						// of a column index.
						hoverColumn = Integer.MAX_VALUE;
					} else {
						hoverColumn = heatmap.getColumnIndexForXPosition(me.getX(), mapPane.getWidth());
					}
					
					List<TooltipComp> tooltip;
					try {
						tooltip = parent.tooltips.buildCellTooltipComps(hoverRowIndex, hoverColumn);
					} catch (NullPointerException e) {
						return;
					}
					// A null tooltip list clears the tooltips on both panes instead of showing an
					// empty image.
					if (tooltip == null) {
						mapPane.clearToolTip();
						cursorPane.clearToolTip();
					} else {
						BufferedImage tooltipImage = TooltipComp.getImageForComps(tooltip);
						mapPane.setToolTipImage(tooltipImage);
						cursorPane.setToolTipImage(tooltipImage);		
					}

				} finally {
					tooltipLock.set(false);
				}
			}).start();
		}
	}
	/**
	 * One flag is shared by every tooltip thread this adapter starts. It is cleared in a finally
	 * block, so an exception cannot leave it set.
	 */
	private final AtomicBoolean tooltipLock = new AtomicBoolean(false);
	
	// old-style button masks as reported by getModifiers()
	private static final int b1Mask = InputEvent.BUTTON1_MASK, b3Mask = InputEvent.BUTTON3_MASK;
	/**
	 * Drags on any pane this adapter listens to go straight to the selection logic. Unlike
	 * presses, drags are not filtered by source.
	 */
	@Override
	public void mouseDragged(MouseEvent me) {
		mouseDraggedForSelection(me);
	}

	/* **************************************************************************************
	 * Selection mouse events implementation
	 ****************************************************************************************/
	

	void mousePressedForSelection(MouseEvent me) {
		// Coordinates are shifted into map space. A press over the extra rows (ymap < 0) changes
		// no cursor, and height is only the part of the pane below the extra rows.
		int offsetY = HeatmapEditorUi.extraRowHeight * heatmap.countVisibleExtraRows();
		int ymap = me.getY() - offsetY;
		int height = mapPane.getHeight() - offsetY;
		if (ymap < 0) {
			return;
		}
		// Only with a CaappImages tooltip scheme, a left double click opens the hovered image
		// stack in ImageJ and a right click copies its path. Both still fall through to the cursor
		// update below. The cursor pane has no column, so it names no image stack.
		if (parent.tooltips.tooltipSpecs.stream().anyMatch(tcd -> tcd.tooltipScheme == HmeTooltips.ToolTipScheme.CaappImages)) {
			boolean doubleLeftClick = me.getButton() == MouseEvent.BUTTON1 && me.getClickCount() == 2;
			boolean rightClick = me.getButton() == MouseEvent.BUTTON3;
			if ((doubleLeftClick || rightClick) && !me.getComponent().equals(cursorPane)) {
				int hoverRowIndex = heatmap.getRowIndexForYPosition(ymap, height);
				int hoverColumn;
				if (me.getComponent().equals(cursorPane)) {
					hoverColumn = Integer.MAX_VALUE;
				} else {
					hoverColumn = heatmap.getColumnIndexForXPosition(me.getX(), mapPane.getWidth());
				}
				// The hovered column's time label gives a day and a position within that day. With
				// labels 0, 12, 24, 36 and a hover at 36, dayIndex is 36/24 + 1 = 2. The loop
				// counts the labels before 36 that fall on day 2, which is only 24, so
				// timeIndexInDay is 1.
				double time = heatmap.getTimeLabels()[hoverColumn];
				// dayIndex is 1-based
				int dayIndex = (int) (time / 24d) + 1;
				int timeIndexInDay = 0;
				for (double testTime : heatmap.getTimeLabels()) {
					if (testTime >= time) break;
					int testDayIndex = (int) (testTime / 24d) + 1;
					if (testDayIndex == dayIndex) {
						timeIndexInDay++;
					}
				}
				if (doubleLeftClick) {
					try {
						TimedMessagePopup.show(me.getLocationOnScreen(), "launching ImageJ...");
						CaappImageFetcher.getInstance().launchInImageJ(heatmap, heatmap.getRow(hoverRowIndex), dayIndex, timeIndexInDay);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				// The path is put on the system clipboard, with the StringSelection passed as both
				// the contents and the clipboard owner.
				if (rightClick) {
					try {
						String path = CaappImageFetcher.getInstance().getImageStackPath(heatmap, heatmap.getRow(hoverRowIndex), dayIndex, timeIndexInDay);
						StringSelection ss = new StringSelection(path);
						Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, ss);
						TimedMessagePopup.show(me.getLocationOnScreen(), "image stack path copied to clipboard");
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
		// A right press sets both the insertion cursor and the start of the second selection to
		// the pressed row. Any other button sets the first selection's start, and leaves
		// discontinuous mode for single-selection mode first.
		switch (me.getButton()) {
			case MouseEvent.BUTTON3:
				int row = heatmap.getRowIndexForYPosition(ymap, height);
				parent.selection.insertionRowIndex = row;
				parent.selection.secondSelectionRowIndex = row;
				break;
			default:
				if (parent.getSelectionMode() == HmeSelection.Mode.Discontinuous_Selection) {
					parent.setSelectionMode(HmeSelection.Mode.Single_Selection_and_Insert);
				}
				parent.selection.selectionRowIndex = heatmap.getRowIndexForYPosition(ymap, height);
				break;
		}
		// keepCursorsBounded raises sizes below 1 back to 1 and wraps indices into the row range
		// before listeners read the selection.
		parent.selection.keepCursorsBounded(heatmap.getRowCount());
		parent.updateSelectionListeners();
		parent.doRepaint();
	}
	
	void mouseDraggedForSelection(MouseEvent me) {
		HmeSelection selection = parent.selection;
		int modMask = me.getModifiers();
		int offsetY = HeatmapEditorUi.extraRowHeight * heatmap.countVisibleExtraRows();
		int mapY = me.getY() - offsetY;
		int height = mapPane.getHeight() - offsetY;
		// The masks are tested separately, so a drag holding both buttons updates both selections.
		// With selectionRowIndex 5, dragging to row 8 gives size 3. Dragging to row 3 moves the
		// start to 3 with size 1. Dragging to row 5 gives 0, which the bounding step raises to 1.
		if ((modMask & b1Mask) == b1Mask) {
			int rowIndex = heatmap.getRowIndexForYPosition(mapY, height);
			if (rowIndex < selection.selectionRowIndex) {
				selection.selectionSize = 1;
				selection.selectionRowIndex = rowIndex;
			} else {
				selection.selectionSize = rowIndex - selection.selectionRowIndex;
			}
		} 
		if ((modMask & b3Mask) == b3Mask) {
			int rowIndex = heatmap.getRowIndexForYPosition(mapY, height);
			// A right drag moves the insertion cursor together with the second selection's extent.
			selection.insertionRowIndex = rowIndex;
			if (rowIndex < selection.secondSelectionRowIndex) {
				selection.secondSelectionSize = 1;
				selection.secondSelectionRowIndex = rowIndex;
			} else {
				selection.secondSelectionSize = rowIndex - selection.secondSelectionRowIndex;
			}
		}
		selection.keepCursorsBounded(heatmap.getRowCount());
		parent.updateSelectionListeners();
		parent.doRepaint();
	}
}
