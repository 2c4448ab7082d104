/*
 * Wraps one number-to-text function per constant; DEFAULT prints magnitudes strictly between 0.1
 * and 1000 with at most one decimal, such as 12.34 as "12.3", and all others in scientific form,
 * such as 12340 as "1.234e+04".
 */
package oliver.map.enums;

import java.text.DecimalFormat;
import java.util.function.Function;

public enum HmNumberFormat implements HmEnum
{
	DEFAULT ("Numbers betwen .1 and 1000 are formatted with one decimal place, otherwise scientific notation used",
			number -> Math.abs(number.doubleValue()) > .1 && Math.abs(number.doubleValue()) < 1000
					? new DecimalFormat("###.#").format(number)
					: String.format("%6.3e", number));
	
	public final String description;
	private final Function<Double, String> formatter;
	
	private HmNumberFormat (String description, Function<Double, String> formatter)
	{
		this.description = description;
		this.formatter = formatter;
	}

	public String format (double number)
	{
		return this.formatter.apply(number);
	}
}
