package oliver.io.serialhacks;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps class names stored by older versions to the current fully-qualified names. Unknown names
 * are returned unchanged, never null.
 */
public final class LegacyClassConversion {

	/** Old name to current name; nested classes use "$". No renames are known yet. */
	private static final Map<String, String> renamedClasses = new HashMap<>();

	private LegacyClassConversion() {
	}

	/** Array names ("[L...;", any depth) are mapped by their element name. */
	public static String getFixedClassName(String className) {
		// Counts leading "[" so "[[Lfoo.Bar;" gives dims 2 and element "foo.Bar".
		int dims = 0;
		while(className.startsWith("[", dims)) dims++;
		// Only object arrays are split; a primitive array such as "[I" falls through to the lookup
		// and comes back unchanged.
		if(dims > 0 && className.startsWith("L", dims) && className.endsWith(";")) {
			String element = className.substring(dims + 1, className.length() - 1);
			return className.substring(0, dims + 1) + getFixedClassName(element) + ";";
		}
		return renamedClasses.getOrDefault(className, className);
	}

}
