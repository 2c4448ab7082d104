/*
 * Functional interface whose one callback receives the HmInternalFrame that was added.
 */
package oliver.listener;

import oliver.ui.HmInternalFrame;

@FunctionalInterface
public interface InternalFrameAdditionListener {
	void frameAdded(HmInternalFrame frame);
}
