package oliver.color;

import java.awt.Color;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Static colour helpers: lightening, blending and loading ParaView presets.
 */
public final class ColorUtil
{
    private ColorUtil()
    {

    }

    /** Moves each channel a quarter of the way toward white, keeping alpha. */
    public static Color getLighterColor(Color c)
    {
        // Integer division keeps every channel within 0..255. For example, red 0 becomes 63 and
        // 255 stays 255.
        return new Color(
                c.getRed() + (255 - c.getRed())/4,
                c.getGreen() + (255 - c.getGreen())/4,
                c.getBlue() + (255 - c.getBlue())/4,
                c.getAlpha());
    }

    /** Per-channel mean of the colours. */
    public static Color blend(Collection<Color> colors)
    {
        // An empty collection gives zero weights and so black.
        Color[] arr = colors.toArray(new Color[0]);
        double[] weights = new double[arr.length];
        Arrays.fill(weights, 1);
        return computeGradient(arr, weights);
    }

    /**
     * Per-channel weighted mean, sum(w*c)/sum(w). Black when the weights add up to 0 (or there are
     * no colours).
     */
    public static Color computeGradient(Color[] colors, double[] weights)
    {
        double r = 0, g = 0, b = 0, sum = 0;
        // weights must be at least as long as colors; any extra weights are ignored.
        for(int i = 0; i < colors.length; i++)
        {
            r += weights[i]*colors[i].getRed();
            g += weights[i]*colors[i].getGreen();
            b += weights[i]*colors[i].getBlue();
            sum += weights[i];
        }
        // The sum can also be 0 when positive and negative weights cancel out.
        if(sum == 0)
        {
            return Color.BLACK;
        }
        // Negative weights can push a mean outside 0..255, so it is clamped, then truncated to an
        // int.
        return new Color(clamp(r/sum), clamp(g/sum), clamp(b/sum));
    }

    private static int clamp(double channel)
    {
        return (int)Math.max(0, Math.min(255, channel));
    }

    /**
     * Reads the first ColorMap of a ParaView XML preset: each Point (x, r, g, b, with colour
     * channels from 0 to 1) becomes a stop at raw value x, and a NaN element sets the NaN colour.
     */
    public static HmColorMapping loadFromParaviewPreset(InputStream in) throws Exception
    {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        NodeList colorMaps = doc.getElementsByTagName("ColorMap");
        // With no ColorMap element, Points are looked up in the whole document.
        Element colorMap = colorMaps.getLength() > 0 ? (Element)colorMaps.item(0) : doc.getDocumentElement();
        // All descendants are searched, so nested Points count too, in document order.
        NodeList points = colorMap.getElementsByTagName("Point");
        if(points.getLength() == 0)
        {
            throw new Exception("no <Point> elements found, this does not look like a ParaView color map preset");
        }
        HmColorMapping result = new HmColorMapping();
        for(int i = 0; i < points.getLength(); i++)
        {
            Element point = (Element)points.item(i);
            // Stops keep ParaView's raw x, unlike the Fiji tables, which are spread over -1..1.
            result.addColor(Double.parseDouble(point.getAttribute("x")), readColor(point));
        }
        NodeList nan = colorMap.getElementsByTagName("NaN");
        if(nan.getLength() > 0)
        {
            result.nanColor = readColor((Element)nan.item(0));
        }
        return result;
    }

    private static Color readColor(Element e)
    {
        // The float constructor requires 0..1 per channel and throws otherwise. A non-numeric
        // attribute throws NumberFormatException.
        return new Color(
                Float.parseFloat(e.getAttribute("r")),
                Float.parseFloat(e.getAttribute("g")),
                Float.parseFloat(e.getAttribute("b")));
    }
}
