/*
 * Computes the two-sample Kolmogorov-Smirnov test on demand through the manual Update button. The
 * p-value comes from Apache Commons Math on the raw values, while the binned cumulatives exist
 * only for drawing. MultipleKsTest also creates instances directly and reads pval after calling
 * doTest.
 */
package oliver.statistics;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.util.List;

import oliver.util.HistogramDrawer;

import org.apache.commons.math3.stat.inference.KolmogorovSmirnovTest;

/**
 * Builds binned cumulative distributions over 1000 bins and the two-sample Kolmogorov-Smirnov
 * p-value of the two sets.
 */
public class KsTest extends ManualUpdateTwoSetTest{

	private static final int numCumulativeBins = 1000;
	private final String[] cumulativeBinLabels = new String[numCumulativeBins];
	
	private double[] firstCumulative = null, secondCumulative = null;

	String report = null;

	/**
	 * Read directly by MultipleKsTest; NaN when either set has fewer than two values.
	 */
	protected double pval;

	
	@Override
	protected void doTest(){
		//Properly initialize bins
		double 
			min = minValue,
			max = maxValue;

		updateBinLabels(min, max);
		firstCumulative = getCumulative(firstDataset, min, max);
		secondCumulative = getCumulative(secondDataset, min, max);

		// Two-sided p = P(D >= d); it needs at least two values in each set.
		pval = firstDataset.size() < 2 || secondDataset.size() < 2 ? Double.NaN
				: new KolmogorovSmirnovTest().kolmogorovSmirnovTest(toArray(firstDataset), toArray(secondDataset), false);
		
		report = 
			"p = " + pval;
	}

	@Override
	protected String getTestReport(){
		return report;
	}

	@Override
	protected void drawDiagram(Graphics2D gfx, int width, int height){
		gfx.setColor(bgCol);
		gfx.fillRect(0, 0, width, height);
		
		gfx.setColor(Color.BLACK);
		HistogramDrawer.drawBinLabels(gfx, width, height, 20, cumulativeBinLabels, numCumulativeBins);
		

		gfx.setColor(firstColor);
		drawCumulative(firstCumulative, gfx, width, height);
		gfx.setColor(secondColor);
		drawCumulative(secondCumulative, gfx, width, height);
	}
	
	private void drawCumulative(double[] cumulative, Graphics2D gfx, int width, int height) {
		// Translation and stroke are applied to a copy, so the caller's graphics are left
		// unchanged and the second curve is not offset twice.
		gfx = (Graphics2D) gfx.create();
		gfx.translate(10, 10);
		gfx.setStroke(new BasicStroke(3));
		// The margins match the 20-pixel label strip drawn by drawDiagram.
		width -= 20; height -= 30;
		if(cumulative == null)
			return;

		double binDrawWidth = width / (double) numCumulativeBins;
		
		// The first segment ends at the baseline one bin width left of 0; each later segment joins
		// a bin's point to the previous bin's point.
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
	
	private static double[] toArray(List<Double> values){
		return values.stream().mapToDouble(Double::doubleValue).toArray();
	}
	
	private void updateBinLabels(double min, double max){
		double binWidth = (max - min) / numCumulativeBins;
		for(int binIndex = 0; binIndex < numCumulativeBins; binIndex++)
			cumulativeBinLabels[binIndex] = HistogramDrawer.numFormat.format(min + binWidth * binIndex + binWidth / 2);
	}
	
	/**
	 * The method makes 1000 passes over the list, one per bin, so its cost grows with bins ×
	 * values.
	 */
	private double[] getCumulative(List<Double> allValues, double min, double max){
		
		double binWidth = (max - min) / numCumulativeBins;
		
		int numValues = 0;
		for(double value : allValues)
			if(Double.isFinite(value))
				numValues++;
		
		
		
		double[] result = new double[numCumulativeBins];
		for(int binIndex = 0; binIndex < numCumulativeBins; binIndex++)
			result[binIndex] = getCumulativeBin(min + binWidth * (binIndex + 1), allValues, numValues);
		return result;
	}
	
	
	
	/**
	 * Calculates the value of a bin in a cumulative histogram
	 * @param ceil  The upper limit of the bin (there is no lower limit since this is a cumulative histogram)
	 */
	private double getCumulativeBin(double ceil, List<Double> allValues, int numValues){
		int count = 0;
		for(double value : allValues)
			if(Double.isFinite(value) && value <= ceil)
				count++;
		
		// With no finite values numValues is 0, and 0/0 gives NaN for every bin.
		return count / (double) numValues;
	}
}
