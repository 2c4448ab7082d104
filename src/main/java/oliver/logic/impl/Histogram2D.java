package oliver.logic.impl;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.stream.FileImageOutputStream;

import oliver.color.HmColorMapping;
import oliver.io.GifSequenceWriter;
import oliver.logic.Logic;
import oliver.map.HeatmapRow;
import oliver.statistics.BasicStats;
import oliver.ui.mapeditor.HeatmapEditorUi;
import oliver.util.HistogramDrawer2D;

/**
 * Contains logic for the 2D histogram, including listeners to signals emitted
 * by other UI components, as well as the data that the logic operates on,
 * including the column indices which mark the current sub-range of the columns
 * that all operations will consider.
 * 
 *
 */
public class Histogram2D extends Logic{
	public static final boolean autoUpdate = true;	
	private static final Color bgCol = Color.LIGHT_GRAY;
	private static final int margin = 5;
	public final Color fgCol;

	//TODO: clean this up
	public final HeatmapEditorUi[] hmeParents;
	@SuppressWarnings("unchecked")
	private final List<HeatmapRow>[] selectedRows = new ArrayList[2];
	public int columnStartIndex = 0;
	public int columnEndIndex = 0;
	private HistogramDrawer2D hd;
	private final List<Runnable> updateListeners = new ArrayList<>();
	
	/**
	 * Constructor
	 */
	public Histogram2D(HeatmapEditorUi hmeParentA, HeatmapEditorUi hmeParentB, boolean secondary) {
		hmeParents = new HeatmapEditorUi[]{hmeParentA, hmeParentB};
		// The column range starts as every column of the first viewer, inclusive at both ends.
		columnEndIndex = hmeParentA.getColumnCount() - 1;
		
		if (secondary) {
			fgCol = Color.RED;
		} else {
			fgCol = Color.BLUE;
		}
		
		//create listeners so the histogram can automatically recalculate when the viewers' selections change
		{
			hmeParentA.addSelectionListener(()->{
				// The flag picks which of the viewer's two selections this histogram follows,
				// matching the red or blue foreground colour.
				List<HeatmapRow> sel = secondary ? hmeParentA.getSecondSelectionRows() : hmeParentA.getSelectionRows();
				selectedRows[0] = sel;
			});
		}
		{
			// Only a change in the second viewer's selection recomputes and notifies listeners. A
			// change in the first viewer just stores its rows until the next recompute.
			hmeParentB.addSelectionListener(()->{
				List<HeatmapRow> sel = secondary ? hmeParentB.getSecondSelectionRows() : hmeParentB.getSelectionRows();
				selectedRows[1] = sel;
				updateHistogram();
				dispatchUpdate();
			});
		}
	}
	
	// -----------------------------------------------
	// returns
	// -----------------------------------------------	
	
	public HmColorMapping getColorMapping() {
		return hd.getColorMapping();
	}
	
	/**
	 * 
	 * @return the current number of bins
	 */
	public int getNumBins() {
		return hd.numBins;
	}
	
	// -----------------------------------------------
	// lifecycle listeners
	// -----------------------------------------------	
	
	public void addUpdatelistener(Runnable listener) {
		updateListeners.add(listener);
	}
	
	public void removeUpdateListener(Runnable listener) {
		updateListeners.remove(listener);
	}

	public void dispatchUpdate() {
		updateListeners.forEach(listener-> listener.run());
	}	
	
	// -----------------------------------------------
	// single things
	// -----------------------------------------------
	
	/**
	 * Swap the 2 axis of this 2D histogram.
	 */
	public void swapAxis() {
		//the order of the heatmaps is flipped
		{
			// Both the viewers and their selections are swapped together, so that index 0 stays
			// the x data and its title.
			HeatmapEditorUi hmeParentTemp = hmeParents[0];
			hmeParents[0] = hmeParents[1];
			hmeParents[1] = hmeParentTemp;
		}
		
		//our selections are also flipped
		{
			List<HeatmapRow> selectedRowsTemp = selectedRows[0];
			selectedRows[0] = selectedRows[1];
			selectedRows[1] = selectedRowsTemp;
		}
		
		//recompute the histogram
		updateHistogram();
	}
	
	// -----------------------------------------------
	// drawing
	// -----------------------------------------------	
	
	/**
	 * Create a new image for this histogram's color legend.
	 * 
	 * @param width - the desired width of the image
	 * @param height - the desired height of the image
	 * @return the image that was just created
	 */
	public BufferedImage buildColorLegendImage(int width, int height) {
		BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D gfx = result.createGraphics();

		//fill with clear
		gfx.setComposite(AlphaComposite.Clear);
		gfx.fillRect(0, 0, width, height);
		gfx.setComposite(AlphaComposite.Src);

		//put the text at the top because the colors go under
		gfx.translate(0, gfx.getFontMetrics().getHeight());
		gfx.setColor(Color.BLACK);		
		gfx.drawString("Color Legend - click to edit", 0, 0);

		//because the colors go under, re-center them so that they're centered on the screen.
		gfx.translate(-width/8, 0);		
		hd.drawColorLegendImage(gfx, (int) (width*1.25), 2*height/3);
		
		return result;
	}
	
	public void setZoomLevel(int level) {
		try {
			hd = hd.getCopyWithAdjustedZoomLevel(level);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Called by the UI when the number of bins that is set has been changed.
	 * 
	 * @param numBins - the new number of bins, as chosen by the user
	 * @throws Exception if an error is encountered while recalculating the histogram
	 */
	public void binNumberChanged(int numBins) throws Exception{
		hd = hd.getCopyWithAdjustedNBins(numBins);
	}
	
	public void updateColumnStartIndex(int colIndex) {
		// The start must stay within 0..columnEndIndex, and equal values do nothing. Out-of-range
		// input is ignored silently.
		if (colIndex != columnStartIndex && colIndex >= 0 && colIndex <= columnEndIndex) {
			columnStartIndex = colIndex;
			updateHistogram();
		}
	}
	
	public void updateColumnEndIndex(int colIndex) {
		// The end must be at least the start. No upper bound against the column count is checked
		// here, because the slicing clamps it.
		if (colIndex != columnEndIndex && colIndex >= 0 && colIndex >= columnStartIndex) {
			columnEndIndex = colIndex;
			updateHistogram();
		}
	}

	/**
	 * Recalculate the histogram based on the provided heatmaps. Do this manually
	 * after logic outside this class such as the column start and end have changed.
	 */
	public void updateHistogram() {
		// Each selected row is cut to columns start..end inclusive. Both selections must have been
		// set by their viewers first, or the size() call throws on a null list.
		double[][][] values = new double[2][][];
		for (int dimIndex = 0; dimIndex < 2; dimIndex++) {
			int numRows = selectedRows[dimIndex].size();
			values[dimIndex] = new double[numRows][];
			for (int rowIndex = 0; rowIndex < numRows; rowIndex++) {
				// The start is clamped to length-1 and the end to length, so a range past a short
				// row still yields a slice of at least one value where the row is non-empty.
				values[dimIndex][rowIndex] = selectedRows[dimIndex].get(rowIndex).values;
				//note that this is safe even if the start and end indexes are equal - endIndex is an exclusive bound
				values[dimIndex][rowIndex] = Arrays.copyOfRange(values[dimIndex][rowIndex],
						Math.min(columnStartIndex,values[dimIndex][rowIndex].length-1),
						Math.min(columnEndIndex+1, values[dimIndex][rowIndex].length));//+1 so that the upper bound is inclusive
			}
		}
		
		double[] min = getMins(values);
		double[] max = getMaxs(values);

		// If construction fails, hd becomes null. Callers such as buildHistogramImageWithMargins
		// then skip drawing, but the getters dereference hd and would throw.
		try {
			if (hd == null){
				hd = new HistogramDrawer2D(values, min, max,
						hmeParents[0].getTitle(),hmeParents[1].getTitle());
			} else {
				// The bin count chosen by the user is kept across recomputes. It is left to the
				// drawer's default only on the first build.
				hd = new HistogramDrawer2D(values, min, max, hd.numBins,
						hmeParents[0].getTitle(),hmeParents[1].getTitle());
			}
		} catch (Exception e) {
			e.printStackTrace();
			hd = null;
		}
		
		if (hd != null) {
			// A new listener is attached to each new drawer's colour mapping, so colour edits
			// reach this class's update listeners.
			hd.getColorMapping().addChangeListener(()->{
				dispatchUpdate();
			});
		}
	}
	
	public BufferedImage buildHistogramImageWithMargins(int width, int height) {
		BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D gfx = bi.createGraphics();

		//fill canvas
		gfx.setColor(bgCol);
		gfx.fillRect(0, 0, width, height);
		
		if (hd != null) {
			//the main histogram: paint it in the foreground color
			gfx.setColor(fgCol);
			gfx.translate(margin, margin); 
			hd.draw(gfx, width-2*margin, height-2*margin);
			gfx.translate(-margin, -margin);			
		}
		
		return bi;
	}
	
	// -----------------------------------------------
	// io
	// -----------------------------------------------
	
	/**
	 * Save an animated GIF of the histogram changing across the full range of
	 * columns to the specified output file. Throws an exception if anything fails.
	 * 
	 * @param outputFile - the file to save the output to
	 * @param numFrames - the number of frames that should be in the resulting animation
	 * @param width - the desired width of each frame in pixels
	 * @param height - the desired height of each frame in pixels
	 * @throws IOException if the file cannot be written to e.g. if it doesn't exist or is locked 
	 * @throws Exception if anything fails while trying to save the animation  
	 */
	public void writeAnimationToFile(File outputFile, int numFrames, int width, int height) throws IOException, Exception {
		//TODO: options for this that ask the user for things like this
		
		//the method that is used here may be able to be made to work correctly for either a fixed-size or variable-size window
		//but right now it uses a fixed window size. so we need to figure out a good window size.
		int numCols = selectedRows[0].get(0).values.length;
		// The window covers a fifth of the columns, with at least one. For example, 100 columns
		// with 50 frames gives a width of 20 and a step of (100-20)/50 = 1.6 columns per frame.
		int windowWidth = Math.max(1, numCols/5);
		double windowStep = (double)(numCols-windowWidth)/numFrames;

		final int imageType = BufferedImage.TYPE_INT_ARGB;
		final int timeBetweenFramesMS = 20;
		// Each frame replaces hd; the drawer shown before the animation is put back afterwards.
		final HistogramDrawer2D shownDrawer = hd;
		try (FileImageOutputStream fios = new FileImageOutputStream(outputFile)){
			try (GifSequenceWriter gsw = new GifSequenceWriter(fios, imageType, timeBetweenFramesMS, true)){
				//keep the bounds of the current histogram for every frame
				double[] min = hd.min;
				double[] max = hd.max;
				int numBins = hd.numBins;
				HmColorMapping colorMap = hd.getColorMapping();
				
				for (int frameIndex = 0; frameIndex < numFrames; frameIndex++) {
					System.out.println("building animation frame "+frameIndex);
					
					//select data for this window
					int windowStart = (int) (windowStep*frameIndex);
					double[][][] values = new double[2][][];
					for (int dimIndex = 0; dimIndex < 2; dimIndex++) {
						int numRows = selectedRows[dimIndex].size();
						values[dimIndex] = new double[numRows][];
						for (int rowIndex = 0; rowIndex < numRows; rowIndex++) {
							values[dimIndex][rowIndex] = selectedRows[dimIndex].get(rowIndex).values;
							values[dimIndex][rowIndex] = Arrays.copyOfRange(values[dimIndex][rowIndex],
									Math.min(windowStart,values[dimIndex][rowIndex].length-1),
									Math.min(windowStart+windowWidth, values[dimIndex][rowIndex].length));
						}
					}
					
					//redraw the histogram
					hd = new HistogramDrawer2D(values, min, max, numBins,
							hmeParents[0].getTitle(),hmeParents[1].getTitle(),
							colorMap);
					// The current colour mapping is passed to every frame, so the animation keeps the
					// user's colours.
					if (colorMap == null) {
						colorMap = hd.getColorMapping();
					}
					
					//paint data to the frame
					BufferedImage bi = buildHistogramImageWithMargins(width, height);
					gsw.writeToSequence(bi);
				}
			}				
		} finally {
			hd = shownDrawer;
		}
	}
	
	// -----------------------------------------------
	// helpers
	// -----------------------------------------------	
	
	private static double[] getMins(double[][][] values) {
		// One minimum is returned per dimension, so index 0 and index 1 match the two selections.
		return Arrays.stream(values).mapToDouble(arr->{
			return BasicStats.getMin(arr);
		}).toArray();
	}
	
	private static double[] getMaxs(double[][][] values) {
		return Arrays.stream(values).mapToDouble(arr->{
			return BasicStats.getMax(arr);
		}).toArray();
	}
	
}
