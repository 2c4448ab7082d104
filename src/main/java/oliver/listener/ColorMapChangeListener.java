/*
 * Functional interface with one no-argument callback, colorMapChanged, so a lambda can implement
 * it.
 */
package oliver.listener;

@FunctionalInterface
public interface ColorMapChangeListener {
	void colorMapChanged();
}
