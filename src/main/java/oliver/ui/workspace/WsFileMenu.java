/*
 * Builds the workspace File menu: two entries open file choosers, one hands saving to the
 * workspace, and a recent-files submenu loads a picked file through the workspace. Chosen files
 * are sorted by extension: .zip files go to the workspace's zip dialog, other heatmap files are
 * loaded one by one and the collected heatmaps are shown in a single display call, and a lone file
 * of any other type is loaded as a whole workspace. A user cancel ends either browse without an
 * error.
 */
package oliver.ui.workspace;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import oliver.io.FileChooserUtil;
import oliver.io.workspaceio.WorkspaceIo;
import oliver.logic.LogicalBranchingInterface;
import oliver.map.Heatmap;
import oliver.ui.components.RecentFilesMenu;
import oliver.ui.components.TryWithErrorDialog;

class WsFileMenu extends WsMenu {
	RecentFilesMenu recentFilesMenu;
	
	WsFileMenu(HmWorkspace workspaceParent) {
		super("File",workspaceParent);
		
		add(menuItem("Load HM File or Spreadsheet...",()->browseToLoadHeatmaps()));
		add(menuItem("Save Workspace...",()->workspaceParent.browseToSaveWorkspaceToFile()));
		add(menuItem("Load Workspace...",()->browseToLoadWorkspaceFromFile()));
		
		recentFilesMenu = new RecentFilesMenu(
				"Recent Files","recentFiles",f->workspaceParent.loadRecentFile(f));
		recentFilesMenu.recentFilesUpdated();
		add(recentFilesMenu);
	}
	
	
	private void browseToLoadWorkspaceFromFile() {
		try {
			final File[] filesToLoad = FileChooserUtil.browseToLoadFiles(workspaceParent.frame,
					"choose workspace (.hms) file to load", true, WorkspaceIo.getSupportedFiletypes(), "xlsx");
			// Only a single file whose name ends in none of the listed extensions is treated as a
			// workspace; choosing two or more files always loads them as heatmaps.
			boolean loadWorkspace = true;
			if(filesToLoad.length == 0) {
				return;
			} else if(filesToLoad.length <= 1) {
				// The extension check is case-insensitive here, as is the .zip test below, so
				// "X.ZIP" goes to the zip dialog.
				for(String ext : "txt,tif,tiff,hm,zip,tsv,csv".split(",")) {
					if(filesToLoad[0].getName().toLowerCase().endsWith("."+ext)) {
						loadWorkspace = false;
						break;
					}
				}
			} else {
				loadWorkspace = false;
			}
			
			
			if(loadWorkspace) {
				workspaceParent.loadWorkspaceFromFile(filesToLoad[0]);
			} else {
				List<Heatmap> loadedHeatmaps = new ArrayList<>();
				for(File file : filesToLoad) {
					// Each file gets its own tryWithErrorDialog call with a message naming it; zip
					// files add nothing to loadedHeatmaps, and a null heatmap is skipped.
					TryWithErrorDialog.tryWithErrorDialog(()-> {
						if(
								file.getName().toLowerCase().endsWith(".zip")
								) {
							workspaceParent.launchLoadFromZipDialogUi(file);							
						} else {
							final Heatmap hm = workspaceParent.loadHeatmapFromFile(file);
							if(hm==null)return;
							loadedHeatmaps.add(hm);
						}
					},workspaceParent.frame,MessageFormat.format(
							"Exception while loading Heatmap from file \"{0}\"",file.getName()));
				}
				workspaceParent.display(loadedHeatmaps.toArray(new Heatmap[]{}));
			}
		} catch(LogicalBranchingInterface.UserCanceledException uce) {
		}
	}

	private void browseToLoadHeatmaps() {
		List<Heatmap> result = new ArrayList<>();
		try {
			for(File fileToLoad : FileChooserUtil.browseToLoadMultipleFiles(
					"choose spreadsheet or .hm file(s) to load",FileChooserUtil.ffHeatmap)) {
				TryWithErrorDialog.tryWithErrorDialog(()-> {
					if(
							fileToLoad.getName().toLowerCase().endsWith(".zip")
							) {
						workspaceParent.launchLoadFromZipDialogUi(fileToLoad);						
					} else {
						final Heatmap hm = workspaceParent.loadHeatmapFromFile(fileToLoad);
						// null means the load was declined or handed to a series dialog.
						if(hm==null)return;
						result.add(hm);
					}},workspaceParent.frame,MessageFormat.format(
						"Exception while loading Heatmap from file \"{0}\"",fileToLoad.getName())
				);
			}
		} catch(LogicalBranchingInterface.UserCanceledException uce) {}
		
		// Display still runs after a UserCanceledException is caught, showing whatever was
		// collected so far, possibly an empty array.
		workspaceParent.display(result.toArray(new Heatmap[]{}));
	}
}
