/*
 * Measures how the full-data KS p-value compares with KS p-values from random slices of the two
 * heatmaps. doTest runs one KsTest on the full datasets and then 100 more, each on a random
 * contiguous block of rows from each heatmap's value matrix. It counts how many slice p-values
 * exceed the original and scales the original p by that rank. Drawing delegates to the full-data
 * test, so doTest must run first.
 */
package oliver.statistics;

import java.awt.Graphics2D;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import oliver.ui.logicdialog.HistogramDialogUi;

public class MultipleKsTest extends ManualUpdateTwoSetTest{
	
	private static final int numIterations = 100;
	
	private KsTest originalTest;

	protected double qvalue;

	String report = "";

	@Override
	protected void doTest() {
		// A fresh KsTest on every run; it is kept in the field for drawDiagram.
		originalTest = new KsTest();
		
		originalTest.setData(firstDataset, secondDataset);
		originalTest.setColors(firstColor, secondColor);
		// Bounds are set before doTest, the same order ManualUpdateTwoSetTest uses.
		originalTest.updateMasterListAndBounds();
		
		originalTest.doTest();

		double originalP = originalTest.pval;
		
		
		double[][] 
			firstHmValues = getHeatmapValueMatrix(dialogParent.getFirstHist()),
			secondHmValues = getHeatmapValueMatrix(dialogParent.getSecondHist());
		
		
		// One instance is reused; setData replaces its lists on each iteration.
		KsTest child = new KsTest();
		int rank = 1;
		for(int iterationIndex = 0; iterationIndex < numIterations; iterationIndex++){
			child.setData(
				getRandomSelection(firstHmValues),
				getRandomSelection(secondHmValues)
			);
			child.doTest();
			// A NaN p from a slice with fewer than two values fails this comparison, so such a
			// slice never raises the rank.
			if(child.pval > originalP)
				rank++;
		}
		
		// With p = 0.01 and rank 11 the result is 0.01 × 101 / 11 ≈ 0.092; rank ranges from 1 to
		// 101.
		qvalue = originalP * (numIterations + 1) / rank; 
		
		report = 
				MessageFormat.format(
					"p: {0}, rank: {1}, q: {2}",
					originalP,
					rank,
					qvalue
				);
	}
	
	private double[][] getHeatmapValueMatrix(HistogramDialogUi histogram){
		return histogram.getHmeParent().getHeatmap().getValueMatrix();
	}
	
	private List<Double> getRandomSelection(double[][] fullHeatmapData){
			
		List<Double> result = new ArrayList<>();
		//convert heatmap selection to area selection
		
		
		final int numRows = fullHeatmapData.length;
		final int start = (int)(Math.random() * numRows);
		// size may be 0, which yields an empty list; rows are taken from start on.
		final int size = (int)((numRows - start) * Math.random());
		
		for(int index = 0; index < size; index++)
			for(double value : fullHeatmapData[start + index]){
				result.add(value);
			}
		
		
		return result;
	}

	@Override
	protected void drawDiagram(Graphics2D gfx, int width, int height) {
		originalTest.drawDiagram(gfx, width, height);
	}

	@Override
	protected String getTestReport(){
		return report;
	}
}
