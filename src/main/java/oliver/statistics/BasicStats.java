/*
 * Static numeric helpers for data held as a double array, an array of rows, or a collection. Most
 * of the aggregates (min, max, mean, sum, median, variance, percentiles, cumulative fractions)
 * count only finite values, so NaN and infinities are skipped. Standard deviation is built from
 * variance, and variance from a mean, which is either passed in or computed first. Variance
 * divides by the count of finite values, not the count minus one. The distance, covariance and
 * sampling helpers use every value as it stands.
 */
package oliver.statistics;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * matrix is arranged as an array of rows
 */
public class BasicStats {
	private static final Logger logger = LoggerFactory.getLogger(BasicStats.class);
	
	/**
	 * Figure out which columns have missing values (containing NaN) and returns a
	 * smaller matrix with those columns removed.  The data matrix vharacterizes a
	 * list of points with d dimensions.
	 * @param data matrix to be filtered
	 * @return matrix
	 */
	public static double[][] getWithoutNaNColumns(double[]... data) {
		// A null input or a single row is returned as given, without being scanned for NaN.
		if (data==null || data.length==1) {
			return data;
		}
		
		if (data[0]==null) {
			throw new Error("found null array at index 0");
		}
		
		final int numRows = data.length;
		final int numCols = data[0].length;
		
		// gather indeces of columns to remove
		final List<Integer> colIndicesWithNaNs = new ArrayList<>();
		
		for(int rowIndex=0; rowIndex<numRows; rowIndex++) {
			
			final double[] rowVals = data[rowIndex];
			
			if (rowVals==null) {
				throw new Error("found null array at index " + rowIndex);
			}
			
			if (rowVals.length != numCols) {
				throw new Error(MessageFormat.format(
						"jagged arrays are not accepted. found row with {0} entries, though the first row had {1}",
						rowVals.length,
						numCols));
			}
			
			// Marks each column in which any row holds NaN, recording each index once; infinities
			// do not count. For example rows {1,NaN,3} and {4,5,NaN} mark columns 1 and 2.
			for(int col=0; col<numCols; col++) {
				if (!colIndicesWithNaNs.contains(col) && Double.isNaN(rowVals[col])) {
					colIndicesWithNaNs.add(col);
				}
			}
		}
		final int countNaNs = colIndicesWithNaNs.size();
		
		if (countNaNs==0) {
			// With no NaN columns the input array itself is returned, not a copy.
			return data;
		}
		
		final int numOutputCols = numCols - countNaNs;
		double[][] result = new double[numRows][numOutputCols];
		int resultColIndex = 0;
		// Kept columns are copied in their original order into consecutive result columns; in the
		// example above the result is {{1},{4}}.
		for(int colIndex=0; colIndex<numCols; colIndex++) {
			if (!colIndicesWithNaNs.contains(colIndex)) {
				for(int rowIndex=0; rowIndex<numRows; rowIndex++) {
					result[rowIndex][resultColIndex] = data[rowIndex][colIndex];
				}
				resultColIndex++;
			}
		}
		return result;
	}
	
	/**
	 * divide the range into n segments and get the cumulative value of each segment
	 * @param allValues
	 * @param minValue
	 * @param maxValue
	 * @param numCumulativeBins
	 * @return cumulative value
	 */
	public static double[] getCumulative(
			List<Double> allValues,
			double minValue,
				double maxValue,
				final int numCumulativeBins) {
		// The bins share upper edges minValue+binWidth*k for k = 1..n; for example min 0, max 10
		// and 5 bins give edges 2, 4, 6, 8 and 10.
		final double binWidth = (maxValue-minValue)/numCumulativeBins;
		// Only finite values count, both here and in getCumulativeBin, so -Infinity (as from a log
		// of zero) is left out and no fraction exceeds 1.
		final int numValues = (int) allValues.stream().filter(value -> Double.isFinite(value)).count();
		
		final double[] result = new double[numCumulativeBins];
		for(int resultIndex=0; resultIndex<numCumulativeBins; resultIndex++) {
			// Each result is the fraction of finite values at or below that edge, so the sequence
			// does not decrease and reaches 1 when maxValue is at least the largest finite value.
			// With no finite values every entry is 0/0, which is NaN.
			result[resultIndex] = getCumulativeBin(minValue+(binWidth*(resultIndex+1)), allValues, numValues);
		}
		
		return result;
	}
	
	private static double getCumulativeBin(
			final double ceil,
			final List<Double> allValues,
			final int numValues) {
		int count = 0;
		for(double value: allValues) {
			if (Double.isFinite(value) && value<=ceil) count++;
		}
		return ((double)count)/numValues;
	}
	
	/**
	 * Returns the squared distance without a square root, over the length of the shorter array;
	 * for example {0,0} and {3,4} give 25.
	 */
	public static double getEuclidianD2(double[] pa, double[] pb) {
		double result = 0;
		for(int i=0; i<pa.length && i<pb.length; i++) {
			result += Math.pow(pa[i]-pb[i], 2);
		}
		return result;
	}
	
	public static double getMin(double[][] allValues) {
		// If no finite value exists, Double.MAX_VALUE is returned unchanged; getMax likewise
		// returns -Double.MAX_VALUE.
		double min = Double.MAX_VALUE;
		for(double[] row: allValues) {
			for(double value: row) {
				if (Double.isFinite(value) && value<min) {
					min = value;
				}
			}
		}
		return min;
	}

	public static double getMax(double[][] allValues) {
		double max = -Double.MAX_VALUE;
		for(double[] row: allValues) {
			for(double value: row) {
				if (Double.isFinite(value) && value>max) {
					max = value;
				}
			}
		}
		return max;
	}
	
	public static double getMean(Collection<Double> allValues) {
		int count = 0;
		double total = 0;
		for(double value: allValues) {
			if (Double.isFinite(value)) {
				count++;
				total += value;
			}
		}
		// With no finite values count is 0 and the result is 0/0, which is NaN; the other getMean
		// and getVariance overloads behave the same way.
		return total/count;
	}
	
	public static double getMin(double... allValues) {
		return getMin(new double[][] {allValues});
	}
	
	public static double getMax(double... allValues) {
		return getMax(new double[][] {allValues});
	}
	
	public static double getMean(double... allValues) {
		return getMean(new double[][] {allValues});
	}
	
	public static double getMean(double[][] allValues) {
		int count = 0;
		double total = 0;
		for(double[] row: allValues) {
			for(double value: row) {
				if (Double.isFinite(value)) {
					count++;
					total += value;
				}
			}
		}
		return total/count;
	}
	
	public static double getSum(double[] allValues) {
		double result = 0;
		for(double value: allValues) {
			if (Double.isFinite(value)) {
				result += value;
			};
		}
		return result;
	}

	public static double getStd(double[] values) {
		return getStd(new double[][] {values});
	}
	
	public static double getStd(double[][] values) {
		return getStd(values, getMean(values));
	}

	public static double getStd(Collection<Double> values, double mean) {
		return Math.sqrt(getVariance(values, mean));
	}
	
	public static double getStd(double[][] values, double mean) {
		return Math.sqrt(getVariance(values, mean));
	}
	
	public static double getStd(double[] values, double mean) {
		return Math.sqrt(getVariance(values, mean));
	}
	
	public static double getMedian(Collection<Double> allVAlues) {
		List<Double> list = new ArrayList<>(allVAlues);
		list.removeIf(d -> !Double.isFinite(d));
		list.sort(Double::compare);
		int len = list.size();
		if (len==0) return Double.NaN;
		// For an even count this averages the two middle values; for example sorted {1,2,3,4}
		// gives (3+2)/2 = 2.5.
		if (len%2==0) {
			return (list.get(len/2) + list.get((len/2)-1))/2d;
		}else {
			return list.get((len-1)/2);
		}
	}

	// sum of squared distances from mean
	public static double getSumOfSquaredDeviations(double[] allValues) {
		double avg = getMean(allValues);
		double result = 0;
		for(double d: allValues) {
			if (Double.isFinite(d)) {
				result += Math.pow((d-avg), 2);
			}
		}
		return result;
	}

	public static double getVariance(Collection<Double> allValues) {
		return getVariance(allValues, getMean(allValues));
	}

	/**
	 * Population variance: squared deviations from the given mean are summed over finite values
	 * and divided by their count; for example {1,3} with mean 2 gives (1+1)/2 = 1.
	 */
	public static double getVariance(Collection<Double> allValues, double mean) {
		int count = 0;
		double total = 0;
		for(double value: allValues) {
			if (Double.isFinite(value)) {
				count++;
				total += Math.pow((value-mean), 2);
			}
		}
		return total/count;
	}
	
	public static double getVariance(double[][] allValues, double mean) {
		int count = 0;
		double total = 0;
		for(double[] row: allValues) {
			for(double value: row) {
				if (Double.isFinite(value)) {
					count++;
					total += Math.pow((value-mean), 2);
				}
			}
		}
		return total/count;
	}
	
	public static double getVariance(double[] allValues, double mean) {
		return BasicStats.getVariance(new double[][] {allValues}, mean);
	}
	
	public static double getVariance(double[] allValues) {
		return BasicStats.getVariance(new double[][] {allValues}, getMean(allValues));
	}

	public static double[] getPercentiles(double[][] values, int...pct) {
		List<Double> list = getList(values);
		
		Collections.sort(list);
		
		double[] result;
		
		// With no percentiles requested, the result holds percentiles 0 through 99, which is 100
		// entries that do not include 100.
		if (pct.length == 0) {
			result = new double[100];
			for(int resultIndex=0; resultIndex<100; resultIndex++) {
				result[resultIndex] = getPercentile(list, resultIndex);
			}
		} else {
			final int numResults = pct.length;
			result = new double[numResults];
			for(int resultIndex=0; resultIndex<numResults; resultIndex++) {
				result[resultIndex] = getPercentile(list, pct[resultIndex]);
			}
		}

		return result;
	}

	private static double getPercentile(List<Double> sortedValues, int pct) {
		if (pct<0 || pct>100) {
			throw new Error("Percentile parameter must fall within the inclusive range [0,100]");
		}
		// The index is (size-1)*pct/100 rounded down by integer division, with no interpolation;
		// for example 11 values and pct 50 give index 5.
		return sortedValues.get((sortedValues.size()-1)*pct/100);
	}

	private static List<Double> getList(double[][] allValues) {
		List<Double> result = new ArrayList<>();
		for(double[] row: allValues) {
			for(double value: row) {
				if (Double.isFinite(value)) {
					result.add(value);
				}
			}
		}
		return result;
	}

	public static List<Double> getSample(double[][] dataset, int sampleSize) {
		if (sampleSize<0) throw new Error("n must be non-negative");
		List<Double> result = new ArrayList<>();
		for(int i=0; i<sampleSize; i++) {
			// Draws with replacement; a row is chosen uniformly first, then a value within it, so
			// values in shorter rows are picked more often than values in longer ones. The values
			// are not filtered, so NaN can be drawn.
			result.add(getRandomValue(dataset));
		}
		return result;
	}
	
	private static double getRandomValue(double[][] dataset) {
		double[] row = dataset[(int) (Math.random() * dataset.length)];
		return row[(int) (Math.random() * row.length)];
	}

	/**
	 * @param row1
	 * @param row2
	 * @return Pearson correlation coefficient between two variables arranged as a pair of Rows of a dataset
	 */
	public static double getPearsonCorrelation(double[] row1, double[] row2) {
		// Means and standard deviations skip non-finite values, but the covariance uses every
		// element, so finite inputs give the usual coefficient.
		double mean1 = getMean(row1);
		double mean2 = getMean(row2);
		double std1 = getStd(row1, mean1);
		double std2 = getStd(row2, mean2);
		double cov = getCovariance(row1, row2, mean1, mean2);
		return cov/(std1*std2);
	}

	private static double getCovariance(double[] v1, double[] v2, double v1Mean, double v2Mean) {
		double sumsq = 0;
		// The loop runs over v1's length and reads v2 at the same index, so v2 must be at least as
		// long as v1; the sum is divided by that length, matching the population variance used for
		// the standard deviations.
		for(int i=0; i<v1.length; i++) {
			sumsq += (v1Mean-v1[i])*(v2Mean-v2[i]);
		}
		return sumsq/(v1.length);
	}
}
