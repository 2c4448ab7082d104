package oliver.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * This class allows access to user preferences &mdash; basically a wrapper
 * around {@link java.util.prefs.Preferences}, with legacy support.
 * <p>
 * The singleton contains an internal {@link java.util.prefs.Preferences}
 * instance, and all underlying preferences access is done through it.
 * <p>
 * Call {@link #getInstance()} to get the singleton.
 */
public class Preferences {

	// slf4j setup
	private static final Logger logger = LoggerFactory.getLogger(Preferences.class);

	/**
	 * All reads and writes go through the user node for this package.
	 */
	private static final java.util.prefs.Preferences prefs = java.util.prefs.Preferences.userNodeForPackage(Preferences.class);

	// The static singleton (instantiated on class load).
	public static Preferences getInstance() {
		return instance;
	}
	/**
	 * Created on class load, so the legacy check runs once, before the first getInstance returns.
	 */
	private static final Preferences instance = new Preferences();

	// singleton instantiation
	private Preferences() {
		
		// check for existence of a legacy preferences file
		doLegacyCheck();

	}

	/*
	 * Supports legacy preferences. Checks the working directory for a 
	 * preference file labeled with this legacy file name, and if one 
	 * is found, loads its preferences into the underlying preferences 
	 * and then deletes the original file.
	 */
	private static final String legacySavePath = "HeatMapEditor.pref";
	@SuppressWarnings("unchecked")
	private void doLegacyCheck() {

		File legacyPrefFile = new File(legacySavePath);
		if (!legacyPrefFile.exists()) return;

		logger.info(MessageFormat.format("found outdated preference file \"{0}\", reading preferences and then deleting...", legacySavePath));
		
		// The legacy file holds one serialized Map of key to value.
		try (
			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(legacySavePath));
		) {
			Map<String, Serializable> legacyPrefs = (Map<String, Serializable>)ois.readObject();
			for (String key : legacyPrefs.keySet()) {
				Serializable legacyValue = legacyPrefs.get(key);
				if (legacyValue instanceof Integer) {
					prefs.putInt(key, (Integer)legacyValue);
				} else if (legacyValue instanceof Long) {
					prefs.putLong(key, (Long)legacyValue);
				} else if (legacyValue instanceof Float) {
					prefs.putFloat(key, (Float)legacyValue);
				} else if (legacyValue instanceof Double) {
					prefs.putDouble(key, (Double)legacyValue);
				} else if (legacyValue instanceof Boolean) {
					prefs.putBoolean(key, (Boolean)legacyValue);
				} else if (legacyValue instanceof File) {
					prefs.put(key, ((File)legacyValue).getAbsolutePath());
				} else if (legacyValue instanceof List && !((List<?>)legacyValue).isEmpty() && ((List<?>)legacyValue).get(0) instanceof File) {
					prefs.put(key, String.join(File.pathSeparator, 
							((List<?>)legacyValue).stream().map(file -> ((File)file).getAbsolutePath()).toArray(String[]::new)));
				} else {
					// Any other type is stored as its string form, and null is stored as the text
					// "null".
					prefs.put(key, String.valueOf(legacyValue));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally { // regardless of success or failure, delete old file
			// The file is deleted even if reading failed, so a bad file is not retried on the next
			// start.
			legacyPrefFile.delete();
		}
	}

	// public preferences interactions
	public String get(String key) {
		// Returns null when the key is absent.
		return prefs.get(key, null);
	}
	public int getInt(String key, int def) {
		return prefs.getInt(key, def);
	}
	public String getPreference(String key, String def) {
		return prefs.get(key, def);
	}
	public void put(String key, String value) {
		prefs.put(key, value);
	}
	public void putInt(String key, int value) {
		prefs.putInt(key, value);
	}

}
