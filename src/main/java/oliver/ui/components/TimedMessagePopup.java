package oliver.ui.components;

import java.awt.Color;
import java.awt.Point;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * Shows a short message in a small undecorated window that hides itself after a fixed delay.
 */
public final class TimedMessagePopup {
	/**
	 * Time the popup stays up, in milliseconds.
	 */
	private static final int displayMillis = 1500;

	private TimedMessagePopup() {
	}

	/** Returns at once; the popup takes no focus. */
	public static void show(Point screenLocation, String message) {
		JWindow window = new JWindow();
		// Not focusable, so showing it never takes focus from the window being typed in.
		window.setFocusableWindowState(false);
		JLabel label = new JLabel(message);
		label.setOpaque(true);
		label.setBackground(UIManager.getColor("ToolTip.background"));
		label.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Color.GRAY), BorderFactory.createEmptyBorder(4, 8, 4, 8)));
		window.add(label);
		window.pack();
		// Screen coordinates of the popup's top-left corner, not its centre.
		window.setLocation(screenLocation);
		window.setVisible(true);
		// A Swing Timer fires on the event thread; each call gets its own window and its own
		// one-shot timer.
		Timer timer = new Timer(displayMillis, e -> window.dispose());
		timer.setRepeats(false);
		timer.start();
	}
}
