package oliver.io.heatmapio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

import oliver.map.Heatmap;

/**
 * Loads and saves single heatmaps, picking the implementation from the file extension.
 */
public abstract class HeatmapIo {

	// Built on first use, because the implementations' singletons are lazy.
	private static HeatmapIo[] implementations = null;

	private static HeatmapIo[] getImplementations() {
		// Order matters: the first implementation whose types contain the extension is used.
		if(implementations == null) {
			implementations = new HeatmapIo[] {
					HmHeatmapIo.getInstance(),
					SpreadsheetHeatmapIo.getInstance()
			};
		}
		return implementations;
	}

	/**
	 * Spreadsheets are titled with the file name. The spreadsheet exceptions pass through
	 * unwrapped, as the caller handles them by type.
	 */
	public static Heatmap loadFromFile(File f) throws Exception {
		try(FileInputStream fis = new FileInputStream(f)) {
			// The file name picks the implementation and becomes the spreadsheet title.
			return readFromStream(fis, f.getName());
		}
	}

	public static Heatmap readFromStream(InputStream is, String fileName) throws Exception {
		return getImplementationForFiletype(fileName).impl_readFromStream(is, fileName);
	}

	public static void saveToFile(Heatmap hm, File f) throws Exception {
		// The implementation is chosen before the file is opened, so an unsupported type throws
		// without creating or truncating the file.
		HeatmapIo impl = getImplementationForFiletype(f.getName());
		try(FileOutputStream fos = new FileOutputStream(f)) {
			impl.impl_writeToStream(hm, fos, f.getName());
		}
	}

	public static Set<String> getSupportedFiletypes() {
		Set<String> result = new HashSet<>();
		for(HeatmapIo impl : getImplementations()) {
			result.addAll(impl.impl_getSupportedFiletypes());
		}
		return result;
	}

	public abstract Set<String> impl_getSupportedFiletypes();

	/** Writes the heatmap; the stream is flushed, not closed. */
	public abstract void impl_writeToStream(Heatmap hm, OutputStream os) throws Exception;

	/** Writes the heatmap for a file of this name; unless overridden the name is not used. */
	public void impl_writeToStream(Heatmap hm, OutputStream os, String fileName) throws Exception {
		impl_writeToStream(hm, os);
	}

	/** @param name the file or entry name, used for titles and messages */
	public abstract Heatmap impl_readFromStream(InputStream is, String name) throws Exception;

	private static HeatmapIo getImplementationForFiletype(String fileName) throws Exception {
		String filename = fileName.toLowerCase();
		// For example, "Data.TSV" gives "tsv" and "a.tar.gz" gives "gz". With no dot, lastIndexOf
		// is -1 and the whole lower-cased name is used.
		String filetype = filename.substring(filename.lastIndexOf(".") + 1);
		for(HeatmapIo impl : getImplementations()) {
			if(impl.impl_getSupportedFiletypes().contains(filetype)) {
				return impl;
			}
		}
		throw new Exception(MessageFormat.format("Unsupported filetype \"{0}\"", filetype));
	}

}
