package oliver.listener;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A DocumentListener that runs {@link #update()} after every change to the document.
 */
@FunctionalInterface
public interface SimpleDocumentListener extends DocumentListener {

	/**
	 * This is the only abstract method, so a lambda can serve as a DocumentListener.
	 */
	void update();

	@Override
	default void insertUpdate(DocumentEvent e) {
		update();
	}

	@Override
	default void removeUpdate(DocumentEvent e) {
		update();
	}

	@Override
	default void changedUpdate(DocumentEvent e) {
		// Attribute changes trigger update as well.
		update();
	}
}
