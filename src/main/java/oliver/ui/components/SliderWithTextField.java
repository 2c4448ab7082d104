/*
 * Keeps one exact double in step with a 1000-position slider and a text field. Moving the slider
 * runs the change listener, which maps the position to a value and rewrites the text. Typed text
 * goes through commitText, which parses and clamps it and then calls showValue to move the slider.
 * The settingSlider flag keeps showValue's own slider move from counting as user input. Action
 * listeners fire when a drag ends, or when committed text changes the formatted value.
 */
package oliver.ui.components;

import java.awt.BorderLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Hashtable;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JTextField;

/**
 * A slider over [min, max] with a text field that mirrors its value. Releasing the slider, or
 * Enter / focus loss in the field, fires the action listeners. Text that does not parse reverts.
 */
public class SliderWithTextField extends NumericSettingPanel {
	/**
	 * Positions 0 to 1000 map linearly onto [min, max]; with min 0 and max 2 one step is 0.002.
	 */
	private static final int steps = 1000;
	/**
	 * Locale.ROOT keeps the decimal point a period in every locale, so Double.parseDouble in
	 * commitText can read back what is shown; at most eight fraction digits, with no trailing
	 * zeros.
	 */
	private static final DecimalFormat format = new DecimalFormat("0.########", DecimalFormatSymbols.getInstance(Locale.ROOT));

	private final double min;
	private final double max;
	private final JSlider slider = new JSlider(0, steps);
	private final JTextField textField = new JTextField(8);
	// The exact value; the slider position only approximates it.
	private double value;
	/**
	 * True only while showValue sets the slider, so the listener does not replace the exact value
	 * with the rounded position.
	 */
	private boolean settingSlider;

	public SliderWithTextField(double min, double max, double initialValue) {
		this.min = min;
		this.max = max;
		setLayout(new BorderLayout());
		add(slider, BorderLayout.CENTER);
		add(textField, BorderLayout.EAST);
		showValue(initialValue);
		slider.addChangeListener(e -> {
			if (settingSlider) return;
			value = toValue(slider.getValue());
			textField.setText(format.format(value));
			// During a drag only the text follows the slider; listeners fire once, on release.
			if (!slider.getValueIsAdjusting()) fireActionPerformed();
		});
		textField.addActionListener(e -> commitText());
		textField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				commitText();
			}
		});
	}

	/** Maps a slider position to a value. */
	protected double toValue(int position) {
		return min + (max - min) * position / steps;
	}

	protected int toPosition(double value) {
		// Rounds to the nearest position: min 0, max 2 and value 0.5003 give 250.15, which becomes
		// 250.
		return (int) Math.round((value - min) / (max - min) * steps);
	}

	@Override
	public double getValue() {
		return value;
	}

	/** In value units. */
	public void setMajorTickSpacing(double spacing) {
		slider.setMajorTickSpacing((int) Math.round(spacing / (max - min) * steps));
		slider.setPaintTicks(true);
	}

	/** In value units. */
	public void setTickLabelSpacing(double spacing) {
		Hashtable<Integer, JLabel> labels = new Hashtable<>();
		// The 1e-9 slack keeps the label at max despite rounding: with spacing 0.1 over [0, 0.3],
		// 3 * 0.1 is 0.30000000000000004. Each label shows the value at its rounded position, so
		// it matches the slider.
		for (int i = 0; i * spacing <= max - min + 1e-9; i++) {
			int position = (int) Math.round(i * spacing / (max - min) * steps);
			labels.put(position, new JLabel(format.format(toValue(position))));
		}
		slider.setLabelTable(labels);
		slider.setPaintLabels(true);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		slider.setEnabled(enabled);
		textField.setEnabled(enabled);
	}

	private void commitText() {
		double typed;
		try {
			// Clamps to [min, max]: with max 2, typing 5 commits 2.
			typed = Math.max(toValue(0), Math.min(toValue(steps), Double.parseDouble(textField.getText().trim())));
		} catch (NumberFormatException ex) {
			typed = value;
		}
		// Comparing formatted text means a difference beyond eight decimals, or a second commit on
		// focus loss after Enter, fires nothing.
		boolean changed = !format.format(typed).equals(format.format(value));
		// Even without a change the field is rewritten, which puts back the last value over text
		// that did not parse.
		showValue(changed ? typed : value);
		if (changed) fireActionPerformed();
	}

	private void showValue(double newValue) {
		value = newValue;
		settingSlider = true;
		slider.setValue(toPosition(newValue));
		settingSlider = false;
		textField.setText(format.format(newValue));
	}
}
