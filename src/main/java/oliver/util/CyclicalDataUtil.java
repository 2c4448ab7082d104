package oliver.util;

import java.io.Serializable;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import oliver.map.Heatmap;

/**
 * Set of utilities for dealing with cyclical data.
 */
public class CyclicalDataUtil {
    
    /**
     * Row label format for each cycle's start date, e.g. "2000/01/02" style.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
    
    /**
     * Length of one cycle in days, which is also the column count. Only Weekly is handled by the
     * cycle helpers; the others throw Error.
     */
    public static enum Period {
        Weekly(7),
        Monthly(31),
        Yearly(365);
        
        public final int numDays;
        Period(int numDays) {
            this.numDays = numDays;
        }
    }
    
    /**
     * @param original The original heatmap
     * @param rowIndex The row from the original heatmap
     * @param period The desired cycle
     */
    public static Heatmap getCyclicalMap(Heatmap original, int rowIndex, Period period) {
        
        if (!original.hasExtraRow("Date"))
            throw new Error("Cyclical maps can only be created for date-based datasets");
        
        // The Date extra row must hold Date values or the cast fails. The first and last entries
        // are taken as the range, so the series is expected in ascending order.
        final Date[] dateSeries = serializableArrToDateArr(original.getExtraRowValues("Date"));
        final double[] valueSeries = original.getRow(rowIndex).values;
        
        final List<Date> cycleStartDates = getCycleStartDates(dateSeries[0], dateSeries[dateSeries.length-1], period);
        final int numRows = cycleStartDates.size();
        
        String[] rowLabels = new String[numRows];
        for (int row=0; row<numRows; row++)
            rowLabels[row] = dateFormat.format(cycleStartDates.get(row));
        
        double[][] resultValues = new double[numRows][];
        for (int row=0; row<numRows; row++)
            resultValues[row] = getSinglePeriodDailyValues(cycleStartDates.get(row), valueSeries, dateSeries, period);
        
        // Columns are day offsets within the cycle, 0 to numDays-1.
        double[] timeLabels = new double[period.numDays];
        for (int day=0; day<period.numDays; day++)
            timeLabels[day] = day;
        
        Heatmap result = new Heatmap(original.getColorMapping(), rowLabels, timeLabels, resultValues);
        result.addExtraRow("Cycle Headers", getCycleHeaders(period));
        
        return result;
    }
    
    /**
     * Get all data for a single period
     * 
     * @param cycleStartDate The first date in the period
     * @param fullDateSeries Contains the date of all values in fullValueSeries
     * 
     * @return The values from fullValueSeries for the given period
     */
    private static double[] getSinglePeriodDailyValues(
        Date cycleStartDate , double[] fullValueSeries, Date[] fullDateSeries, Period period
    ) {
        final int numDays = period.numDays;
        final double[] result = new double[numDays];
        
        final Calendar cal = Calendar.getInstance();
        cal.setTime(cycleStartDate);
        
        // A date with no entry in the series gives NaN for that cell, so gaps stay visible instead
        // of being filled.
        for (int day=0; day<numDays; day++) {
            
            int indexInFullSeries = getDayIndex(cal, fullDateSeries);
            result[day] = indexInFullSeries == -1 ? Double.NaN : fullValueSeries[indexInFullSeries];
            
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        
        return result;
    }
    
    /**
     * @return An index in dateSeries, or -1 if not found
     */
    private static int getDayIndex(Calendar day, Date[] dateSeries) {
        
        // Linear search per day. When dates repeat, the first matching index wins.
        Calendar test = Calendar.getInstance();
        for (int i=0; i<dateSeries.length; i++) {
            test.setTime(dateSeries[i]);
            if (sameDay(day, test))
                return i;
        }
        return -1;
    }
    
    /**
     * Matching year and day-of-year ignores the time of day, so timestamps on the same calendar
     * day match.
     */
    private static final int[] fieldsThatMustMatchForSameDay = {Calendar.DAY_OF_YEAR, Calendar.YEAR};
    private static boolean sameDay(Calendar dayA, Calendar dayB) {
        for (int field : fieldsThatMustMatchForSameDay) {
            int getA = dayA.get(field);
            int getB = dayB.get(field);
            
            if (getA != getB)
                return false;
        }
        
        return true;
    }
    
    /**
     * @return All start dates in order, from the cycle start on or before minDate up to maxDate
     */
    private static List<Date> getCycleStartDates(Date minDate, Date maxDate, Period period) {
        
        List<Date> result = new ArrayList<>();
                        
        Date date = getCycleStartDateBefore(minDate, period);
        Calendar cal = Calendar.getInstance();
        
        // A cycle starting exactly at maxDate still gets a row.
        while (!date.after(maxDate)) {
            result.add(date);
            
            cal.setTime(date);
            switch(period) {
                case Weekly:
                    // Adding a week keeps the weekday, so every start stays a Sunday.
                    cal.add(Calendar.WEEK_OF_YEAR, 1);
                    break;
                default:
                    throw new Error(MessageFormat.format("unsupported period \"{0}\"", period));
            }
            
            date = cal.getTime();
        }
        
        return result;
    }
    
    /**
     * @return The column headers of one period (e.g. for weekly data, the names of the days of the week)
     */
    private static Serializable[] getCycleHeaders(Period period) {
        switch(period) {
            case Weekly:
                return new Serializable[] {
                    "Sunday",
                    "Monday",
                    "Teusday",
                    "Wednesday",
                    "Thursday",
                    "Friday",
                    "Saturday"
                };
            default:
                throw new Error(MessageFormat.format("unsupported period \"{0}\"", period));
        }
    }
    
    /**
     * @return The latest date on or before the given date that starts the period.
     * For weeks, the day returned will be a Sunday
     */
    private static Date getCycleStartDateBefore(Date date, Period period) {
        
        if (period == Period.Weekly) {
            final Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            
            // Steps back one day at a time, at most six steps, and keeps the time of day. For
            // example, a Wednesday goes back three days.
            while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
                cal.add(Calendar.DAY_OF_MONTH, -1);
            }
            
            return cal.getTime();
        }
        else {
            throw new Error(MessageFormat.format("unsupported period \"{0}\"", period));
        }
    }
    
    public static Date[] serializableArrToDateArr(Serializable[] serArr) {
        return Arrays.stream(serArr).map(ser -> (Date)ser).toArray(Date[]::new);
    }
    
}
