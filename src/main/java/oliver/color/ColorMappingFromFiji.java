package oliver.color;

import java.awt.Color;
import java.awt.image.IndexColorModel;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ij.plugin.LutLoader;

/**
 * Builds colour mappings from Fiji / ImageJ lookup tables: ImageJ's built-in tables, or .lut files.
 */
public final class ColorMappingFromFiji
{
    /** the tables ImageJ builds without any resource files */
    private static final String[] BUILT_IN_NAMES = {
            "fire", "grays", "ice", "spectrum", "3-3-2 RGB", "red", "green", "blue",
            "cyan", "magenta", "yellow", "redgreen" };

    /** a 256-entry table becomes 33 stops: every 8th entry plus the last */
    private static final int STEP = 8;

    /**
     * Filled at most once, inside the synchronized getter, and shared by every caller.
     */
    private static Map<String, HmColorMapping> builtInLuts;

    private ColorMappingFromFiji()
    {

    }

    /** Keyed by table name plus ".lut". Built once; callers copy the mappings before using them. */
    public static synchronized Map<String, HmColorMapping> getBuiltInFijiLuts() throws Exception
    {
        // If any name fails, the exception leaves the cache null, so the next call rebuilds every
        // table.
        if(builtInLuts == null)
        {
            Map<String, HmColorMapping> result = new HashMap<>();
            for(String name : BUILT_IN_NAMES)
            {
                IndexColorModel icm = LutLoader.getLut(name);
                if(icm == null)
                {
                    throw new Exception("ImageJ has no built-in lookup table named \"" + name + "\"");
                }
                List<Color> colors = new ArrayList<>();
                // ImageJ tables normally have 256 entries, which toMapping reduces to 33 stops.
                for(int i = 0; i < icm.getMapSize(); i++)
                {
                    colors.add(new Color(icm.getRed(i), icm.getGreen(i), icm.getBlue(i)));
                }
                result.put(name + ".lut", toMapping(colors));
            }
            builtInLuts = result;
        }
        return builtInLuts;
    }

    /**
     * Reads a binary .lut (256 reds, 256 greens, 256 blues, possibly after a 32-byte NIH header
     * starting with "ICOL") or a text .lut (lines of "r g b" or "index r g b"; lines that are not
     * all numbers, like a header, are skipped).
     */
    public static HmColorMapping loadFromFijiLut(InputStream in) throws Exception
    {
        byte[] bytes = in.readAllBytes();
        int offset = -1;
        // 768 is 3 channels of 256 bytes with no header. With the 32-byte header the file is at
        // least 800 bytes.
        if(bytes.length == 768)
        {
            offset = 0;
        }
        else if(bytes.length >= 800 && new String(bytes, 0, 4, StandardCharsets.US_ASCII).equals("ICOL"))
        {
            offset = 32;
        }
        List<Color> colors = new ArrayList<>();
        if(offset >= 0)
        {
            for(int i = 0; i < 256; i++)
            {
                // The & 0xff maps Java's signed bytes to 0..255. Without it, values above 127
                // would be negative and Color would throw.
                colors.add(new Color(bytes[offset + i] & 0xff, bytes[offset + 256 + i] & 0xff, bytes[offset + 512 + i] & 0xff));
            }
        }
        else
        {
            for(String line : new String(bytes, StandardCharsets.ISO_8859_1).split("\\R"))
            {
                String[] fields = line.trim().split("[\\s,]+");
                // Only digits, whitespace, commas and dots pass, so header lines and lines with
                // signs are skipped. The last three fields are used, so "r g b" and "index r g b"
                // both work.
                if(fields.length >= 3 && line.trim().matches("[\\d\\s,.]+"))
                {
                    int n = fields.length;
                    colors.add(new Color(channel(fields[n - 3]), channel(fields[n - 2]), channel(fields[n - 1])));
                }
            }
        }
        // Below two colours the first and last stops would not span the range. With none,
        // colors.get(-1) would throw.
        if(colors.size() < 2)
        {
            throw new Exception("not a Fiji / ImageJ lookup table: expected 768 bytes of binary data or lines of \"r g b\" values");
        }
        return toMapping(colors);
    }

    private static int channel(String field)
    {
        // Decimals are truncated and anything over 255 becomes 255. Negatives cannot reach here
        // because the line filter rejects '-'.
        return Math.min(255, (int)Double.parseDouble(field));
    }

    /** Spreads the colours evenly over -1..1, like the built-in presets. */
    private static HmColorMapping toMapping(List<Color> colors)
    {
        HmColorMapping result = new HmColorMapping();
        int last = colors.size() - 1;
        // For example, 256 colours give last = 255 and stops at i = 0, 8, ... 248 (value -1 up to
        // about 0.945), plus colour 255 at 1, 33 stops in all. 10 colours give stops at -1, about
        // 0.78 and 1.
        for(int i = 0; i < last; i += STEP)
        {
            result.addColor(-1 + 2d*i/last, colors.get(i));
        }
        result.addColor(1, colors.get(last));
        return result;
    }
}
