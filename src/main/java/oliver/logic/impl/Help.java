/*
 * Defines the help pages as enum constants whose HTML is built once, when Page is initialized,
 * from lambdas that combine text, links, lists and bundled images. Each page's constructor wraps
 * the content under a header, substitutes a placeholder for empty content, and turns newlines into
 * paragraph breaks. A Help instance only tracks which page is shown, with a single step of back
 * and forward history.
 */
package oliver.logic.impl;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.imageio.ImageIO;

import oliver.logic.Logic;
import oliver.statistics.TwoSetTest;
import oliver.ui.logicdialog.HelpDialogUi;
import oliver.ui.mapeditor.HmeSelection;

public class Help extends Logic
{
	/**
	 * Lets each constant supply its content as a lambda that runs inside the Page constructor, so
	 * the static helpers below can be used to build it.
	 */
	private interface ContentBuilder {public String getContent();}
	public static enum Page
	{
		/**
		 * Each constant takes a header shown in an h3 and a content builder; the links in the
		 * content name other constants.
		 */
		Home(
				"This is the help home page", () -> 
										"Documentation is divided into the following sections:\n" +
										buildList(link("Loading_HeatMaps"),
															link("HeatMap_Editor"))),
		
		Loading_HeatMaps(
				"Loading Heatmaps", () -> 
										"Heatmap can be loaded from two different types of files. By switching the file filter to \"All Files\", you can select a comma- or tab-delimited text file containing a spreadsheet, where the first row is populated with time values and each subsequent row begins with a row name. A file with the extension \".hm\" represents a heatmap that has been saved using this program, and may contain custom color mapping information."),
		
		Heatmap_Editor(
				"HeatMap Editor", () -> 
			"The HeatMapEditor Interface corresponds to one set of data, and is the central component in the editor workspace. "
										+ "The HeatMapEditor provides simple tools for making row selections and manual re-ordering, as well as menus "
										+ "for more advanced manipulation and statistics\n" +
					bold("Menus") + buildList(link("Export_Menu"), link("Reorder_Menu"), link("Selection_Menu"),
								link("Tools_Menu"), link("Extra_Columns_Menu"), link("View_Menu")) + "\n" +
					bold("Keyboard Controls") + buildList(
									"Arrow Keys: precise control of position and size of first selection (blue cursor)",
									"WASD: precise control of insertions points, or second selection (red cursor) "
													+ "(see " + link("Selection_Mode") + ")") +
					resourceImage("HeatMapEditorUI.png")
		),
		
		Export_Menu(
				"Export Menu", () -> ""),
		
		Reorder_Menu(
				"Reorder Manu", () -> ""),
		
		Selection_Menu(
				"Selection Menu", () -> ""),
		
		Tools_Menu(
				"Tools Menu", () ->
										buildList(link("Histograms"),
																link("Compare_Histograms"),
																link("GeneID"),
																link("Tooltips"),
																link("Search"),
																link("Averaged_Map"))),
		
		Extra_Columns_Menu(
				"Extra Columns Menu", () -> ""),
		
		View_Menu(
				"View Menu", () -> ""),
		
		Histograms(
				"Histograms", () ->
						"Histogram dialogs can be launched from the HeatMap Editor "
						+ link("Tools_Menu") + " \n" +
						"By default, each histogram is linked to a selection cursor, and will update automatically with the "
						+ "selected rows. Pinning a histogram allows you to save the statistical information of an old "
						+ "selection\n" +
						resourceImage("HistogramDialog.png")
		),
		
		/**
		 * The list of tests is generated from TwoSetTest.allImplimentations, one link per class
		 * simple name, so it follows that array.
		 */
		Compare_Histograms(
				"Comparing Histograms", () ->
						"Histograms can be compared using the Statistical Tests Dialog.\n"
						+ "A Statistical Tests Dialog is linked to two histograms, and will typically update in real-time "
						+ "as you change the properties or target rows of each histogram. The settings menu allows you to "
						+ "select any two hitograms based on their automatically-assigned id numbers. Also In the settings "
						+ "menu, you can change the type of test that is used for comparison. The following tests are "
						+ "supported:"
						+ buildList(Arrays.asList(TwoSetTest.allImplimentations).stream().map(
								clazz -> link(clazz.getSimpleName())).toArray(String[]::new))),
		
		Overlap_Test(
				"Overlap Test",
						() ->
						"The Overlap Test overlays both linked histograms after re-scaling bar heights so that each "
						+ "histogram encloses the same total area. The report at the bottom of the interface will give the "
						+ "ratio of each histogram's area that is shared with the other histogram." +
						"This test is dependant on the number of bins in the histograms, which can be modified in the "
						+ "settings menu of either histogram dialog\n" +
						resourceImage("OverlapTest.png")
		),
		
		Compare_Cumulatives(
				"Compare Cumulatives", () ->
						"This test extracts all values represented in the target histograms, then overlays their cumulative "
						+ "distributions. The report contains the KS-Statistic, which is proportional to the maximum "
						+ "distance (vertically) between the two cumulative curves (highlighted with a white line)." +
						"Also show in the report is the total area inclosed between the two cumulative curves. This area is "
						+ "highlighted with vertical stripes." +
						"Optionally, you can click the \"Update Permutation Pool\" button to automatically run the Compare "
						+ "Cumulatives test on a large set of random selection from your heatmap," +
						"once the permutation pool has been generated, the KS-Statistic and area results can be ranked from "
						+ "within the pool. This way you can get an idea of how different your two selections are compared "
						+ "to arbitrary selection in the given heatmap."
		),
		
		Compare_Normals(
				"Compare Normals", () ->
						bold("There are several known bugs with this algorithm.") +
						" This method is only applicable to values that follow a normal distribution. The algorithm will "
						+ "estimate the parameters of a gaussian distribution that fits the data."
		),
		
		KS_Test(
				"KS Test", () -> ""
		),
		
		Multiple_KS_Test(
				"Multiple KS Test", () -> ""
		),
		
		GeneID(
				"Gene Identifier", () -> ""
		),
		
		Tooltips(
				"Tooltips", () -> "Tooltips refers to the text that appears in the " + link("HeatMap_Editor") +
						"next to the mouse cursor when hovering over a heatmap"
		),
		
		Search(
				"Search", () -> ""
		),
		
		Averaged_Map(
				"Averaged Map", () -> ""
		),
		
		/**
		 * The list is built from HmeSelection.Mode.values() when Page is initialized, each entry
		 * pairing the bolded mode name with its help description.
		 */
		Selection_Mode(
				"Selection Mode", () ->
						{
							String result = "The Selection Mode can be toggled by clicking the \"set mode...\" item in the"
									+ " Selection menu of the " + link("HeatMap_Editor") + "\n<ui>";
							for (HmeSelection.Mode m : HmeSelection.Mode.values())
							{
								result += "<li>" + bold(m.toString()) + " " + m.getHelpDescription();
							}
							result += "</ui>";
							return result;
						}
		);
		
		/**
		 * The full HTML for the page, fixed once the constant is created.
		 */
		public final String htmlContent;
		
		Page(String pageHeader, ContentBuilder cb)
		{
			String rawContent = cb.getContent();
			// Whitespace-only content also counts as empty.
			if (rawContent.trim().isEmpty()) rawContent = "Sorry, this help page has not been written yet.";
			String html = "<ul>" + "<li>"
									+ "<h3>" + pageHeader + "</h3>\n"
									+ rawContent
									+ "</ul>";
			// replaceAll treats the first element as a regular expression; "\n" matches a newline,
			// so each line break becomes two br tags.
			for (String[] pair : contentReplacements)
				html = html.replaceAll(pair[0], pair[1]);
			htmlContent = "<html>" + html + "</html>";
		}
	}
	/**
	 * Pairs of pattern and replacement applied in order to every page's HTML.
	 */
	private static final String[][] contentReplacements = new String[][]
	{
		{"\n", "<br><br>"}
	};
	
	// FIELDS
	private Page currentPage = Page.Home;
	/**
	 * Back and forward each hold one page, not a stack.
	 */
	private Page backPage = null;
	private Page forwardPage = null;
	
	// GETTERS
	public Page getCurrentPage() {return currentPage;}
	
	// PUBLIC METHODS
	public void navigateToPage(Page page)
	{
		// forwardPage is left unchanged here.
		backPage = currentPage;
		currentPage = page;
	}
	public void navigateBack()
	{
		// Swaps into the forward slot and clears backPage, so only one step back is available.
		forwardPage = currentPage;
		currentPage = backPage;
		backPage = null;
	}
	public void navigateForward()
	{
		// Mirror of navigateBack: the current page becomes the back page and forwardPage is
		// cleared.
		backPage = currentPage;
		currentPage = forwardPage;
		forwardPage = null;
	}
	public void navigateHome()
	{
		// Home clears the forward slot but keeps the page left as the back target.
		backPage = currentPage;
		forwardPage = null;
		currentPage = Page.Home;
	}
	
	//STATIC METHODS
	private static String buildList (String... items)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<ul>");
		for (String item : items)
			sb.append("<li>").append(item);
		sb.append("</ul>");
		return sb.toString();
	}
	public static String bold(String text) {return "<b>" + text + "</b>";}
	private static String resourceImage(String imageName)
	{
		try
		{
			// The relative path is resolved against HelpDialogUi's package by getResource and
			// getResourceAsStream.
			String path = "../resources/" + imageName;
			// The image is read only to learn its width and height for the img tag.
			BufferedImage bi= ImageIO.read(HelpDialogUi.class.getResourceAsStream(path));
			return "<br>"
						 + "<img src='" + HelpDialogUi.class.getResource(path).toString() + "'"
						 + " width=" + bi.getWidth()
						 + " height=" + bi.getHeight()
						 + "></img><br>";
		}
		catch (Exception e)
		{
			// fall through to the placeholder text
		}
		return bold("(FAILED RESOURCE IMAGE \"" + imageName + "\")");
	}
	private static String link(String target)
	{
		// The href keeps the raw target while the shown text has spaces; e.g. link("Tools_Menu")
		// gives a link to Tools_Menu that reads "Tools Menu".
		return "<a href='" + target + "'>" + target.replaceAll("_", " ") + "</a>";
	}
}
