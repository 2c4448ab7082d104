package oliver.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Small file-reading helpers.
 */
public final class IoUtil {

	private IoUtil() {
	}

	/** The whole text file, line breaks included, in the platform charset. */
	public static String getContentString(File f) throws IOException {
		// Decoding uses the platform default charset.
		return new String(Files.readAllBytes(f.toPath()));
	}

}
