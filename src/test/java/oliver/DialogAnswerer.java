package oliver;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Answers the modal dialogs a test provokes, as a user would: a background thread finds each
 * showing dialog, records its text, and clicks the first button whose text is one of the answers
 * (or closes it). Use in try-with-resources around the action that opens the dialogs.
 */
public final class DialogAnswerer implements AutoCloseable {

	private final List<String> answers;
	/**
	 * Empty by default, so a file chooser is canceled. It is volatile because the test thread sets
	 * it while the answering thread reads and shifts it.
	 */
	private volatile File[] files = new File[0];
	/**
	 * Null leaves text fields as they are.
	 */
	private volatile String typed;
	/**
	 * The answering thread appends to this list while the test thread copies it.
	 */
	private final List<String> seen = Collections.synchronizedList(new ArrayList<>());
	private final Thread thread;
	private volatile boolean running = true;

	private DialogAnswerer(String... answers) {
		this.answers = Arrays.asList(answers);
		thread = new Thread(this::loop, "dialog-answerer");
		// Daemon, so an answerer that is never closed does not keep the JVM running.
		thread.setDaemon(true);
		thread.start();
	}

	/** @param answers button texts to press, in order of preference; none given closes the dialog */
	public static DialogAnswerer answering(String... answers) {
		return new DialogAnswerer(answers);
	}

	/**
	 * File choosers are answered with these files (one at a time, in order; the last one repeats),
	 * or canceled when none are given.
	 */
	public DialogAnswerer choosingFiles(File... files) {
		this.files = files;
		return this;
	}

	/** Input dialogs get this text typed into their text field before they are answered. */
	public DialogAnswerer typing(String text) {
		this.typed = text;
		return this;
	}

	/** @return the text of each dialog answered so far, one entry per dialog */
	public List<String> seen() {
		// Returns a copy, so the caller can iterate while dialogs are still being recorded.
		return new ArrayList<>(seen);
	}

	private void loop() {
		while (running) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					answer((JDialog) w);
				}
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void answer(JDialog dialog) {
		// Wait until the dialog has finished showing, so its "shown" event (on which an option
		// pane resets its value) is queued before the answer is.
		synchronized (dialog.getTreeLock()) {
		}
		StringBuilder text = new StringBuilder(String.valueOf(dialog.getTitle()));
		JFileChooser chooser = find(dialog.getContentPane(), JFileChooser.class);
		if (chooser != null) {
			seen.add(text.toString());
			// Read once, so the queued selection and the shift below use the same array.
			File[] f = files;
			// Shifts only while more than one file remains, so the last file answers every later
			// chooser.
			if (f.length > 1) {
				files = Arrays.copyOfRange(f, 1, f.length);
			}
			SwingUtilities.invokeLater(() -> {
				if (f.length == 0) {
					chooser.cancelSelection();
				} else {
					if (chooser.isMultiSelectionEnabled()) {
						chooser.setSelectedFiles(new File[] {f[0]});
					}
					chooser.setSelectedFile(f[0]);
					chooser.approveSelection();
				}
			});
			// Without this wait, the next poll could find the same dialog still showing and answer
			// it twice.
			waitUntilHidden(dialog);
			return;
		}
		List<AbstractButton> buttons = new ArrayList<>();
		collect(dialog.getContentPane(), text, buttons);
		// Answers are tried in order of preference and buttons in component order. The first
		// answer that has a button wins.
		for (String answer : answers) {
			for (AbstractButton b : buttons) {
				if (answer.equals(b.getText())) {
					seen.add(text.toString());
					JTextField field = find(dialog.getContentPane(), JTextField.class);
					SwingUtilities.invokeLater(() -> {
						if (typed != null && field != null) {
							field.setText(typed);
						}
						b.doClick();
					});
					waitUntilHidden(dialog);
					return;
				}
			}
		}
		// Reached when no button matches, which includes the case of no answers at all.
		seen.add(text.toString());
		SwingUtilities.invokeLater(() -> {
			JOptionPane pane = find(dialog.getContentPane(), JOptionPane.class);
			if (pane != null) {
				// The option pane's caller then reads CLOSED_OPTION, as it would after the window
				// is closed.
				pane.setValue(JOptionPane.CLOSED_OPTION);
			}
			dialog.setVisible(false);
		});
		waitUntilHidden(dialog);
	}

	private static void waitUntilHidden(JDialog dialog) {
		// Gives up after 100 × 20 ms, about 2 s. It also returns on interrupt, which close()
		// sends.
		for (int i = 0; i < 100 && dialog.isShowing(); i++) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private static <T> T find(Container c, Class<T> type) {
		// The container itself is checked first, so a content pane of the wanted type is returned.
		if (type.isInstance(c)) {
			return type.cast(c);
		}
		for (Component child : c.getComponents()) {
			if (child instanceof Container) {
				T p = find((Container) child, type);
				if (p != null) {
					return p;
				}
			}
		}
		return null;
	}

	private static void collect(Container c, StringBuilder text, List<AbstractButton> buttons) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton) {
				buttons.add((AbstractButton) child);
			} else if (child instanceof JLabel) {
				text.append('\n').append(((JLabel) child).getText());
			} else if (child instanceof JTextComponent) {
				text.append('\n').append(((JTextComponent) child).getText());
			}
			if (child instanceof Container) {
				collect((Container) child, text, buttons);
			}
		}
	}

	@Override
	public void close() {
		// The interrupt ends a sleep at once. Clearing the flag alone could leave the thread
		// running for up to 50 ms more.
		running = false;
		thread.interrupt();
	}
}
