/*
 * Functional interface whose one callback receives the label of the extra column concerned.
 */
package oliver.listener;

@FunctionalInterface
public interface ExtraColumnChangeListener {
	void extraColumnChanged(String extraColumnLabel);
}
