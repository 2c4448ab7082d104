package oliver.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.border.Border;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;
import javax.swing.plaf.basic.BasicInternalFrameTitlePane;
import javax.swing.plaf.basic.BasicInternalFrameUI;

import oliver.ui.workspace.HmWorkspace;
import oliver.util.Preferences;

/**
 * The JInternalFrame class used in the workspace.
 */
public class HmInternalFrame extends JInternalFrame {

	private static final Font simpleTitleFont = new Font("Verdana", Font.BOLD, 20);

	/** a reference to the desktop that owns this frame */
	protected final HmWorkspace workspaceParent;

	/** a reference to this object */
	protected final HmInternalFrame thisHmif;

	/**
	 * Set this to true to disable the auto-hiding of decorations.
	 */
	public static boolean disableAutoHide = true;
	
	/** the default border of internal frames */
	private final Border defaultBorder;
	/** the UI of this frame */
	private final BasicInternalFrameUI bifui;
	/** a reference to this frame's title pane */
	private final BasicInternalFrameTitlePane titlePane;
	/** whether or not decorations automatically disappear until mouse moves over frame */
	private final boolean autoHideDecorations;
	/** number of tenths of a second of no mouse movement before we hide the window decorations */
	private static final int autoHideDelay = 10;

	/** whether or not the mouse is contained by this frame */
	public boolean mouseContained = false;

	/** how many more tenths of a second are left until the decorations are hidden */
	private int autoHideCountDown = autoHideDelay;
	/** a Timer that runs all the time, and count down to the auto-hide of this frame's decorations */
	private final Timer autoHideTimer = new Timer() {{
		// Fires every 100 ms after a 100 ms delay, matching autoHideDelay counted in tenths of a
		// second, so the default of 10 hides decorations after about one second without mouse
		// movement.
		this.schedule(new TimerTask() {
			@Override
			public void run() {
				if (autoHideDecorations && (mouseContained == false)) {
					autoHideCountDown--;
					// Tested for exactly zero, so the hide fires once per countdown; the counter
					// keeps decreasing below zero until the mouse moves and resets it.
					if (autoHideCountDown == 0) {
						// This runs on the java.util.Timer thread, not the Swing event thread.
						setDecorationsVisible(false);
					}
				}
			}}, 100, 100);
	}};

	/**
	 * Constructs a new HmInternalFrame with the specified title, parent, and decorations
	 * @param parent the parent desktop
	 * @param title the name of this window
	 * @param resizable true if this frame can be resized
	 * @param closable true if this frame can be closed
	 * @param maximizable true if this frame can be maximized
	 * @param iconifiable true if this frame can be iconified
	 */
	public HmInternalFrame(HmWorkspace parent, String title, boolean resizable, boolean closable, boolean maximizable, boolean iconifiable) {
		this(parent, title, resizable, closable, maximizable, iconifiable, false);
	}

	/**
	 * Constructs a new HmInternalFrame with the specified title, parent, and decorations
	 * @param parent the parent desktop
	 * @param title the name of this window
	 * @param resizable true if this frame can be resized
	 * @param closable true if this frame can be closed
	 * @param maximizable true if this frame can be maximized
	 * @param iconifiable true if this frame can be iconified
	 * @param autoHideDecorations whether or not to hide the decorations and only show when mouse moves
	 * to over this window
	 */
	public HmInternalFrame(HmWorkspace parent, String title, boolean resizable, boolean closable, boolean maximizable, boolean iconifiable, boolean autoHideDecorations) {
		super(title, resizable, closable, maximizable, iconifiable);
		workspaceParent = parent;
		thisHmif = this;
		// On macOS auto-hide is forced off regardless of the argument.
		if (System.getProperty("os.name").toLowerCase().contains("mac")) {
			this.autoHideDecorations = false;
		} else {
			this.autoHideDecorations = autoHideDecorations;
		}

		defaultBorder = this.getBorder();
		// These casts assume the installed look and feel supplies a Basic internal frame UI with a
		// Basic title pane; any other UI throws ClassCastException here.
		bifui = (BasicInternalFrameUI) getUI();
		titlePane = (BasicInternalFrameTitlePane) bifui.getNorthPane();

		this.addMouseMotionListener(new MouseMotionListener(){
			@Override
			public void mouseDragged(MouseEvent me) {
				mouse();
			}
			@Override
			public void mouseMoved(MouseEvent me) {
				mouse();
			}
			void mouse() {
				// mouseContained is set to true here but nothing in this class sets it back to
				// false.
				mouseContained = true;
				setDecorationsVisible(true);
				autoHideCountDown = autoHideDelay;
			}
		});
		setBackground(Color.WHITE);
		// Because decorationsVisible starts true, this call returns early and does not move or
		// resize the frame.
		setDecorationsVisible(true);
	}
	
	/**
	 * Sets up basic modality for this frame (i.e. shut down its parent and force focus to it, until closed).
	 * Careful would be a very good and restrained thing, should you need to have a closable frame as a
	 * "modal frame".
	 * @param parent the frame to disable until this frame is closed
	 * @return a reference to this frame
	 */
	public HmInternalFrame setModalParent(HmInternalFrame parent) {
		final HmInternalFrame child = this;
		InternalFrameListener ifa = new InternalFrameAdapter() {
			// Whenever the disabled parent is activated, selection is pushed back to the child so
			// focus stays on the modal frame.
			public void internalFrameActivated(InternalFrameEvent ife) {
				try {
					child.setSelected(true);
				} catch (Exception e) {}
			}
		};
		parent.addInternalFrameListener(ifa);       // Ensure this stuff is removed at window close
		parent.setAllComponentsEnabled(false);
		// The parent cannot be closed while the child is open; closing the child restores
		// DISPOSE_ON_CLOSE whatever the parent had before.
		parent.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		child.addInternalFrameListener(new InternalFrameAdapter() {     // Re-enable stuff on close
			@Override
			public void internalFrameClosed(InternalFrameEvent ife) {
				parent.removeInternalFrameListener(ifa);
				parent.setAllComponentsEnabled(true);
				parent.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			}
		});
		return this;
	}

	/**
	 * Enables or disables the components on this dialog box
	 * @param enabled - whether or not to enable/disable these buttons
	 */
	public void setAllComponentsEnabled(boolean enabled) {
		setAllComponentsEnabled(this.getContentPane(), enabled);
		JMenuBar menuBar = this.getJMenuBar();
		if (menuBar != null) {
			for (MenuElement me: menuBar.getSubElements()) {
				if (me instanceof JMenuItem) {
					((JMenuItem) me).setEnabled(enabled);
				}
			}
		}
	}

	/**
	 * Enables or disables the components on this dialog box
	 * @param enabled - whether or not to enable/disable these buttons
	 */
	private static void setAllComponentsEnabled(Container cont, boolean enabled) {
		for (Component comp: cont.getComponents()) {
			// Labels are skipped, and so is anything inside them, so text stays readable while
			// controls are greyed out.
			if (comp instanceof JLabel == false) {
				if (comp instanceof Container) {
					// Children are handled before the container itself, covering nested panels at
					// any depth.
					setAllComponentsEnabled((Container) comp, enabled);
				}
				comp.setEnabled(enabled);
			}
		}
	}

	/** whether the window's controls are currently visible */
	private boolean decorationsVisible = true;

	/**
	 * Attempts to hide or reveal the internal frame's decorations (border, menu and title bars).
	 * @param visible whether or not to display the decorations
	 */
	protected void setDecorationsVisible(boolean visible) {
		// While the static flag is set, every call becomes a request to show, so decorations can
		// never be hidden.
		if (disableAutoHide) {
			visible = true;
		}
		// The early return keeps updatePositionForDecoration from shifting the frame again when
		// nothing changes.
		if (visible == decorationsVisible) {
			return;  //  Nothing to change
		}
		decorationsVisible = visible;
		this.titlePane.setVisible(visible);
		this.setBorder(visible ? defaultBorder : null);
		JMenuBar jmb = getJMenuBar();
		if (jmb != null) {
			jmb.setVisible(visible);
		}
		updatePositionForDecoration(visible);
		workspaceParent.updateOverlays();
	}

	/**
	 * An array of four ints: distance to move x,y position and increase width and height, in order to permit
	 * this window's decorations to disappear, return to size and position, and hopefully work OK on a variety
	 * of systems with various border sizes.
	 */
	int[] decorationOffset = {4, 28, -9, -32};

	/**
	 * Updates the frame's location and size with "decorationOffset" in order to counteract their removal.
	 * @param visible - whether or not the decorations are becoming visible
	 */
	private void updatePositionForDecoration(boolean visible) {
		// A copy is negated so the stored offsets stay the same; hiding adds them and showing
		// subtracts them, e.g. y moves +28 on hide and -28 on show, so a hide then show restores
		// position and size.
		int[] temp = Arrays.copyOf(decorationOffset, decorationOffset.length);
		if (visible) {
			for (int i=0; i<temp.length; i++) {
				temp[i] *= -1;
			}
		}
		Point loc = this.getLocation();
		Dimension dim = this.getSize();
		loc.x += temp[0];
		loc.y += temp[1];
		dim.width += temp[2];
		dim.height += temp[3];
		// Hiding the frame during the move and resize avoids painting the intermediate states.
		this.setVisible(false);
		this.setLocation(loc);
		this.setSize(dim);
		this.setVisible(true);
	}

	/**
	 * Repaint this frame. If the window is currently hidden, draw that in as well.
	 * @param gfx the graphics on which to draw
	 */
	@Override
	public void paint(Graphics gfx) {
		super.paint(gfx);
		if (decorationsVisible == false) {
			gfx.setColor(Color.BLACK);
			gfx.setFont(simpleTitleFont);
			// With the title bar hidden, the title is painted in the frame's top-left corner
			// instead, the baseline one font height down.
			gfx.drawString(this.getTitle(), 0, gfx.getFontMetrics().getHeight());
		}
	}

	@Override
	public void dispose() {
		// The timer thread runs for the frame's lifetime, so it must be cancelled here or it keeps
		// running after the frame is gone.
		autoHideTimer.cancel();
		super.dispose();
	}

	/**
	 * Gets size and location from Preferences (defaulting to the passed values) and remembers each time
	 * the window's size or location change. The keys used take the form (keyprefix = "prefix"):
	 * prefix_x, prefix_y, prefix_w, prefix_h.
	 * @param prefix - the prefix which to us for naming all these keys, e.g. "counting_window"
	 * @param defaultX - the default x-coordinate to use if no existing data can be found
	 * @param defaultY - the default y-coordinate to use if no existing data can be found
	 * @param defaultWidth - the default width to use if no existing data can be found
	 * @param defaultHeight - the default height to use if no existing data can be found
	 */
	protected void usePreferenceSizeAndLocation(String prefix, int defaultX, int defaultY, int defaultWidth, int defaultHeight) {
		final String keyX = prefix + "_x";
		final String keyY = prefix + "_y";
		final String keyW = prefix + "_w";
		final String keyH = prefix + "_h";
		final Preferences pref = Preferences.getInstance();
		int xpos = pref.getInt(keyX, defaultX);
		int ypos = pref.getInt(keyY, defaultY);
		int width = pref.getInt(keyW, defaultWidth);
		int height = pref.getInt(keyH, defaultHeight);
		setLocation(xpos, ypos);
		setSize(width, height);
		// The listener is added after the stored size and location are applied, so the values just
		// loaded are not written back at once.
		this.addComponentListener(new ComponentAdapter(){
			@Override
			public void componentResized(ComponentEvent ce) {					
				pref.putInt(keyW, thisHmif.getWidth());
				pref.putInt(keyH, thisHmif.getHeight());
			}
			@Override
			public void componentMoved(ComponentEvent ce) {
				pref.putInt(keyX, thisHmif.getX());
				pref.putInt(keyY, thisHmif.getY());
			}
		});
	}
}
