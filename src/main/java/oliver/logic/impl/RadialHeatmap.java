/*
 * Draws a heatmap as a ring: each row is a concentric band and each time column an angular sector,
 * filled with the color the heatmap's color mapping gives for that cell. mapRadius and holeRadius
 * are percentages, angleOffset and totalArcAngle degrees; with the default mapRadius of 0 every
 * quad collapses onto the center.
 */
package oliver.logic.impl;

import java.awt.Graphics;
import java.awt.Polygon;

import oliver.logic.Logic;
import oliver.map.Heatmap;

public class RadialHeatmap extends Logic {

	protected int mapRadius = 0;
	protected int holeRadius = 0;
	protected int angleOffset = 0;
	protected int totalArcAngle = 360;
	protected final Heatmap map;

	public RadialHeatmap(Heatmap map) {
		this.map = map;
	}

	public void drawMapPanel(Graphics gfx, int width, int height) {
		// get heatmap info
		double[] times = map.getTimeLabels();
		double[][] values = map.getValueMatrix();
		int numRows = map.getRowCount(), numTimes = times.length;
		// int[] map center
		int[] center = { (width/2), (height/2) };
		// quad parameters
		double maxRadius = ((Math.min(width, height) / 2) * getMapRadius() / 100);
		double minRadius = maxRadius * getHoleRadius() / 100d;
		double rowThickness = (maxRadius - minRadius) / numRows;
		double columnAngularThickness = Math.PI * getTotalArcAngle() / 180d / numTimes;
		double offsetRads = Math.PI * getAngleOffset() / 180d;
		// draw quads
		for(int rowIndex = 0; rowIndex < numRows; rowIndex++) {
			double rowStartRadius = minRadius + (rowThickness * rowIndex);
			for(int timeIndex = 0; timeIndex < numTimes; timeIndex++) {
				// get fill color
				gfx.setColor(map.getColorMapping().getColorForRawValue(values[rowIndex][timeIndex]));
				double startAngle = offsetRads + (columnAngularThickness * timeIndex);
				// draw one quad every 0.01 radians
				int numQuads = Math.max(1, (int)(columnAngularThickness / 0.01d));
				double quadAngularThickness = columnAngularThickness / numQuads;
				for(int quadIndex = 0; quadIndex < numQuads; quadIndex++)
					gfx.fillPolygon(getRadialQuad(
							center,
							rowStartRadius,
							rowThickness,
							startAngle + (quadAngularThickness * quadIndex),
							quadAngularThickness));
			}
		}
	}

	protected Polygon getRadialQuad(int[] center, double startRadius, double radialThickness, double startAngle, double angularThickness) {
		// get (cartesian) points
		int[][] points = {
				getCartesian(center, startRadius, startAngle),
				getCartesian(center, startRadius + radialThickness, startAngle),
				getCartesian(center, startRadius + radialThickness, startAngle + angularThickness),
				getCartesian(center, startRadius, startAngle + angularThickness),
		};
		// create polygon
		int[] xpoints = new int[4], ypoints = new int[4];
		for(int i = 0; i < 4; i++) {  // 4 = num of points
			xpoints[i] = points[i][0];
			ypoints[i] = points[i][1];
		}
		return new Polygon(xpoints, ypoints, 4);
	}

	/**
	 * Angle 0 points right and, since screen y grows downward, increasing angles sweep clockwise;
	 * the int cast truncates coordinates toward zero.
	 */
	protected int[] getCartesian(int[] center, double radius, double angle) {
		return new int[] {
			center[0] + (int)(Math.cos(angle) * radius),
			center[1] + (int)(Math.sin(angle) * radius)
		};
	}

	public int getMapRadius() {
		return mapRadius;
	}

	public void setMapRadius(int mapRadius) {
		this.mapRadius = mapRadius;
	}

	public int getHoleRadius() {
		return holeRadius;
	}

	public void setHoleRadius(int holeRadius) {
		this.holeRadius = holeRadius;
	}

	public int getAngleOffset() {
		return angleOffset;
	}

	public void setAngleOffset(int angleOffset) {
		this.angleOffset = angleOffset;
	}

	public int getTotalArcAngle() {
		return totalArcAngle;
	}

	public void setTotalArcAngle(int totalArcAngle) {
		this.totalArcAngle = totalArcAngle;
	}

}
