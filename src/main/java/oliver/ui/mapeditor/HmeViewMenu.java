/*
 * Builds the editor's View menu: a color submenu, single-choice submenus for heatmap enum
 * settings, a radial-view launcher, and items that toggle the side panes or change cursor overlay,
 * color and thickness in parent.displays. The enum submenus are generated from each enum's
 * constants, leaving out those marked @Deprecated; choosing one calls the given setter and then
 * parent.doRepaint. The checkbox and thinner-cursor handlers update the display state and call
 * parent.doRepaint directly.
 */
package oliver.ui.mapeditor;

import java.awt.event.ItemListener;
import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.function.Consumer;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import oliver.color.ColorUtil;
import oliver.map.AveragedHeatmap;
import oliver.map.enums.HmCellRenderStyle;
import oliver.map.enums.HmColumnWidthScheme;
import oliver.map.enums.HmEnum;
import oliver.map.enums.HmRowHeightScheme;
import oliver.ui.logicdialog.RadialHeatmapDialogUi;
import oliver.ui.workspace.HmWorkspace;

class HmeViewMenu extends HmeMenu {
	
	HmeViewMenu(HeatmapEditorUi parent, HmWorkspace workspace){
		
		super("View", parent, workspace);
		
		this.add(new HmeColorMenu(parent, workspace));
		this.add(repaintingCheckboxMenu("Cell Display Style", HmCellRenderStyle.class, heatmap.getCellRenderStyle(), style -> heatmap.setRenderStyle((HmCellRenderStyle)style)));
		this.add(repaintingCheckboxMenu("Column Width", HmColumnWidthScheme.class, heatmap.getColumnWidthScheme(), scheme -> heatmap.setColumnWidthScheme((HmColumnWidthScheme)scheme)));
		
		if(heatmap instanceof AveragedHeatmap){
			// The row-height choice is offered only when the heatmap is an AveragedHeatmap.
			this.add(repaintingCheckboxMenu("Row Height", HmRowHeightScheme.class, heatmap.getRowHeightScheme(), scheme -> heatmap.setRowHeightScheme((HmRowHeightScheme)scheme)));
		}
		
		{
			JMenuItem radialMapItem = new JMenuItem("Launch Radial View");
			radialMapItem.addActionListener(e -> {
				// Each click opens a new RadialHeatmapDialogUi and adds it to the workspace.
				workspace.add(new RadialHeatmapDialogUi(
						parent,
						heatmap,
						workspace)
				);
			});
			add(radialMapItem);
		}
		
		{
			JCheckBoxMenuItem minimalBox = new JCheckBoxMenuItem("Minimalist View");
			minimalBox.setSelected(HeatmapEditorUi.defaultMinimalistView);
			ItemListener il = ie -> {
				final boolean showLeftAndRightPanes = !minimalBox.isSelected();
				parent.leftPane.setVisible(showLeftAndRightPanes);
				parent.rightPane.setVisible(showLeftAndRightPanes);
			};
			minimalBox.addItemListener(il);
			// setSelected ran before the listener was attached, so the listener is called once by
			// hand to apply the initial setting to the panes. It ignores its event argument, so
			// null is accepted.
			il.itemStateChanged(null);
			
			this.add(minimalBox);
		}
		
		{
			JCheckBoxMenuItem mapCursorBox = new JCheckBoxMenuItem("Overlay Cursors on Map");
			mapCursorBox.setSelected(parent.displays.overlayCursorsOnMap);
			mapCursorBox.addItemListener(e -> {
				parent.displays.overlayCursorsOnMap = mapCursorBox.isSelected();
				parent.doRepaint();
			});
			this.add(mapCursorBox);
		}
		
		{
			JCheckBoxMenuItem extraColumnCursorBox = new JCheckBoxMenuItem("Overlay Cursors on Extra Columns");
			extraColumnCursorBox.setSelected(parent.displays.overlayCursorsOnExtraColumns);
			extraColumnCursorBox.addItemListener(e -> {
				parent.displays.overlayCursorsOnExtraColumns = extraColumnCursorBox.isSelected();
				parent.doRepaint();
			});
			this.add(extraColumnCursorBox);
		}
		
		this.add(repaintingMenuItem("Lighter Cursors", () -> {
			parent.displays.selectionCol = ColorUtil.getLighterColor(parent.displays.selectionCol);
			parent.displays.insertionCol = ColorUtil.getLighterColor(parent.displays.insertionCol);
		}));
		
		this.add(repaintingMenuItem("Darker Cursors", () -> {
			parent.displays.selectionCol = parent.displays.selectionCol.darker();
			parent.displays.insertionCol = parent.displays.insertionCol.darker();
		}));
		
		{
			final JMenuItem thinnerCursorsItem = new JMenuItem("Thinner Cursors");
			// Cursor thickness has a floor of 1 and no upper bound. Math.max keeps the value at 1
			// or more, and every action that changes the thickness re-evaluates whether "Thinner
			// Cursors" is enabled.
			thinnerCursorsItem.setEnabled(parent.displays.cursorThickness > 1);
			
			thinnerCursorsItem.addActionListener(e -> {
				parent.displays.cursorThickness = Math.max(parent.displays.cursorThickness - 1, 1);
				thinnerCursorsItem.setEnabled(parent.displays.cursorThickness > 1);
				parent.doRepaint();
			});
			this.add(thinnerCursorsItem);
			
			this.add(repaintingMenuItem("Thicker Cursors", () -> {
				parent.displays.cursorThickness += 1;
				thinnerCursorsItem.setEnabled(parent.displays.cursorThickness > 1);
			}));
			
			this.add(repaintingMenuItem("Default Cursors", () -> {
				
				parent.displays.selectionCol = HeatmapEditorUi.defaultSelectionCol;
				parent.displays.insertionCol = HeatmapEditorUi.defaultInsertionCol;
				// Default thickness is 2, so this item enables the thinner item.
				parent.displays.cursorThickness = HmeDisplays.defaultCursorThickness;
				thinnerCursorsItem.setEnabled(parent.displays.cursorThickness > 1);
				
			}));
		}
	}
	
	/**
	 * Adds one checkbox per constant in declaration order, skipping deprecated ones. The
	 * ButtonGroup lets only one be selected at a time, and the initially selected item is found by
	 * identity with initSelection. If initSelection is deprecated or null, no item starts
	 * selected.
	 */
	private JMenu repaintingCheckboxMenu(String title, Class<? extends HmEnum> optionsEnum, HmEnum initSelection, Consumer<HmEnum> action){
		
		JMenu result = new JMenu(title);
		
		ButtonGroup buttonGroup = new ButtonGroup();
		
		for(final HmEnum enumInstance: optionsEnum.getEnumConstants()){
			
			if(isDeprecated(enumInstance)){
				continue;
			}
			
			JCheckBoxMenuItem jcbmi = new JCheckBoxMenuItem(enumInstance.getPrettyName());
			jcbmi.setSelected(enumInstance == initSelection);
			jcbmi.setToolTipText(enumInstance.getDescription());
			jcbmi.addActionListener(e -> {
				action.accept(enumInstance);
				parent.doRepaint();
				}
			);
			buttonGroup.add(jcbmi);
			result.add(jcbmi);
		}
		
		return result;
	}
	
	private boolean isDeprecated(HmEnum enumInstance){
		Field f;
		
		try{
			// The constant's field is found by its name() on the constant's runtime class, and the
			// Deprecated annotation is read from that field. If the lookup fails, an Error is
			// thrown.
			f = enumInstance.getClass().getDeclaredField(enumInstance.name());
		}catch(Exception e){
			throw new Error(MessageFormat.format("Mistake in source code! Could not retrieve java.lang.reflect.Field instance for enum instance \"{0}\"", enumInstance));
		}
		
		return f.getAnnotation(Deprecated.class) != null;
	}
}
