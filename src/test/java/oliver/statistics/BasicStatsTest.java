/*
 * Checks BasicStats' summaries, percentiles, correlation, cumulative fractions and NaN-column
 * removal against hand-worked numbers. NaN and infinite entries are mixed in to show which helpers
 * drop them.
 */
package oliver.statistics;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class BasicStatsTest {

	@Test
	void summaryStatisticsSkipNonFiniteValues() {
		// The finite values 1..4 give sum 10, mean 2.5 and population variance
		// (2.25+0.25+0.25+2.25)/4 = 1.25.
		double[] values = {1, 2, Double.NaN, 3, 4, Double.POSITIVE_INFINITY};
		assertEquals(1, BasicStats.getMin(values));
		assertEquals(4, BasicStats.getMax(values));
		assertEquals(2.5, BasicStats.getMean(values));
		assertEquals(10, BasicStats.getSum(values));
		// population variance: divides by n
		assertEquals(1.25, BasicStats.getVariance(values), 1e-12);
		assertEquals(Math.sqrt(1.25), BasicStats.getStd(values), 1e-12);
		// With NaN dropped, four values leave the mean of the middle two, (2+3)/2. An odd count
		// gives the middle value.
		assertEquals(2.5, BasicStats.getMedian(Arrays.asList(4.0, 1.0, Double.NaN, 3.0, 2.0)));
		assertEquals(3.0, BasicStats.getMedian(List.of(5.0, 1.0, 3.0)));
	}

	@Test
	void percentilesUseTheNearestLowerRank() {
		double[][] values = {{0, 1, 2, 3, 4, 5}, {6, 7, 8, 9, 10, Double.NaN}};
		// Over the 11 finite values 0..10, the expected 2 and 5 for 25 and 50 match index
		// floor(p·11/100), and 100 gives the last value.
		assertArrayEquals(new double[] {0, 2, 5, 10}, BasicStats.getPercentiles(values, 0, 25, 50, 100));
		assertEquals(100, BasicStats.getPercentiles(values).length);
	}

	@Test
	void pearsonCorrelationAndCumulative() {
		assertEquals(1, BasicStats.getPearsonCorrelation(new double[] {1, 2, 3}, new double[] {2, 4, 6}), 1e-12);
		assertEquals(-1, BasicStats.getPearsonCorrelation(new double[] {1, 2, 3}, new double[] {3, 2, 1}), 1e-12);
		// Four bins over 0..8 end at 2, 4, 6 and 8, and each holds one of the four values, so the
		// fractions climb by a quarter.
		assertArrayEquals(new double[] {0.25, 0.5, 0.75, 1},
				BasicStats.getCumulative(List.of(1.0, 3.0, 5.0, 7.0), 0, 8, 4), 1e-12);
	}

	@Test
	void cumulativeLeavesOutNegativeInfinity() {
		// as a log of zero gives: counted neither below the bin ceilings nor in the total
		assertArrayEquals(new double[] {0.25, 0.5, 0.75, 1},
				BasicStats.getCumulative(List.of(Double.NEGATIVE_INFINITY, 1.0, 3.0, 5.0, 7.0), 0, 8, 4), 1e-12);
	}

	@Test
	void columnsWithNaNAreRemoved() {
		double[][] result = BasicStats.getWithoutNaNColumns(new double[] {1, Double.NaN, 3}, new double[] {4, 5, 6});
		assertArrayEquals(new double[] {1, 3}, result[0]);
		assertArrayEquals(new double[] {4, 6}, result[1]);
	}
}
