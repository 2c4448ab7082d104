/*
 * Fits a normal distribution to each of the two datasets using the sample mean and standard
 * deviation, then draws both density curves and reports their parameters. doTest must run before
 * drawing or reporting, because until then both parameter sets are NaN.
 */
package oliver.statistics;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.text.MessageFormat;
import java.util.List;

public class CompareNormals extends TwoSetTest{

	private static final double rootTwoPi = Math.sqrt(2 * Math.PI);
	
	/**
	 * Both parameter objects are filled in place by estimateParams on every doTest.
	 */
	private final NormalParams firstParams = new NormalParams();
	private final NormalParams secondParams = new NormalParams();
	
	@Override
	protected void doTest(){
		estimateParams(firstDataset, firstParams);
		estimateParams(secondDataset, secondParams);
	}
	
	private void estimateParams(final List<Double> data, final NormalParams output){
		output.mean = BasicStats.getMean(data);
		output.std = BasicStats.getStd(data, output.mean);
	}
	
	@Override
	protected void drawDiagram(Graphics2D gfx, int width, int height){
		gfx.setColor(bgCol);
		
		gfx.fillRect(0, 0, width, height);
		
		gfx.setColor(getAlphaColor(firstColor, 0.5));
		drawPdfCurve(firstParams, gfx, width, height);
		
		gfx.setColor(getAlphaColor(secondColor, 0.5));
		drawPdfCurve(secondParams, gfx, width, height);
	}
	
	private void drawPdfCurve(NormalParams params, Graphics gfx, int width, int height){
		//Maybe predraw?
		
		double step = (maxValue - minValue) / width;
		for(int dx = 0; dx < width; dx++){
			final double pdf = getPdfValue(minValue + dx * step, params);
			
			// The density is scaled by the height directly, so a density of 1 reaches the top and
			// a density of 0.25 at height 200 reaches y = 150; larger densities go above the
			// panel.
			final int dy = height - (int)(pdf * height);
			
			// A filled column from the curve down to the bottom edge, which makes the curve an
			// area.
			gfx.drawRect(dx, dy, 1, height - dy);
		}
	}

	private double getPdfValue(double value, NormalParams params){
		// The normal density exp(-(x-mean)^2/(2 std^2)) / (std*sqrt(2pi)). When std is 0 or NaN the
		// result is NaN or degenerate.
		return Math.exp(-((value - params.mean) * (value - params.mean) / (2 * Math.pow(params.std, 2)))) / (params.std * rootTwoPi);
	}

	@Override
	protected String getTestReport(){
		return MessageFormat.format("firstDist:\t{0}\nsecondDist:\t{1}", getParamsString(firstParams), getParamsString(secondParams));
	}
	
	private String getParamsString(NormalParams params){
		return MessageFormat.format("mean:\t{0}, std:\t{1}", params.mean, params.std);
	}

	
	/**
	 * Holds one fitted distribution; NaN marks it as not yet estimated.
	 */
	private class NormalParams{
		double mean = Double.NaN, std = Double.NaN;
	}
	
}
