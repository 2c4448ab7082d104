/*
 * Treats each value as its own color: a string of channel numbers is parsed straight into an AWT
 * Color, and no palette editor is created.
 */
package oliver.color;

import java.awt.Color;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.regex.Pattern;

import oliver.ui.logicdialog.PaletteEditorDialogUi;
import oliver.ui.workspace.HmWorkspace;

public class InherentColorMap extends ColorMapping
{
    public InherentColorMap()
    {

    }

    @Override
    public Color getColor(Serializable val)
    {
        // Accepts forms like "rgb(r,g,b)", "r,g,b,a" or the quoted versions, with or without
        // spaces around the channels. Channels above 255 are clamped, while negative ones still
        // make Color throw.
        String strVal = (String)val;
        // Quotes, "rgb(" and ")" are stripped anywhere in the text; e.g. "\"rgb(300, 0, 10)\""
        // becomes "300, 0, 10", giving red 255, green 0, blue 10.
        strVal = strVal
                .replaceAll(Pattern.quote("\""), "")
                .replaceAll(Pattern.quote("rgb("), "")
                .replaceAll(Pattern.quote(")"), "");
        String [] parts = strVal.split(",");
        int numParts = parts.length;
        int [] intParts = new int[numParts];
        for(int i = 0; i < numParts; i++)
        {
            intParts[i] = Math.min(255, Integer.parseInt(parts[i].trim()));
        }

        // Three channels give an opaque color; a fourth is used as alpha.
        if(numParts == 3)
        {
            return new Color(intParts[0], intParts[1], intParts[2]);
        }
        else if(numParts == 4)
        {
            return new Color(intParts[0], intParts[1], intParts[2], intParts[3]);
        }
        throw new Error(MessageFormat.format("wrong number of channels ({0}), must be 3 or 4", numParts));
    }

    @Override
    public PaletteEditorDialogUi getPaletteEditor(HmWorkspace workspaceParent)
    {
        return null;
    }
}
