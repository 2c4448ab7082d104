/*
 * Selects uniform or component-count-proportional row heights, and, unlike the sibling enums,
 * returns its description through getDescription.
 */
package oliver.map.enums;

public enum HmRowHeightScheme implements HmEnum
{
	DEFAULT ("All rows have the same height"), 
	COUNT_BASED ("Rows have a height proportional to the number of averaged components");
	
	private final String description;
	
	private HmRowHeightScheme (String description)
	{
		this.description = description;
	}
	
	@Override
	public String getDescription ()
	{
		return this.description;
	}
}
