/*
 * Compares two histograms by how much their per-bin densities overlap. doTest takes each
 * histogram's densities and sums the smaller of the two in each bin, and drawDiagram overlays both
 * histograms on a shared density scale. The densities stored by doTest are what drawDiagram draws.
 */
package oliver.statistics;

import java.awt.Graphics2D;

import oliver.util.HistogramDrawer;

public class OverlapTest extends TwoSetTest {

	String report = null;
	double[] firstDensities, secondDensities;
		
	@Override
	protected void doTest(){

		firstDensities = dialogParent.getFirstHist().getDensitiesByBin();
		secondDensities = dialogParent.getSecondHist().getDensitiesByBin();
		
		final int len = firstDensities.length;
		// The sum pairs bins by index, so it needs equal bin counts; the densities stay stored
		// even when the test is refused.
		if(secondDensities.length != len){
			report = "Different number of bins, could not perform test";
			return;
		}
		
		// The smaller density in each bin is summed; for [0.5, 0.5] and [0.2, 0.8] this gives 0.2
		// + 0.5 = 0.7.
		double overlapRate = 0;
		for(int binIndex = 0; binIndex < len; binIndex++){
			overlapRate += Math.min(firstDensities[binIndex], secondDensities[binIndex]);
		}

		report = "Overlap Rate: " + overlapRate;
	}
	
	@Override
	protected void drawDiagram(Graphics2D gfx, int width, int height){
		gfx.setColor(bgCol);
		gfx.fillRect(0, 0, width, height);
		
		// A single maximum for both histograms puts their bars on the same vertical scale.
		double maxDensity = getMaximum(firstDensities, secondDensities);
		
		gfx.setColor(getAlphaColor(firstColor, 0.5));
		HistogramDrawer.draw(
			gfx, 
			width, height, 
			firstDensities.length, 
			firstDensities, 
			maxDensity,
			dialogParent.getFirstHist().getBinCenters()
		);
		
		gfx.setColor(getAlphaColor(secondColor, 0.5));
		HistogramDrawer.draw(
			gfx, 
			width, height, 
			secondDensities.length, 
			secondDensities, 
			maxDensity,
			dialogParent.getSecondHist().getBinCenters()
		);
	}

	private double getMaximum(double[]... allValues){
		// Starting at -Double.MAX_VALUE lets any finite value replace it; with only empty arrays
		// that value is returned.
		double result = -Double.MAX_VALUE;
		
		for(double[] row : allValues)
			for(double value : row)
				if(value > result)
					result = value;
		
		return result;
	}
	
	@Override
	protected String getTestReport(){
		return report;
	}
}
