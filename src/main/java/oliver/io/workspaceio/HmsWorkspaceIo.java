package oliver.io.workspaceio;

import java.awt.Dimension;
import java.awt.Point;
import java.io.EOFException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import oliver.io.heatmapio.HmHeatmapIo;
import oliver.io.serialhacks.UnsafeObjectInputStream;
import oliver.map.Heatmap;
import oliver.ui.HmInternalFrame;
import oliver.ui.mapeditor.HeatmapEditorUi;
import oliver.ui.workspace.HmWorkspace;

public class HmsWorkspaceIo extends WorkspaceIo {

	private static HmsWorkspaceIo instance = null;

	public static HmsWorkspaceIo getInstance() {
		if(instance == null) instance = new HmsWorkspaceIo();
		return instance;
	}

	private HmsWorkspaceIo() { /* do nothing */ }

	@Override
	public Set<String> impl_getSupportedFiletypes() {
		return new HashSet<>(Arrays.asList("hms"));
	}

	@Override
	public void impl_writeToStream(HmWorkspace workspace, OutputStream os) throws Exception {
		try(ObjectOutputStream oos = new ObjectOutputStream(os)) {
			// every editor, minimised ones included; they come back as normal editors
			for(HmInternalFrame frame : workspace.getAllInternalFrames(HeatmapEditorUi.class)) {
				HeatmapEditorUi hmeui = (HeatmapEditorUi)frame;
				oos.writeObject(hmeui.getHeatmap());
				oos.writeObject(hmeui.getLocation());
				oos.writeObject(hmeui.getSize());
			}
		}
	}

	@Override
	public boolean impl_readFromStream(InputStream is, HmWorkspace workspace) throws Exception {
		boolean result = false;
		try {
			try(ObjectInputStream ois = new UnsafeObjectInputStream(is)) {
				try {
					while(true) {
						Heatmap heatmap = HmHeatmapIo.getInstance().bottom_readFromStream(ois);
						HeatmapEditorUi hmeui = new HeatmapEditorUi(heatmap, workspace);
						workspace.add(hmeui);
						hmeui.setLocation((Point)ois.readObject());
						hmeui.setSize((Dimension)ois.readObject());
						result = true;
					}
				} catch (EOFException e) {
					// do nothing
				} catch (StreamCorruptedException e) {
					e.printStackTrace();
				}
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

}
