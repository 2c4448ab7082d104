/*
 * Paints heatmap rows as colored cells laid out by day: the width is split evenly among the days
 * in dayIndices, and each day's share is divided among its columns in proportion to the intervals
 * between sample times, after the column-width scheme transforms them. Each renderRow call draws
 * one row at rowIndex times rowHeight and then advances rowIndex, so setRowHeight comes first and
 * rows go top to bottom, with resetRowIndex returning to the top. The two position-mapping methods
 * reuse the same interval computation to convert between column indices and pixels, and subclasses
 * replace the per-day renderRowDay overloads.
 */
package oliver.map.renderers;

import java.awt.Color;
import java.awt.Graphics;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

import oliver.color.ColorMapping;
import oliver.color.HmColorMapping;
import oliver.map.Heatmap;
import oliver.map.enums.HmCellRenderStyle;
import oliver.map.enums.HmColumnWidthScheme;
import oliver.statistics.BasicStats;

public class RowRenderer implements Serializable
{
	/**
	 * Maps cell values to colors; LinePlotRowRenderer passes null and overrides every method here
	 * that reads it.
	 */
	public final ColorMapping colorMap;
	/**
	 * Sample time of each column, indexed like row values; intervals are differences of
	 * neighbouring entries.
	 */
	protected final double[] times;
	protected final HmColumnWidthScheme columnWidthScheme;
	/**
	 * Index of the next row to draw; it sets the vertical offset and every renderRow call advances
	 * it.
	 */
	protected int rowIndex = 0;
	/**
	 * Pixel height per row, -1 until setRowHeight is called; rows are drawn (int) rowHeight + 1
	 * tall, so fractional heights overlap instead of leaving gaps.
	 */
	protected double rowHeight = -1;
	/**
	 * Column ranges of the days, each with an inclusive first and last index and a length.
	 */
	protected final List<Heatmap.DayIndexSpecifier> dayIndices;

	public RowRenderer(double[] times, ColorMapping colorMap, HmColumnWidthScheme columnWidthScheme, List<Heatmap.DayIndexSpecifier> dayIndices)
	{
		this.times = times;
		this.colorMap = colorMap;
		this.columnWidthScheme = columnWidthScheme;
		this.dayIndices = dayIndices;
	}

	/**
	 * Applies the column-width scheme to one day's intervals, giving the weights that cell widths
	 * are proportional to.
	 */
	private double[] getTransformedIntervals(double[] intervals, HmCellRenderStyle style)
	{
		int numCols = intervals.length;
		double[] result = new double[numCols];

		for (int colIndex = 0; colIndex < numCols; colIndex++)
		{
			switch (this.columnWidthScheme)
			{
				case TIME_BASED:
					// In the default style the day's final interval is replaced by the mean of the
					// others, giving the terminal cell an inferred width; instant intervals are all
					// measured and kept.
					if (style == HmCellRenderStyle.DEFAULT && numCols > 1 && colIndex == numCols - 1)
						result[colIndex] = BasicStats.getMean(Arrays.copyOfRange(intervals, 0, numCols - 1));
					else
						result[colIndex] = intervals[colIndex];
					break;
				case FIXED_WIDTH:
					result[colIndex] = 1d;
					break;
				case LOG:
					// Example: an interval of 10 becomes log10(600) - 1, about 1.78, and 1 becomes
					// log10(60) - 1, about 0.78.
					result[colIndex] = Math.log10(intervals[colIndex] * 60) - 1;
					break;
				// The deprecated DEFAULT throws an Error, as does any constant without its own
				// case.
				case DEFAULT:
				default:
					throw new Error(MessageFormat.format("unsupported columnWidthScheme \"{0}\"", this.columnWidthScheme.getPrettyName()));
			}
		}
		return result;
	}

	/**
	 * Call before redrawing all rows so the first row is drawn at the top again.
	 */
	public void resetRowIndex()
	{
		this.rowIndex = 0;
	}

	public void setRowHeight(double rowHeight)
	{
		this.rowHeight = rowHeight;
	}

	public double getRowHeight()
	{
		return rowHeight;
	}

	/**
	 * Finds the day holding the column, then adds that day's left edge to the column's offset
	 * within the day; for example, width 300 over 3 days puts a second-day column at 100 plus its
	 * offset. A column in no day throws an Error.
	 */
	public int getXPositionForColumnIndex(int columnIndex, int width, HmCellRenderStyle style)
	{
		int numDays = this.dayIndices.size();
		double dayWidth = (double) width / numDays;
		for (int dayIndex = 0; dayIndex < numDays; dayIndex++)
			if (this.dayIndices.get(dayIndex).containsIndex(columnIndex))
				return (int) (dayIndex * dayWidth)
						+ this.getXPositionForColumnIndexInDay(columnIndex - this.dayIndices.get(dayIndex).first, this.dayIndices.get(dayIndex),
								style, (int) dayWidth);

		throw new Error("could not get X position for columnIndex " + columnIndex);
	}

	/**
	 * Sums the scaled widths of the columns before the target, using the same intervals the
	 * renderer draws with; for example, intervals 1, 1, 2 over 100 pixels put column 2 at 25 + 25
	 * = 50.
	 */
	private int getXPositionForColumnIndexInDay(int targetIndexInDay, Heatmap.DayIndexSpecifier dis, HmCellRenderStyle style, int dayWidth)
	{
		double[] dayIntervals = this.getDayIntervals(dis, style);
		double totalInterval = Arrays.stream(dayIntervals).sum();
		double boxOffset = 0;
		for (int i = 0; i < targetIndexInDay; i++)
			boxOffset += dayIntervals[i] * dayWidth / totalInterval;
		return (int) boxOffset;
	}

	/**
	 * Picks the day from xpos, counts the columns of all earlier days, then adds the column found
	 * within that day. Any exception, such as an x beyond the last day, gives the last column
	 * index.
	 */
	public int getColumnIndexForXPosition(int xpos, int width, HmCellRenderStyle style)
	{
		try
		{
			int numdays = this.dayIndices.size();
			double dayWidth = (double) width / numdays;
			int targetDay = (int) (xpos / dayWidth);
			int count = 0;
			for (int day = 0; day < targetDay; day++)
				count += this.dayIndices.get(day).len;
			return count
					+ this.getColumnIndexForXPositionInDay(xpos - (int) (dayWidth * targetDay), width / numdays, this.dayIndices.get(targetDay),
							style);
		}
		catch (Exception e)
		{// todo: need a better way to handle off-mouse
			return this.times.length - 1;
		}
	}

	/**
	 * Returns the first column whose right edge lies past xposInDay, or the last column for
	 * positions at or past the day's edge; for example, intervals 1, 1, 2 over 100 pixels map x =
	 * 30 to column 1.
	 */
	private int getColumnIndexForXPositionInDay(int xposInDay, int dayRenderWidth, Heatmap.DayIndexSpecifier dis, HmCellRenderStyle style)
	{
		double[] dayIntervals = this.getDayIntervals(dis, style);
		double totalInterval = Arrays.stream(dayIntervals).sum();
		double boxOffset = 0, boxWidth;
		for (int colIndex = 0; colIndex < dayIntervals.length; colIndex++)
		{
			boxWidth = dayIntervals[colIndex] * dayRenderWidth / totalInterval;
			if (boxOffset + boxWidth > xposInDay)
				return colIndex;
			boxOffset += boxWidth;
		}
		return dayIntervals.length - 1;
	}

	public void renderRow(Graphics gfx, double[] rowValues, HmCellRenderStyle style, int width)
	{
		this.renderRow(gfx, rowValues, style, width, (int) this.rowHeight + 1);
	}

	private void renderRow(Graphics gfx, double[] rowValues, HmCellRenderStyle style, int width, int height)
	{
		int numDays = this.dayIndices.size();
		double dayRenderWidth = (double) width / numDays;
		// The row is translated into place, drawn and translated back, so the caller's Graphics
		// origin is unchanged afterwards.
		int dy = (int) (this.rowHeight * this.rowIndex);

		gfx.translate(0, dy);
		for (int dayIndex = 0; dayIndex < numDays; dayIndex++)
		{
			int dx = (int) (dayRenderWidth * dayIndex);

			gfx.translate(dx, 0);
			// Days split the width as doubles, and each is drawn one pixel wider so neighbours
			// overlap instead of leaving truncation gaps.
			this.renderRowDay(gfx, rowValues, this.dayIndices.get(dayIndex), style, (int) dayRenderWidth + 1, height);
			gfx.translate(-dx, 0);
		}
		gfx.translate(0, -dy);
		this.rowIndex++;
	}

	public void renderRow(Graphics gfx, Serializable[] rowValues, HmCellRenderStyle style, int width)
	{
		this.renderRow(gfx, rowValues, style, width, (int) this.rowHeight + 1);
	}

	private void renderRow(Graphics gfx, Serializable[] rowValues, HmCellRenderStyle style, int width, int height)
	{
		int numDays = this.dayIndices.size();
		// subtract 1 for after each day
		int dayWidth = (width - (numDays - 1)) / numDays;
		int dy = (int) (this.rowHeight * this.rowIndex);

		gfx.translate(0, dy);
		for (int dayIndex = 0; dayIndex < numDays; dayIndex++)
		{
			// Days start dayWidth + 1 apart, so one unpainted pixel column is left between them.
			int dx = dayIndex * (dayWidth + 1);
			gfx.translate(dx, 0);
			this.renderRowDay(gfx, rowValues, this.dayIndices.get(dayIndex), style, dayWidth, height);
			gfx.translate(-dx, 0);
		}
		gfx.translate(0, -dy);
		this.rowIndex++;
	}

	/**
	 * Slices this day's values and intervals out of the whole row and passes them to the overload
	 * that draws them, which subclasses override.
	 */
	protected void renderRowDay(Graphics gfx, double[] rowValues, Heatmap.DayIndexSpecifier dis, HmCellRenderStyle style, int width, int height)
	{
		double[] dayVals = Arrays.copyOfRange(rowValues, dis.first, dis.last + 1);
		double[] dayIntervals = this.getDayIntervals(dis, style);
		this.renderRowDay(gfx, dayVals, dayIntervals, style, width, height);

	}

	protected void renderRowDay(Graphics gfx, double[] dayVals, double[] intervals, HmCellRenderStyle style, int width, int height)
	{
		double totalInterval = Arrays.stream(intervals).sum();
		double boxOffset = 0;
		double boxWidth;

		switch (style)
		{

			case DEFAULT:
				for (int colIndex = 0; colIndex < dayVals.length; colIndex++)
				{
					// A single-value day takes the full width; under time-based widths its only
					// interval is 0, which would make the ratio 0/0.
					boxWidth = dayVals.length == 1 ? width : intervals[colIndex] * width / totalInterval;
					Color color = this.colorMap.getColor(dayVals[colIndex]);
					gfx.setColor(color);
					// Offsets accumulate as doubles and are truncated only when drawing, with +1
					// on the width so adjacent cells touch.
					gfx.fillRect((int) boxOffset, 0, (int) boxWidth + 1, height);
					boxOffset += boxWidth;
				}
				break;
			case INSTANT:
				// Each cell blends value i into value i + 1 across interval i, so n values give n
				// - 1 cells and the last value is reached only at the right edge.
				for (int colIndex = 0; colIndex + 1 < dayVals.length; colIndex++)
				{
					boxWidth = dayVals.length == 1 ? width : intervals[colIndex] * width / totalInterval;
					renderHorizontalGradientRect(gfx, (int) boxOffset, 0, (int) boxWidth + 1, height, this.colorMap.getColor(dayVals[colIndex]),
							this.colorMap.getColor(dayVals[colIndex + 1]));
					boxOffset += boxWidth;
				}
				break;
			default:
				throw new Error(MessageFormat.format("unrecognized render style \"{0}\"", style.getPrettyName()));
		}
	}

	protected void renderRowDay(Graphics gfx, Serializable[] rowValues, Heatmap.DayIndexSpecifier dis, HmCellRenderStyle style, int width,
			int height)
	{
		Serializable[] dayVals = Arrays.copyOfRange(rowValues, dis.first, dis.last + 1);
		double[] dayIntervals = this.getDayIntervals(dis, style);
		this.renderRowDay(gfx, dayVals, dayIntervals, style, width, height);
	}

	/**
	 * Same layout as the double overload, but colors are looked up from Serializable values and
	 * there is no single-value case.
	 */
	protected void renderRowDay(Graphics gfx, Serializable[] dayVals, double[] intervals, HmCellRenderStyle style, int width, int height)
	{
		double totalInterval = Arrays.stream(intervals).sum();
		double boxOffset = 0, boxWidth;

		switch (style)
		{

			case DEFAULT:
				for (int colIndex = 0; colIndex < dayVals.length; colIndex++)
				{
					boxWidth = intervals[colIndex] * width / totalInterval;
					Color color = this.colorMap.getColor(dayVals[colIndex]);
					gfx.setColor(color);
					gfx.fillRect((int) boxOffset, 0, (int) boxWidth + 1, height);
					boxOffset += boxWidth;
				}
				break;
			case INSTANT:
				for (int colIndex = 0; colIndex + 1 < dayVals.length; colIndex++)
				{
					boxWidth = intervals[colIndex] * width / totalInterval;
					renderHorizontalGradientRect(gfx, (int) boxOffset, 0, (int) boxWidth + 1, height, this.colorMap.getColor(dayVals[colIndex]),
							this.colorMap.getColor(dayVals[colIndex + 1]));
					boxOffset += boxWidth;
				}
				break;
			default:
				throw new Error(MessageFormat.format("unrecognized render style \"{0}\"", style.getPrettyName()));
		}
	}

	/**
	 * Fills one-pixel columns colored by HmColorMapping.interpolate at fraction dx / width, which
	 * runs from 0 up to (width - 1) / width.
	 */
	private void renderHorizontalGradientRect(Graphics gfx, int xpos, int ypos, int width, int height, Color left, Color right)
	{
		for (int dx = 0; dx < width; dx++)
		{
			gfx.setColor(HmColorMapping.interpolate(left, right, (double) dx / width));
			gfx.fillRect(xpos + dx, ypos, 1, height);
		}
	}

	/**
	 * Builds one day's raw intervals for the style, then passes them through
	 * getTransformedIntervals; DEFAULT yields one interval per value and INSTANT one fewer.
	 */
	private double[] getDayIntervals(Heatmap.DayIndexSpecifier dis, HmCellRenderStyle style)
	{
		double[] dayIntervals;
		switch (style)
		{
			case DEFAULT:
				// The array keeps one slot per value; on days after the first the last slot has no
				// following sample and takes the mean of the others.
				dayIntervals = new double[dis.len];
				// Interval i is the gap from sample i to sample i + 1. Example: times 0, 5, 15
				// give 5, 10, 0; on the first day the shift below turns that into 5, 5, 10, and on
				// a later day the mean fills the last slot, giving 5, 10, 7.5.
				for (int colIndex = 0; colIndex + 1 < dis.len; colIndex++)
					dayIntervals[colIndex] = this.times[dis.first + colIndex + 1] - this.times[dis.first + colIndex];

				// Fix for terminal interval:
				if (dis.first == 0)
				{
					// Shift from right before 0 on first day, to 0 on all days (shift backwards for in-place)
					for (int colIndex = dis.len - 1; colIndex > 0; colIndex--)
						dayIntervals[colIndex] = dayIntervals[colIndex - 1];
					// Temporarily use data from 2nd position for 1st position
					if (dayIntervals.length > 1)
						if (this.columnWidthScheme == HmColumnWidthScheme.FIXED_WIDTH)
							dayIntervals[0] = BasicStats.getMean(Arrays.copyOfRange(dayIntervals, 1, dis.len - 1));
						else
							dayIntervals[0] = dayIntervals[1];
				}
				else if (dis.len > 1)
					dayIntervals[dis.len - 1] = BasicStats.getMean(Arrays.copyOfRange(dayIntervals, 0, dis.len - 1));
				break;
			case INSTANT:
				// Only measured gaps are kept, one per neighbouring pair, so a one-value day gets
				// an empty array.
				dayIntervals = new double[dis.len - 1];
				for (int colIndex = 0; colIndex + 1 < dis.len; colIndex++)
					dayIntervals[colIndex] = this.times[dis.first + colIndex + 1] - this.times[dis.first + colIndex];
				break;
			default:
				throw new Error(MessageFormat.format("unrecognized render style \"{0}\"", style.getPrettyName()));

		}
		// The width scheme is applied last, so under TIME_BASED with the DEFAULT style the final
		// slot is again replaced by the mean of the others; for example, 5, 5, 10 becomes 5, 5, 5.
		return this.getTransformedIntervals(dayIntervals, style);

	}

}
