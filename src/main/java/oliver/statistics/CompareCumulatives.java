/*
 * Compares two value sets by their cumulative distributions over 100 bins, reporting the largest
 * gap between the curves (the KS statistic) and the mean gap (an area ratio). doTest builds both
 * cumulatives from the datasets and, once a permutation pool exists, ranks the observed pair
 * against it. The pool is built on a background thread from random contiguous row blocks of each
 * histogram's map values, then handed to the event thread, which triggers a refresh. drawDiagram
 * reads the cumulatives, labels and dnIndex that doTest last stored, so it depends on doTest
 * having run first.
 */
package oliver.statistics;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import oliver.util.HistogramDrawer;

public class CompareCumulatives extends TwoSetTest{
	
	private static final Color fillColor = Color.DARK_GRAY;
	
	/**
	 * Bin count shared by the cumulatives, the labels, the area sum and the drawing;
	 * cumulativeBinLabels is sized from it.
	 */
	private static final int numCumulativeBins = 100;
	private final String[] cumulativeBinLabels = new String[numCumulativeBins];

	/**
	 * The pool holds numIterations - 1 = 999 permutations, and the observed result counts as the
	 * 1000th when ranks are divided by this value.
	 */
	private static final int numIterations = 1000;
	
	/**
	 * Null until doTest runs; the drawing methods return early on null only in fillDifferenceArea
	 * and drawCumulative.
	 */
	private double[] firstCumulative = null, secondCumulative = null;

	String report = null;
	
	/**
	 * Bin of the observed pair's largest gap, set only by the call with updateGlobalDn true, and
	 * used to place the white marker line.
	 */
	private int dnIndex = 0;
	/**
	 * Null until the first pool update finishes; each row is {area ratio, Dn} in the same order
	 * that getAreaRatioAndDn returns.
	 */
	private double[][] areaDnPool = null;
	
	private JButton updatePoolButton;
	
	@Override
	public String getNote(){
		return "The compare cumulatives test is still in development.<br><br>Currently results are accurate only when analyzing map values";
	}
	
	@Override
	protected void doTest(){
		updateBinLabels();
		
		firstCumulative = BasicStats.getCumulative(firstDataset, minValue, maxValue, numCumulativeBins);
		secondCumulative = BasicStats.getCumulative(secondDataset, minValue, maxValue, numCumulativeBins);

		
		// Passing true here moves dnIndex to this pair's widest gap; the pool calls pass false so
		// permutations cannot move the marker.
		double[] original = getAreaRatioAndDn(firstCumulative, secondCumulative, true);
		
		int[] rank = null;
		// Rank starts at 1 and counts pool entries strictly above the observed value, separately
		// for area (index 0) and Dn (index 1); for example, 49 larger Dn values give a Dn rank of
		// 50 and a reported 50/1000 = 0.05.
		if(areaDnPool != null){
			rank = new int[]{1,1};
			for(int iterationIndex = 0; iterationIndex < numIterations - 1; iterationIndex++){
				double[] other = areaDnPool[iterationIndex];
				for(int index = 0; index < 2; index++){
					if(other[index] > original[index])
						rank[index]++;
				}
			}
		}

		// Index 1 is the KS statistic and index 0 the area ratio, matching the {area, Dn} order of
		// getAreaRatioAndDn.
		report = MessageFormat.format(
			"KSTest Statistic = {0}, area = {1}\n",
			HistogramDrawer.numFormat.format(original[1]),
			HistogramDrawer.numFormat.format(original[0])
		);
		
		if(rank == null)
			report += "pool not initialized, click button above display to generate ranking information";
		else
			report += MessageFormat.format(
				"KSTest Statistic Rank = {0}, area rank = {1}",
				rank[1]/(double)numIterations,
				rank[0]/(double)numIterations
			);
	}
	
	@Override
	public JButton[] getControlButtons(){
		
		// Each call builds a new button and overwrites the field, so progress text goes to the
		// button returned last.
		updatePoolButton = new JButton("Update Permutation Pool");
		// The pool work runs off the event thread so the UI stays responsive for the 999
		// iterations.
		updatePoolButton.addActionListener(e -> new Thread(() -> updatePermuationPool()).start());
		return new JButton[]{updatePoolButton};
	}
	
	private void updatePermuationPool(){
		// getDuration runs the lambda synchronously, so the measured time covers the whole pool
		// build on this background thread.
		final long duration = getDuration(
				() -> {
					SwingUtilities.invokeLater(() -> updatePoolButton.setEnabled(false));
					
					// The pool is filled in its own array and handed over on the event thread once
					// complete, so doTest running meanwhile ranks against the previous pool.
					final double[][] pool = new double[numIterations - 1][2];

					// Both matrices are read once; every iteration draws its row blocks from these
					// same arrays.
					final double[][] 
						firstMapValues = dialogParent.getFirstHist().getAllMapValuesInColumnSelection(),
						secondMapValues = dialogParent.getSecondHist().getAllMapValuesInColumnSelection();
					// Reused every iteration: getRandomSelection overwrites the row references and
					// nulls the unused tail, and getCumulative skips null rows.
					final double[][] 
						firstRandomSelection = new double[firstMapValues.length][],
						secondRandomSelection = new double[secondMapValues.length][];

					
					for(int iteration = 0; iteration < numIterations - 1; iteration++){
						getRandomSelection(firstMapValues, firstRandomSelection);
						getRandomSelection(secondMapValues, secondRandomSelection);
						
						pool[iteration] = getAreaRatioAndDn(
								getCumulative(firstRandomSelection),
								getCumulative(secondRandomSelection),
								false
							);
						
						// The counter is zero-based, so the last message shows 998/1000.
						final String progress = MessageFormat.format("Updating... ({0}/{1})", iteration, numIterations);
						SwingUtilities.invokeLater(() -> updatePoolButton.setText(progress));
					}
					SwingUtilities.invokeLater(() -> {
						areaDnPool = pool;
						// Recomputing the statistics after the swap lets doTest rank against the
						// new pool at once.
						dialogParent.updateStatistics();
						dialogParent.updateDisplay();
						updatePoolButton.setEnabled(true);
					});
				}
			);
		// Integer division truncates the time to whole seconds, so a 1999 ms build shows 1.
		SwingUtilities.invokeLater(() -> updatePoolButton.setText(MessageFormat.format("Update Permutation Pool (last update took {0} seconds)", duration / 1000)));
	}
	
	private long getDuration(Runnable action){
		final long startTime = System.currentTimeMillis();
		action.run();
		return System.currentTimeMillis() - startTime;
	}
	
	@Override
	protected void drawDiagram(Graphics2D gfx, int width, int height){
		gfx.setColor(bgCol);
		gfx.fillRect(0, 0, width, height);
		
		gfx.setColor(Color.BLACK);
		// The labels take a 20-pixel strip, and the plot is inset by 10 pixels each side with 30
		// pixels removed from the height, which leaves room for them.
		HistogramDrawer.drawBinLabels(gfx, width, height, 20, cumulativeBinLabels, numCumulativeBins);
		gfx.translate(10, 10);
		width -= 20; height -= 30;


		gfx.setColor(fillColor);
		// The gap is filled before the curves so the half-transparent curves are drawn over it.
		fillDifferenceArea(gfx, width, height);
		
		gfx.setColor(getAlphaColor(firstColor, 0.5));
		drawCumulative(firstCumulative, gfx, width, height);
		gfx.setColor(getAlphaColor(secondColor, 0.5));
		drawCumulative(secondCumulative, gfx, width, height);
	
		
		gfx.setColor(Color.WHITE);
		// The marker joins the two curves at dnIndex, so its length on screen equals the KS
		// statistic times the plot height.
		int xpos = (int)(dnIndex * (double) width / numCumulativeBins);
		gfx.drawLine(
			xpos, 
			height - (int)(height * firstCumulative[dnIndex]), 
			xpos, 
			height - (int)(height * secondCumulative[dnIndex])
		);
		
		gfx.translate(-10, -10);
	}
	
	private void getRandomSelection(double[][] fullHeatmapData, double[][] output){
		final int numRows = fullHeatmapData.length;
		// The selection is the block of size rows from start on; size ranges from 1 to
		// numRows - start.
		final int start = (int)(Math.random() * numRows);
		// With numRows = 10 and start = 4, the product is below 5, so size is 1 to 5; when start
		// is the last row the factor is 0 and size is 1.
		final int size = (int)((numRows - start - 1) * Math.random()) + 1;
		
		for(int index = 0; index < size; index++)
			output[index] = fullHeatmapData[start + index];
		for(int index = size; index < output.length; index++)
			output[index] = null;
	}
	
	/**
	 * The area is the sum of |difference| × binWidth, which is accumulated in BigDecimal; dividing
	 * by the full range makes areaRatio equal to the mean absolute difference across bins, so a
	 * constant gap of 0.2 gives 0.2.
	 */
	private double[] getAreaRatioAndDn(double[] firstCumulative, double[] secondCumulative, boolean updateGlobalDn){
		double binWidth = (maxValue - minValue) / numCumulativeBins;
		
		BigDecimal diffArea = BigDecimal.ZERO;
		double maxDifference = 0;
		for(int binIndex = 0; binIndex < numCumulativeBins; binIndex++){
			final double diff = Math.abs(firstCumulative[binIndex] - secondCumulative[binIndex]);
			try{
				// new BigDecimal(double) throws on NaN or infinite input, such as cumulatives from
				// an empty set; that bin is logged and left out of the area.
				diffArea = diffArea.add(new BigDecimal(diff * binWidth));
			}
			catch(NumberFormatException e){
				System.err.println(MessageFormat.format("firstVal = {0}, secondVal = {1}", firstCumulative[binIndex], secondCumulative[binIndex]));
				e.printStackTrace();
			}			
			// The strict comparison keeps the first bin with the largest gap, and a NaN diff never
			// wins.
			if(diff > maxDifference){
				maxDifference = diff;
				if(updateGlobalDn)
					dnIndex = binIndex;
			}
		}
		
		// When maxValue equals minValue both the bin width and this range are 0, which gives a
		// ratio of 0/0 = NaN.
		final double totalArea = (maxValue - minValue);
		
		final double areaRatio = diffArea.doubleValue() / totalArea;
		
		return new double[]{areaRatio, maxDifference};
	}
	
	/**
	 * One trapezoid is drawn per bin, joining the previous bin's x position and heights to this
	 * bin's, so the fill follows both curves; it starts at the bottom edge at x = 0.
	 */
	private void fillDifferenceArea(Graphics gfx, int width, int height){
		if(firstCumulative == null || secondCumulative == null)
			return;
		
		double binDrawWidth = width / (double) numCumulativeBins;
		
		int 
			oldH1 = height, 
			oldH2 = height, 
			oldX = 0;
		for(int binIndex = 0; binIndex < numCumulativeBins; binIndex++){
			final int 
				h1 = height - (int)(height * firstCumulative[binIndex]), 
				h2 = height - (int)(height * secondCumulative[binIndex]),
				xpos = (int)(binIndex * binDrawWidth);

			// For bin 0 both x values are 0, so drawStripedTrapezoid returns without drawing.
			drawStripedTrapezoid(
				gfx,
				oldX, xpos, 
				oldH1, oldH2,
				h1, h2
			);
			
			oldH1 = h1;
			oldH2 = h2;
			oldX = xpos;
		}
	}

	/**
	 * Stripes fall on every second pixel column.
	 */
	private static final int stripeDist = 2;	
	
	private void drawStripedTrapezoid(
		Graphics gfx,
		int x1, int x2, 
		int y1a, int y1b, 
		int y2a, int y2b
	){
		// This guard also prevents the division by zero in the slopes below.
		if(x1 == x2)
			return;
			
		// This rounds an odd x1 up to the next even column, for example 5 becomes 6, so stripes in
		// adjacent trapezoids stay on the same even columns.
		int xs = x1 + (x1 % stripeDist);

		double
			slopeA = (y2a - y1a) / (double)(x2 - x1),
			slopeB = (y2b - y1b) / (double)(x2 - x1);

		
		// Each stripe is a vertical line between the two edges, each edge found by linear
		// interpolation from its left height.
		for(int xpos = xs; xpos < x2; xpos += stripeDist){
			final int
				ya = y1a + (int)((xpos - x1) * slopeA),
				yb = y1b + (int)((xpos - x1) * slopeB);
			
			gfx.drawLine(xpos, ya, xpos, yb);
		}
	}
	
	private void drawCumulative(double[] cumulative, Graphics2D gfx, int width, int height) {
		// The 2-pixel stroke is set before the null check and stays on the caller's graphics for
		// the later drawing.
		gfx.setStroke(new BasicStroke(2));
		if(cumulative == null)
			return;

		double binDrawWidth = width / (double) numCumulativeBins;
		
		// Each segment runs from this bin's point back to the previous bin's x; the first one ends
		// at the baseline, one bin width left of 0.
		int oldDrawHeight = 0;
		for(int binIndex = 0; binIndex < numCumulativeBins; binIndex++){
			final int binDrawHeight = (int)(height * cumulative[binIndex]);
			gfx.drawLine(
				(int)(binIndex * binDrawWidth),     
				height - binDrawHeight,
				(int)((binIndex - 1) * binDrawWidth), 
				height - oldDrawHeight
			);
			oldDrawHeight = binDrawHeight;
		}
	}
	
	@Override
	protected String getTestReport(){
		return report;
	}
	
	/**
	 * Finite values in non-null rows form the denominator; the loop makes one pass over all values
	 * per bin, 100 in total.
	 */
	private double[] getCumulative(double[][] allValues){
		
		
		double binWidth = (maxValue - minValue) / numCumulativeBins;
		
		int numValues = 0;
		for(double[] row : allValues)
			if(row != null)
				for(double value : row)
					if(Double.isFinite(value))
						numValues++;
		
		double[] result = new double[numCumulativeBins];
		// Bin i's ceiling is its upper edge, minValue + binWidth × (i + 1), so with a range of
		// 0–10 bin 0 counts values ≤ 0.1 and bin 99 counts values ≤ 10, which is every finite
		// value in range.
		for(int binIndex = 0; binIndex < numCumulativeBins; binIndex++)
			result[binIndex] = getCumulativeBin(minValue + binWidth * (binIndex + 1), allValues, numValues);
		return result;
	}

	/**
	 * Calculates the value of a bin in a cumulative histogram
	 * @param ceil  The upper limit of the bin (there is no lower limit since this is a cumulative histogram)
	 */
	private double getCumulativeBin(double ceil, double[][] allValues, int numValues){
		int count = 0;
		for(double[] row : allValues)
			if(row != null)
				for(double value : row)
					if(Double.isFinite(value) && value <= ceil)
						count++;
		// Like numValues, the count leaves out non-finite values; with no finite values the result
		// is NaN.
		return count / (double) numValues;
	}	
	
	private void updateBinLabels(){
		double binWidth = (maxValue - minValue) / numCumulativeBins;
		// Labels mark bin centres; with a range of 0–10, label 0 is 0.05.
		for(int binIndex = 0; binIndex < numCumulativeBins; binIndex++)
			cumulativeBinLabels[binIndex] = HistogramDrawer.numFormat.format(minValue + binWidth * binIndex + binWidth / 2);
	}
}
