/*
 * Keeps an on/off flag for each named series option, with every option starting off, and reports
 * which names are currently switched on.
 */
package oliver.logic.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import oliver.logic.Logic;

public class SeriesSelection extends Logic
{
	private final Map<String, Boolean> options = new HashMap<>();

	public SeriesSelection(Set<String> seriesOptions)
	{
		seriesOptions.stream().forEach(opt -> {
			options.put(opt, false);
		});
	}

	public void setSelected(String option, boolean selected)
	{
		// A name not passed to the constructor is added as a new option here.
		options.put(option, selected);
	}

	public List<String> getSelectedOptions()
	{
		// The list follows HashMap iteration order, not the order the options were given.
		return options.entrySet().stream().filter(e -> e.getValue()).map(e -> e.getKey()).collect(Collectors.toList());
	}
}
