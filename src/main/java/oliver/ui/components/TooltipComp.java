package oliver.ui.components;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.List;

/**
 * One component of a tooltip: one line of text, or one image. A list of them is rendered top to
 * bottom into a single image.
 */
public class TooltipComp {
	private static final Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
	private static final int margin = 4;

	private final String text;
	private final BufferedImage image;

	public TooltipComp(String text) {
		// A null text becomes "null", so a text component always has non-null text.
		this.text = String.valueOf(text);
		this.image = null;
	}

	public TooltipComp(BufferedImage image) {
		this.text = null;
		this.image = image;
	}

	public static BufferedImage getImageForText(String text) {
		return getImageForComps(List.of(new TooltipComp(text)));
	}

	/**
	 * Draws only off-screen, so it may run off the EDT. Returns null (no tooltip) for an empty list.
	 */
	public static BufferedImage getImageForComps(List<TooltipComp> comps) {
		if (comps.isEmpty()) return null;
		// A 1x1 scratch image supplies font metrics without needing a displayed component.
		FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics().getFontMetrics(font);
		// Starts at 1 so that only empty lines still give a nonzero width.
		int width = 1;
		// A margin above each component and one below the last: two text lines of height 15 give 4
		// + 2 * (15 + 4) = 42.
		int height = margin;
		for (TooltipComp comp : comps) {
			width = Math.max(width, comp.image != null ? comp.image.getWidth() : fm.stringWidth(comp.text));
			height += (comp.image != null ? comp.image.getHeight() : fm.getHeight()) + margin;
		}
		// The margin is added on both the left and the right.
		BufferedImage result = new BufferedImage(width + 2 * margin, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = result.createGraphics();
		// Pale yellow tooltip background.
		g.setColor(new Color(255, 255, 225));
		g.fillRect(0, 0, result.getWidth(), result.getHeight());
		g.setColor(Color.BLACK);
		g.setFont(font);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		int y = margin;
		for (TooltipComp comp : comps) {
			if (comp.image != null) {
				g.drawImage(comp.image, margin, y, null);
				y += comp.image.getHeight() + margin;
			} else {
				// drawString takes the baseline, so adding the ascent puts the top of the text at
				// y.
				g.drawString(comp.text, margin, y + fm.getAscent());
				y += fm.getHeight() + margin;
			}
		}
		g.dispose();
		return result;
	}
}
