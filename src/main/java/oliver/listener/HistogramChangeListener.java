/*
 * Functional interface with one no-argument callback, histogramChanged, so a lambda can implement
 * it.
 */
package oliver.listener;

@FunctionalInterface
public interface HistogramChangeListener {
	void histogramChanged();
}
