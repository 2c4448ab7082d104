/*
 * Builds a GIF animation of the workspace: for each frame it moves the selection block of a
 * heatmap editor and captures the whole workspace as an ARGB image. CfgParam lists the integer
 * settings with their defaults and labels. buildAnimation reads these settings from the given map,
 * so every setting it uses must have an entry, or unboxing fails.
 */
package oliver.logic.impl;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Map;

import javax.imageio.stream.FileImageOutputStream;

import oliver.io.GifSequenceWriter;
import oliver.logic.Logic;
import oliver.ui.mapeditor.HeatmapEditorUi;
import oliver.ui.workspace.HmWorkspace;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkspaceAnimationBuilder extends Logic {
	
	private static final Logger logger = LoggerFactory.getLogger(WorkspaceAnimationBuilder.class);
	
	public enum CfgParam {
		numFrames(10, "Number of Frames"),
		timeBetweenFramesMs(100, "Time (ms) Between Frames"),
		selectionSpeed(1, "Selection Movement Per Frame"),
		selectionStart(0, "Selection Start Index"),
		selectionSize(10, "Selection Size");
		
		public final int defaultVal;
		public final String label;
		
		CfgParam(int defaultVal, String label) {
			this.defaultVal = defaultVal;
			this.label = label;
		}
	}
	
	public static enum OutputFormat {
		Gif;
	}
	
	/**
	 * Shared by the capture and the GIF writer, so both use the same pixel format.
	 */
	private static final int imageType = BufferedImage.TYPE_INT_ARGB;
	
	private final HmWorkspace workspaceParent;
	
	public WorkspaceAnimationBuilder(HmWorkspace workspaceParent) {
		this.workspaceParent = workspaceParent;
	}
	
	/**
	 * The selection moves selectionSpeed rows per frame from selectionStart, e.g. start 4 and
	 * speed 2 put frame 3 at row 10.
	 */
	public void buildAnimation(File outputFile, Map<CfgParam, Integer> config, HeatmapEditorUi selectionMap) throws Exception {
		
		int numFrames = config.get(CfgParam.numFrames);
		int selectionStart = config.get(CfgParam.selectionStart);
		int selectionSpeed = config.get(CfgParam.selectionSpeed);
		int selectionSize = config.get(CfgParam.selectionSize);
		
		OutputFormat outputFormat = OutputFormat.Gif;
		
		switch(outputFormat) {
		
		case Gif:
			
			// check that the output path is writable before building frames
			try {
				// Opening and closing the stream once makes a bad path fail before any frame is
				// drawn, and the error carries only a path message.
				FileImageOutputStream fios = new FileImageOutputStream(outputFile);
				fios.close();
			} catch (Exception e) {
				throw new Exception(MessageFormat.format("invalid output path \"{0}\"", outputFile));
			}
			
			
			// The writer is closed before the stream it writes to, since try-with-resources closes
			// in reverse order.
			try (FileImageOutputStream fios = new FileImageOutputStream(outputFile);
					GifSequenceWriter gifWriter = getGifWriter(fios, config)) {
				
				for (int frameIndex = 0 ; frameIndex < numFrames ; frameIndex++) {
					
					logger.info("building animation frame " + frameIndex);
					
					// The editor keeps the last position afterwards: 10 frames from start 0 at
					// speed 1 leave the block at index 9.
					selectionMap.setSelectionBlockIndexAndSize(selectionStart + frameIndex * selectionSpeed, selectionSize);

					//write to GIF
					gifWriter.writeToSequence(workspaceParent.captureWorkspaceImage(imageType));
				}
			}
			break;
			
		default:
			throw new Exception(MessageFormat.format("unsupported output format \"{0}\"", outputFormat));
		}
		
	}
	
	private GifSequenceWriter getGifWriter(FileImageOutputStream fios, Map<CfgParam, Integer> config) throws IOException {
		
		int timeBetweenFramesMs = config.get(CfgParam.timeBetweenFramesMs);
		
		// The frame delay comes from timeBetweenFramesMs, which must be present in config.
		return new GifSequenceWriter(fios, imageType, timeBetweenFramesMs, true);
	}
	
}
