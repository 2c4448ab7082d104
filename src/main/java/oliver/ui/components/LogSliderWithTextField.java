package oliver.ui.components;

/**
 * A slider over base-10 exponents [minExponent, maxExponent]. Values and the text field are in real
 * units, so (-6, 0, ..) covers 1e-6 to 1.
 */
public class LogSliderWithTextField extends SliderWithTextField {

	public LogSliderWithTextField(double minExponent, double maxExponent, double initialValue) {
		super(minExponent, maxExponent, initialValue);
	}

	@Override
	protected double toValue(int position) {
		// For example, an exponent of -3 gives 10^-3 = 0.001.
		return Math.pow(10, super.toValue(position));
	}

	@Override
	protected int toPosition(double value) {
		// value must be positive: log10 gives -Infinity for 0 and NaN for a negative value.
		return super.toPosition(Math.log10(value));
	}
}
