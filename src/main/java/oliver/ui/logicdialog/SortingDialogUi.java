/*
 * Shows a heatmap next to a live preview of it sorted by a chosen range of columns, with an Apply
 * button in the middle. The constructor builds the panel and puts it in place of the heatmap
 * editor's own content pane, saving the old pane so Apply can pass it to the Sorting logic.
 * Pressing or dragging on either image sets the selection start and end columns on that logic.
 * Every selection change and every resize goes through updateDisplay, which recomputes the preview
 * and then redraws both images at the same size.
 */
package oliver.ui.logicdialog;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import oliver.logic.impl.Sorting;
import oliver.map.Heatmap;
import oliver.ui.mapeditor.HeatmapEditorUi;
import oliver.ui.workspace.HmWorkspace;

public class SortingDialogUi extends LogicDialog<Sorting>
{
	private final JLabel originImageLabel = new JLabel();
	private final JLabel previewImageLabel = new JLabel();
	private final JPanel contentPane;
	
	private final Container originalHmeParentContentPane;
	
	
	/**
	 * Both stay -1 until updateDisplay first runs, and the mouse handlers ignore events until
	 * then; they are stored even when the panel is too small to draw.
	 */
	private int previewDisplayWidth = -1, previewDisplayHeight = -1;
	
	
	public SortingDialogUi(HmWorkspace workspaceParent, Heatmap mapToEdit, HeatmapEditorUi hmeParent, Sorting.SortingMode mode){ this(workspaceParent, mapToEdit, hmeParent, mode, null); }
	public SortingDialogUi(HmWorkspace workspaceParent, Heatmap mapToEdit, HeatmapEditorUi hmeParent, Sorting.SortingMode mode, List<Integer> rowIndicesToEffect)
	{
		// The four-argument constructor passes null for rowIndicesToEffect, and that null reaches
		// Sorting unchanged.
		super(new Sorting(mapToEdit, hmeParent, mode, rowIndicesToEffect), "Sorting", workspaceParent);
		
		contentPane = new JPanel();
		contentPane.setLayout(new BorderLayout());
			JPanel originPanel = new JPanel();
				originPanel.setLayout(new BorderLayout());
				originPanel.add(new JLabel("Original"), BorderLayout.NORTH);
				originPanel.add(originImageLabel, BorderLayout.CENTER);
			contentPane.add(originPanel, BorderLayout.WEST);
			JPanel previewPanel = new JPanel();
				previewPanel.setLayout(new BorderLayout());
				previewPanel.add(new JLabel("Sorting Preview"), BorderLayout.NORTH);
				previewPanel.add(previewImageLabel, BorderLayout.CENTER);
			contentPane.add(previewPanel, BorderLayout.EAST);
			JPanel centerPanel = new JPanel();
				centerPanel.setLayout(new BorderLayout());
				centerPanel.add(new JLabel("<html><P align=\"center\">click and drag on either image to select which columns are considered for sorting</P>"), BorderLayout.CENTER);
				JButton applyButton = new JButton("Apply");
					applyButton.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent ae)
					{
						// Hands the editor's saved pane to the sorting logic; the field is
						// assigned later in this constructor, but the listener only reads it on a
						// click.
						logic.applySorting(originalHmeParentContentPane);
					}});
				centerPanel.add(applyButton, BorderLayout.SOUTH);
			contentPane.add(centerPanel, BorderLayout.CENTER);
		
		// A freshly built panel has zero size, so this call recomputes the preview but stops
		// before drawing; the resize listener below draws once the panel is laid out.
		updateDisplay();
		
		contentPane.addComponentListener(new ComponentAdapter(){ public void componentResized(ComponentEvent ce)
		{
			updateDisplay();
		}});
		
		final SelectionDragger sd = new SelectionDragger();
		originImageLabel.addMouseListener(sd);
		originImageLabel.addMouseMotionListener(sd);
		previewImageLabel.addMouseListener(sd);
		previewImageLabel.addMouseMotionListener(sd);
		
		// The old pane must be read before setContentPane replaces it, or the Apply handler would
		// get this dialog's own panel back.
		originalHmeParentContentPane = hmeParent.getContentPane();
		hmeParent.setContentPane(contentPane);
		hmeParent.doRepaint();
	}
	
	
	private void updateDisplay()
	{
		try
		{
			logic.updatePreviewMap();
		}
		
		catch(Exception exx) { exx.printStackTrace(); }
		
		
		// Each image takes a third of the panel's width, leaving the middle third for the centre
		// panel; a 900x500 panel gives two 300x460 images.
		previewDisplayWidth = contentPane.getWidth() / 3;
		previewDisplayHeight = contentPane.getHeight() - 40;
		if(previewDisplayWidth <= 0 || previewDisplayHeight <= 0) return;
		
		drawMapWithSelectionCursorsOnLabel(originImageLabel, logic.mapToEdit, previewDisplayWidth, previewDisplayHeight);
		drawMapWithSelectionCursorsOnLabel(previewImageLabel, logic.previewCopy, previewDisplayWidth, previewDisplayHeight);
	}
	
	
	/**
	 * Draws into a fresh ARGB image each call, grid first and selection cursors second so the
	 * cursors sit on top, then swaps it in as the label's icon.
	 */
	private void drawMapWithSelectionCursorsOnLabel(JLabel label, Heatmap map, int width, int height)
	{
		final BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			final Graphics gfx = bi.getGraphics();
			map.drawGridImage(gfx, width, height);
			logic.overlaySelectionCursors(gfx, width, height);
		label.setIcon(new ImageIcon(bi));
	}
	
	
	private class SelectionDragger extends MouseAdapter
	{
		@Override
		public void mousePressed(MouseEvent me)
		{
			if(previewDisplayWidth == -1) return;
			
			// A press starts a new one-column selection, with start and end on the same column.
			logic.selectionStartIndex = getColumnIndexForXPos(me.getX());
			logic.selectionEndIndex = logic.selectionStartIndex;
			updateDisplay();
		}
		
		
		@Override
		public void mouseDragged(MouseEvent me)
		{
			if(previewDisplayWidth == -1) return;
			
			logic.selectionEndIndex = getColumnIndexForXPos(me.getX());
			
			// Dragging left of the start column pins the end to the start, so the selection only
			// grows to the right; with a press on column 4 and a drag to column 2, both indices
			// stay 4.
			if(logic.selectionEndIndex < logic.selectionStartIndex)
				logic.selectionEndIndex = logic.selectionStartIndex;
			
			updateDisplay();
		}
		
		
		private int getColumnIndexForXPos(int xpos)
		{
			// Both labels map x through mapToEdit and the shared image width, which works because
			// the original and preview images are drawn at the same size.
			return logic.mapToEdit.getColumnIndexForXPosition(xpos, previewDisplayWidth);
		}
	}
}
