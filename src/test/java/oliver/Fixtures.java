package oliver;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;

import oliver.io.heatmapio.HeatmapIo;
import oliver.map.Heatmap;
import oliver.ui.mapeditor.HeatmapEditorUi;
import oliver.ui.workspace.HmWorkspace;

/**
 * Shared test data: a small spreadsheet, files written from text, and a workspace with a heatmap
 * shown the way the program shows one.
 */
public final class Fixtures {

	/**
	 * Six rows of two plants (PlantName is a label field), four times, a numeric and a text extra
	 * column.
	 */
	public static final String SPREADSHEET = String.join("\n",
			"name[PlantName][rep]\t1\t2\t3\t4\tscore\tgroup",
			"r1[col-0][1]\t1\t2\t3\t4\t0.5\ta",
			"r2[col-0][2]\t2\t3\t4\t5\t1.5\tb",
			"r3[col-0][3]\t3\t4\t5\t6\t2.5\ta",
			"r4[mut][1]\t10\t20\t30\t40\t3.5\tb",
			"r5[mut][2]\t20\t30\t40\t50\t4.5\ta",
			"r6[mut][3]\t30\t40\t50\t60\t5.5\tb");

	private Fixtures() {
	}

	public static File write(Path dir, String name, String text) throws IOException {
		// Replaces any existing file. The result is a File for APIs that take one.
		return Files.writeString(dir.resolve(name), text, StandardCharsets.UTF_8).toFile();
	}

	/** @return the {@link #SPREADSHEET} read as the file "sample.txt" would be */
	public static Heatmap heatmap() throws Exception {
		// Other tests find the displayed map under the title "sample.txt".
		return HeatmapIo.readFromStream(new ByteArrayInputStream(SPREADSHEET.getBytes(StandardCharsets.UTF_8)), "sample.txt");
	}

	/**
	 * Finds a menu item by the texts of the menus leading to it, e.g.
	 * {@code item(editor.getJMenuBar(), "Tools", "Histograms...")}.
	 */
	public static JMenuItem item(MenuElement root, String... path) {
		MenuElement current = root;
		for (String text : path) {
			MenuElement found = null;
			for (MenuElement child : current.getSubElements()) {
				// A menu item child is matched directly. Any other child, such as a menu's popup,
				// is searched one level down.
				for (MenuElement e : child instanceof JMenuItem ? new MenuElement[] {child} : child.getSubElements()) {
					// There is no break, so when several items share the text, the last one is
					// taken.
					if (e instanceof JMenuItem && text.equals(((JMenuItem) e).getText())) {
						found = e;
					}
				}
			}
			if (found == null) {
				throw new AssertionError("no menu item \"" + text + "\" in " + String.join(" > ", path));
			}
			// The found item is searched for the next text, so a menu's popup items are reached.
			current = found;
		}
		// With an empty path, this cast fails unless root is itself a menu item.
		return (JMenuItem) current;
	}

	/** Clicks the menu item at path, as a user would. */
	public static void click(MenuElement root, String... path) {
		item(root, path).doClick();
	}

	/** @return every component of the type inside c, depth first */
	public static <T> List<T> all(Container c, Class<T> type) {
		List<T> result = new ArrayList<>();
		// Unlike DialogAnswerer's search, c itself is never included.
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				result.add(type.cast(child));
			}
			if (child instanceof Container) {
				result.addAll(all((Container) child, type));
			}
		}
		return result;
	}

	/** @return the first button inside c with this text */
	public static AbstractButton button(Container c, String text) {
		// The first match in depth-first order.
		return all(c, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst()
				.orElseThrow(() -> new AssertionError("no button " + text));
	}

	/** @return the editor the workspace opens for hm */
	public static HeatmapEditorUi display(HmWorkspace ws, Heatmap hm) {
		ws.display(hm);
		List<HeatmapEditorUi> uis = ws.getOpenHeatmapUIs();
		for (HeatmapEditorUi ui : uis) {
			// Compares identity, not equality: the editor must hold this very object.
			if (ui.getHeatmap() == hm) {
				return ui;
			}
		}
		throw new AssertionError("no editor for " + hm.getTitle());
	}
}
