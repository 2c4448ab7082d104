package oliver.ui.components;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

/**
 * A panel that edits one number. Action listeners are told when the user commits a new value.
 */
public abstract class NumericSettingPanel extends JPanel {

	public abstract double getValue();

	public void addActionListener(ActionListener listener) {
		// This is JComponent's listener list, shared with the other listener types.
		listenerList.add(ActionListener.class, listener);
	}

	protected void fireActionPerformed() {
		ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "valueChanged");
		// Every listener gets the same event, in the order the listeners were added.
		for (ActionListener listener : listenerList.getListeners(ActionListener.class)) {
			listener.actionPerformed(event);
		}
	}
}
