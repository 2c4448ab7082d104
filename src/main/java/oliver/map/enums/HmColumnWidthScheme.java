/*
 * Lists how column widths are derived from sample intervals, each with a description; RowRenderer
 * maps each to an interval transform and rejects the deprecated DEFAULT, which has no description.
 */
package oliver.map.enums;

public enum HmColumnWidthScheme implements HmEnum
{
	@Deprecated DEFAULT (null),
	TIME_BASED ("Column widths are proportional to intervals as they appear in input time-series. "
			+ "(With some exceptions depending on render style)"),
	/**
	 * Example: an interval of 10 becomes log10(600) - 1, about 1.78.
	 */
	LOG ("Time intervals are transformed, so each interval x becomes log10(x*60)-1. "
			+ "Column widths are rendered proportional to transformed intervals."),
	FIXED_WIDTH ("All columns are rendered with the same width. Time values can still be observed as tooltips.");
	
	public final String description;
	
	private HmColumnWidthScheme (String description)
	{
		this.description = description;
	}
}
