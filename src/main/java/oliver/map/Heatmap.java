package oliver.map;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.JLabel;

import oliver.color.ColorMapping;
import oliver.color.HmColorMapping;
import oliver.io.heatmapio.SpreadsheetHeatmapIo;
import oliver.logic.impl.Search;
import oliver.logic.impl.Sorting;
import oliver.logic.impl.SubmapBuilder;
import oliver.map.enums.HmCellRenderStyle;
import oliver.map.enums.HmColumnWidthScheme;
import oliver.map.enums.HmNumberFormat;
import oliver.map.enums.HmRowHeightScheme;
import oliver.map.renderers.LinePlotRowRenderer;
import oliver.map.renderers.RowRenderer;
import oliver.util.NestedSorter;

/**
 * heatmap data structure
 *
 */
public class Heatmap implements Serializable
{
	private static final long serialVersionUID = 46L;
	
	public static final int imageType = BufferedImage.TYPE_INT_RGB;
	@Deprecated
	DecimalFormat numFormat = null;

	private static final float colorLegendFontSize = 14;
	private static final Color backgroundColor = new Color( 255, 255, 255 );
	private static final Color legendTextCol = Color.BLACK;

	public static class DayIndexSpecifier implements Serializable
	{
		// first and last column indices for this day
		public final int first, last, len;

		public DayIndexSpecifier( final int first, final int last )
		{
			this.first = first;
			this.last = last;
			this.len = last - first + 1;
		}

		@Override
		public String toString()
		{
			return first + "-" + last;
		}

		/**
		 * checks whether given time index is within this day's time range
		 *
		 * @param index
		 *
		 * @return
		 */
		public boolean containsIndex( final int index )
		{
			return index >= first && index <= last;
		}
	}
	
	
	private HmColorMapping colorMap;
	private HmCellRenderStyle cellRenderStyle = HmCellRenderStyle.DEFAULT;
	private HmColumnWidthScheme columnWidthScheme = HmColumnWidthScheme.FIXED_WIDTH;
	private HmRowHeightScheme rowHeightScheme = HmRowHeightScheme.DEFAULT;
	
	public int numColumns;
	protected final List<HeatmapRow> rowList;  // each row has a label annotation, values and extra column values
	protected double[] timeLabels;             // time label for each column
	public final double timeLowerBound;        // should be equal to timeLabels.first (unless modified)
	public final double timeUpperBound;        // timeLabels.last plus the average column interval
	protected final double minVal, maxVal;     // value bounds for color mapping (minVal is -maxVal unless given explicitly)

	
	/**
	 * Cached rendering of the map rows; transient, so it is rebuilt after deserialization.
	 */
	public transient BufferedImage preRendereredGridImage = null;
	private boolean drawDayBorders = true;

	/**
	 * heatmap title
	 */
	private String title = "";


	
	
	// ########################
	// ##                      ##
	// ##   Extra Rows        ##
	// ##                      ##
	// ########################
	
	private class ExtraRow implements Serializable
	{
		final Serializable[] values;
		final boolean isDefault;
		RowRenderer renderer = null;
		String lowerBoundLabel = null;
		String upperBoundLabel = null;

		
		ExtraRow( final Serializable[] values )
		{
			this( values, false );
		}

		
		ExtraRow( final Serializable[] values, final boolean isDefault )
		{
			this.values = values;
			this.isDefault = isDefault;

			// Starts with an empty range (min > max), so a row without any non-NaN Double leaves
			// both bound labels null.
			final double[] bounds = new double[] { Double.MAX_VALUE, -Double.MAX_VALUE };
			for ( final Serializable ser : values )
			{	// only Double values are used for bounds calculation
				if ( ser instanceof Double && !Double.isNaN( ( Double ) ser ) )
				{
					bounds[ 0 ] = Math.min( bounds[ 0 ], ( Double ) ser );
					bounds[ 1 ] = Math.max( bounds[ 1 ], ( Double ) ser );
				}
			}

			// Holds only when at least one Double was found; a single value gives equal lower and
			// upper labels.
			if ( bounds[ 0 ] <= bounds[ 1 ] )
			{
				lowerBoundLabel = HmNumberFormat.DEFAULT.format( bounds[ 0 ] );
				upperBoundLabel = HmNumberFormat.DEFAULT.format( bounds[ 1 ] );
			}
		}
	}

	private final Map< String, ExtraRow > extraRows = new HashMap<>();




	// ########################
	// ##                      ##
	// ##   Day Indices       ##
	// ##                      ##
	// ########################
	
	private static final int defaultExtraRowHeight = 50;
	protected List<DayIndexSpecifier> dayIndices = null;
	public transient Color dayBreakLineColor = Color.WHITE;


	
	
	private void initDayIndicesAndDefaultExtraRows()
	{
		initDayIndices();
		initDefaultExtraRows();
	}

	
	/**
	 * adds two default extra rows - Column_Index and time
	 */
	private void initDefaultExtraRows()
	{
		final Serializable[] colIndexSeries = new Serializable[ numColumns ];
		final Serializable[] timeSeries = new Serializable[ numColumns ];

		for ( int colIndex = 0; colIndex < numColumns; colIndex++ )
		{
			colIndexSeries[ colIndex ] = colIndex;
			timeSeries[ colIndex ] = timeLabels[ colIndex ];
		}

		if ( extraRows.containsKey( "Column_Index" ) )
			System.err.println( "Warning unexpected: extra row \"Column_Index\" is already set" );
		else
			extraRows.put( "Column_Index", new ExtraRow( colIndexSeries, true ) );

		if ( extraRows.containsKey( "Time" ) )
			System.err.println( "Warning unexpected: extra row \"Time\" is already set" );
		else
			extraRows.put( "Time", new ExtraRow( timeSeries, true ) );
	}

	
	/**
	 * initialization of day relevant indices (so they are only calculated once)
	 * relies only on timeLabels (therefore they need to be in ascending order)
	 */
	private void initDayIndices()
	{
		dayIndices = new ArrayList<>();

		// time series ending after 1440 are treated as a single day
		if ( timeLabels[ timeLabels.length - 1 ] > 1440 )
		{
			dayIndices.add( new DayIndexSpecifier( 0, timeLabels.length - 1 ) );
			return;
		}

		// Each day spans 24 time units; the first day ends at the next multiple of 24 strictly
		// above timeLabels[0]. Example: timeLabels[0] = 30 gives firstDayIndex 2, so day one ends
		// at the last label <= 48.
		int firstDayIndex = ( int ) ( timeLabels[ 0 ] / 24 ) + 1;

		int firstTimeIndexForDay = 0;

		for ( int dayIndex = firstDayIndex; ; dayIndex++ )
		{
			// Finds the last column whose label is <= the day's end. If no further label has been
			// reached, this returns the previous day's end index again and the loop repeats that
			// specifier; the loop ends only once some day boundary reaches or passes the last
			// label.
			final int lastTimeIndexForDay = indexOf( timeLabels, dayIndex * 24 );
			dayIndices.add( new DayIndexSpecifier( firstTimeIndexForDay, lastTimeIndexForDay ) );

			if ( lastTimeIndexForDay == timeLabels.length - 1 )
				break;
			else
				firstTimeIndexForDay = lastTimeIndexForDay + 1;
		}
	}

	/**
	 * Linear scan that relies on ascending order: it stops at the first label greater than search
	 * and returns the index just before it, or -1 if even the first label is greater.
	 */
	private int indexOf( final double[] ascending, final double search )
	{
		int result = -1;
		for ( int index = 0; index < ascending.length; index++ )
		{
			if ( ascending[ index ] <= search )
			{
				result = index;
			}
			else
				break;
		}
		return result;
	}






	// ####################
	// ##                ##
	// ##   Constructor  ##
	// ##                ##
	// ####################


	/**
	 * copy constructor for Heatmap (including HeatmapRows)
	 * 
	 * @param other the heatmap instance to be copied
	 */
	public Heatmap( final Heatmap other )
	{
		// The value matrix passed here shares the row arrays of other, but the four array
		// constructor deep copies them again, so the copy owns its values. Extra rows, extra
		// columns and render schemes are not carried over.
		this( new HmColorMapping( other.colorMap ), other.getRowLabels( true ), other.timeLabels, other.getValueMatrix() );
		drawDayBorders = other.drawDayBorders;
		title = other.title;
	}


	/**
	 * constructor for AveragedHeatmap which does not explicitly have row labels (but implicitly has many through its component heatmaps) 
	 * 
	 * @param minVal min value (absolute)
	 * @param maxVal max value (absolute)
	 * @param timeLabels
	 * @param colorMap
	 */
	protected Heatmap( final HmColorMapping colorMap, final double[] timeLabels, final double minVal, final double maxVal )
	{
		this.timeLabels = timeLabels;

		this.colorMap = colorMap;
		rowList = new ArrayList<>();
		numColumns = timeLabels.length;

		this.minVal = minVal;
		this.maxVal = maxVal;
		timeLowerBound = timeLabels[ 0 ];
		// The upper bound reaches one average interval past the last label, so the last column
		// gets a width: labels 0, 10, 20 give timeUpperBound 30.
		timeUpperBound = timeLabels[ timeLabels.length - 1 ] + getAverageInterval( timeLabels );
		// Any change to the color mapping drops the cached grid image so the next draw renders it
		// again.
		colorMap.addChangeListener( () -> preRendereredGridImage = null );

		initDayIndicesAndDefaultExtraRows();
	}


	/**
	 * @see #Heatmap(String, String[], double[], double[][])
	 * 
	 * @param rowLabels an array of labels for rows
	 * @param timeLabels the time label for each column
	 * @param vals value matrix [row][column]
	 */
	public Heatmap( final String[] rowLabels, final double[] timeLabels, final double[][] vals )
	{
		this( HeatmapRow.defaultLabelTemplate, rowLabels, timeLabels, vals );
	}

	/**
	 * 
	 * @param rowLabelTemplate
	 * @param rowLabels
	 * @param timeLabels
	 * @param vals
	 */
	public Heatmap( final String rowLabelTemplate, final String[] rowLabels, final double[] timeLabels, final double[][] vals )
	{
		this( Color.BLUE, Color.GREEN, Color.BLACK, Color.ORANGE, Color.RED, rowLabelTemplate, rowLabels, timeLabels, vals );
	}




	public Heatmap( final HmColorMapping colorMap, final String[] rowLabels, final double[] timeLabels, final double[][] vals )
	{
		this( colorMap, HeatmapRow.defaultLabelTemplate, rowLabels, timeLabels, vals );
	}

	public Heatmap( final HmColorMapping colorMap, final String rowLabelTemplate, final String[] rowLabels, final double[] timeLabels, final double[][] vals )
	{
		this.timeLabels = Arrays.copyOf( timeLabels, timeLabels.length );
		final double[][] values = deepCopy( vals );

		final int numRows = rowLabels.length;
		// The column count comes from the first value row, not from timeLabels; an empty matrix
		// throws here through deepCopy.
		numColumns = values[ 0 ].length;

		rowList = new ArrayList<>();
		for ( int rowIndex = 0; rowIndex < numRows; rowIndex++ )
		{
			final HeatmapRow hmr = new HeatmapRow( rowLabels[ rowIndex ], rowLabelTemplate );
			hmr.values = values[ rowIndex ];
			hmr.extraColumnValues = new LinkedHashMap<>();
			rowList.add( hmr );
		}

		// Unlike the color constructors, no outliers are cut here: the largest absolute value,
		// including infinite ones, sets the range. NaN cells never win the comparison.
		maxVal = getMaxAbs( values );
		minVal = -maxVal;
		
		this.colorMap = colorMap;
	
		timeLowerBound = timeLabels[ 0 ];
		timeUpperBound = timeLabels[ timeLabels.length - 1 ] + getAverageInterval( timeLabels );

		colorMap.addChangeListener( () -> preRendereredGridImage = null );
		initDayIndicesAndDefaultExtraRows();
	}

	/**
	 * constructor for a three color heatmap
	 * - ignores the top 2% of finite absolute values as outliers
	 * - sets maxVal (and minVal, which is -maxVal) to the highest remaining absolute value
	 * - note: minVal and maxVal are stored only for easy access by other objects
	 *         actual settings are in colorMap
	 * 
	 * @param lowCol
	 * @param medCol
	 * @param hiCol
	 * @param rowLabelTemplate
	 * @param rowLabels
	 * @param timeLabels
	 * @param vals
	 */
	public Heatmap( final Color lowCol, final Color medCol, final Color hiCol, final String rowLabelTemplate, final String[] rowLabels, final double[] timeLabels, final double[][] vals )
	{
		// deep copy timeLabels array
		this.timeLabels = Arrays.copyOf( timeLabels, timeLabels.length );
		double[][] values = deepCopy( vals );

		final int numRows = rowLabels.length;
		numColumns = values[ 0 ].length;
		rowList = new ArrayList<>();
		for ( int rowIndex = 0; rowIndex < numRows; rowIndex++ )
		{
			final HeatmapRow hmr = new HeatmapRow( rowLabels[ rowIndex ], rowLabelTemplate );
			hmr.values = values[ rowIndex ];
			hmr.extraColumnValues = new LinkedHashMap<>();
			rowList.add( hmr );
		}

		final List<Double> temp = new ArrayList<>();
		for ( final double[] row : values )
			for ( final double value : row )
				if ( Double.isFinite( value ) )
					temp.add( Math.abs( value ) );

		// remove top outlier values
		temp.sort( Double::compare );
		// Drops the top 2% of finite absolute values by index: with 250 values tailLen is 5, so
		// maxVal is the 245th smallest (index 244). Fewer than 50 values give tailLen 0, so the
		// plain maximum is used. With no finite values at all, temp is empty and get(-1) throws.
		int tailLen = temp.size() / 50;
		// Only finite values count here, so NaN and infinite cells never set the color range.
		maxVal = temp.get( temp.size() - tailLen - 1 );
		minVal = -maxVal;

		// A fresh mapping is built, so minVal, 0 and maxVal are the anchor points; the five color
		// constructor adds its midpoints afterwards on this same instance.
		colorMap = new HmColorMapping();
		colorMap.addColor( minVal, lowCol );
		colorMap.addColor( 0.0, medCol );
		colorMap.addColor( maxVal, hiCol );
		colorMap.addChangeListener( () -> preRendereredGridImage = null );

		// Day indices and default extra rows are built before the time bounds are assigned; they
		// read only timeLabels and numColumns, which are already set at this point.
		initDayIndicesAndDefaultExtraRows();

		timeLowerBound = timeLabels[ 0 ];
		timeUpperBound = timeLabels[ timeLabels.length - 1 ] + getAverageInterval( timeLabels );
	}

	/**
	 * heatmap constructor where 5 colors are specified
	 *
	 * - value bounds are determined as in the three color constructor
	 * - lowmedCol and medhiCol are placed halfway between the center and the bounds
	 *
	 * @param lowCol color for minVal
	 * @param lowmedCol color for minVal / 2
	 * @param medCol color for 0
	 * @param medhiCol color for maxVal / 2
	 * @param hiCol color for maxVal
	 * @param rowLabelTemplate
	 * @param rowLabels
	 * @param timeLabels
	 * @param values value matrix [row][column]
	 */
	public Heatmap( final Color lowCol, final Color lowmedCol, final Color medCol, final Color medhiCol, final Color hiCol, final String rowLabelTemplate, final String[] rowLabels, final double[] timeLabels, final double[][] values )
	{
		this( lowCol, medCol, hiCol, rowLabelTemplate, rowLabels, timeLabels, values );
		// Runs after the delegated constructor has set minVal and maxVal; with maxVal 10 the extra
		// colors sit at -5 and 5.
		colorMap.addColor( minVal / 2, lowmedCol );
		colorMap.addColor( maxVal / 2, medhiCol );
	}

	@Override
	public String toString()
	{
		return title;
	}

	
	public void printRowLabels( final PrintStream ps )
	{
		rowList.stream().forEach( row -> ps.println( row.getLabel( true ) ) );
	}

	
	/** 
	 * sets a visible, non-default extra row
	 * @param label
	 * @param ser
	 */
	public void addExtraRow( final String label, final Serializable[] ser )
	{
		addExtraRow( label, ser, false, true );
	}

	/**
	 * sets extra row or overrides already existing one and sets row renderer from defaults (actual renderer is in ExtraRow instance) 
	 * 
	 * @param label extra row label
	 * @param ser series
	 * @param isDefault true = default row
	 * @param isVisible false = row is hidden with renderer == null
	 */
	public void addExtraRow( final String label, final Serializable[] ser, final boolean isDefault, final boolean isVisible )
	{
		// The series must match the number of columns exactly, so that renderers can index it by
		// column.
		if ( ser.length != timeLabels.length )
		{
			throw new Error( "extra row series length does not match time series length" );
		}

		final ExtraRow er = new ExtraRow( Arrays.copyOf( ser, ser.length ), isDefault );
		// The line plot renderer is given copies of the time labels and day indices as they are
		// now; later column removal does not update it.
		er.renderer = isVisible ? new LinePlotRowRenderer( getTimeLabels(), getColumnWidthScheme(), getDayIndices() ) : null;
		extraRows.put( label, er );
	}

	public void setExtraRowRenderer( final String label, final RowRenderer renderer )
	{
		extraRows.get( label ).renderer = renderer;
		queueMapImageUpdate();
	}

	public int countVisibleExtraRows()
	{
		return ( int ) extraRows.values().stream().filter( extraRow -> extraRow.renderer != null ).count();
	}

	public String getBoundsLabelForExtraRow( final String extraRowLabel )
	{
		final ExtraRow er = extraRows.get( extraRowLabel );
		String result = "";
		if ( er.lowerBoundLabel != null )
			result += "Lower Bound: " + er.lowerBoundLabel;

		if ( er.upperBoundLabel != null )
			result += ( result.isEmpty() ? "" : "\n" ) + "Upper Bound: " + er.upperBoundLabel;

		return result;
	}

	public List<String> getVisibleExtraRowLabels()
	{
		return extraRows.entrySet().stream().filter( e -> e.getValue().renderer != null ).map( e -> e.getKey() ).collect( Collectors.toList() );
	}

	public RowRenderer getExtraRowRenderer( final String label )
	{
		return extraRows.get( label ).renderer;
	}

	public ColorMapping getExtraRowColorMap( final String label )
	{
		final RowRenderer rr = extraRows.get( label ).renderer;
		return rr == null ? null : rr.colorMap;
	}

	public List<String> getNonDefaultExtraRowLabels()
	{
		return extraRows.entrySet().stream().filter( e -> !e.getValue().isDefault ).map( e -> e.getKey() ).collect( Collectors.toList() );
	}

	public List<String> getExtraRowLabels()
	{
		return new ArrayList<>( extraRows.keySet() );
	}

	public Serializable getExtraRowValue( final String label, final int colIndex )
	{
		return extraRows.get( label ).values[ colIndex ];
	}

	private static double getAverageInterval( final double[] orderedArr )
	{
		double total = 0;
		int count = 0;
		for ( int index = 0; index + 1 < orderedArr.length; index++ )
		{
			if ( !Double.isNaN( orderedArr[ index ] ) && !Double.isNaN( orderedArr[ index + 1 ] ) )
			{
				total += ( orderedArr[ index + 1 ] - orderedArr[ index ] );
				count++;
			}
		}
		// Intervals are averaged over adjacent pairs where neither value is NaN. Example: labels
		// 0, 10, 30 give (10 + 20) / 2 = 15. With fewer than two usable labels, count is 0 and the
		// result is NaN.
		return total / count;
	}

	public void setTitle( final String title )
	{
		this.title = title;
	}

	@Deprecated
	public void addDayBorders()
	{
		drawDayBorders = true;
	}

	public String getTitle()
	{
		return title;
	}

	public int getRowCount()
	{
		return rowList.size();
	}

	public int getColumnCount()
	{
		return numColumns;
	}

	public double getMinTime()
	{
		return timeLabels[ 0 ];
	}

	public double getMaxTime()
	{
		return timeLabels[ numColumns - 1 ];
	}
	
	public String getRowLabel( final int rowIndex, final boolean includePlaceholders )
	{
		return ( rowIndex >= 0 && rowIndex < rowList.size() ) ? rowList.get( rowIndex ).getLabel( includePlaceholders ) : null;
	}

	public List<DayIndexSpecifier> getDayIndices()
	{
		return new ArrayList<>( dayIndices );
	}

	public double[] getTimeLabels()
	{
		return Arrays.copyOf( timeLabels, timeLabels.length );
	}

	public HeatmapRow getRow( final int rowIndex )
	{
		return rowList.get( rowIndex );
	}

	public void removeRow( final int rowIndex )
	{
		rowList.remove( rowIndex );
		queueMapImageUpdate();
	}

	public void removeRow( final HeatmapRow hmr )
	{
		rowList.remove( hmr );
		queueMapImageUpdate();
	}

	public void removeColumns( final List<Integer> colIndicesToRemove )
	{
		for ( final HeatmapRow hmr : rowList )
		{
			hmr.values = getCopyWithIndicesRemoved( hmr.values, colIndicesToRemove );
		}

		for ( final String key : extraRows.keySet() )
		{
			// Removed columns are taken out of the extra rows too; each row keeps isDefault, but
			// its renderer is reset to null, which hides the row.
			extraRows.put( key, new ExtraRow ( getCopyWithIndicesRemoved( extraRows.get( key ).values, colIndicesToRemove ), extraRows.get( key ).isDefault ) );
		}

		timeLabels = getCopyWithIndicesRemoved( timeLabels, colIndicesToRemove );
		numColumns = timeLabels.length;
		preRendereredGridImage = null;

		// Day indices depend on timeLabels and must be rebuilt after the labels shrink.
		// timeLowerBound and timeUpperBound are final and keep their old values.
		initDayIndices();
	}

	private double[] getCopyWithIndicesRemoved( final double[] original, final List<Integer> indicesToRemove )
	{
		// The result length assumes indicesToRemove holds only distinct, in-range indices;
		// duplicates or out-of-range entries make the array too short or leave trailing zeros.
		final int resultLen = original.length - indicesToRemove.size();
		final double[] result = new double[ resultLen ];
		int resultIndex = 0;
		for ( int originalIndex = 0; originalIndex < original.length; originalIndex++ )
		{
			if ( !indicesToRemove.contains( originalIndex ) )
			{
				result[ resultIndex++ ] = original[ originalIndex ];
			}
		}
		return result;
	}


	private Serializable[] getCopyWithIndicesRemoved( final Serializable[] original, final List<Integer> indicesToRemove )
	{
		final int resultLen = original.length - indicesToRemove.size();
		final Serializable[] result = new Serializable[ resultLen ];
		int resultIndex = 0;
		for ( int originalIndex = 0; originalIndex < original.length; originalIndex++ )
		{
			if ( !indicesToRemove.contains( originalIndex ) )
			{
				result[ resultIndex++ ] = original[ originalIndex ];
			}
		}
		return result;
	}


	public List<String> getRowLabelFieldNames()
	{
		return rowList.get( 0 ).getLabelFieldNames();
	}

	public String getRowLabelTemplate()
	{
		return rowList.get( 0 ).getRowLabelTemplate();
	}


	public void setRowLabels( final String[] rowLabels ) throws Exception
	{
		final int numRows = rowList.size();
		if ( rowLabels.length != numRows )
		{
			throw new Exception( MessageFormat.format( "new row label array has length {0}, but the heatmap has {1} rows", rowLabels.length, numRows ) );
		}

		for ( int rowIndex = 0; rowIndex < numRows; rowIndex++ )
		{
			final HeatmapRow original = rowList.get( rowIndex );
			final HeatmapRow replacement = new HeatmapRow( rowLabels[ rowIndex ], original.getRowLabelTemplate() );
			// The new row shares the value array and extra column map with the old row, so only
			// the label changes.
			replacement.values = original.values;
			replacement.extraColumnValues = original.extraColumnValues;
			rowList.set( rowIndex, replacement );
		}
	}

	public String[] getRowLabels( final boolean includePlaceholders )
	{
		final int numRows = rowList.size();
		final String[] result = new String[ numRows ];
		for ( int rowIndex = 0; rowIndex < numRows; rowIndex++ )
		{
			result[ rowIndex ] = rowList.get( rowIndex ).getLabel( includePlaceholders );
		}
		return result;
	}

	public double[][] getValueMatrix()
	{
		final int numRows = rowList.size();
		final double[][] result = new double[ numRows ][];
		for ( int rowIndex = 0; rowIndex < numRows; rowIndex++ )
		{
			// Returns the live row arrays, not copies, so writes through the result change the
			// heatmap.
			result[ rowIndex ] = rowList.get( rowIndex ).values;
		}
		return result;
	}








	// ####################
	// ##                ##
	// ##   Renderer     ##
	// ##                ##
	// ####################

	
	public void setRenderStyle( final HmCellRenderStyle style )
	{
		cellRenderStyle = style;
		preRendereredGridImage = null;
	}

	
	public HmCellRenderStyle getCellRenderStyle()
	{
		return cellRenderStyle;
	}

	
	public void setColumnWidthScheme( final HmColumnWidthScheme scheme )
	{
		columnWidthScheme = scheme;
		preRendereredGridImage = null;
	}

	
	public HmColumnWidthScheme getColumnWidthScheme()
	{
		return columnWidthScheme;
	}

	
	public void setRowHeightScheme( final HmRowHeightScheme scheme )
	{
		rowHeightScheme = scheme;
		preRendereredGridImage = null;
	}

	
	public HmRowHeightScheme getRowHeightScheme()
	{
		return rowHeightScheme;
	}

	
	public HmColorMapping getColorMapping()
	{
		return colorMap;
	}










	// ########################
	// ##                      ##
	// ##   Column Operations ##
	// ##                      ##
	// ########################

	public List<String> getExtraColumnLabels()
	{
		return new ArrayList<>( rowList.get( 0 ).extraColumnValues.keySet() );
	}

	public void removeExtraColumn( final String label )
	{
		rowList.stream().forEach( row -> row.extraColumnValues.remove( label ) );
	}

	public Serializable[] getExtraRowValues( final String label )
	{
		return extraRows.get( label ).values;
	}

	public boolean isDefaultExtraRow( final String label )
	{
		return extraRows.get( label ).isDefault;
	}

	public boolean hasExtraRow( final String label )
	{
		return extraRows.containsKey( label );
	}

	public Serializable[] getExtraColumnValues( final String label )
	{
		return rowList.stream().map( hmr -> hmr.extraColumnValues.get( label ) ).toArray( len -> new Serializable[ len ] );
	}

	public Set<Serializable> getExtraColumnDomain( final String label )
	{
		return Arrays.stream( getExtraColumnValues( label ) ).collect( Collectors.toSet() );
	}

	public String[] getExtraColumnValuesAsStrings( final String label )
	{
		final int numRows = rowList.size();
		final String[] result = new String[ numRows ];
		for ( int rowIndex = 0; rowIndex < numRows; rowIndex++ )
		{
			result[ rowIndex ] = String.valueOf( rowList.get( rowIndex ).extraColumnValues.get( label ) );
		}
		return result;
	}

	public void addExtraColumn( final String label, final Serializable[] values ) throws Exception
	{
		if ( getExtraColumnLabels().contains( label ) )
		{
			throw new Exception( MessageFormat.format( "heatmap already contains an extra column with label \"{0}\"", label ) );
		}

		final int numRows = rowList.size();
		if ( values.length != numRows )
		{
			throw new Error( MessageFormat.format( "found {0} values, but heatmap has {1} rows", values.length, numRows ) );
		}

		for ( int rowIndex = 0; rowIndex < numRows; rowIndex++ )
		{
			rowList.get( rowIndex ).extraColumnValues.put( label, values[ rowIndex ] );
		}
	}

	protected void queueMapImageUpdate()
	{
		preRendereredGridImage = null;
	}




	// ##########################
	// ##                        ##
	// ##   Row Operations       ##
	// ##                        ##
	// ##########################


	public void repositionBlock( final int blockStart, final int blockSize, final int insertionIndex )
	{
		final List<HeatmapRow> block = new ArrayList<>();
		for ( int rowIndex = 0; rowIndex < blockSize; rowIndex++ )
		{
			// Each remove at blockStart shifts the next row into that slot, so blockSize removals
			// take a contiguous block.
			block.add( rowList.remove( blockStart ) );
		}

		if ( insertionIndex > blockStart )
		{
			// When moving down, the insertion index counts rows before removal; taking off
			// blockSize maps it onto the shortened list. A point inside the block leaves it in place.
			rowList.addAll( Math.max( blockStart, insertionIndex - blockSize ), block );
		}
		else
		{
			rowList.addAll( insertionIndex, block );
		}
	}



	/**
	 * sorts the rows by the average of their values over the whole time range
	 */
	public void sortByAverage()
	{
		try
		{
			sortRows( 0, getMinTime(), getMaxTime(), Sorting.SortingMode.Average );
		}
		catch ( final Exception e )
		{
			e.printStackTrace();
		}
		queueMapImageUpdate();
	}


	public List<Integer> union( final List<Integer>... selections )
	{
		final List<Integer> result = new ArrayList<>();
		for ( final List<Integer> sel : selections )
		{
			assertValidSelection( sel );

			for ( final int index : sel )
			{
				if ( !result.contains( index ) )
				{
					result.add( index );
				}
			}
		}
		return result;
	}


	public List<Integer> intersection( final List<Integer>... selections )
	{
		final List<Integer> result = new ArrayList<>();
		boolean first = true;
		for ( final List<Integer> sel : selections )
		{
			assertValidSelection( sel );

			if ( first )
			{
				for ( final int index : sel )
				{
					result.add( index );
				}
				first = false;
			}
			else
			{
				// Keeps the order of the first selection and drops anything missing from a later
				// one; no selections give an empty list.
				result.removeIf( i -> !sel.contains( i ) );
			}
		}
		return result;
	}


	public List<Integer> invert( final List<Integer> rowSelection )
	{
		final List<Integer> result = new ArrayList<>();
		final int numRows = rowList.size();
		for ( int rowIndex = 0; rowIndex < numRows; rowIndex++ )
		{
			if ( !rowSelection.contains( rowIndex ) )
			{
				result.add( rowIndex );
			}
		}
		return result;
	}


	/**
	 * private method to check whether row indices in heatmap
	 * @param selection
	 */
	private void assertValidSelection( final List<Integer> selection )
	{
		final int numRows = getRowCount();
		for ( final int rowIndex : selection )
			if ( rowIndex < 0 || rowIndex >= numRows )
				throw new Error( MessageFormat.format( "Selection contains out-of-bounds row index {0} (heatmap has {1} rows)", rowIndex, numRows ) );
	}


	public int[] searchRowLabels( final String ... searchTerms )
	{
		final int numRows = rowList.size();
		final List<Integer> result = new ArrayList<>();
		for ( int rowIndex = 0; rowIndex < numRows; rowIndex++ )
		{
			final String rowLabel = rowList.get( rowIndex ).getLabel( false );
			for ( String term : searchTerms )
				if ( rowLabel.contains( term ) )
				{
					result.add( rowIndex );
					break;
				}
		}
		return toPrimitiveArray( result );
	}

	
	public List<Integer> searchRowLabels( final String term )
	{
		final Search.SearchField sf = hmr -> hmr.getLabel( false );

		final Map< Search.SearchField, String > searchTermsByField = new HashMap<>();
		final Map< Search.SearchField, Boolean > caseSensitiveByField = new HashMap<>();

		searchTermsByField.put( sf, term );
		caseSensitiveByField.put( sf, Boolean.FALSE );

		final Search search = new Search( this, null, sf );
		search.doSearch( searchTermsByField, caseSensitiveByField );

		return search.searchResultIndices;
	}

	
	public void sortRowsByExtraColumn( final String label )
	{
		sortRowsByExtraColumn( label, 0, rowList.size() );
	}
	
	public void sortRowsByLabel()
	{
		sortRowsByLabel( 0, rowList.size() );
	}


	public void reverseRowOrder()
	{
		Collections.reverse( rowList );
		queueMapImageUpdate();
	}


	public void replaceInfiniteValues( final double replacement )
	{
		replaceValues( d -> d.isInfinite(), replacement );
	}


	public void replaceValues( final Predicate<Double> condition, final double replacement )
	{
		for ( final HeatmapRow hmr : rowList )
		{
			for ( int colIndex = 0; colIndex < numColumns; colIndex++ )
			{
				if ( condition.test( hmr.values[ colIndex ] ) )
					hmr.values[ colIndex ] = replacement;
			}
		}
		queueMapImageUpdate();
	}

	
	public Heatmap getSubMap( final List<Integer> rowIndices ) throws Exception
	{
		final SubmapBuilder sb = new SubmapBuilder( this );
		sb.setIncludeReferencesInSubmaps( false );
		return sb.getSubmapOfRows( rowIndices );
	}

	
	public void deleteRows( final List<Integer> rowIndicestoDelete )
	{
		for ( final int index : rowIndicestoDelete )
		{
			// Rows are marked null first and removed afterwards, so the given indices keep
			// pointing at the original rows while deletion runs; duplicate indices are harmless.
			rowList.set( index, null );
		}

		rowList.removeIf( hmr -> hmr == null );
		queueMapImageUpdate();
	}

	
	public void saveSpreadsheet( final String outPath ) throws Exception
	{
		SpreadsheetHeatmapIo.getInstance().impl_writeToStream( this, new FileOutputStream( outPath ) );
	}

	
	private int[] toPrimitiveArray( final List<Integer> list )
	{
		final int len = list.size();
		final int[] result = new int[ len ];
		for ( int index = 0; index < len; index++ )
		{
			result[ index ] = list.get( index );
		}
		return result;
	}


	public void reverseRowOrderInSelection( final List<Integer> selectedIndices )
	{
		// Sorts the caller's list in place, then swaps first with last inward, so only the
		// selected positions swap rows.
		selectedIndices.sort( Integer::compare );
		final int len = selectedIndices.size();
		for ( int index = 0; index < len / 2; index++ )
		{
			final int indexA = selectedIndices.get( index );
			final int indexB = selectedIndices.get( len - index - 1 );
			final HeatmapRow temp = rowList.get( indexA );
			rowList.set( indexA, rowList.get( indexB ) );
			rowList.set( indexB, temp );
		}
		queueMapImageUpdate();
	}


	public void setColorMap( final HmColorMapping newColorMap, final boolean rescale )
	{
		preRendereredGridImage = null;
		final HmColorMapping replaced = colorMap;
		colorMap = new HmColorMapping( newColorMap );
		// The listeners of the replaced mapping (this map's cache reset, the editor's repaint) go
		// on hearing of changes to the new one.
		colorMap.addChangeListener( replaced::dispatchUpdate );

		if ( rescale )
			colorMap.rescaleRanges( minVal, maxVal );
	}
	

	public void setRowOrderFromPeer( final Heatmap peer )
	{
		setRowOrder( Arrays.asList( peer.getRowLabels( true ) ), true );
	}
	
	
	public void setRowOrder( final List<String> order, final boolean labelsIncludePlaceholders )
	{
		// Rows whose label is missing from order get index -1 and move ahead of all listed rows;
		// the sort is stable, so they keep their relative order.
		Collections.sort( rowList, ( hmr1, hmr2 ) ->
				order.indexOf( hmr1.getLabel( labelsIncludePlaceholders ) ) -
				order.indexOf( hmr2.getLabel( labelsIncludePlaceholders ) ) );
		queueMapImageUpdate();
	}
	
	public void readOrderFromFile( final File orderFile ) throws Exception
	{
		final List<String> inputLines = new ArrayList<>();
		try ( final BufferedReader br = new BufferedReader( new InputStreamReader( new FileInputStream( orderFile ) ) ) )
		{
			// ready() reports whether input can be read without blocking, not that the end of file
			// has been reached; reading stops as soon as nothing is buffered.
			while ( br.ready() )
			{
				inputLines.add( clean( br.readLine().trim() ) );
			}
		}
		setRowOrder( inputLines, true );
	}

	// code points removed from lines read in readOrderFromFile
	private static final List<Integer> badCharCodes = Collections.unmodifiableList( Arrays.asList( 0, 254, 255 ) );
	
	private String clean( final String text )
	{
		// Filters the code points listed in badCharCodes out of each line before it is compared
		// with row labels.
		return text.codePoints().filter( c -> !badCharCodes.contains( c ) ).collect( StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append ).toString();
	}
	

	/**
	 * gets the values in the selected rows and partially selected columns
	 *
	 * @param rowFrom index of north row (inclusive)
	 * @param rowTo index of south row (exclusive)
	 * @param timeFrom     time where values are taken from (inclusive)
	 * @param timeTo       time where values are taken to (the column of the last time label not after timeTo is excluded)
	 *
	 * @return list of value for selection
	 */
	public List<Double> getValuesInRange( int rowFrom, int rowTo, double timeFrom, double timeTo )
	{
		final List<Double> result = new ArrayList<>();

		// getStartEndIndices returns an inclusive end, but this loop stops before it, so the last
		// column at or before timeTo is left out.
		final int[] colRange = getStartEndIndices( timeFrom, timeTo );
		for ( int rowIndex = rowFrom; rowIndex < rowTo; rowIndex++ )
		{
			double[] vals = rowList.get( rowIndex ).values;
			for ( int colIndex = colRange[ 0 ]; colIndex < colRange[ 1 ]; colIndex++ )
			{
				result.add( vals[ colIndex ] );
			}
		}

		return result;
	}


	/**
	 * Sorts Heatmap rows by the values comprehended in the selected time interval.
	 *
	 * @param masterRowIndex index of selected row, the other rows are compared to
	 * @param selectionStartTime is the start time of the selection
	 * @param selectionEndTime   is the end time of the selection
	 * @param mode       specifies measure used for row sorting
	 *
	 * @throws Exception
	 */
	public void sortRows( final int masterRowIndex, final double selectionStartTime, final double selectionEndTime, final Sorting.SortingMode mode ) throws Exception
	{
		sortRows( masterRowIndex, null, getStartEndIndices( selectionStartTime, selectionEndTime ), mode );
	}


	/**
	 * Sorts Heatmap rows by the values comprehended in the selected time interval.
	 *
	 * @param masterRowIndex index of selected row, the other rows are compared to
	 * @param rowsToEffect specifies the rows to be sorted (or all of them when this is null)
	 * @param selectionStartTime is the start time of the selection
	 * @param selectionEndTime   is the end time of the selection
	 * @param mode       specifies measure used for row sorting
	 *
	 * @throws Exception
	 */
	public void sortRows( final int masterRowIndex, final List<Integer> rowsToEffect, final double selectionStartTime, final double selectionEndTime, final Sorting.SortingMode mode ) throws Exception
	{
		sortRows( masterRowIndex, rowsToEffect, getStartEndIndices( selectionStartTime, selectionEndTime ), mode );
	}


	public void sortRows( final int masterRowIndex, final int[] startEndIndices, final Sorting.SortingMode mode ) throws Exception
	{
		sortRows( masterRowIndex, null, startEndIndices, mode );
	}


	public void sortRows( final int masterRowIndex, final List<Integer> rowIndicesToEffect, final int[] startEndColIndices, final Sorting.SortingMode mode ) throws Exception
	{
		final int startColIndex = startEndColIndices[ 0 ];
		final int endColIndex = startEndColIndices[ 1 ];

		// With no index list, the live rowList is sorted in place; otherwise a copy is sorted and
		// written back to the given positions in their listed order.
		final List<HeatmapRow> rowsToSort = rowIndicesToEffect == null ? rowList : getRowSubList( rowIndicesToEffect );

		// Comparators that measure against a master row first get the master row's selected
		// values, taken from rowList before any sorting.
		if ( Sorting.MasterRowComparator.class.isAssignableFrom( mode.comp.getClass() ) )
			( ( Sorting.MasterRowComparator ) mode.comp ).setMaster( getSelectedValues( rowList.get( masterRowIndex ), startColIndex, endColIndex ) );

		Collections.sort( rowsToSort, ( a, b ) ->
			mode.comp.compare( getSelectedValues( a, startColIndex, endColIndex ), getSelectedValues( b, startColIndex, endColIndex ) ) );

		if ( rowIndicesToEffect != null )
		{
			for ( int rowIndex = 0; rowIndex < rowsToSort.size(); rowIndex++ )
			{
				rowList.set( rowIndicesToEffect.get( rowIndex ), rowsToSort.get( rowIndex ) );
			}
		}

		queueMapImageUpdate();
	}


	private List<HeatmapRow> getRowSubList( final List<Integer> indices )
	{
		final List<HeatmapRow> result = new ArrayList<>();
		for ( int index : indices )
		{
			if ( index < 0 )
				throw new Error( "found index below zero" );

			if ( index >= rowList.size() )
				throw new Error( "found index >= rowList.size()" );

			result.add( rowList.get( index ) );
		}
		return result;
	}


	private double[] getSelectedValues( final HeatmapRow hmr, final int startColIndex, final int endColIndex )
	{
		// Both bounds are inclusive: columns 2 to 4 give three values.
		final double[] result = new double[ 1 + endColIndex - startColIndex ];

		int resultIndex = 0;
		for ( int originalIndex = startColIndex; originalIndex <= endColIndex; originalIndex++ )
		{
			result[ resultIndex ] = hmr.values[ originalIndex ];
			resultIndex++;
		}
		return result;
	}

	private int[] getStartEndIndices( final double startTime, final double endTime )
	{
		int startIndex = -1;
		int endIndex = -1;

		for ( int colIndex = 0; colIndex < numColumns; colIndex++ )
		{
			// The start is the first label at or after startTime; the end is the last label at or
			// before endTime, and the scan stops there. Ranges that fall between two labels or
			// outside the labels throw.
			if ( ( startIndex == -1 ) && ( timeLabels[ colIndex ] >= startTime ) )
				startIndex = colIndex;

			if ( timeLabels[ colIndex ] <= endTime )
				endIndex = colIndex;
			else
				break;
		}

		if ( startIndex == -1 || endIndex == -1 )
			throw new Error( MessageFormat.format( "could not determine column indices for times {0} and {1}", startTime, endTime ) );

		return new int[] { startIndex, endIndex };
	}



	public void sortRowsByLabel( final int startRowIndex, final int endRowIndex )
	{
		Collections.sort( rowList.subList( startRowIndex, endRowIndex ), ( row1, row2 ) ->
		{
			final String ser1 = row1.getLabel( true );
			final String ser2 = row2.getLabel( true );

			// Null labels sort after all others.
			if ( ser1 == null && ser2 == null )
				return 0;
			if ( ser1 == null )
				return 1;
			if ( ser2 == null )
				return -1;

			return ser1.compareTo( ser2 );
		} );
		queueMapImageUpdate();
	}



	public void sortRowsByExtraColumn( final String label, final int startRowIndex, final int endRowIndex )
	{
		Collections.sort( rowList.subList( startRowIndex, endRowIndex ), ( row1, row2 ) ->
		{
			final Serializable ser1 = row1.extraColumnValues.get( label );
			final Serializable ser2 = row2.extraColumnValues.get( label );

			if ( ser1 == null && ser2 == null )
				return 0;
			if ( ser1 == null )
				return 1;
			if ( ser2 == null )
				return -1;

			try
			{
				// Non-Double values make the cast throw, and the comparison falls back to string
				// order; null values always sort last.
				return Double.compare( ( Double ) ser1, ( Double ) ser2 );
			}
			catch ( final Exception e )
			{
				return ser1.toString().compareTo( ser2.toString() );
			}
		} );
		queueMapImageUpdate();
	}





	// #######################################
	// ##                                     ##
	// ##   private methods and sub-classes  ##
	// ##                                     ##
	// #######################################

	private static double[][] deepCopy( final double[][] original )
	{
		final int numRows = original.length;
		// Every row is copied with the first row's length, so longer rows are cut and shorter rows
		// throw an index error.
		final int numCols = original[ 0 ].length;

		final double[][] result = new double[ numRows ][ numCols ];
		for ( int rowIndex = 0; rowIndex < numRows; rowIndex++ )
		{
			for ( int colIndex = 0; colIndex < numCols; colIndex++ )
			{
				result[ rowIndex ][ colIndex ] = original[ rowIndex ][ colIndex ];
			}
		}
		return result;
	}

	private double getMaxAbs( final double[][] values )
	{
		// Starts below every absolute value, so any non-NaN cell replaces it; a matrix of only NaN
		// values returns -Double.MAX_VALUE.
		double result = -Double.MAX_VALUE;
		for ( final double[] row : values )
			for ( final double value : row )
				if ( Math.abs( value ) > result )
					result = Math.abs( value );

		return result;
	}


	/**
	 * note: just counts rows, does not take account of variable row heights
	 * @param rowIndex
	 * @param mapHeight
	 * @return
	 */
	public double getRowPosition( final int rowIndex, final double mapHeight )
	{
		return rowIndex * mapHeight / rowList.size();
	}


	/**
	 *
	 * @param rowIndex
	 * @param mapHeight
	 * @return
	 */
	public double getRowHeight( final int rowIndex, final double mapHeight )
	{
		return mapHeight / rowList.size();
	}

	public double getBlockHeight( final int startIndex, final int blockCount, final int mapHeight )
	{
		return ( double ) blockCount * mapHeight / rowList.size();
	}



	public Dimension getRecommendedImageExportDimension()
	{
		final JLabel jl = new JLabel();
		final FontMetrics fm = jl.getFontMetrics( jl.getFont() );
		// max() on an empty row list has no value, so getAsInt throws when the heatmap has no
		// rows.
		final int rowLegendWidth = rowList.stream().mapToInt( hmr -> fm.stringWidth( hmr.getLabel( false ) ) ).max().getAsInt();
		final int columnLegendHeight = 50;
		final int colorLegendHeight = 40;
		final int gridHeight = getRowCount() * ( fm.getHeight() + 1 );
		final int extraRowsHeight = countVisibleExtraRows() * defaultExtraRowHeight;

		int width = rowLegendWidth * 5;
		int height = extraRowsHeight + gridHeight + columnLegendHeight + colorLegendHeight;

		// dimensions are capped at 65500
		width = Math.min( width, 65500 );
		height = Math.min( height, 65500 );

		return new Dimension( width, height );
	}


	public void drawExportImage( final Graphics gfx, final int width, final int height, final boolean vectorized, final boolean includeColorLegend, final boolean includeRowLabels )
	{
		final int rowLegendWidth = includeRowLabels ? width / 5 : 5;
		// Only 5 pixels are kept above the grid, since drawGridImage draws no time labels there.
		final int columnLegendHeight = 5; // note: drawGridImage currently doesn't draw time labels needed for column legend height
		final int colorLegendHeight = includeColorLegend ? 40 : 5;
		final int gridHeight = height - columnLegendHeight - colorLegendHeight;

		gfx.setColor( backgroundColor );
		gfx.fillRect( 0, 0, width, height );

		if ( includeRowLabels )
		{
			gfx.translate( 0, columnLegendHeight );
			drawRowLegendImage( gfx, rowLegendWidth, gridHeight );
			gfx.translate( 0, -columnLegendHeight );
		}

		if ( includeColorLegend )
		{
			gfx.translate( 0, gridHeight + columnLegendHeight );
			drawColorLegendImage( gfx, width, colorLegendHeight );
			gfx.translate( 0, -gridHeight - columnLegendHeight );
		}

		final int gridWidth = width - rowLegendWidth;

		gfx.translate( rowLegendWidth, columnLegendHeight );
		// The grid is drawn 2 pixels shorter than the space left for it, leaving a small gap above
		// the color legend.
		drawGridImage( gfx, gridWidth, gridHeight - 2, vectorized );
		gfx.translate( -rowLegendWidth, -columnLegendHeight );
	}


	private void drawRowLegendImage( final Graphics gfx, final int width, final int height )
	{
		gfx.setColor( backgroundColor );
		gfx.fillRect( 0, 0, width, height );

		gfx.setColor( legendTextCol );

		final int numRows = rowList.size();
		final int leftMargin = 10;
		final int topMargin = defaultExtraRowHeight * countVisibleExtraRows();
		// Extra rows take space at the top, so label spacing divides only the remaining height
		// among the rows.
		final double spacing = ( double ) ( height - topMargin ) / numRows;

		gfx.setFont( gfx.getFont().deriveFont( ( float ) spacing ) );

		final String biggestLabel = pickStringWithGreatestDrawWidth( getRowLabels( false ), gfx.getFontMetrics() );
		final int sw = gfx.getFontMetrics().stringWidth( biggestLabel );

		if ( sw > width - leftMargin )
		{
			// The font shrinks in proportion so the widest label fits within the legend width
			// minus the left margin.
			gfx.setFont( gfx.getFont().deriveFont( gfx.getFont().getSize() * ( ( float ) ( width - leftMargin ) / sw ) ) );
		}

		int index = 0;
		for ( final HeatmapRow hmr : rowList )
		{
			gfx.drawString( hmr.getLabel( false ), leftMargin, topMargin + ( int ) ( ( index++ * spacing ) + ( spacing / 2 ) ) );
		}
	}

	private String pickStringWithGreatestDrawWidth( final String[] allOptions, final FontMetrics fm )
	{
		int greatestWidth = -1;
		String result = "";

		for ( final String option : allOptions )
		{
			final int width = fm.stringWidth( option );
			if ( width > greatestWidth )
			{
				greatestWidth = width;
				result = option;
			}
		}
		return result;
	}


	public void drawColorLegendImage( final Graphics gfx, final int width, final int height )
	{
		final int marginWidth = width / 10;
		final double[] legendBounds = colorMap.getLegendBounds();
		final double legendMin = legendBounds[ 0 ];
		final double legendMax = legendBounds[ 1 ];

		final int drawWidth = width - ( marginWidth * 2 );

		for ( int xpos = 0; xpos < drawWidth; xpos++ )
		{
			// Each pixel column maps linearly from legendMin to legendMax: with drawWidth 100,
			// xpos 50 takes the midpoint value.
			gfx.setColor( getBoxColor( legendMin + ( ( ( double ) xpos / drawWidth ) * ( legendMax - legendMin ) ) ) );
			gfx.fillRect( xpos + marginWidth, 0, 1, height / 2 );
		}

		gfx.setFont( gfx.getFont().deriveFont( colorLegendFontSize ) );
		gfx.setColor( legendTextCol );

		final String strMin = HmNumberFormat.DEFAULT.format( legendMin );
		gfx.drawString( strMin, marginWidth + 2, ( height / 2 ) + ( int ) colorLegendFontSize + 1 );

		final String strMax = HmNumberFormat.DEFAULT.format( legendMax );
		final int widthStrMax = gfx.getFontMetrics().stringWidth( strMax );
		gfx.drawString( strMax, drawWidth - widthStrMax - 2 + marginWidth, ( height / 2 ) + ( int ) colorLegendFontSize + 1 );
	}


	/**
	 * Draws the row with the given index.
	 *
	 * @param rowIndex rowIndex to be rendered
	 * @param gfx graphic context where heatmap is drawn to
	 * @param width desired width of heatmap representation
	 * @param height desired height of heatmap representation
	 */
	public void drawSingleRow( final int rowIndex, final Graphics gfx, final int width, final int height )
	{
		drawSingleRow( rowList.get( rowIndex ), gfx, width, height );
	}


	/**
	 * Draws the given row with a new row renderer using the heatmap's color mapping and column width scheme
	 *
	 * @param row
	 * @param gfx      graphics instance to draw on
	 * @param width    desired width of the row representation
	 * @param height   desired height of the row representation
	 */
	public void drawSingleRow( final HeatmapRow row, final Graphics gfx, final int width, final int height )
	{
		// A new renderer is made on each call, with the row height set in an initializer block
		// before rendering.
		final RowRenderer renderer = new RowRenderer( timeLabels, colorMap, columnWidthScheme, dayIndices ) {{ setRowHeight( height ); }};
		renderer.renderRow( gfx, row.values, cellRenderStyle, width );
	}


	/**
	 * wrapper method for drawGridImage with graphics instance from new BufferedImage of type imageType
	 * @param width
	 * @param height
	 * @return
	 */
	public BufferedImage getGridImage( final int width, final int height )
	{
		final BufferedImage result = new BufferedImage( width, height, imageType );
		drawGridImage( result.getGraphics(), width, height );
		return result;
	}


	public void drawGridImage( final Graphics gfx, final int width, final int height )
	{
		drawGridImage( gfx, width, height, new RowRenderer( timeLabels, colorMap, columnWidthScheme, dayIndices ) );
	}

	
	public void drawGridImage( final Graphics gfx, final int width, final int height, final boolean oldWay )
	{
		drawGridImage( gfx, width, height, new RowRenderer( timeLabels, colorMap, columnWidthScheme, dayIndices ), defaultExtraRowHeight, oldWay );
	}

	public void drawGridImage( final Graphics gfx, final int width, final int height, final int extraRowHeight )
	{
		drawGridImage( gfx, width, height, new RowRenderer( timeLabels, colorMap, columnWidthScheme, dayIndices ), extraRowHeight );
	}

	
	public void drawGridImage( final Graphics gfx, final int width, final int height, final RowRenderer mapRowRenderer )
	{
		drawGridImage( gfx, width, height, mapRowRenderer, defaultExtraRowHeight );
	}


	/**
	 * @param gfx        graphics instance to draw on
	 * @param width      desired width of the heatmap representation
	 * @param height     desired height of the heatmap representation
	 * @param mapRowRenderer map renderer is used for main heatmap part
	 *        extra rows are rendered with their saved custom renderer (or not drawn)
	 */
	public void drawGridImage( final Graphics gfx, final int width, final int height, final RowRenderer mapRowRenderer, final int extraRowHeight )
	{
		drawGridImage( gfx, width, height, mapRowRenderer, extraRowHeight, false );
	}

	
	private void drawGridImage( final Graphics gfx, final int width, final int height, final RowRenderer mapRowRenderer, final int extraRowHeight, final boolean oldWay )
	{
		gfx.setColor( Color.WHITE );
		gfx.fillRect( 0, 0, width, height );

		double extraRowHeightSum = 0.0; // sum of the heights of the visible extra rows

		// render visible extra rows
		for ( final String extraRowLabel : getVisibleExtraRowLabels() )
		{
			final ExtraRow er = extraRows.get( extraRowLabel );
			final RowRenderer rr = er.renderer;
			// Each extra row is drawn two thirds of the slot high, shifted down by one sixth,
			// which leaves one sixth of space at the top and bottom.
			final int offsetY = extraRowHeight / 6, h = ( int ) extraRowHeightSum;
			rr.setRowHeight( extraRowHeight * 2 / 3 );
			rr.resetRowIndex();

			gfx.translate( 0, offsetY + h );
			rr.renderRow( gfx, extraRows.get( extraRowLabel ).values, cellRenderStyle, width );
			gfx.setColor( Color.BLACK );
			gfx.drawString( extraRowLabel, 0, 1 );
			gfx.translate( 0, -offsetY - h );

			extraRowHeightSum += extraRowHeight;
		}

		// render the map rows below the extra rows
		final int numRows = getRowCount();
		// The cache is always rendered 1000 pixels wide and one pixel per row high (or one per
		// component row in count-based mode), then scaled to the target size by drawImage.
		final int renderWidth = 1000, renderHeight;

		if ( this instanceof AveragedHeatmap && rowHeightScheme == HmRowHeightScheme.COUNT_BASED )
			renderHeight = ( ( AveragedHeatmap ) this ).getTotalComponentRowCount();
		else
			renderHeight = numRows;

		if ( oldWay )
		{
			final double mapRenderHeight = height - extraRowHeightSum;
			mapRowRenderer.setRowHeight( mapRenderHeight / numRows );
			gfx.translate( 0, ( int ) extraRowHeightSum );
			for ( int rowIndex = 0; rowIndex < numRows; rowIndex++ )
			{
				mapRowRenderer.renderRow( gfx, rowList.get( rowIndex ).values, cellRenderStyle, width );
			}
			overlayDayBreaks( gfx, width, ( int ) mapRenderHeight );
		}
		else
		{
			// The cache is reused until a setter or row operation sets it to null; code that
			// changes row values directly must call queueMapImageUpdate.
			if ( preRendereredGridImage == null )
			{
				preRendereredGridImage = new BufferedImage( renderWidth, renderHeight, imageType );
				final Graphics prgi = preRendereredGridImage.getGraphics();

				if ( this instanceof AveragedHeatmap && rowHeightScheme == HmRowHeightScheme.COUNT_BASED )
				{
					for ( int rowIndex = 0; rowIndex < numRows; rowIndex++ )
					{
						final int rowPosition = ( int ) ( ( ( AveragedHeatmap ) this ).getRowPosition( rowIndex, renderHeight ) );
						// One extra pixel overlaps the next row, so rounding down leaves no gaps
						// between rows.
						final int rowHeight = ( int ) ( ( ( AveragedHeatmap ) this ).getRowHeight( rowIndex, renderHeight ) ) + 1;

						prgi.translate( 0, rowPosition );
						drawSingleRow( rowIndex, prgi, renderWidth, rowHeight );
						prgi.translate( 0, -rowPosition );
					}
				}
				else
				{
					mapRowRenderer.setRowHeight( 1.0 );
					for ( int rowIndex = 0; rowIndex < numRows; rowIndex++ )
					{
						final double[] rowValues = rowList.get( rowIndex ).values;
						mapRowRenderer.renderRow( prgi, rowValues, cellRenderStyle, renderWidth );
					}
				}
				overlayDayBreaks( prgi, renderWidth, renderHeight );
			}

			gfx.drawImage( preRendereredGridImage, 0, ( int ) extraRowHeightSum, width, ( int ) ( height - extraRowHeightSum ), null );
			// Day breaks are drawn again at full resolution over the scaled image, because the
			// lines in the cached copy blur or vanish when scaled.
			overlayDayBreaks( gfx, width, height );
		}
	}

	public void overlayDayBreaks( final Graphics gfx, final int width, final int height )
	{
		final int numDays = dayIndices.size();
		// Day breaks are spaced evenly by day count, not by column position, so days with
		// different column counts get the same width.
		final double dayRenderWidth = ( double ) width / numDays;

		gfx.setColor( dayBreakLineColor );
		if ( gfx instanceof Graphics2D )
			( ( Graphics2D ) gfx ).setStroke( new BasicStroke( 1f ) );

		for ( int dayIndex = 1; dayIndex < numDays; dayIndex++ )
		{
			final int xpos = ( int ) ( dayRenderWidth * dayIndex );
			gfx.drawLine( xpos, 0, xpos, height );
		}
	}


	/**
	 * returns x position for given time value
	 * - interpolates between current minTime and maxTime
	 * @see getXPositionForColumnIndex for specific column index as parameter
	 *
	 * @param time time value
	 * @param gridWidth width of parent panel (for interpolation)
	 * @return
	 */
	public int getXPositionForTime( final double time, final int gridWidth )
	{
		return getXPositionForTime( time, getMinTime(), getMaxTime(), gridWidth );
	}


	/**
	 * interpolates the x position of the given time between minTime and maxTime
	 *
	 * @param time time value (position within start and end values is interpolated and result returned in pixels)
	 * @param minTime the start time
	 * @param maxTime the end time
	 * @param gridWidth the width of the grid in pixels
	 * @return
	 */
	private int getXPositionForTime( final double time, final double minTime, final double maxTime, final int gridWidth )
	{
		// Time maps linearly onto pixels; with times 0 to 100 and width 500, time 20 gives x 100.
		// Equal min and max times divide by zero.
		return ( int ) ( gridWidth * ( time - minTime ) / ( maxTime - minTime ) );
	}


	/**
	 * returns interpolated x position for given column position
	 * @see getXPositionForTime for interpolation position in time values
	 *
	 * @param colIndex column index
	 * @param gridWidth width of grid panel (for interpolation)
	 * @return
	 */
	public int getXPositionForColumnIndex( final int colIndex, final int gridWidth )
	{
		// One past the last column maps to the full width so a selection can cover every column.
		if ( colIndex == numColumns ) // used for full width selection render
			return gridWidth;

		return new RowRenderer( timeLabels, null, columnWidthScheme, dayIndices ).getXPositionForColumnIndex( colIndex, gridWidth, cellRenderStyle ); // only used for retrieving x positions...
	}


	/**
	 * returns interpolated time value for given x position of the GridPane
	 *
	 * @param xpos pixel x position
	 * @param gridWidth width of the GridPane
	 *
	 * @return interpolated timeLabel
	 */
	public double getTimeForXPosition( final int xpos, final int gridWidth )
	{
		return getTimeForXPosition( xpos, getMinTime(), getMaxTime(), gridWidth );
	}


	/**
	 * interpolates the time for the given x position between minTime and maxTime
	 *
	 * @param xpos pixel x position
	 * @param minTime the start time
	 * @param maxTime the end time
	 * @param gridWidth this is the width of the GridPane in pixels
	 *
	 * @return timeLabel for given x pos, interpolated between minTime and maxTime based on gridWidth
	 */
	private double getTimeForXPosition( final int xpos, final double minTime, final double maxTime, final int gridWidth )
	{
		return ( ( double ) xpos / gridWidth ) * ( maxTime - minTime ) + minTime;
	}


	/**
	 * returns column index for the given x position within the heatmap grid
	 * - based on timeLabels
	 *
	 * @param xpos given x position
	 * @param gridWidth width of associated grid panel
	 *
	 * @return column index
	 */
	public int getColumnIndexForXPosition( final int xpos, final int gridWidth )
	{
		return new RowRenderer( timeLabels, null, columnWidthScheme, dayIndices ).getColumnIndexForXPosition( xpos, gridWidth, cellRenderStyle );
	}


	public int getRowIndex( final HeatmapRow hmr )
	{
		return rowList.indexOf( hmr );
	}


	/**
	 * returns row index for given y position within a heatmap
	 * - useful when just a single pixel within map under cursor is known
	 *
	 * @param ypos y position of selected pixel
	 * @param gridHeight height of the parent grid panel
	 *
	 * @return row index for given target y position
	 */
	public int getRowIndexForYPosition( final int ypos, final int gridHeight )
	{
		// Integer math: 10 rows, height 200, y 45 gives row 2. This assumes equal row heights.
		return rowList.size() * ypos / gridHeight;
	}


	/**
	 * Private method to get color for heatmap representation (based on color mapping and value)
	 *
	 * @param value The value to get a color for.
	 *
	 * @return
	 */
	private Color getBoxColor( final double value )
	{
		return colorMap.getColorForRawValue( value );
	}


	/**
	 * no longer supported
	 *
	 * @param numClustersPerIteration number of clusters for a single iteration
	 * @param iterationRanges ranges for each given block
	 *
	 * @return always null
	 */
	@Deprecated
	public NestedSorter.DivisionOverlay sortRowsByNestedClustering( final int numClustersPerIteration, final List<int[]> iterationRanges )
	{
		return null;
	}


	@Deprecated
	public void sortRowsByPearsonCorrelation()
	{
		throw new UnsupportedOperationException( "not supported" );
	}

}
