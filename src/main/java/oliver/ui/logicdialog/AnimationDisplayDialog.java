package oliver.ui.logicdialog;

import java.awt.Toolkit;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

import oliver.ui.HmInternalFrame;
import oliver.ui.workspace.HmWorkspace;

/**
 * Shows an animated GIF. The image is loaded again each time the frame is shown, so a file
 * rewritten at the same URL appears as it now is.
 */
public class AnimationDisplayDialog extends HmInternalFrame {
	private final URL animation;
	private final JLabel jlAnimation = new JLabel();

	public AnimationDisplayDialog(HmWorkspace workspaceParent, URL animation) {
		super(workspaceParent, "Animation", true, true, false, false);
		// The URL is kept rather than the image, so each show can load it afresh.
		this.animation = animation;
		// A GIF larger than the frame can be scrolled.
		setContentPane(new JScrollPane(jlAnimation));
		setSize(600, 400);
	}

	/**
	 * HmWorkspace.add shows the frame each time it is added. Toolkit.createImage is used because
	 * getImage (and so new ImageIcon(URL)) would return the cached image for the same URL.
	 */
	@Override
	public void show() {
		jlAnimation.setIcon(new ImageIcon(Toolkit.getDefaultToolkit().createImage(animation)));
		super.show();
	}
}
