package oliver.ui.components;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;

/**
 * A panel whose tooltip is an image. The image may be set from any thread; the Swing calls are
 * made on the EDT.
 */
public class ImageToolTipJPanel extends JPanel {
	/**
	 * Volatile because it is written on any thread and read on the EDT.
	 */
	private volatile BufferedImage toolTipImage;
	// ToolTipManager refreshes a shown tip only when its text changes, so each image gets a new text.
	private int toolTipCount;

	/** A null image removes the tooltip. */
	public void setToolTipImage(BufferedImage image) {
		toolTipImage = image;
		// The task reads the field when it runs, so it uses the latest image. toolTipCount is only
		// changed on the EDT.
		SwingUtilities.invokeLater(() -> setToolTipText(toolTipImage == null ? null : "tooltip " + toolTipCount++));
	}

	public void clearToolTip() {
		setToolTipImage(null);
	}

	@Override
	public JToolTip createToolTip() {
		// Read once, so the painted image and the preferred size always come from the same image.
		BufferedImage image = toolTipImage;
		JToolTip tip = new JToolTip() {
			@Override
			protected void paintComponent(Graphics g) {
				if (image != null) g.drawImage(image, 0, 0, null);
			}
		};
		tip.setComponent(this);
		// Without an image, the tip keeps its default size.
		if (image != null) tip.setPreferredSize(new Dimension(image.getWidth(), image.getHeight()));
		return tip;
	}
}
