package oliver.statistics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The reports of the two-set tests that need no histogram dialog (T2-T4). */
class TwoSetTestRulesTest {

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
		assertEquals(2.0 / 924, apart.pval, 1e-12);
		assertEquals("p = " + apart.pval, apart.getReport());
		assertEquals(1, ks(List.of(1d, 2d, 3d), List.of(1d, 2d, 3d)).pval, 1e-12);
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
	}

	@Test
	void compareNormalsFitsMeanAndPopulationStdWithoutNaN() {
		CompareNormals cn = new CompareNormals();
		cn.setData(new double[][] {{1, 3}, {Double.NaN}}, new double[][] {{10, 10, 10, 14}});
		assertEquals("firstDist:\tmean:\t2, std:\t1\nsecondDist:\tmean:\t11, std:\t1.732", cn.getReport());
		assertEquals("Missing Data", new CompareNormals().getReport());
	}
}
