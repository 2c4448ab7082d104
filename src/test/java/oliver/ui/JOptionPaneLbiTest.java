/*
 * Drives JOptionPaneLbi.promptForString through scripted dialog answers. OK returns the suggested
 * text, while Cancel or a closed window throws UserCanceledException.
 */
package oliver.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import oliver.DialogAnswerer;
import oliver.logic.LogicalBranchingInterface.UserCanceledException;

/** The prompts that logic classes show through a {@link JOptionPaneLbi}, answered as a user would. */
class JOptionPaneLbiTest {

	@Test
	void stringPromptStartsWithTheSuggestionAndOnlyOkAnswers() throws Exception {
		JOptionPaneLbi lbi = new JOptionPaneLbi(null);
		try (DialogAnswerer a = DialogAnswerer.answering("OK")) {
			assertEquals("suggested", lbi.promptForString("Name?", "suggested"));
		}
		// Cancel throws even after text was typed, so typed text only counts when OK is pressed.
		try (DialogAnswerer a = DialogAnswerer.answering("Cancel").typing("typed")) {
			assertThrows(UserCanceledException.class, () -> lbi.promptForString("Name?", "suggested"));
		}
		try (DialogAnswerer a = DialogAnswerer.answering()) {
			assertThrows(UserCanceledException.class, () -> lbi.promptForString("Name?", "suggested"), "closing the window");
		}
	}
}
