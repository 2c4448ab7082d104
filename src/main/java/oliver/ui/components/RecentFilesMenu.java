package oliver.ui.components;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import oliver.util.Preferences;

/**
 * A menu of recently used files, most recent first. The list is stored in {@link Preferences} under
 * the given key as absolute paths joined with {@link File#pathSeparator}.
 */
public class RecentFilesMenu extends JMenu {
	/**
	 * Applied only when a file is added; a longer stored list is still shown in full.
	 */
	private static final int maxFiles = 10;

	private final String preferenceKey;
	private final Consumer<File> onSelect;

	public RecentFilesMenu(String title, String preferenceKey, Consumer<File> onSelect) {
		super(title);
		this.preferenceKey = preferenceKey;
		this.onSelect = onSelect;
	}

	private List<File> getRecentFiles() {
		List<File> files = new ArrayList<>();
		String stored = Preferences.getInstance().get(preferenceKey);
		if (stored != null && !stored.isEmpty()) {
			// A path containing File.pathSeparator, such as ":" on Unix, would split into two
			// entries.
			for (String path : stored.split(File.pathSeparator)) {
				files.add(new File(path));
			}
		}
		return files;
	}

	/** Rebuilds the items from the stored list, on the EDT. */
	public void recentFilesUpdated() {
		// Read now; only the items are built on the EDT.
		List<File> files = getRecentFiles();
		SwingUtilities.invokeLater(() -> {
			// All items are replaced, so repeated calls add no duplicates.
			removeAll();
			for (File file : files) {
				JMenuItem item = new JMenuItem(file.getName());
				item.setToolTipText(file.getAbsolutePath());
				item.addActionListener(e -> onSelect.accept(file));
				add(item);
			}
			if (files.isEmpty()) {
				JMenuItem none = new JMenuItem("(No Recent Files)");
				none.setEnabled(false);
				add(none);
			}
		});
	}

	/** Moves or inserts the file at the front and drops the oldest beyond the cap. */
	public void addRecentFile(File file) {
		String path = file.getAbsolutePath();
		List<File> files = getRecentFiles();
		// Compared by absolute path, so a relative and an absolute name for the same file are kept
		// only once.
		files.removeIf(f -> f.getAbsolutePath().equals(path));
		files.add(0, file.getAbsoluteFile());
		List<String> paths = new ArrayList<>();
		for (File f : files.subList(0, Math.min(maxFiles, files.size()))) {
			paths.add(f.getAbsolutePath());
		}
		// Saved before the rebuild, because recentFilesUpdated reads the list back from
		// Preferences.
		Preferences.getInstance().put(preferenceKey, String.join(File.pathSeparator, paths));
		recentFilesUpdated();
	}
}
