/*
 * Functional interface with one no-argument callback, selectionChanged, so a lambda can implement
 * it.
 */
package oliver.listener;

@FunctionalInterface
public interface SelectionChangeListener {
	void selectionChanged();
}
