/*
 * Maps numbers to colors in two stages: a raw value is first turned into an adjusted value by
 * linear interpolation between the points of valueMapping, and that adjusted value is then turned
 * into a color by interpolating between the colors keyed in colorMapping. Min and max of both
 * stages and a legend range are cached in arrays, which the mutators keep in step with the maps.
 * NaN or null input gets nanColor, and raw values at or past the legend range get the color of the
 * matching adjusted extreme. A text form and a Java serialization form both carry only the two
 * maps.
 */
package oliver.color;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import oliver.ui.logicdialog.PaletteEditorDialogUi;
import oliver.ui.workspace.HmWorkspace;

public class HmColorMapping extends ColorMapping implements Serializable
{
    /**
     * Puts black at min and white at max through addColor's identity mapping, so raw and adjusted
     * values agree; e.g. getGrayscale(0, 100) maps 50 to adjusted 50, ratio 0.5, and each channel
     * becomes (int)127.5 = 127.
     */
    public static HmColorMapping getGrayscale(double min, double max)
    {
        HmColorMapping colorMap = new HmColorMapping();
        colorMap.addColor(min, Color.BLACK);
        colorMap.addColor(max, Color.WHITE);
        colorMap.nanColor = Color.RED;
        return colorMap;
    }

    /**
     * Raw value to adjusted value; the keys are the points getAdjustedValue interpolates between.
     */
    private Map<Double, Double> valueMapping = new HashMap<>();
    /**
     * [min, max] of valueMapping's keys, filled by determineBounds.
     */
    private double[] valueXBounds = new double[2];
    /**
     * [min, max] of valueMapping's values; both ends are also looked up as colorMapping keys to
     * get the extreme colors.
     */
    private double[] valueYBounds = new double[2];
    /**
     * Raw range inside which colors are interpolated; raw values at or outside it get an extreme
     * color directly. It always lies within valueXBounds.
     */
    private double[] legendBounds = new double[2];
    /**
     * Adjusted value to color; null colors may be present and are skipped during interpolation.
     */
    private Map<Double, Color> colorMapping = new HashMap<>();
    /**
     * Package-private so getGrayscale can set it; returned for NaN raw values and for null inputs.
     */
    Color nanColor = Color.WHITE;

    public HmColorMapping()
    {

    }

    /**
     * After the bounds are recomputed, the legend is set to the full raw key range, replacing any
     * narrower range updateLegendBounds found.
     */
    public HmColorMapping(HmColorMapping other)
    {
        this.changeListeners.addAll(other.changeListeners);
        this.valueMapping.putAll(other.valueMapping);
        this.colorMapping.putAll(other.colorMapping);
        this.updateValueBounds();
        this.legendBounds[0] = this.valueXBounds[0];
        this.legendBounds[1] = this.valueXBounds[1];
    }

    public Color getNanColor()
    {
        return this.nanColor;
    }

    @Override
    public String toString()
    {
        //represents data as
        // value,adjustedValue;value,adjustedValue... ; value,rgb(r,g,b);value,rgb(r,g,b)...

        StringBuilder sb = new StringBuilder();

        // HashMap iteration order, so pairs come out unsorted; fromString does not depend on their
        // order.
        for (double xval : this.valueMapping.keySet())
        {
            double yval = this.valueMapping.get(xval);
            // The doubles go in as strings, so MessageFormat applies no locale number formatting
            // that could add grouping commas and break the comma split in fromString.
            sb.append(MessageFormat.format("{0},{1};", strNoCommas(xval), strNoCommas(yval)));
        }

        for (double yval : this.colorMapping.keySet())
        {
            Color color = this.colorMapping.get(yval);
            // colorToString passes int channels to MessageFormat; values of at most 255 get no
            // grouping separator, so the color text keeps exactly three commas.
            sb.append(MessageFormat.format("{0},{1}", strNoCommas(yval), colorToString(color)));
            sb.append(";");
        }

        return sb.toString();
    }

    private String strNoCommas(double d)
    {
        return Double.toString(d).replaceAll(",", "");
    }

    public static String colorToString(Color color)
    {
        if(color == null)
        {
            return "null";
        }
        return MessageFormat.format("rgb({0},{1},{2})",
                color.getRed(),
                color.getGreen(),
                color.getBlue());
    }

    /**
     * Inverse of colorToString: "null" gives null; otherwise the text must start with "rgb(", end
     * with ")" and split into exactly three comma parts. Spaces make Integer.parseInt throw, and
     * channels outside 0 to 255 make the Color constructor throw.
     */
    public static Color stringToColor(String string) throws Exception
    {
        if(string.equals("null"))
        {
            return null;
        }

        String [] parts = string.split(",");
        if(string.startsWith("rgb(") && string.endsWith(")") && parts.length == 3)
        {
            int red = Integer.parseInt(parts[0].replace("rgb(", ""));
            int green = Integer.parseInt(parts[1]);
            int blue = Integer.parseInt(parts[2].replace(")", ""));
            return new Color(red, green, blue);
        }
        throw new Exception(MessageFormat.format("invalid color string \"{0}\". Expecting a string in the form \"rgb([red],[green],[blue])\"",
                string));
    }

    /**
     * Each ';' segment is classified by its comma parts: two is a value pair, four is an adjusted
     * value plus a color, since "0.5,rgb(10,20,30)" splits into "0.5", "rgb(10", "20", "30)" and
     * the last three are rejoined. Other segment shapes are ignored.
     */
    public static HmColorMapping fromString(String text) throws Exception
    {
        HmColorMapping result = new HmColorMapping();
        for(String point : text.split(";"))
        {
            String [] parts = point.split(",");
            if(parts.length == 2)
            {
                try
                {
                    double xval = Double.parseDouble(parts[0]);
                    double yval = Double.parseDouble(parts[1]);
                    result.valueMapping.put(xval, yval);
                }
                catch(Exception e)
                {
                    // A malformed value pair is only logged and skipped, while a bad color aborts
                    // the whole parse.
                    e.printStackTrace();
                }

            }
            else if(parts.length == 4)
            {
                // Outside the try, so a malformed number here escapes as NumberFormatException
                // rather than the wrapped message.
                double yval = Double.parseDouble(parts[0]);
                String strColor = String.join(",", Arrays.copyOfRange(parts, 1, 4));
                Color color = null;
                try
                {
                    color = stringToColor(strColor);
                }
                catch (Exception e)
                {
                    throw new Exception(MessageFormat.format("Could not parse color from string \"{0}\"", strColor), e);
                }

                result.colorMapping.put(yval, color);
            }
        }
        // The maps were filled directly, bypassing the mutators, so the bounds and legend must be
        // computed here.
        result.updateValueBounds();
        result.updateLegendBounds();
        return result;
    }

    /**
     * Only the two maps are written; bounds, legend, nanColor and listeners are rebuilt in
     * readObject.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.writeObject(this.valueMapping);
        out.writeObject(this.colorMapping);
    }

    /**
     * Must read in writeObject's order. Deserialization skips this class's field initializers, so
     * the bound arrays and nanColor are set here; nanColor always comes back white and
     * changeListeners starts empty.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        this.valueMapping = (Map<Double, Double>)in.readObject();
        this.colorMapping = (Map<Double, Color>)in.readObject();
        this.valueXBounds = new double[2];
        this.valueYBounds = new double[2];
        this.legendBounds = new double[2];
        this.nanColor = Color.WHITE;
        this.changeListeners = new ArrayList<>();
        this.updateValueBounds();
    }

    /**
     * Linearly moves every raw key from the old raw bounds onto [minVal, maxVal], keeping adjusted
     * values and colors; e.g. bounds [0, 10] to [100, 200] gives slope 10, so key 5 becomes 150.
     * valueYBounds stays valid since values are unchanged, and the legend becomes the full new
     * range.
     */
    public void rescaleRanges(double minVal, double maxVal)
    {
        Map<Double, Double> newValueMapping = new HashMap<>();
        double slope = (maxVal - minVal)/(this.valueXBounds[1] - this.valueXBounds[0]);
        for(Map.Entry<Double, Double> entry : this.valueMapping.entrySet())
        {
            double key = ((entry.getKey() - this.valueXBounds[0])*slope) + minVal;
            newValueMapping.put(key, entry.getValue());
        }
        this.valueMapping = newValueMapping;
        this.valueXBounds[0] = minVal;
        this.valueXBounds[1] = maxVal;
        this.legendBounds[0] = minVal;
        this.legendBounds[1] = maxVal;
    }

    /**
     * Adds an identity point, raw equal to adjusted, plus a color at that same adjusted value, so
     * this color shows at exactly this raw value.
     */
    public void addColor(double value, Color col)
    {
        this.valueMapping.put(value, value);
        this.colorMapping.put(value, col);
        updateValueBounds();
    }

    /**
     * updateLegendBounds reads both bound arrays, so they must be computed first.
     */
    private void updateValueBounds()
    {
        determineBounds(this.valueXBounds, this.valueMapping.keySet());
        determineBounds(this.valueYBounds, this.valueMapping.values());
        this.updateLegendBounds();
    }

    public double[] getLegendBounds()
    {
        return this.legendBounds.clone();
    }

    /**
     * A live view of the HashMap's keys; removing keys through it skips updateValueBounds.
     */
    public Set<Double> getMappedRawValues()
    {
        return this.valueMapping.keySet();
    }

    public double[] getRawValueBounds()
    {
        return this.valueXBounds.clone();
    }

    public double[] getAdjustedValueBounds()
    {
        return this.valueYBounds.clone();
    }

    public void removeValueMapping(double rawValue)
    {
        this.valueMapping.remove(rawValue);
        updateValueBounds();
    }

    public void putValueMapping(double rawValue, double adjustedValue)
    {
        this.valueMapping.put(rawValue, adjustedValue);
        updateValueBounds();
    }

    /**
     * Starts from the full raw range, then narrows each end to the nearest interior key if that
     * key already reaches the matching adjusted extreme, since everything beyond it gets the same
     * color. E.g. {0→0, 2→0, 8→1, 10→1} gives interior keys 2 and 8, so the legend becomes [2, 8];
     * {0→0, 3→0.5, 10→1} keeps [0, 10].
     */
    public void updateLegendBounds()
    {
        this.legendBounds[0] = this.valueXBounds[0];
        this.legendBounds[1] = this.valueXBounds[1];

        Map.Entry<Double, Double> leftMost = null;
        Map.Entry<Double, Double> rightMost = null;
        for(Map.Entry<Double, Double> entry : this.valueMapping.entrySet())
        {
            double xval = entry.getKey();
            // Keys equal to the raw extremes are excluded so only interior points can narrow the
            // range.
            if(xval == this.valueXBounds[0] || xval == this.valueXBounds[1])
            {
                continue;
            }
            if(leftMost == null || xval < leftMost.getKey())
            {
                leftMost = entry;
            }
            if(rightMost == null || xval > rightMost.getKey())
            {
                rightMost = entry;
            }
        }
        // Only the nearest interior point is checked; with a single interior key, leftMost and
        // rightMost are the same entry.
        if(leftMost != null && leftMost.getValue() == this.valueYBounds[0])
        {
            this.legendBounds[0] = leftMost.getKey();
        }
        if(rightMost != null && rightMost.getValue() == this.valueYBounds[1])
        {
            this.legendBounds[1] = rightMost.getKey();
        }
    }

    /**
     * An empty collection leaves bounds at [Double.MAX_VALUE, -Double.MAX_VALUE], min above max.
     */
    private void determineBounds(double [] bounds, Collection<Double> values)
    {
        bounds[0] = Double.MAX_VALUE;
        bounds[1] = -Double.MAX_VALUE;
        for(double val : values)
        {
            if(val < bounds[0])
            {
                bounds[0] = val;
            }
            if(val > bounds[1])
            {
                bounds[1] = val;
            }
        }
    }

    /**
     * An exact key returns its value; otherwise the nearest keys below and above are interpolated,
     * e.g. {0→0, 10→1} with 2.5 gives ratio 0.25 and result 0.25. A value outside the key range
     * lacks a neighbour on one side and throws Error.
     */
    public double getAdjustedValue(double rawValue)
    {
        Map.Entry<Double, Double> lowerBound = null;
        Map.Entry<Double, Double> upperBound = null;

        for(Map.Entry<Double, Double> entry : this.valueMapping.entrySet())
        {
            // Equal keys return early, so keys in the else branch are strictly greater and the
            // interpolation denominator is never zero.
            if(entry.getKey() == rawValue)
            {
                return entry.getValue();
            }
            if(entry.getKey() < rawValue)
            {
                if(lowerBound == null || entry.getKey() > lowerBound.getKey())
                {
                    lowerBound = entry;
                }
            }
            else
            {
                if(upperBound == null || entry.getKey() < upperBound.getKey())
                {
                    upperBound = entry;
                }
            }
        }

        if(lowerBound == null || upperBound == null)
        {
            throw new Error("problem in source code, could not find value mapping for rawValue " + rawValue);
        }
        return interpolate(
                lowerBound.getValue(),
                upperBound.getValue(),
                (rawValue - lowerBound.getKey())/(upperBound.getKey() - lowerBound.getKey())
        );
    }

    /**
     * Color keyed at the largest adjusted value; null if no color sits exactly at that key.
     */
    public Color getHighExtremeColor()
    {
        return colorMapping.get(this.valueYBounds[1]);
    }

    public Color getColorForRawValue(double rawValue)
    {
        if(Double.isNaN(rawValue))
        {
            return this.nanColor;
        }
        // Clamping at the legend also keeps getAdjustedValue inside the raw key range, since the
        // legend lies within valueXBounds.
        if(rawValue <= this.legendBounds[0])
        {
            return colorMapping.get(valueYBounds[0]);
        }
        if(rawValue >= this.legendBounds[1])
        {
            return colorMapping.get(valueYBounds[1]);
        }

        double adjustedValue = getAdjustedValue(rawValue);

        return interpolateColorForAdjustedValue(adjustedValue);
    }

    /**
     * Same nearest-neighbour search as getAdjustedValue but over color keys; e.g. black at 0 and
     * white at 1 with 0.25 gives each channel (int)(255*0.25) = 63.
     */
    public Color interpolateColorForAdjustedValue(double adjustedValue)
    {
        if(Double.isNaN(adjustedValue))
        {
            // NaN here gives plain white, not nanColor.
            return Color.WHITE;
        }
        Map.Entry<Double, Color> lowerBound = null;
        Map.Entry<Double, Color> upperBound = null;

        for(Map.Entry<Double, Color> entry : this.colorMapping.entrySet())
        {
            if(entry.getValue() == null)
            {
                continue;
            }
            // A tolerance of 100 ulps of the key absorbs rounding from getAdjustedValue; at key
            // 0.0 the ulp is Double.MIN_VALUE, so matching there is effectively exact. The
            // tolerance is always positive, so an exactly equal key always returns here.
            if(almostEqual(entry.getKey(), adjustedValue, Math.ulp(entry.getKey())*100))
            {
                return entry.getValue();
            }
            if(entry.getKey() < adjustedValue)
            {
                if(lowerBound == null || entry.getKey() > lowerBound.getKey())
                {
                    lowerBound = entry;
                }
            }
            else
            {
                if(upperBound == null || entry.getKey() < upperBound.getKey())
                {
                    upperBound = entry;
                }
            }
        }

        if(lowerBound == null || upperBound == null)
        {
            throw new Error("problem in source code, could not find color mapping for value " + adjustedValue);
        }
        return interpolate(
                lowerBound.getValue(),
                upperBound.getValue(),
                (adjustedValue - lowerBound.getKey())/(upperBound.getKey() - lowerBound.getKey()));
    }

    public static boolean almostEqual(double numA, double numB, double eps)
    {
        return Math.abs(numA - numB) < eps;
    }

    private double interpolate(double numA, double numB, double ratio)
    {
        return (numA*(1-ratio)) + (numB*ratio);
    }

    /**
     * Channels are truncated by the int cast and alpha is dropped, since the three-argument Color
     * is opaque; a ratio outside 0 to 1 can push a channel out of range and make Color throw.
     */
    public static Color interpolate(Color colorA, Color colorB, double ratio)
    {
        return new Color(
                (int)((colorA.getRed()*(1-ratio)) + (colorB.getRed()*ratio)),
                (int)((colorA.getGreen()*(1-ratio)) + (colorB.getGreen()*ratio)),
                (int)((colorA.getBlue()*(1-ratio)) + (colorB.getBlue()*ratio)));
    }

    @Override
    public PaletteEditorDialogUi getPaletteEditor(HmWorkspace parent)
    {
        // Sorted by adjusted-value key so the editor shows colors from low to high; signum keeps
        // key gaps below 1 from collapsing to 0.
        List<Map.Entry<Double, Color>> entries = new ArrayList<>(colorMapping.entrySet());
        entries.sort((entryA, entryB) ->
        {
            return (int)Math.signum(entryA.getKey() - entryB.getKey());
        });
        final int numColors = entries.size();
        List< Color > paletteColors = entries.stream()
                .map(entry -> {return entry.getValue();})
                .collect(Collectors.toList());
        PaletteEditorDialogUi result = new PaletteEditorDialogUi(parent, paletteColors);
        // Reads paletteColors, the same list handed to the dialog, and writes its i-th color into
        // the i-th sorted entry; setValue on a HashMap entry writes through to colorMapping. Only
        // numColors positions, counted at creation, are copied.
        result.addChangeListener(() -> {
            for(int i = 0; i < numColors; i++)
            {
                entries.get(i).setValue(paletteColors.get(i));
            }
            dispatchUpdate();
        });
        return result;
    }

    @Override
    public Color getColor(Serializable val)
    {
        if(val == null)
        {
            return this.nanColor;
        }
        // Double is final, so only Double values pass; any other type throws Error.
        if(Double.class.isAssignableFrom(val.getClass()))
        {
            return getColorForRawValue((Double)val);
        }
        else
        {
            throw new Error(MessageFormat.format("unsupported value type \"{0}\"", val.getClass()));
        }
    }
}
