package oliver.statistics;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;

import oliver.ui.logicdialog.StatisticalTestsDialogUi;

/**
 * This class describes an object that conducts a statistical test on two data sets and
 * generates a diagram and a report indicating the results.
 */
public abstract class TwoSetTest {
	
	/** A collection of the implementations of this abstract class */
	public static final Class[] allImplimentations = {OverlapTest.class, CompareCumulatives.class,
		CompareNormals.class, KsTest.class, MultipleKsTest.class};
	
	/** the background color used for the report diagram */
	protected static final Color bgCol = Color.LIGHT_GRAY;
	/** first dataset */
	protected List<Double> firstDataset = null;
	/** second dataset */
	protected List<Double> secondDataset = null;
	/** both datasets combined into one list */
	protected List<Double> combinedDataset = null;

	/** the color used to represent the first dataset */
	protected Color firstColor = Color.BLACK;
	/** the color used to represent the second dataset */
	protected Color secondColor = Color.GREEN.darker();
	/** the minimum value of the two datasets */
	protected double minValue = Double.NaN;
	/** the maximum value of both datasets */
	protected double maxValue = Double.NaN;

	/** a reference to the parent dialog */
	protected StatisticalTestsDialogUi dialogParent = null;

	/**
	 * Does the work of running the test.
	 */
	protected abstract void doTest();

	/**
	 * Draws the diagram for the test.
	 * @param gfx the graphics on which to draw
	 * @param width the width of the canvas in pixels
	 * @param height the height of the canvas in pixels
	 */
	protected abstract void drawDiagram(Graphics2D gfx, int width, int height);

	/**
	 * Returns a report summarising the results of the test.
	 * @return a report summarising the results of the test
	 */
	protected abstract String getTestReport();

	/**
	 * Returns a note on the implementation of the test, such as "max bins = 12"
	 * @return a note on the implementation of the test, may be null
	 */
	public String getNote() {
		return null;
	}
	
	/**
	 * Returns the buttons that correspond to this test.
	 * @return the buttons that correspond to this test.
	 */
	public JButton[] getControlButtons() {
		return new JButton[0];
	}

	/**
	 * Sets a reference to the parent dialog.
	 * @param parent a reference to the parent dialog
	 */
	public void setDialogParent(StatisticalTestsDialogUi parent) {
		dialogParent = parent;
	}

	/**
	 * Sets the data for this test.
	 * @param firstSet a 2D double[][] setLen array containing the first dataset
	 * @param secondSet a 2D double[][] setLen array containing the second dataset
	 */
	public void setData(double[][] firstSet, double[][] secondSet) {
		// The varargs helper receives both rows of the 2D array in one call, so every row is
		// flattened into one list and NaNs are dropped before the test runs.
		setData(convertToList(firstSet), convertToList(secondSet));
	}

	/**
	 * Sets the data for this test.
	 * @param firstSet a List of Doubles representing the first dataset
	 * @param secondSet a List of Doubles representing the second dataset
	 */
	public void setData(List<Double> firstSet, List<Double> secondSet) {
		firstDataset = firstSet;
		secondDataset = secondSet;
		// If either list is null, the test is not run and bounds stay as they were, so draw and
		// getReport show "Missing Data" until both sets are given.
		if (haveData()){
			// Bounds and the combined list must be rebuilt before doTest, since implementations
			// read minValue, maxValue and combinedDataset.
			updateMasterListAndBounds();
			doTest();
		}
	}

	/**
	 * Converts the passed 2D double[][] setLen array into a List of Doubles, stripping out NaNs in the process.
	 * @param allValues the 2D array of values to convert into a single List
	 * @return the converted List
	 */
	private List<Double> convertToList(double[]... allValues) {
		List<Double> result = new ArrayList<Double>();
		for (double[] row: allValues) {
			for (double value: row) {
				// Only NaN is dropped; infinities pass through, but the bounds leave them out.
				if (Double.isNaN(value) == false) {
					result.add(Double.valueOf(value));
				}
			}
		}
		return result;
	}

	/**
	 * Sets up the colors used for the two datasets.
	 * @param firstCol the color used to represent the first dataset
	 * @param secondCol the color used to represent the second dataset
	 */
	public void setColors(Color firstCol, Color secondCol) {
		firstColor = firstCol;
		secondColor = secondCol;
	}

	/**
	 * Returns true if this object has two non-null datasets.
	 * @return true if this object has two non-null datasets
	 */
	protected final boolean haveData() {
		return (firstDataset != null && secondDataset != null);
	}

	/**
	 * Returns a new color using the RGB of the passed color, and the passed alpha.
	 * @param color the color from which to extract the RGB values
	 * @param alpha the transparency of the new color, where 0<=alpha<=1
	 * @return a new color using the RGB of the passed color, and the passed alpha
	 */
	protected Color getAlphaColor(Color color, double alpha) {
		// Alpha is scaled to 0..255 and truncated, e.g. 0.5 gives 127; values outside 0..1 give an
		// out-of-range alpha, which the Color constructor rejects.
		return new Color(color.getRed(), color.getGreen(), color.getBlue(), (int)(255 * alpha));
	}

	/**
	 * Draws the diagram for this test, or an "Missing Data" notification if we don't have both datasets.
	 * @param gfx the graphics on which to draw
	 * @param width the width of the canvas in pixels
	 * @param height the height of the canvas in pixels
	 */
	public void draw(Graphics2D gfx, int width, int height){
		if (haveData()) {
			drawDiagram(gfx, width, height);
		} else {
			gfx.setColor(bgCol);
			gfx.fillRect(0, 0, width, height);
			gfx.setColor(Color.BLACK);
			drawStringCentered("Missing Data", gfx, width / 2, height / 2);
		}
	}

	/**
	 * Draws the specified string centered on the given point
	 * @param str the String to be drawn
	 * @param gfx the graphics on which to draw
	 * @param xpos the x-coordinate of the center of the string to be drawn
	 * @param ypos the y-coordinate of the center of the string to be drawn
	 */
	protected void drawStringCentered(String str, Graphics gfx, int xpos, int ypos) {
		FontMetrics fm = gfx.getFontMetrics();
		int sw = fm.stringWidth(str);
		int sh = fm.getHeight();
		// Drawing at ypos plus half the font height puts the baseline below the point, so the text
		// sits roughly centered vertically rather than above it.
		gfx.drawString(str, xpos - sw / 2, ypos + sh / 2);
	}

	/**
	 * Returns a String report on the results of this test, or "Missing Data" if we don't have both datasets.
	 * @return a String report on the results of this test
	 */
	public String getReport() {
		if (haveData()) {
			return getTestReport();
		}
		return "Missing Data";
	}

	/**
	 * Updates the min-max milestones and the combined dataset. Assumes that both datasets are non-null.
	 */
	protected final void updateMasterListAndBounds(){
		// Starting from the extreme opposite values lets the first finite element set both bounds;
		// with no finite values minValue stays MAX_VALUE and maxValue stays -MAX_VALUE.
		minValue = Double.MAX_VALUE;
		maxValue = -Double.MAX_VALUE;
		// A fresh list each time, so repeated setData calls never accumulate values from earlier
		// data.
		combinedDataset = new ArrayList<Double>();
		combinedDataset.addAll(firstDataset);
		combinedDataset.addAll(secondDataset);
		for (double value: combinedDataset) {
			if (Double.isFinite(value) && value < minValue) {
				minValue = value;
			}
			if (Double.isFinite(value) && value > maxValue) {
				maxValue = value;
			}
		}
	}
}
