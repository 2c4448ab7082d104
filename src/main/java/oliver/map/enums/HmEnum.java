/*
 * Gives map enums a display name, turning FIXED_WIDTH into "Fixed Width", and a description that
 * defaults to null.
 */
package oliver.map.enums;

public interface HmEnum
{
	String name();
	
	default String getPrettyName()
	{
		String[] nameParts = this.name().split("_");
		
		StringBuilder sb = new StringBuilder();
		for (String np : nameParts)
			sb.append(np.substring(0, 1)).append(np.substring(1).toLowerCase()).append(" ");
		
		return sb.toString().trim();
	}
	
	default String getDescription ()
	{
		return null;
	}
}
