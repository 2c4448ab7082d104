package oliver.logic.impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A user's look-up table: a tab-separated text file with a row name in the first field and a value
 * in the second. Further fields are ignored, lines with fewer than two fields are skipped, and a
 * repeated key keeps its last value (the rules of HmWorkspace.loadLutFromPath).
 */
public class CustomLut {

	/**
	 * Both maps are filled together. Keys that differ only in case share one lower-case entry,
	 * which keeps the last value read.
	 */
	private final Map<String, String> valuesByKey = new HashMap<>();
	private final Map<String, String> valuesByLowerCaseKey = new HashMap<>();

	/** for scripts, which pass a path (relative to the working directory) as a string */
	public CustomLut(String path) throws Exception {
		this(new File(path));
	}

	public CustomLut(File lutFile) throws Exception {
		try (BufferedReader br = new BufferedReader(new FileReader(lutFile))) {
			String line;
			while ((line = br.readLine()) != null) {
				// A byte order mark is removed anywhere in the line. split drops trailing empty
				// fields, so "a\t" has one field and is skipped.
				String[] parts = line.replace("\uFEFF", "").split("\t");
				if (parts.length < 2) {
					continue;
				}
				String key = parts[0].trim();
				valuesByKey.put(key, parts[1].trim());
				// Locale.ROOT keeps the case folding independent of the default locale.
				valuesByLowerCaseKey.put(key.toLowerCase(Locale.ROOT), parts[1].trim());
			}
		}
		// A file without a usable line fails here rather than giving an empty table.
		if (valuesByKey.isEmpty()) {
			throw new Exception(MessageFormat.format("no tab-separated \"name<tab>value\" lines found in \"{0}\"", lutFile.getPath()));
		}
	}

	/**
	 * Returns the value (a String) of the first key, in argument order, that has a non-blank value;
	 * keys are matched exactly first, then ignoring case. Returns null if none matches.
	 */
	public Serializable getFirstRealLutValue(String... keys) {
		for (String key : keys) {
			String value = valuesByKey.get(key);
			// A value that trimmed to "" counts as missing, so a later key can still match.
			if (value != null && !value.isEmpty()) {
				return value;
			}
		}
		// This pass runs only after every exact lookup failed, so an exact match on a later key
		// beats a case-insensitive match on an earlier one.
		for (String key : keys) {
			String value = valuesByLowerCaseKey.get(key.toLowerCase(Locale.ROOT));
			if (value != null && !value.isEmpty()) {
				return value;
			}
		}
		return null;
	}
}
