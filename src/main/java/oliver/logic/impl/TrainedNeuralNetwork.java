/*
 * Base for a trained network whose subclasses parse results into image, series and text maps and
 * write predictions into a heatmap extra column. Each getter throws an Error while its map is
 * still null; otherwise it returns a new map holding the same entries, so callers cannot change
 * the stored maps, though the values themselves are shared.
 */
package oliver.logic.impl;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import oliver.logic.Logic;
import oliver.map.Heatmap;

public abstract class TrainedNeuralNetwork extends Logic {
	

	protected Map<String, BufferedImage> allImages = null;
	protected Map<String, double[][]> allSeries = null;
	protected Map<String, String> allText = null;
	
	protected String[] inputColumnHeaders = null;
	
	public void setInputColumnHeaders(String[] headers) {
		this.inputColumnHeaders = headers;
	}
	
	public abstract void parseResults() throws Exception;
	public abstract void addPredictionsToHeatmap(Heatmap hmap, String extraColumnLabel) throws Exception;
	
	
	/**
	 * A clone is returned, so callers cannot replace entries in the stored headers array.
	 */
	public String[] getInputColumnHeaders() {
		if (inputColumnHeaders == null) {
			throw new Error("inputColumnHeaders not set or set to null");
		}
		return inputColumnHeaders.clone();
	}
	
	public Map<String, BufferedImage> getImages() {
		if (allImages == null) {
			throw new Error("must call unpackResults() before getImages()");
		}
		return new HashMap<>(allImages);
	}
	
	public Map<String, double[][]> getSeries() {
		if (allSeries == null) {
			throw new Error("must call unpackResults() before getSeries()");
		}
		return new HashMap<>(allSeries);
	}
	
	public Map<String, String> getText() {
		if (allText == null) {
			throw new Error("must call unpackResults() before getText()");
		}
		return new HashMap<>(allText);
	}
	
}
