/*
 * Names the two ways a row's cells are painted, solid or gradient, each with a readable
 * description; renderers switch on these constants to pick the drawing.
 */
package oliver.map.enums;

public enum HmCellRenderStyle implements HmEnum
{
	DEFAULT ("Each cell is a solid color, cell widths are based on time series."
			+ " Terminal cells may be given an inferred duration."), 
	INSTANT ("Each cell is a gradient from left to right, representing two instantanious measurements."
			+ " Cell widths are exactly proportional to time series.");
	
	public final String description;
	
	private HmCellRenderStyle (String description)
	{
		this.description = description;
	}
}
