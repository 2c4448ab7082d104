package oliver.logic.impl;

import java.io.BufferedReader;
import java.util.stream.Collectors;

import oliver.logic.Logic;
import oliver.scripting.ScriptRunner;

/**
 * Logic behind the script editor: runs the editor's text on the workspace's script runner and
 * loads scripts and the command history as text.
 */
public class ScriptEditor extends Logic {

	private final ScriptRunner scriptRunner;

	public ScriptEditor(ScriptRunner scriptRunner) {
		this.scriptRunner = scriptRunner;
	}

	/** Runs the whole text as one command, so it is recorded in the history if it succeeds. */
	public void run(String script) throws Exception {
		// Whatever runCommand throws reaches the caller unchanged.
		scriptRunner.runCommand(script);
	}

	/** Returns all lines joined with "\n", without a leading byte order mark. Does not close br. */
	public String read(BufferedReader br) throws Exception {
		// Any line ending becomes "\n" and a final line ending is dropped. The mark is removed
		// only at the very start.
		return br.lines().collect(Collectors.joining("\n")).replaceFirst("^\uFEFF", "");
	}

	/** one command per line, oldest first */
	public String importHistory() {
		// An empty history gives an empty string.
		return String.join("\n", scriptRunner.getHistory());
	}
}
