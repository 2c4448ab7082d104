package oliver.logic.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oliver.logic.Logic;
import oliver.map.Heatmap;
import oliver.map.HeatmapRow;
import oliver.ui.mapeditor.HeatmapEditorUi;

public class Search extends Logic
{
	/**
	 * Extracts the text of one row to match against; returning null makes that row fail the
	 * search.
	 */
	public interface SearchField
	{
		String getInfo(HeatmapRow hmr);
	}

	private final Heatmap mapToSearch;

	public final SearchField[] searchFields;

	public final List<Integer> searchResultIndices = new ArrayList<Integer>();

	private final HeatmapEditorUi hmeParent;

	public Search(Heatmap mapToSearch, HeatmapEditorUi hmeParent, SearchField... searchFields)
	{
		this.mapToSearch = mapToSearch;
		this.searchFields = searchFields;
		this.hmeParent = hmeParent;
	}

	/**
	 * Selects the nearest result above the current selection, wrapping round to the last result.
	 */
	public void jumpToPreviousSearchResult()
	{
		if( searchResultIndices.isEmpty() )
		{
			return;
		}

		int rowIndex = hmeParent.getSelectionRowIndex() - 1;
		int firstIndex = searchResultIndices.get(0);
		// Stops at the first result index since no results lie before it; this relies on the list
		// being in ascending order, as doSearch builds it.
		while(rowIndex >= firstIndex)
		{
			if( searchResultIndices.contains(rowIndex) )
			{
				break;
			}
			rowIndex--;
		}
		if( rowIndex < firstIndex )
		{
			// wrap around to the last result
			rowIndex = searchResultIndices.get(searchResultIndices.size() - 1);
		}
		hmeParent.setSelectionBlockIndexAndSize(rowIndex, 1);
	}

	/**
	 * Selects the nearest result below the current selection, wrapping round to the first result.
	 */
	public void jumpToNextSearchResult()
	{
		if( searchResultIndices.isEmpty() )
		{
			return;
		}

		int rowIndex = hmeParent.getSelectionRowIndex() + 1;
		int greatestResultIndex = searchResultIndices.get(searchResultIndices.size() - 1);
		while(rowIndex <= greatestResultIndex)
		{
			if( searchResultIndices.contains(rowIndex) )
			{
				break;
			}
			rowIndex++;
		}
		if( rowIndex > greatestResultIndex )
		{
			// wrap around to the first result
			rowIndex = searchResultIndices.get(0);
		}
		hmeParent.setSelectionBlockIndexAndSize(rowIndex, 1);
	}

	/**
	 * A row matches when every non-blank field contains all of its space-separated parts; with no
	 * terms filled in, every row matches. A field without a term counts as blank; each field with a
	 * term needs a case-sensitivity entry or this throws.
	 */
	public void doSearch(Map<SearchField, String> searchTermsByField, Map<SearchField, Boolean> caseSensitiveByField)
	{
		boolean andMode = true; // results must match every field; OR mode is not selectable
		searchResultIndices.clear();
		if( andMode )
		{
			for( int rowIndex = 0; rowIndex < mapToSearch.getRowCount(); rowIndex++ )
			{
				searchResultIndices.add(rowIndex);
			}
		}
		for( SearchField sf : searchFields )
		{
			String searchTerm = searchTermsByField.get(sf);
			if( searchTerm == null || searchTerm.trim().isEmpty() )
			{
				continue;
			}
			String[] termParts = searchTerm.split(" ");
			boolean caseSensitive = caseSensitiveByField.get(sf);
			for( int rowIndex = 0; rowIndex < mapToSearch.getRowCount(); rowIndex++ )
			{
				String info = sf.getInfo(mapToSearch.getRow(rowIndex));
				if( info == null || !termPartsMatchInfo(info, termParts, caseSensitive) )
				{
					if( andMode )
					{
						// Cast to Integer so the value is removed, not the element at that
						// position.
						searchResultIndices.remove((Integer) rowIndex);
					}
					continue;
				}
				if( !andMode )
				{
					searchResultIndices.add(rowIndex);
				}
			}
		}
	}

	private boolean termPartsMatchInfo(String info, String[] termParts, boolean caseSensitive)
	{
		for( String part : termParts )
		{
			// Compares both sides in upper case when case-insensitive.
			boolean partMatches = caseSensitive ? info.contains(part) : info.toUpperCase().contains(part.toUpperCase());
			if( !partMatches )
			{
				return false;
			}
		}
		return true;
	}
}
