package oliver.logic;

/**
 * Base of every UI-independent logic object. A dialog or menu wrapping the logic gives it a
 * {@link LogicalBranchingInterface} so it can ask the user questions; without one (scripts, or
 * logic used by other logic) {@link #lbi} stays null and the logic must not prompt.
 */
public abstract class Logic {

	/** how the logic prompts the user; null when there is no UI. Not serialized. */
	protected transient LogicalBranchingInterface lbi;

	/**
	 * Passing null detaches the UI, and the logic must then not prompt. Since lbi is transient, it
	 * is null after deserialization until it is set again.
	 */
	public void setLogicalBranchingInterface(LogicalBranchingInterface lbi) {
		this.lbi = lbi;
	}
}
