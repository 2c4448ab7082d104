/*
 * Defines the shared base for spreadsheet workspace formats: a fixed set of named metadata fields,
 * each pairing a getter that turns an internal frame's state into a string with a setter that
 * applies such a string back to a frame. Heatmap-only fields are wrapped by forHeatmaps so they
 * act only on heatmap editor frames, while frame-wide fields act on every frame. Export settings
 * are held per instance until a writer uses them, and saveToFile applies them before each
 * spreadsheet save.
 */
package oliver.io.workspaceio;

import java.awt.Rectangle;
import java.text.MessageFormat;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import oliver.color.HmColorMapping;
import oliver.logic.impl.ExcelExportSettings;
import oliver.map.Heatmap;
import oliver.ui.HmInternalFrame;
import oliver.ui.mapeditor.HeatmapEditorUi;

public abstract class ExcelWorkspaceIo extends WorkspaceIo {

	public static final int colorResolution = 256;

	public static final String heatmapDataSheetPrefix = "heatmap_";
	public static final String nonHeatmapDataSheetPrefix = "frame_";
	public static final String metaDataSheetName = "oliver_data";

	public static final String averagedMapIndicator = "Averaged Component Rows";

	/**
	 * A frame's value round-trips through an entry's getter and then its setter, so both sides of
	 * an entry must use the same text format.
	 */
	public static enum MetaDataField {
		FullTitles(
				frame -> frame.getTitle(),
				(frame, data) -> frame.setTitle(data)
		),
		Bounds(
				forAllFrames(frame -> {
					Rectangle bounds = frame.getBounds();
					return MessageFormat.format("{0},{1},{2},{3}", 
							Integer.toString(bounds.x),
							Integer.toString(bounds.y),
							Integer.toString(bounds.width),
							Integer.toString(bounds.height)
					);
				}),
				forAllFrames((frame, data) -> {
					// Expects the getter's four comma-separated integers: "10,20,300,200" gives
					// x=10, y=20, width=300, height=200; fewer parts or non-numeric text throws.
					int[] xywh =
							Arrays.stream(data.split(","))
							.mapToInt(Integer::parseInt).toArray();
					frame.setBounds(xywh[0], xywh[1], xywh[2], xywh[3]);
				})
		),
		ColorMaps(
				forHeatmaps(hm -> hm.getColorMapping().toString()),
				forHeatmaps((hm, data) -> hm.setColorMap(HmColorMapping.fromString(data), false))
		),
		Minimized(
				forAllFrames(frame -> String.valueOf(frame.isIcon())),
				forAllFrames((frame, data) ->
					SwingUtilities.invokeLater(() -> {
						// Runs later on the Swing event thread, so the minimising happens after
						// the caller returns; a failure here is printed and never reaches the
						// caller.
						try {
							frame.setIcon(Boolean.parseBoolean(data));
						} catch(Exception e) {
							e.printStackTrace();
						}
					})
				)
		),
		DayBreakColors(
				forHeatmaps(hm -> HmColorMapping.colorToString(hm.dayBreakLineColor)),
				forHeatmaps((hm, data) -> hm.dayBreakLineColor = HmColorMapping.stringToColor(data))
		);

		public final InternalFrameMetaDataGetter getter;
		public final InternalFrameMetaDataSetter setter;

		private MetaDataField(InternalFrameMetaDataGetter getter, InternalFrameMetaDataSetter setter) {
			this.getter = getter;
			this.setter = setter;
		}

	}

	public static interface InternalFrameMetaDataGetter {
		public abstract String getMetaData(HmInternalFrame frame);
	}

	public static interface InternalFrameMetaDataSetter {
		public abstract void setMetaData(HmInternalFrame frame, String metaData) throws Exception;
	}

	public static interface HeatmapMetaDataGetter {
		public abstract String getMetaData(Heatmap heatmap);
	}

	public static interface HeatmapMetaDataSetter {
		public abstract void setMetaData(Heatmap heatmap, String metaData) throws Exception;
	}

	/**
	 * Adapts a heatmap getter to any frame: heatmap editors yield the heatmap's value, and every
	 * other frame yields an empty string.
	 */
	static InternalFrameMetaDataGetter forHeatmaps(HeatmapMetaDataGetter getter) {
		return frame -> {
			if(frame instanceof HeatmapEditorUi) {
				return getter.getMetaData(((HeatmapEditorUi)frame).getHeatmap());
			} else {
				return "";
			}
		};
	}

	/**
	 * Setter counterpart: frames that are not heatmap editors are skipped silently, so any value
	 * stored for them is ignored.
	 */
	static InternalFrameMetaDataSetter forHeatmaps(HeatmapMetaDataSetter setter) {
		return (frame, metaData) -> {
			if(frame instanceof HeatmapEditorUi) {
				setter.setMetaData(((HeatmapEditorUi)frame).getHeatmap(), metaData);
			}
		};
	}

	/**
	 * Returns its argument unchanged; it lets frame-wide entries read in the same style as the
	 * forHeatmaps ones.
	 */
	static InternalFrameMetaDataGetter forAllFrames(InternalFrameMetaDataGetter getter) { return getter; }

	static InternalFrameMetaDataSetter forAllFrames(InternalFrameMetaDataSetter setter) { return setter; }

	/**
	 * Null until applySettings is called; writers can check this with hasSettings.
	 */
	protected ExcelExportSettings settings = null;

	public void applySettings(ExcelExportSettings settings) {
		this.settings = settings;
	}

	public boolean hasSettings() {
		return this.settings != null;
	}

}
