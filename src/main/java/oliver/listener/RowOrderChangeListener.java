/*
 * Functional interface with one no-argument callback, rowOrderChanged, so a lambda can implement
 * it.
 */
package oliver.listener;

@FunctionalInterface
public interface RowOrderChangeListener {
	void rowOrderChanged();
}
