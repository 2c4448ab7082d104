/*
 * Builds the tooltip content for the heatmap editor: a list of TooltipComp for one cell, and an
 * enlarged image of a row selection. Each TooltipComponentDescriptor pairs a ToolTipScheme with a
 * data object whose type the scheme may constrain. addOrRemoveTooltipComponentDescriptor edits the
 * shared tooltipSpecs list, and buildCellTooltipComps walks it in list order, adding zero or more
 * components per descriptor. buildZoomedSelectionTooltipImage draws each selected row's
 * extra-column swatches, its cells and its label, using the parent's extraColumnColorMaps and the
 * shared heatmap.
 */
package oliver.ui.mapeditor;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import oliver.map.HeatmapRow;
import oliver.map.ImageHeatmap;
import oliver.ui.components.TooltipComp;
import oliver.ui.workspace.HmWorkspace;
import oliver.util.CaappImageFetcher;
import oliver.util.GeneIdentifier;

class HmeTooltips extends HmeHelper {
	
	HmeTooltips(HeatmapEditorUi parent, HmWorkspace workspace){
		super(parent, workspace);
	}
	
	
	/**
	 * Matching compares both scheme and data with ==, so a data object that is equal but a
	 * different instance is not found. Adding an existing pair and removing an absent pair both
	 * leave the list unchanged.
	 */
	void
	addOrRemoveTooltipComponentDescriptor(ToolTipScheme tooltipScheme, Object tooltipData, boolean add){
		
		Optional<TooltipComponentDescriptor> existing = tooltipSpecs.stream()
																							.filter(tcd -> tcd.tooltipScheme == tooltipScheme && tcd.tooltipData == tooltipData)
																							.findAny();
		
		if(add){
			if(!existing.isPresent()){
				tooltipSpecs.add(new TooltipComponentDescriptor(tooltipScheme, tooltipData));
			}
		}else if(existing.isPresent()){
			tooltipSpecs.remove(existing.get());
		}
	}
	
	
	/**
	 * The anonymous ArrayList subclass starts the list with one RowBased descriptor keyed on the
	 * row-label header, so cell tooltips show the row label until it is removed. List order is the
	 * order of the tooltip components.
	 */
	final List<TooltipComponentDescriptor> tooltipSpecs = new ArrayList<TooltipComponentDescriptor>(){{add(new TooltipComponentDescriptor(ToolTipScheme.RowBased, GeneIdentifier.Header.RowLabel));}};
	class TooltipComponentDescriptor {
		final ToolTipScheme tooltipScheme;
		final Object tooltipData;
		TooltipComponentDescriptor(ToolTipScheme tooltipScheme, Object tooltipData){
			this.tooltipScheme = tooltipScheme;
			this.tooltipData = tooltipData;
		}
	}
	
	
	/**
	 * dataClass is the type that tooltipData must have, checked in buildCellTooltipComps.
	 * CaappImages and CellImages use the no-argument constructor, so their data is never
	 * type-checked.
	 */
	enum ToolTipScheme{
		
		RowBased(GeneIdentifier.Header.class),
		ColumnBased(String.class),
		CaappImages,
		CellImages,
		CellStrings(String[][].class);
		
		private final Class dataClass;
		ToolTipScheme(){
			this(null);
		}
		
		ToolTipScheme(Class clazz){
			this.dataClass = clazz;
		}
	}
	
	
	boolean usedTempLastTime = false;
	/**
	 * Throws Error for a descriptor whose data has the wrong type or for an unknown scheme. Lookup
	 * failures in ColumnBased and CaappImages become text components instead, so the remaining
	 * descriptors are still processed.
	 */
	List<TooltipComp>
	buildCellTooltipComps(int rowIndex, int colIndex){
		
		List<TooltipComp> resultList = new ArrayList<>();
		
		for(TooltipComponentDescriptor tcd: tooltipSpecs){
			
			final ToolTipScheme tooltipScheme = tcd.tooltipScheme;
			final Object tooltipData = tcd.tooltipData;
			
			// The check calls tooltipData.getClass(), so null data for a typed scheme throws
			// NullPointerException here.
			if(tooltipScheme.dataClass != null && !tooltipScheme.dataClass.isAssignableFrom(tooltipData.getClass())){
				throw new Error(MessageFormat.format("tooltipData does not conform to tooltipScheme.dataClass \"{0}\"", tooltipScheme.dataClass.getName()));
			}
			
			switch(tooltipScheme){
				
				case CellImages:
				
					if(!ImageHeatmap.class.isAssignableFrom(heatmap.getClass())){
						throw new Error("Image tooltips can only be used for ImageHeatmaps");
					}
					// The image is looked up by the row's label (getLabel(true)) and the column,
					// then doubled in each dimension; for example, 50x30 becomes 100x60.
					BufferedImage bi = ((ImageHeatmap) heatmap).getImage(heatmap.getRow(rowIndex).getLabel(true), colIndex);
					Image img = bi.getScaledInstance(bi.getWidth() * 2, bi.getHeight() * 2, BufferedImage.SCALE_FAST);
					
					// getScaledInstance returns a plain Image, so it is painted into a new RGB
					// BufferedImage of the scaled size to get a concrete image for the component.
					BufferedImage result = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_RGB);
					result.getGraphics().drawImage(img, 0, 0, null);
					
					resultList.add(new TooltipComp(result));
					
					break;
					
				case CellStrings:
					// The data is indexed [row][column]. Each bound is checked against rowIndex or
					// colIndex, and a short row array or a null row array throws Error.
					String[][] tooltipDataStrArr = (String[][]) tooltipData;
					if(rowIndex >= tooltipDataStrArr.length){
						throw new Error("tooltipData for cell strings has insufficient number of rows");
					}
					String[] rowStrings = tooltipDataStrArr[rowIndex];
					if(rowStrings == null){
						throw new Error("tooltipData for cell strings has null series for row at index " + rowIndex);
					}else if(colIndex >= rowStrings.length){
						throw new Error(MessageFormat.format("tooltipData for cell strings has insufficient number of columns (checked row at index {0})", rowIndex));
					}
					resultList.add(new TooltipComp(rowStrings[colIndex]));
					break;
					
				case RowBased:
				{
					
					// Pattern.quote is needed because replaceAll treats its first argument as a
					// regex, in which a bare "[]" is invalid. Every literal "[]" is removed from
					// the looked-up text.
					resultList.add(new TooltipComp(
						GeneIdentifier.lookupInfoSingle(
							heatmap.getRow(rowIndex),
							(GeneIdentifier.Header) tooltipData
						).replaceAll(Pattern.quote("[]"), "")
					));
					
					break;
				}
				case ColumnBased:
					
					if(colIndex <= heatmap.numColumns){
						
						Serializable extraRowVal = "Error, see console output";
						
						try{
							// The data's toString() is the key. If the lookup throws, the
							// placeholder text stays and the details go to stderr.
							extraRowVal = heatmap.getExtraRowValue(tooltipData.toString(), colIndex);
						}catch(Exception e){
							System.err.println(MessageFormat.format("Error retrieving extra row value. key = {0}, colIndex = {1}", tooltipData, colIndex));
							e.printStackTrace();
						}
						resultList.add(new TooltipComp(extraRowVal.toString()));
					}
					
					break;
					
				case CaappImages:
					try{
						
						// 1-based day of this column, and how many earlier time points fall on the same day
						final double time = heatmap.getTimeLabels()[colIndex];
						// Time labels are divided by 24 to get a 1-based day. For labels 0, 12,
						// 24, 30 and time 30: day = 30/24 + 1 = 2. The loop skips 0 and 12 (day
						// 1), counts 24 (day 2), then stops at 30, so timeIndexInDay = 1. The
						// count stops at the first label at or past time, so only labels before
						// that one are counted.
						int dayIndex = (int)(time / 24d) + 1;
						int timeIndexInDay = 0;
						
						for(double testTime: heatmap.getTimeLabels()){
							
							if(testTime >= time){
								break;
							}
							
							int testDayIndex = (int)(testTime / 24d) + 1;
							if(testDayIndex == dayIndex){
								timeIndexInDay++;
							}
						}
						
						
						resultList.addAll(CaappImageFetcher.getInstance().getToolTipComps(heatmap, heatmap.getRow(rowIndex), dayIndex, timeIndexInDay));
						
					}catch(Exception e){
						
						// Any failure here, including a column index outside getTimeLabels(),
						// becomes a text tooltip holding the exception message.
						resultList.add(new TooltipComp(e.getMessage()));
					}
					break;
					
				default:
					throw new Error("unrecognized tooltipScheme \"" + tooltipScheme + "\"");
			}
		}
		
		return resultList;
	}
	
	
	/**
	 * Each row is 20 px tall. On the left are 20 px per extra column (a 15 px swatch and a 5 px
	 * gap), then cells filling the rest of rowWidth, then the label after a 10 px margin. With two
	 * extra columns, rowWidth = 240 and labelX = 250; an 80 px label widens the image to 80 + 250
	 * + 10 = 340. An empty selection gives height 0, which BufferedImage rejects with
	 * IllegalArgumentException.
	 */
	BufferedImage buildZoomedSelectionTooltipImage(List<HeatmapRow> selection){
		
		int numExtraCols = parent.extraColumnColorMaps.size();
		
		int rowHeight = 20;
		int singleExtraColumnWidth = 20;
		int rowWidth = 200 + (singleExtraColumnWidth * numExtraCols);
		
		int height = rowHeight * selection.size();
		
		
		int labelMargin = 10;
		int labelX = labelMargin + rowWidth;
		int width = rowWidth;
		
		// A throwaway 10x10 image supplies font metrics, because label widths are needed before
		// the real image can be sized.
		FontMetrics fm = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).getGraphics().getFontMetrics();
		
		for(HeatmapRow hmr: selection){
			width = Math.max(fm.stringWidth(hmr.getLabel(false)) + labelX + labelMargin, width);
		}
		
		BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		
		Graphics gfx = result.getGraphics();
		gfx.setColor(Color.WHITE);
		gfx.fillRect(0, 0, width, height);
		
		// gc is a copy whose translations build up across rows; after each row it shifts down by
		// rowHeight, so every row is drawn at local y = 0.
		Graphics gc = gfx.create();
		
		for(HeatmapRow hmr: selection){
			
			int offsetX = 0;
			
			for(String ecLabel: parent.extraColumnColorMaps.keySet()){
				Serializable ecVal = hmr.extraColumnValues.get(ecLabel);
				Color ecColor = parent.extraColumnColorMaps.get(ecLabel).getColor(ecVal);
				
				gc.setColor(ecColor);
				
				// Each swatch is translated to offsetX and the translation is undone, so swatches
				// follow the keySet iteration order of extraColumnColorMaps.
				gc.translate(offsetX, 0);
				gc.fillRect(0, 0, singleExtraColumnWidth - 5, rowHeight);
				gc.translate(-offsetX, 0);
				
				offsetX += singleExtraColumnWidth;
			}
			
			gc.translate(offsetX, 0);
			// The cells and day breaks share the width left after the swatches, which is always
			// 200 px since offsetX = 20 * numExtraCols.
			heatmap.drawSingleRow(hmr, gc, rowWidth - offsetX, rowHeight);
			heatmap.overlayDayBreaks(gc, rowWidth - offsetX, rowHeight);
			gc.translate(-offsetX, 0);
			
			gc.translate(0, rowHeight);
			gc.setColor(Color.BLACK);
			// This runs after the shift down, so y = -4 puts the label baseline 4 px above the
			// bottom of the row just drawn.
			gc.drawString(hmr.getLabel(false), labelX, -4);
		}
		
		return result;
	}
}
