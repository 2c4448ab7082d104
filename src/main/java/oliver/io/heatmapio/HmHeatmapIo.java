package oliver.io.heatmapio;

import java.awt.Color;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import oliver.io.serialhacks.UnsafeObjectInputStream;
import oliver.map.Heatmap;

/**
 * Reads and writes ".hm" files: one serialized Heatmap object graph.
 */
public class HmHeatmapIo extends HeatmapIo {

	private static HmHeatmapIo instance = null;

	public static HmHeatmapIo getInstance() {
		if(instance == null) instance = new HmHeatmapIo();
		return instance;
	}

	private HmHeatmapIo() {
	}

	@Override
	public Set<String> impl_getSupportedFiletypes() {
		return new HashSet<>(Arrays.asList("hm"));
	}

	@Override
	public void impl_writeToStream(Heatmap hm, OutputStream os) throws Exception {
		// Not closed, so the caller's stream stays open; flush pushes out buffered data.
		ObjectOutputStream oos = new ObjectOutputStream(os);
		oos.writeObject(hm);
		oos.flush();
	}

	@Override
	public Heatmap impl_readFromStream(InputStream is, String name) throws Exception {
		// The wrapper is not closed here; closing is stays with the caller.
		return bottom_readFromStream(new UnsafeObjectInputStream(is));
	}

	/**
	 * Reads one Heatmap without closing the stream and restores the state that serialization
	 * drops. EOFException and StreamCorruptedException pass through to the caller.
	 */
	public Heatmap bottom_readFromStream(ObjectInputStream ois) throws Exception {
		Object obj = ois.readObject();
		if(!(obj instanceof Heatmap)) {
			// A null object reports "null" rather than a class name.
			throw new Exception("expected a heatmap, but found " + (obj == null ? "null" : obj.getClass().getName()));
		}
		Heatmap hm = (Heatmap) obj;
		// transient, so its initializer did not run
		hm.dayBreakLineColor = Color.WHITE;
		// the colour map drops its listeners on deserialization; re-add the one the constructors add
		hm.getColorMapping().addChangeListener(() -> hm.preRendereredGridImage = null);
		return hm;
	}

}
