/*
 * Sorts rows of a heatmap by one of several row statistics taken over a chosen column range, with
 * a preview first. The constructor copies the map into previewCopy and takes the master row from
 * the editor's current selection row. updatePreviewMap sorts only the copy,
 * overlaySelectionCursors draws the current range, and applySorting sorts mapToEdit, restores the
 * editor's content pane and signals the new row order.
 */
package oliver.logic.impl;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.util.Comparator;
import java.util.List;

import javax.swing.JOptionPane;

import oliver.logic.Logic;
import oliver.map.Heatmap;
import oliver.statistics.BasicStats;
import oliver.ui.mapeditor.HeatmapEditorUi;

public class Sorting extends Logic {

	/**
	 * Each constant pairs a display label with the comparator handed to sortRows; Min, Max and
	 * Average have no label, so toString falls back to the constant name.
	 */
	public static enum SortingMode {

		Min(Sorting::compareMin),
		Max(Sorting::compareMax),
		Average(Sorting::compareAverage),
		SquareSum("Square Sum", Sorting::compareSquareSeums),
		/**
		 * Orders rows by Pearson correlation with the master row; this single instance belongs to
		 * the constant, so a master set on it stays in place for every later use until it is set
		 * again.
		 */
		Pearson("Pearson Correlation", new MasterRowComparator() {
			@Override
			public int compare(double[] arrA, double[] arrB, double[] master) {
				return Double.compare(BasicStats.getPearsonCorrelation(arrA, master), BasicStats.getPearsonCorrelation(arrB, master)); 
			}
		});
		
		
		
		public final String label;
		
		public final Comparator<double[]> comp;
		
		SortingMode(Comparator<double[]> comp) {
			this(null, comp);
		}
		
		SortingMode(String label, Comparator<double[]> comp) {
			this.label = label;
			this.comp = comp;
		}
		
		@Override
		public String toString() {
			return label == null ? super.toString() : label;
		}
	}
	
	private final HeatmapEditorUi hmeParent;
	private final SortingMode mode;
	private final List<Integer> rowIndicesToEffect;
	private final int masterRowIndex;
	
	public final Heatmap mapToEdit;
	public final Heatmap previewCopy;
	
	/**
	 * Column range, inclusive at both ends; both fields are public and mutable, and each sortRows
	 * call reads their current values.
	 */
	public int selectionStartIndex;
	public int selectionEndIndex;
	
	private static final Color cursorColor = Color.WHITE;
	
	public Sorting(Heatmap mapToEdit, HeatmapEditorUi hmeParent, SortingMode mode, List<Integer> rowIndicesToEffect) {
		this.rowIndicesToEffect = rowIndicesToEffect;
		this.masterRowIndex = hmeParent.getSelectionRowIndex();
		this.mode = mode;
		
		this.mapToEdit = mapToEdit;
		this.hmeParent = hmeParent;
		
		previewCopy = new Heatmap(mapToEdit);
		
		this.selectionStartIndex = 0;
		// With 10 columns the first range covers columns 0 through 5.
		this.selectionEndIndex = mapToEdit.numColumns / 2;
	}
	
	public void updatePreviewMap() throws Exception {
		previewCopy.sortRows(masterRowIndex, rowIndicesToEffect, new int[]{selectionStartIndex, selectionEndIndex}, mode);
	}
	
	public void overlaySelectionCursors(Graphics gfx, int width, int height) {

		int startX = mapToEdit.getXPositionForColumnIndex(selectionStartIndex, width);
		// Adding one puts the right cursor after the range's last column, so that column lies
		// inside the band.
		int endX = mapToEdit.getXPositionForColumnIndex(selectionEndIndex + 1, width);
				
		gfx.setColor(cursorColor);
		gfx.drawLine(startX, 0, startX, height);
		gfx.drawLine(endX, 0, endX, height);
		// Same color at alpha 127 of 255, so the rows stay visible under the roughly
		// half-transparent band.
		gfx.setColor(new Color(cursorColor.getRed(), cursorColor.getGreen(), cursorColor.getBlue(), 127));
		gfx.fillRect(startX, 0, endX - startX, height);

	}
	
	public void applySorting(Container originalHmeParentContentPane) {
		
		try {
			// A failed sort is shown in an error dialog; the content pane is still restored and the
			// row order change still announced, as a sort that fails in place may have moved rows.
			mapToEdit.sortRows(masterRowIndex, rowIndicesToEffect, new int[]{selectionStartIndex, selectionEndIndex}, mode);

		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(hmeParent, "Error while sorting rows:\n" + e, "Error", JOptionPane.ERROR_MESSAGE);
		}
	
		hmeParent.setContentPane(originalHmeParentContentPane);
		hmeParent.alertRowOrderChange();

	}
	
	/**
	 * Adapts a three-argument comparison to Comparator; compare throws an Error until setMaster
	 * has been given a row.
	 */
	public static abstract class MasterRowComparator implements Comparator<double[]> {
		private double[] master = null;
		public void setMaster(double[] master) {
			this.master = master;
		}
		@Override
		public int compare(double[] arrA, double[] arrB) {
			if (master == null) {
				throw new Error("master row not set");
			}
			return compare(arrA, arrB, master);
		}
		
		abstract int compare(double[] arrA, double[] arrB, double[] master);
	}
	
	private static int compareMin(double[] arrA, double[] arrB) {
		return Double.compare(BasicStats.getMin(arrA), BasicStats.getMin(arrB));
	}
	
	private static int compareMax(double[] arrA, double[] arrB) {
		return Double.compare(BasicStats.getMax(arrA), BasicStats.getMax(arrB));
	}
	
	private static int compareAverage(double[] arrA, double[] arrB) {
		return Double.compare(BasicStats.getMean(arrA), BasicStats.getMean(arrB));
	}
	
	/**
	 * Ranks rows by BasicStats.getSumOfSquaredDeviations, the measure behind the Square Sum label.
	 */
	private static int compareSquareSeums(double[] arrA, double[] arrB) {
		return Double.compare(BasicStats.getSumOfSquaredDeviations(arrA), BasicStats.getSumOfSquaredDeviations(arrB));
	}
	
	
}
