package oliver.io;

import java.io.InputStream;

/**
 * Opens resources bundled on the classpath (src/main/resources in the source tree).
 */
public final class ResourceUtil {

	private ResourceUtil() {
	}

	/**
	 * @param relativePath path below the classpath root, e.g. "tairluts/SalkToAt_data.txt"
	 * @return the open stream, or null if there is no such resource
	 */
	public static InputStream getResourceAsStream(String relativePath) {
		// ClassLoader lookups start at the classpath root, so the path takes no leading slash.
		return ResourceUtil.class.getClassLoader().getResourceAsStream(relativePath);
	}

}
