package oliver.io;

import java.awt.Component;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import oliver.io.heatmapio.HeatmapIo;
import oliver.logic.LogicalBranchingInterface.UserCanceledException;

/**
 * Modal file choosers for loading and saving. Every browse method throws
 * {@link UserCanceledException} when the user cancels or closes the dialog.
 */
public final class FileChooserUtil {

	private FileChooserUtil() {
	}

	/**
	 * Accepts directories and files whose lower-cased name ends in "." plus one of the extensions,
	 * so multi-part extensions such as "tar.gz" work.
	 */
	public static class SimpleFileFilter extends FileFilter {
		private final String[] extensions;

		public SimpleFileFilter(String... extensions) {
			this.extensions = extensions;
		}

		/** The first extension, which a save dialog appends to a bare file name. */
		public String getExtension() {
			// Throws ArrayIndexOutOfBoundsException if the filter was built with no extensions.
			return extensions[0];
		}

		@Override
		public boolean accept(File f) {
			if(f.isDirectory()) return true;
			// Only the file name is lower-cased, so extensions must be given in lower case to
			// match.
			String name = f.getName().toLowerCase();
			for(String ext : extensions) {
				if(name.endsWith("." + ext)) return true;
			}
			return false;
		}

		@Override
		public String getDescription() {
			// For example, ("txt", "csv") gives "*.txt, *.csv".
			return "*." + String.join(", *.", extensions);
		}
	}

	/** Heatmap files and zip archives of them. */
	public static final FileFilter ffHeatmap = new SimpleFileFilter(heatmapExtensions());
	/**
	 * Text colour tables share the txt extension with ffText.
	 */
	public static final FileFilter ffLut = new SimpleFileFilter("txt");
	public static final FileFilter ffText = new SimpleFileFilter("txt");
	public static final FileFilter ffParaviewPreset = new SimpleFileFilter("xml");
	public static final FileFilter ffFijiLut = new SimpleFileFilter("lut");

	private static String[] heatmapExtensions() {
		// The TreeSet sorts the extensions, so the description is alphabetical and getExtension
		// returns the first alphabetically. This runs at class load and builds the HeatmapIo
		// implementations.
		Set<String> result = new TreeSet<>(HeatmapIo.getSupportedFiletypes());
		result.add("zip");
		return result.toArray(new String[0]);
	}

	public static File browseToLoadSingleFile(String title, FileFilter... filters) throws UserCanceledException {
		JFileChooser fc = createChooser(title, filters);
		return approved(fc, fc.showOpenDialog(null)).getSelectedFile();
	}

	public static File browseToLoadSingleFile(FileFilter... filters) throws UserCanceledException {
		return browseToLoadSingleFile("Open", filters);
	}

	public static File[] browseToLoadMultipleFiles(String title, FileFilter... filters) throws UserCanceledException {
		JFileChooser fc = createChooser(title, filters);
		fc.setMultiSelectionEnabled(true);
		return approved(fc, fc.showOpenDialog(null)).getSelectedFiles();
	}

	/**
	 * Offers one filter per extension with defaultExtension selected; "All files" stays available.
	 */
	public static File[] browseToLoadFiles(Component parent, String title, boolean multiSelection,
			Set<String> extensions, String defaultExtension) throws UserCanceledException {
		JFileChooser fc = createChooser(title, extensionFilters(extensions, defaultExtension));
		fc.setMultiSelectionEnabled(multiSelection);
		approved(fc, fc.showOpenDialog(parent));
		// In single-selection mode the choice comes from getSelectedFile.
		return multiSelection ? fc.getSelectedFiles() : new File[] { fc.getSelectedFile() };
	}

	public static File browseForDirectory(String title) throws UserCanceledException {
		JFileChooser fc = createChooser(title);
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		return approved(fc, fc.showOpenDialog(null)).getSelectedFile();
	}

	/** @param extension with or without the leading dot */
	public static File browseToSaveFile(String extension) throws UserCanceledException {
		return browseToSaveFile("Save", extension);
	}

	public static File browseToSaveFile(String title, String extension) throws UserCanceledException {
		return browseToSaveFile(title, extension, new SimpleFileFilter(stripDot(extension)));
	}

	/** Appends the extension when the chosen name does not end with it. */
	public static File browseToSaveFile(String title, String extension, FileFilter filter) throws UserCanceledException {
		JFileChooser fc = createChooser(title, filter);
		// The check ignores case, so "Data.TXT" keeps its name.
		return withExtension(approved(fc, fc.showSaveDialog(null)).getSelectedFile(), stripDot(extension));
	}

	/**
	 * Keeps a name that already ends in one of the extensions; otherwise appends the extension of
	 * the selected filter, or defaultExtension under "All files".
	 */
	public static File browseToSaveFile(String title, Set<String> extensions, String defaultExtension) throws UserCanceledException {
		JFileChooser fc = createChooser(title, extensionFilters(extensions, defaultExtension));
		File file = approved(fc, fc.showSaveDialog(null)).getSelectedFile();
		for(String ext : extensions) {
			// A name with any of the extensions is kept, even if another filter is selected.
			if(file.getName().toLowerCase().endsWith("." + ext)) return file;
		}
		FileFilter selected = fc.getFileFilter();
		// Under "All files" the selected filter is the chooser's accept-all filter, not a
		// SimpleFileFilter. For example, "out" under the csv filter becomes "out.csv".
		return withExtension(file, selected instanceof SimpleFileFilter ? ((SimpleFileFilter) selected).getExtension() : defaultExtension);
	}

	/**
	 * Resolves each path component against the directory listing, ignoring case, and returns the
	 * file as spelled on disk; returns f unchanged when some component matches nothing.
	 */
	public static File getCaseSensitiveFile(File f) {
		// toAbsolutePath guarantees a root, and normalize removes "." and "..".
		Path path = f.toPath().toAbsolutePath().normalize();
		File result = path.getRoot().toFile();
		// Iterating a Path gives its name components, without the root.
		for(Path part : path) {
			String name = part.toString();
			File exact = new File(result, name);
			// The directory is listed only when the name as given does not exist.
			if(!exact.exists()) {
				String[] names = result.list();
				// list() returns null when result is not a readable directory; that counts as no
				// match.
				String match = names == null ? null
						: Arrays.stream(names).filter(n -> n.equalsIgnoreCase(name)).findFirst().orElse(null);
				if(match == null) return f;
				exact = new File(result, match);
			}
			result = exact;
		}
		return result;
	}

	private static JFileChooser createChooser(String title, FileFilter... filters) {
		JFileChooser fc = new JFileChooser();
		fc.setDialogTitle(title);
		for(FileFilter filter : filters) {
			fc.addChoosableFileFilter(filter);
		}
		// The first filter is preselected. addChoosableFileFilter keeps the accept-all filter on
		// offer.
		if(filters.length > 0) fc.setFileFilter(filters[0]);
		return fc;
	}

	private static FileFilter[] extensionFilters(Set<String> extensions, String defaultExtension) {
		// Sorted and without duplicates. The default goes first, so createChooser selects it; it
		// is not added if it is missing from the set.
		List<String> exts = new ArrayList<>(new TreeSet<>(extensions));
		if(exts.remove(defaultExtension)) exts.add(0, defaultExtension);
		return exts.stream().map(SimpleFileFilter::new).toArray(FileFilter[]::new);
	}

	private static JFileChooser approved(JFileChooser fc, int option) throws UserCanceledException {
		// Cancel, close and error all count as not approved.
		if(option != JFileChooser.APPROVE_OPTION) throw new UserCanceledException();
		return fc;
	}

	private static String stripDot(String extension) {
		return extension.startsWith(".") ? extension.substring(1) : extension;
	}

	private static File withExtension(File file, String extension) {
		// For example, "plot" with "png" becomes "plot.png", while "plot.PNG" is kept as is.
		return file.getName().toLowerCase().endsWith("." + extension) ? file : new File(file.getPath() + "." + extension);
	}

}
