/*
 * Functional interface whose one callback takes a column label and a flag, true for added.
 */
package oliver.listener;

@FunctionalInterface
public interface ExtraColumnAddRemoveListener {
	void extraColumnAddedOrRemoved(String label, boolean added);
}
