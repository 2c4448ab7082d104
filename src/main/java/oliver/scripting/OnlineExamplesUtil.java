/*
 * Lists a fixed set of online example analyses and loads a chosen one into a heatmap workspace. A
 * title from jsExampleSpecs is turned into a zip URL, and LoadFromZip reads that zip's entries.
 * Those entries are split three ways: the single "analysis.txt" script, entries ending in
 * "LUT.txt", which are written to the working directory, and all the rest, which the workspace
 * loads as heatmaps. The script then opens in a new ScriptEditorDialogUi that is added to the
 * workspace. The Swing menu runs this flow for each example through TryWithErrorDialog.
 */
package oliver.scripting;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import net.lingala.zip4j.model.FileHeader;

import oliver.logic.LogicalBranchingInterface;
import oliver.logic.impl.LoadFromZip;
import oliver.ui.JOptionPaneLbi;
import oliver.ui.components.TryWithErrorDialog;
import oliver.ui.logicdialog.ScriptEditorDialogUi;
import oliver.ui.workspace.HmWorkspace;

public class OnlineExamplesUtil {
	private static final String scriptEntryName = "analysis.txt";
	
	private static final String defaultBaseUrl = "https://downloads.example/";
	private static final String urlDirPath = "DataDisplay/examples/";
	
	/**
	 * Each row is {display title, zip name without extension}. Row order sets the order of the
	 * menu items, and titles are matched by equals with the first match winning.
	 */
	private static final String[][] jsExampleSpecs = {
			{
				"Phi2 processing",
				"phi2"
			},{
				"processing 3 params",
				"loop_3_params"
			},{
				"extra column and splitting from custom LUT",
				"custom_LUT"
			},{
				"compute LEF",
				"compute_LEF"
			},{
				"compute Total Photosynthesis",
				"compute_TotalP"
			}
	};

	public static int getExampleCount() {
		return jsExampleSpecs.length;
	}

	/**
	 * @return list containing displayable title for each example
	 */
	public static List<String> getExampleTitles() {
		List<String> result = new ArrayList<>();
		for (String[] row: jsExampleSpecs) {
			result.add(row[0]);
		}
	
		return result;
	}

	/**
	 * @param exampleTitle
	 * @return file name without extension (e.g. "phi2" for "phi2.zip")
	 */
	public static String getFilenameForTitle(String exampleTitle) {
		for (String[] row: jsExampleSpecs) {
			if (row[0].equals(exampleTitle)) {
				return row[1];
			}
		}
		// An unknown title raises an Error rather than a checked Exception, so callers declaring
		// "throws Exception" do not handle it as an ordinary failure.
		throw new Error(MessageFormat.format(
				"Unrecognized example title \"{0}\"",
				exampleTitle));
	}

	/**
	 * build url to zipped folder from a displayable title
	 * 
	 * @param exampleTitle
	 * @return
	 */
	public static String getUrlForTitle(String baseUrl, String exampleTitle) {
		return baseUrl + urlDirPath + getFilenameForTitle(exampleTitle) + ".zip";
	}

	public static void downloadAndShowExampleScript(
			HmWorkspace workspace,
			String exampleTitle) throws Exception {
		// the system property oliver.examplesBaseUrl can point the examples at another server
		String exampleUrl = getUrlForTitle(System.getProperty("oliver.examplesBaseUrl", defaultBaseUrl), exampleTitle);
		downloadAndShowExampleScript(workspace, new JOptionPaneLbi(workspace.getContentPane()), exampleUrl, exampleTitle);
	}
	
	/**
	 * Takes an explicit URL and LogicalBranchingInterface, so the zip location and the interface
	 * handed to LoadFromZip can be chosen by the caller instead of being derived from the title.
	 */
	public static void downloadAndShowExampleScript(
			HmWorkspace workspace,
			LogicalBranchingInterface lbi,
			String exampleUrl,
			String exampleTitle) throws Exception {
		// download zipped folder
		LoadFromZip lfz = new LoadFromZip(new URL(exampleUrl), exampleTitle);
		lfz.setLogicalBranchingInterface(lbi);
		List<FileHeader> entries = lfz.getValidEntries(); 
		
		// search for script file entry
		Optional<FileHeader> optScriptEntry = entries.stream()
				.filter(header -> header.getFileName().equals(scriptEntryName))
				.findFirst();
		// The match is on the whole entry name, so a script stored in a subfolder of the zip does
		// not count, and a zip without it fails here before anything is loaded into the workspace.
		if (!optScriptEntry.isPresent()) {
			throw new Exception(MessageFormat.format(
					"Example is not set up properly (expected script file \"{0}\"",
					scriptEntryName));
		}
		FileHeader scriptEntry = optScriptEntry.get();
		
		// get non-script entries
		List<FileHeader> dataEntries = new ArrayList<FileHeader>(entries) {{
			remove(scriptEntry);
		}};
		
		// get LUT entries, and other data entries
		List<FileHeader> lutEntries = dataEntries.stream()
				.filter(header -> header.getFileName().endsWith("LUT.txt"))
				.collect(Collectors.toList());
		
		// Heatmap entries are every entry except the script and the entries ending in "LUT.txt".
		List<FileHeader> hmEntries = new ArrayList<FileHeader>(dataEntries) {{
			removeAll(lutEntries);
		}};
		
		// load heatmaps
		workspace.loadHeatmapsFromZipEntries(lfz, hmEntries);
		// Heatmaps are loaded before the LUT files are written, and each LUT entry gets its own
		// tryWithErrorDialog call.
		saveLutsToWorkingDirectory(lfz, lutEntries);
		
		// load script in panel
		ScriptEditorDialogUi sedui = new ScriptEditorDialogUi(workspace);
		// InputStreamReader without a charset decodes the script with the platform default
		// encoding; the reader is closed once loadScript returns.
		try (BufferedReader br = new BufferedReader(new InputStreamReader(lfz.getInputStreamForEntry(scriptEntry)))) {
			sedui.loadScript(br);
		}
		// The dialog is added only after loadScript succeeds, so a read failure leaves no editor
		// in the workspace.
		workspace.add(sedui);
	}

	private static void saveLutsToWorkingDirectory(LoadFromZip lfz, List<FileHeader> lutEntries) {
		for (FileHeader entry: lutEntries) {
			TryWithErrorDialog.tryWithErrorDialog(
					() -> saveLutToWorkingDirectory(lfz, entry),
					null,
					"Unzip Error");
		}
	}

	private static void saveLutToWorkingDirectory(LoadFromZip lfz, FileHeader entry) throws Exception{
		try {
			// new File("") made canonical is the current working directory; the entry name is
			// resolved against it and canonicalised, so ".." segments are collapsed before the
			// check below. For example "../a_LUT.txt" resolves to the parent directory and is
			// rejected.
			File baseDir = new File("").getCanonicalFile();
			File outputFile = new File(baseDir, entry.getFileName()).getCanonicalFile();
			if (!outputFile.toPath().startsWith(baseDir.toPath())) {
				throw new Exception("entry path resolves outside of the working directory");
			}
			try (InputStream inputStream = lfz.getInputStreamForEntry(entry)) {
				// FileOutputStream replaces any existing file of the same name; the bytes are
				// copied in 1024-byte chunks until read returns -1.
				try (OutputStream outputStream = new FileOutputStream(outputFile)) {
				    int read = 0;
				    byte[] bytes = new byte[1024];
				 
				    while ((read = inputStream.read(bytes)) != -1) {
				        outputStream.write(bytes, 0, read);
				    }
				}
			}
		} catch(Exception ex) {
			// Any failure, including the directory check, is rethrown with the entry name and the
			// cause's message, keeping the cause attached.
			throw new Exception(MessageFormat.format(
					"There was an error loading a LUT from the entry \"{0}\": {1}",
					entry.getFileName(),
					ex.getMessage()), ex);
		}
	}

	@SuppressWarnings("serial")
	public static JMenu buildMenu(HmWorkspace workspace) {
		return buildJavascriptExamplesMenu(workspace);
	}

	@SuppressWarnings("serial")
	public static JMenu buildJavascriptExamplesMenu(HmWorkspace workspace) {
		// The menu and its items are built in instance initializers; each item captures its own
		// title, so a click downloads that one example and reports any exception under a message
		// naming it, with the workspace content pane as parent.
		return new JMenu("Online Examples (javascript)") {{
			for (String[] specLine: jsExampleSpecs) {
				String title = specLine[0];
				add(new JMenuItem(title) {{
					addActionListener(e -> TryWithErrorDialog.tryWithErrorDialog(
							() -> downloadAndShowExampleScript(workspace, title),
							workspace.getContentPane(),
							MessageFormat.format(
									"Error loading online example \"{0}\"",
									title)));
				}});
			}
		}};
	}
}
