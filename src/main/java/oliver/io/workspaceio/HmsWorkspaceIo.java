/*
 * Reads and writes the HMS workspace format by Java object serialization. For each heatmap editor
 * it stores the heatmap, the frame's location and its size, in that order, and reading expects
 * that same triple repeated until the stream ends. The class is a lazily created singleton with no
 * state of its own.
 */
package oliver.io.workspaceio;

import java.awt.Dimension;
import java.awt.Point;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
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
				// Reading depends on this exact order: the heatmap, then a Point, then a
				// Dimension.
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
			// The file ends where no further heatmap starts; a file cut off or corrupt inside its
			// objects throws to the caller.
			PushbackInputStream pis = new PushbackInputStream(is);
			try(ObjectInputStream ois = new UnsafeObjectInputStream(pis)) {
				int next;
				// The ObjectInputStream constructor has already consumed the stream header, so
				// this one-byte peek only tests whether another heatmap follows; pushing the byte
				// back leaves the stream intact for the reader.
				while((next = pis.read()) >= 0) {
					pis.unread(next);
					Heatmap heatmap = HmHeatmapIo.getInstance().bottom_readFromStream(ois);
					HeatmapEditorUi hmeui = new HeatmapEditorUi(heatmap, workspace);
					// The editor joins the workspace before its saved location and size are
					// applied.
					workspace.add(hmeui);
					hmeui.setLocation((Point)ois.readObject());
					hmeui.setSize((Dimension)ois.readObject());
					result = true;
				}
			}
			// False when the file held no heatmaps, for example one written from a workspace with
			// no editors.
			return result;
		} catch (Exception e) {
			// The error is printed and then rethrown unchanged.
			e.printStackTrace();
			throw e;
		}
	}

}
