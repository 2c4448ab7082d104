/*
 * Records each distinct note text in a static list shared by all Note instances; the first Note
 * for a given text is never disposed immediately, and later ones with the same text are disposed
 * immediately only when oneTime is true.
 */
package oliver.logic.impl;

import java.util.ArrayList;
import java.util.List;

import oliver.logic.Logic;

public class Note extends Logic {

	// * * * * * * * * * * * * * * * *
	// Static fields

	private static final List<String> previouslyDisplayedNotes = new ArrayList<>();

	// * * * * * * * * * * * * * * * *
	// Public fields

	public final String content;
	public final boolean disposeImmediately;

	// * * * * * * * * * * * * * * * *
	// Constructor

	public Note(String content, boolean oneTime) {
		this.content = content;
		if (!previouslyDisplayedNotes.contains(content)) {
			previouslyDisplayedNotes.add(content);
			disposeImmediately = false;
		} else {
			disposeImmediately = oneTime;
		}
	}
}
