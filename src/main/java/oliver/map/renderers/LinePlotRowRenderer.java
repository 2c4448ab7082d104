/*
 * Draws each row as a black line chart on white instead of colored cells, reusing the RowRenderer
 * day layout without a color mapping. Each public renderRow first finds the row's largest finite
 * value and stores it in maxValue. It then hands off to the base class, which calls back the
 * overridden renderRowDay for every day. Heights are scaled against that maximum, so a value equal
 * to it reaches the top of the row.
 */
package oliver.map.renderers;

import java.awt.Color;
import java.awt.Graphics;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import oliver.map.Heatmap;
import oliver.map.enums.HmCellRenderStyle;
import oliver.map.enums.HmColumnWidthScheme;

public class LinePlotRowRenderer extends RowRenderer
{
	private static final Color background = Color.WHITE;
	private static final Color foreground = Color.BLACK;

	/**
	 * Largest finite value of the row being drawn, NaN until one is found; every day of the row
	 * uses it, so all days share one vertical scale.
	 */
	private double maxValue = Double.NaN;

	public LinePlotRowRenderer(double[] times, HmColumnWidthScheme columnWidthScheme, List<Heatmap.DayIndexSpecifier> dayIndices)
	{
		super(times, null, columnWidthScheme, dayIndices);
	}

	@Override
	public void renderRow(Graphics gfx, double[] rowValues, HmCellRenderStyle style, int width)
	{
		// Reset for each row so the scale never carries over from an earlier row; NaN and infinite
		// values are skipped.
		this.maxValue = Double.NaN;
		for (double val : rowValues)
			if (Double.isFinite(val))
				if (Double.isNaN(this.maxValue) || val > this.maxValue)
					this.maxValue = val;

		super.renderRow(gfx, rowValues, style, width);
	}

	@Override
	public void renderRow(Graphics gfx, Serializable[] rowValues, HmCellRenderStyle style, int width)
	{
		this.maxValue = Double.NaN;
		for (Serializable serVal : rowValues)
		{
			// Only Double entries count toward the scale; nulls and other types are ignored.
			if (serVal instanceof Double)
			{
				double val = (double) serVal;
				if (Double.isFinite(val) && (Double.isNaN(this.maxValue) || val > this.maxValue))
					this.maxValue = val;
			}
		}

		super.renderRow(gfx, rowValues, style, width);
	}

	@Override
	protected void renderRowDay(Graphics gfx, double[] dayVals, double[] intervals, HmCellRenderStyle style, int width, int height)
	{
		double totalInterval = Arrays.stream(intervals).sum();
		double boxOffset = 0;
		int lastLineHeight = -1;
		// INSTANT has one interval fewer than values, so each value is held until the next sample
		// and the day's last value, at the right edge, gets no step.
		for (int i = 0; i < intervals.length; i++)
		{
			double boxWidth = intervals[i] * width / totalInterval;
			gfx.setColor(background);
			// Each cell is first cleared to white across the full row height so only the line
			// shows.
			gfx.fillRect((int) boxOffset, 0, (int) boxWidth + 1, height);

			double dayValue = dayVals[i];

			if (Double.isFinite(dayValue))
			{
				// Example: with height 40 and maxValue 8, a value of 2 is 10 pixels up and is
				// drawn at y = 30, since y grows downward.
				int lineHeight = (int) (height * dayValue / this.maxValue);
				gfx.setColor(foreground);
				gfx.fillRect((int) boxOffset, height - lineHeight, (int) boxWidth + 1, 1);
				// A vertical stroke at the cell's left edge joins this level to the previous one,
				// spanning from the higher point to the lower.
				if (lastLineHeight >= 0)
				{
					if (lineHeight > lastLineHeight)
						gfx.fillRect((int) boxOffset, height - lineHeight, 1, lineHeight - lastLineHeight);
					else
						gfx.fillRect((int) boxOffset, height - lastLineHeight, 1, lastLineHeight - lineHeight);
				}
				lastLineHeight = lineHeight;
			}
			else
			{
				// A non-finite value breaks the line, so the next finite value starts without a
				// joining stroke.
				lastLineHeight = -1;
			}

			boxOffset += boxWidth;
		}
	}

	@Override
	protected void renderRowDay(Graphics gfx, Serializable[] dayVals, double[] intervals, HmCellRenderStyle style, int width,
			int height)
	{
		double totalInterval = Arrays.stream(intervals).sum();
		double boxOffset = 0;
		int lastLineHeight = -1;

		// Under INSTANT the first value only seeds the starting level; interval i then ends at
		// value i + 1, so n values give n - 1 segments.
		if (style == HmCellRenderStyle.INSTANT)
		{
			Serializable serVal = dayVals[0];
			if (serVal != null && serVal instanceof Double)
			{
				double val = (double) serVal;
				lastLineHeight = (int) (height * val / this.maxValue);
			}
		}

		for (int i = 0; i < intervals.length; i++)
		{
			double boxWidth = intervals[i] * width / totalInterval;
			gfx.setColor(background);
			gfx.fillRect((int) boxOffset, 0, (int) boxWidth + 1, height);

			// The index is shifted by one under INSTANT because each interval runs from value i to
			// value i + 1.
			Serializable serVal = style == HmCellRenderStyle.INSTANT ? dayVals[i + 1] : dayVals[i];
			if (serVal != null && serVal instanceof Double)
			{
				double val = (double) serVal;

				if (Double.isFinite(val))
				{
					int lineHeight = (int) (height * val / this.maxValue);
					gfx.setColor(foreground);

					if (lastLineHeight >= 0)
					{
						if (style == HmCellRenderStyle.INSTANT)
						{
							// A sloped line links the two instantaneous samples across the
							// interval.
							gfx.drawLine((int) (boxOffset), height - lastLineHeight, (int) (boxOffset + boxWidth), height - lineHeight);
						}
						else
						{
							gfx.fillRect((int) boxOffset, height - lineHeight, (int) boxWidth + 1, 1);
							if (lineHeight > lastLineHeight)
								gfx.fillRect((int) boxOffset, height - lineHeight, 1, lineHeight - lastLineHeight);
							else
								gfx.fillRect((int) boxOffset, height - lastLineHeight, 1, lastLineHeight - lineHeight);
						}
					}
					lastLineHeight = lineHeight;
				}
				else
				{
					lastLineHeight = -1;
				}
			}
			else
			{
				lastLineHeight = -1;
			}
			boxOffset += boxWidth;
		}

	}
}
