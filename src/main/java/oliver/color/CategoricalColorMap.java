package oliver.color;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import oliver.ui.logicdialog.PaletteEditorDialogUi;
import oliver.ui.workspace.HmWorkspace;

/**
 * Gives each category its own colour. Categories are sorted by their text before the colours are
 * picked, so the same domain always gets the same colours. null has its own colour, and a value
 * that was not in the domain gets a fallback colour.
 */
public class CategoricalColorMap extends ColorMapping
{
    private static final Color NULL_COLOR = Color.LIGHT_GRAY;
    private static final Color UNKNOWN_COLOR = Color.DARK_GRAY;

    /** in palette order: the sorted categories, then null if it is in the domain */
    private final LinkedHashMap<Serializable, Color> colorsByCategory = new LinkedHashMap<>();

    public CategoricalColorMap(Collection<? extends Serializable> categories)
    {
        // Null is filtered out here and gets its fixed colour below, so it never uses a hue step.
        // The sort is stable, so two categories with the same text keep their input order.
        List<Serializable> sorted = categories.stream()
                .filter(Objects::nonNull)
                .distinct()
                .sorted(Comparator.comparing(String::valueOf))
                .collect(Collectors.toList());
        // Hue is i*0.618034 mod 1. For example, i = 0, 1, 2, 3 give hues 0, 0.618, 0.236 and
        // 0.854.
        for(int i = 0; i < sorted.size(); i++)
        {
            // golden-ratio hue steps keep neighbouring categories far apart on the colour wheel
            colorsByCategory.put(sorted.get(i), Color.getHSBColor((float)((i*0.618034) % 1), 0.75f, 0.9f));
        }
        // Null is inserted after the sorted categories, so the palette editor lists it last.
        if(categories.stream().anyMatch(Objects::isNull))
        {
            colorsByCategory.put(null, NULL_COLOR);
        }
    }

    @Override
    public Color getColor(Serializable value)
    {
        // The null key can be present, so containsKey is used rather than a null check on get.
        if(colorsByCategory.containsKey(value))
        {
            return colorsByCategory.get(value);
        }
        return value == null ? NULL_COLOR : UNKNOWN_COLOR;
    }

    @Override
    public PaletteEditorDialogUi getPaletteEditor(HmWorkspace parent)
    {
        // Keys and colours are copied in the same map order, so index i of each list refers to the
        // same category.
        List<Serializable> categories = new ArrayList<>(colorsByCategory.keySet());
        List<Color> paletteColors = new ArrayList<>(colorsByCategory.values());
        List<String> labels = categories.stream().map(String::valueOf).collect(Collectors.toList());
        PaletteEditorDialogUi result = new PaletteEditorDialogUi(parent, paletteColors, labels, false);
        // The editor changes paletteColors in place; copy them back by index.
        result.addChangeListener(() -> {
            for(int i = 0; i < categories.size(); i++)
            {
                // Putting an existing key keeps its place in the LinkedHashMap, so the palette
                // order does not change across edits.
                colorsByCategory.put(categories.get(i), paletteColors.get(i));
            }
            dispatchUpdate();
        });
        return result;
    }
}
