package oliver.statistics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The reports of the two-set tests that need no histogram dialog. */
class TwoSetTestRulesTest {

	/**
	 * Runs the same steps as the dialog, in the same order: data, then bounds, then the test.
	 */
	private static KsTest ks(List<Double> first, List<Double> second) {
		KsTest ks = new KsTest();
		ks.setData(first, second);
		// what the Update button runs
		ks.updateMasterListAndBounds();
		ks.doTest();
		return ks;
	}

	@Test
	void ksPIsTheTwoSidedProbabilityOfADistanceAtLeastAsLarge() {
		// 6 against 6 values fully apart: 2 of the C(12,6) orderings are as extreme
		KsTest apart = ks(List.of(1d, 2d, 3d, 4d, 5d, 6d), List.of(10d, 20d, 30d, 40d, 50d, 60d));
		// Only one set lying wholly below the other, either way round, is as extreme, which gives
		// 2 / 924.
		assertEquals(2.0 / 924, apart.pval, 1e-12);
		assertEquals("p = " + apart.pval, apart.getReport());
		// Identical sets give p = 1.
		assertEquals(1, ks(List.of(1d, 2d, 3d), List.of(1d, 2d, 3d)).pval, 1e-12);
		// A set of a single value yields NaN, and the report prints it as it is.
		assertEquals("p = NaN", ks(List.of(1d), List.of(1d, 2d)).getReport());
	}

	@Test
	void compareCumulativesReportsTheLargestGapAndTheAreaBetween() {
		CompareCumulatives cc = new CompareCumulatives();
		cc.setData(List.of(0d, 0d), List.of(10d, 10d));
		// the curves are 1 apart in 99 of the 100 bins of 0..10
		assertEquals("KSTest Statistic = 1, area = 0.99\n"
				+ "pool not initialized, click button above display to generate ranking information", cc.getReport());
		assertTrue(cc.getNote().contains("still in development"));
		// negative infinity, as a log of zero gives, changes neither the range nor the curves
		cc.setData(List.of(Double.NEGATIVE_INFINITY, 0d, 0d), List.of(10d, 10d));
		assertEquals("KSTest Statistic = 1, area = 0.99\n"
				+ "pool not initialized, click button above display to generate ranking information", cc.getReport());
	}

	@Test
	void compareNormalsFitsMeanAndPopulationStdWithoutNaN() {
		CompareNormals cn = new CompareNormals();
		// {1, 3} without the NaN has mean 2 and std 1. {10, 10, 10, 14} has mean 11; its squared
		// deviations 1 + 1 + 1 + 9 = 12, 12 / 4 = 3, so std is sqrt 3 = 1.732.
		cn.setData(new double[][] {{1, 3}, {Double.NaN}}, new double[][] {{10, 10, 10, 14}});
		assertEquals("firstDist:\tmean:\t2, std:\t1\nsecondDist:\tmean:\t11, std:\t1.732", cn.getReport());
		// With no data set, the report is Missing Data.
		assertEquals("Missing Data", new CompareNormals().getReport());
	}

	@Test
	void compareNormalsDrawsTheNormalDensity() {
		CompareNormals cn = new CompareNormals();
		cn.setData(List.of(-1d, 1d), List.of(-1d, 1d)); // mean 0, std 1
		BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		cn.draw(image.createGraphics(), 200, 200);
		// at the mean, column 100 of -1..1, the curve stands 1/sqrt(2 pi) of the height high
		int top = 0;
		// Scans down column 100, past the light gray background, to the first pixel of the curve.
		while (image.getRGB(100, top) == Color.LIGHT_GRAY.getRGB()) {
			top++;
		}
		// 200 / sqrt(2 pi) is about 79.8, cut to 79, so the top is row 121.
		assertEquals(200 - (int) (200 / Math.sqrt(2 * Math.PI)), top);
	}
}
