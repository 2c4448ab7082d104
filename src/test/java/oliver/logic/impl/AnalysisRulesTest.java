/*
 * Tests the analysis classes against small hand-built heatmaps whose expected results are worked
 * out in the assertions. The helpers map, refs and ramp build the inputs: time labels are the
 * column indices, every row shares one reference list, and there are two rows holding the values 1
 * to 20. The helpers sorted and row let checks find rows by label whatever order the result rows
 * come in. Each test builds its own maps, so no state carries over between tests.
 */
package oliver.logic.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.Serializable;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.stat.inference.TTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oliver.Fixtures;
import oliver.logic.impl.HeatmapNormalizer.TransformationType;
import oliver.logic.impl.SignificanceAnalysis.Aggrogator;
import oliver.logic.impl.SignificanceAnalysis.PercentileType;
import oliver.map.Heatmap;
import oliver.map.HeatmapRow;
import oliver.util.CyclicalDataUtil;

/**
 * The rules the analysis jobs rest on: the normalisation formulas, t-test grouping, averaging,
 * column-window normalisation, significance thresholds, day submaps, search and references.
 */
class AnalysisRulesTest {

	/**
	 * Takes the column count from the first row, so at least one row is needed, and uses the
	 * column indices 0, 1, 2 and so on as time labels.
	 */
	private static Heatmap map(String template, String[] labels, double[]... values) {
		double[] times = new double[values[0].length];
		for (int i = 0; i < times.length; i++) {
			times[i] = i;
		}
		return new Heatmap(template, labels, times, values);
	}

	@SuppressWarnings("unchecked")
	private static List<Integer>[] refs(int numRows, Integer... rows) {
		// Java cannot create an array of a generic List without an unchecked cast, hence the
		// annotation above. Arrays.fill stores one shared list in every slot, so every row gets
		// the same reference rows. Assigning a slot later replaces only that slot.
		List<Integer>[] result = new List[numRows];
		Arrays.fill(result, Arrays.asList(rows));
		return result;
	}

	/**
	 * Always uses rows 1 and 2 as references and returns only row 0, so each formula check below
	 * reads row 0's three cells.
	 */
	private static double[] normalise(Heatmap hm, TransformationType type, double threshold) throws Exception {
		return new HeatmapNormalizer(hm).buildNormalizedMap(type, refs(hm.getRowCount(), 1, 2), threshold, false).getRow(0).values;
	}

	@Test
	void eachNormalisationFormulaAgainstTheReferenceAverage() throws Exception {
		// references: rows 1 and 2; their finite averages are 15, 4, 2 (the NaN is skipped)
		Heatmap hm = map("name[rep]", new String[] {"m[1]", "r[1]", "r[2]", "n[1]"},
				new double[] {17, 1, 3}, new double[] {10, 4, 2}, new double[] {20, 4, Double.NaN}, new double[] {-1, 8, 2});
		// The expected values show fold change as (cell - ref) / ref. For example, (17 - 15) / 15
		// = 2/15, (1 - 4) / 4 = -0.75 and (3 - 2) / 2 = 0.5.
		assertArrayEquals(new double[] {2 / 15.0, -0.75, 0.5}, normalise(hm, TransformationType.FoldChange, Double.NaN), 1e-12);
		// This is log2 of cell / ref: log2(17/15), log2(1/4) = -2 and log2(3/2).
		assertArrayEquals(new double[] {Math.log(17 / 15.0) / Math.log(2), -2, Math.log(1.5) / Math.log(2)},
				normalise(hm, TransformationType.LogFoldChange, Double.NaN), 1e-12);
		// Percent difference is 100 times the fold change: 200/15, -75 and 50.
		assertArrayEquals(new double[] {200 / 15.0, -75, 50}, normalise(hm, TransformationType.PercentDifference, Double.NaN), 1e-12);
		// The difference is 17 - 15 = 2, 1 - 4 = -3 and 3 - 2 = 1. With the threshold of 4.5 in
		// the next check, column 0 (17 against 15) keeps its 2. Columns 1 (1 against 4) and 2 (3
		// against 2) have both numbers under 4.5 and become 0.
		assertArrayEquals(new double[] {2, -3, 1}, normalise(hm, TransformationType.StraightDifference, Double.NaN), 1e-12);
		// both the cell and the reference average below the threshold give 0
		assertArrayEquals(new double[] {2, 0, 0}, normalise(hm, TransformationType.StraightDifference, 4.5), 1e-12);
		// robust z: median 15, MAD 5 scaled by 1.482; standard score: mean 15, population std 5
		assertEquals(2 / (5 * 1.482), normalise(hm, TransformationType.ZScore, Double.NaN)[0], 1e-12);
		// The references in column 0 are 10 and 20, which give a mean of 15 and a population std
		// of 5, so (17 - 15) / 5 = 0.4.
		assertEquals(0.4, normalise(hm, TransformationType.StandardScore, Double.NaN)[0], 1e-12);

		// Builds the whole map with the same references as normalise, so that row 3 and the title
		// can be checked. Row 3 starts with -1.
		Heatmap fc = new HeatmapNormalizer(hm).buildNormalizedMap(TransformationType.FoldChange, refs(4, 1, 2), Double.NaN, false);
		assertTrue(Double.isNaN(fc.getRow(3).values[0]), "a negative value has no fold change");
		assertEquals("Fold Change - " + hm.getTitle(), fc.getTitle());
	}

	@Test
	void tTestGroupsByTheFieldAndItsSecondaryFields() throws Exception {
		// Rows 4 and 5 (ref[w][1], ref[w][2]) are the references for every row. Their "treat"
		// value is null, so they fall into no group.
		Heatmap hm = map("name[geno][rep]", new String[] {"a[m][1]", "b[m][2]", "c[m][3]", "d[w][1]", "ref[w][1]", "ref[w][2]"},
				new double[] {5, 1}, new double[] {6, 2}, new double[] {8, 3}, new double[] {7, 4}, new double[] {1, 2}, new double[] {2, 3});
		hm.addExtraColumn("treat", new Serializable[] {"t", "t", "t", "t", null, null});
		HeatmapTtester tt = new HeatmapTtester(hm);
		// Grouping by treat and then geno gives t[m] (rows a, b, c) and t[w] (row d only).
		Heatmap p = tt.buildPValueMap(refs(6, 4, 5), "treat", new String[] {"geno"}, HeatmapTtester.TestType.TTest, false);
		// rows without a value in the grouping column are left out
		assertEquals(List.of("t[m]", "t[w]"), sorted(p.getRowLabels(true)));
		// Compares against the Apache Commons Math unequal-variance test of t[m]'s column 0 (5, 6,
		// 8) against the references' column 0 (1, 2).
		assertEquals(new TTest().tTest(new double[] {5, 6, 8}, new double[] {1, 2}), row(p, "t[m]").values[0], 1e-12);
		// Only the part after the source heatmap's title is compared. String.valueOf keeps this
		// working if the title is null.
		assertEquals(" P-Values for each treat, geno", p.getTitle().substring(String.valueOf(hm.getTitle()).length()));
		// a one-row group, and a paired test of 4 against 2 values, fail cell by cell as NaN
		assertTrue(Double.isNaN(row(p, "t[w]").values[0]));
		// With no secondary fields all four "t" rows form one group. A paired test of 4 values
		// against 2 reference values cannot be computed, so the cell is NaN.
		Heatmap paired = tt.buildPValueMap(refs(6, 4, 5), "treat", new String[0], HeatmapTtester.TestType.PairedTTest, false);
		assertTrue(Double.isNaN(paired.getRow(0).values[0]));
		Heatmap equalVar = tt.buildPValueMap(refs(6, 4, 5), "treat", new String[0], HeatmapTtester.TestType.HomoscedasticTTest, false);
		// Column 1 of the single group is 1, 2, 3, 4 and of the references is 2, 3, checked
		// against the equal-variance test.
		assertEquals(new TTest().homoscedasticTTest(new double[] {1, 2, 3, 4}, new double[] {2, 3}), equalVar.getRow(0).values[1], 1e-12);

		List<Integer>[] inconsistent = refs(6, 4, 5);
		// Row 2 now has only reference row 4 while the rest of its "t" group has 4 and 5, so the
		// group's references no longer agree.
		inconsistent[2] = List.of(4);
		Exception e = assertThrows(Exception.class,
				() -> tt.buildPValueMap(inconsistent, "treat", new String[0], HeatmapTtester.TestType.TTest, false));
		assertTrue(e.getMessage().startsWith("Row grouping is not consistent with references."), e.getMessage());
	}

	@Test
	void averagingSkipsNonFiniteCellsAndKeepsAgreeingExtraValues() throws Exception {
		// Column 1 mixes infinity and NaN to show that both kinds of non-finite cell are skipped
		// when averaging.
		Heatmap hm = map("name[geno]", new String[] {"a[m]", "b[m]", "c[w]", "d[w]"},
				new double[] {1, Double.POSITIVE_INFINITY}, new double[] {3, 4}, new double[] {5, Double.NaN}, new double[] {7, Double.NaN});
		hm.addExtraColumn("treat", new Serializable[] {"t", "t", "t", null});
		hm.addExtraColumn("batch", new Serializable[] {"1", "1", "1", "2"});
		// Grouping by "treat" gives "t" (rows a, b, c) and a group labelled "null" for row d. For
		// t, column 0 is (1 + 3 + 5) / 3 = 3. Column 1 is 4, from row b alone, after skipping
		// infinity and NaN.
		Heatmap byTreat = new HeatmapAverager(hm).getAveragedMap("treat");
		assertEquals(List.of("null", "t"), sorted(byTreat.getRowLabels(true)));
		assertArrayEquals(new double[] {3, 4}, row(byTreat, "t").values);
		assertEquals("1", row(byTreat, "t").extraColumnValues.get("batch"), "all three rows agree");
		assertTrue(Double.isNaN(row(byTreat, "null").values[1]), "no finite value");

		// Grouping by the geno label field plus the extra column batch gives m with batch 1 (a,
		// b), w with batch 1 (c) and w with batch 2 (d). The labels read m[1], w[1] and w[2].
		Heatmap byGeno = new HeatmapAverager(hm).buildAveragedMap(HeatmapAverager.PrimaryMatchType.LabelField, "geno", List.of("batch"), false);
		assertEquals(List.of("m[1]", "w[1]", "w[2]"), sorted(byGeno.getRowLabels(true)));
		// Both m rows have treat "t", so it is kept. Row d alone has a null treat, so w[2] keeps
		// null.
		assertEquals("t", row(byGeno, "m[1]").extraColumnValues.get("treat"));
		assertNull(row(byGeno, "w[2]").extraColumnValues.get("treat"));
		assertEquals(hm.getTitle() + " averaged by geno, batch", byGeno.getTitle());
	}

	@Test
	void columnWindowNormalisationUsesTheFiniteMeanOfTheWindow() {
		Heatmap hm = map("name", new String[] {"a", "b"},
				new double[] {2, Double.NaN, 4, 8}, new double[] {Double.NaN, Double.NaN, Double.NaN, 1});
		hm.setTitle("t");
		NormalizeByColumns norm = new NormalizeByColumns(hm);
		// With 4 columns the default window runs from column 2 to column 3.
		assertEquals(2, norm.startCol, "defaults to the middle column");
		assertEquals(3, norm.endCol);
		norm.startCol = 0;
		norm.endCol = 3;
		// The expected values show the end column is not included, so the window is columns 0 to
		// 2. Row a's finite cells there are 2 and 4, whose mean is 3, and every cell of the row is
		// divided by 3, NaN staying NaN. Row b has no finite cell in the window, so even its 1
		// becomes NaN.
		Heatmap result = norm.getNormalizedHeatmap();
		assertArrayEquals(new double[] {2 / 3.0, Double.NaN, 4 / 3.0, 8 / 3.0}, result.getRow(0).values, 1e-12);
		assertTrue(Double.isNaN(result.getRow(1).values[3]));
		assertEquals("t - normalized by columns 0-3", result.getTitle());
	}

	/** two rows 1..10 and 11..20 */
	private static Heatmap ramp(String title) {
		double[][] v = new double[2][10];
		for (int i = 0; i < 20; i++) {
			// Fills row i / 10 and column i % 10. For example, i = 13 puts 14 in row 1, column 3.
			v[i / 10][i % 10] = i + 1;
		}
		Heatmap hm = map("name", new String[] {"low", "high"}, v);
		hm.setTitle(title);
		return hm;
	}

	/**
	 * Values of one row in one map's mark map. The assertions read -1 as a low-tail mark, 1 as a
	 * high-tail mark and 0 as no mark.
	 */
	private static double[] boolRow(SaResult r, int map, int row) {
		return r.allBoolResultMaps.get(map).getRow(row).values;
	}

	@Test
	void percentileThresholdsCutTheTailsOfTheMapOrOfEachColumn() throws Exception {
		// The two maps are identical, so both mark the same cells. That lets the combined checks
		// add both maps' bits in the same places.
		SignificanceAnalysis sa = new SignificanceAnalysis(ramp("A"), ramp("B"));
		// 20 values at 10%: two in each tail; values equal to a threshold do not count
		SaResult r = sa.getAnalysisResult_PercentileThreshold(Aggrogator.Absolute, PercentileType.Entire_Map,
				SaResult.CombinedColorScheme.Distinct_Colors, false, true, 10, 2);
		assertEquals("Significance Analysis, highlighting top and bottom 10.0% of values in each heatmap.", r.title);
		// Row 0's 1 and 2 are the bottom two of the 20 values, and row 1's 19 and 20 are the top
		// two.
		assertArrayEquals(new double[] {-1, -1, 0, 0, 0, 0, 0, 0, 0, 0}, boolRow(r, 0, 0));
		assertArrayEquals(new double[] {0, 0, 0, 0, 0, 0, 0, 0, 1, 1}, boolRow(r, 0, 1));
		// Per column, this is the number of marked cells in map 0: one in columns 0 and 1 (row 0)
		// and one in columns 8 and 9 (row 1).
		assertArrayEquals(new double[] {1, 1, 0, 0, 0, 0, 0, 0, 1, 1}, r.allGravitySeries.get(0));
		// a row counts from the column where it reached two significant points
		assertArrayEquals(new double[] {0, 1, 1, 1, 1, 1, 1, 1, 1, 2}, r.allCumulativeSeries.get(0));
		// each map adds its bit to the combined map: 1 + 2
		assertArrayEquals(new double[] {3, 3, 0, 0, 0, 0, 0, 0, 0, 0}, r.combinedMap.getRow(0).values);
		assertEquals(2.0, r.combinedMap.getRow(0).extraColumnValues.get("Count"));

		SaResult signed = sa.getAnalysisResult_PercentileThreshold(Aggrogator.Signed, PercentileType.Entire_Map,
				SaResult.CombinedColorScheme.Distinct_Colors, false, true, 10, 1);
		// In signed mode with only positive values, the low values 1 and 2 of row 0 are not
		// marked, as only the top tail is highlighted.
		assertArrayEquals(new double[10], boolRow(signed, 0, 0));
		assertTrue(signed.title.contains("highlighting top 10.0%"));
		// positive values only: Smart picks Signed
		SaResult smart = sa.getAnalysisResult_PercentileThreshold(Aggrogator.Smart, PercentileType.Entire_Map,
				SaResult.CombinedColorScheme.Gradient, false, true, 10, 1);
		assertArrayEquals(new double[10], boolRow(smart, 0, 0));
		// per column, two values at 10% leave no tail
		SaResult perColumn = sa.getAnalysisResult_PercentileThreshold(Aggrogator.Absolute, PercentileType.Per_Column,
				SaResult.CombinedColorScheme.Distinct_Colors, false, true, 10, 1);
		// Each column has just two values, too few for a 10% tail, so row 1 has no marks even in
		// its highest columns.
		assertArrayEquals(new double[10], boolRow(perColumn, 0, 1));
		assertTrue(perColumn.title.endsWith("in each column."));
	}

	@Test
	void valueThresholdsWithAnUnboundedSide() throws Exception {
		SignificanceAnalysis sa = new SignificanceAnalysis(ramp("A"));
		// Double.MAX_VALUE as the upper bound leaves that side unbounded, and the title then names
		// only the lower bound.
		SaResult low = sa.getAnalysisResult_ValueThreshold(Aggrogator.Absolute, SaResult.CombinedColorScheme.Distinct_Colors,
				false, true, 2.5, Double.MAX_VALUE, 1);
		assertEquals("Significance Analysis, highlighting values less than 2.5", low.title);
		assertArrayEquals(new double[] {-1, -1, 0, 0, 0, 0, 0, 0, 0, 0}, boolRow(low, 0, 0));
		SaResult both = sa.getAnalysisResult_ValueThreshold(Aggrogator.Absolute, SaResult.CombinedColorScheme.Distinct_Colors,
				false, true, 1.5, 19.5, 1);
		assertEquals("Significance Analysis, highlighting values greater than 19.5 or less than 1.5", both.title);
		// Only 20 is above 19.5, so row 1 is marked in its last column only.
		assertArrayEquals(new double[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 1}, boolRow(both, 0, 1));
	}

	@Test
	void coExpressionCombinesTheMapsByRowLabel() throws Exception {
		Heatmap a = map("name", new String[] {"AT1G01010", "AT1G01020"}, new double[] {9, 9}, new double[] {1, 1});
		// Map b lists the same labels in the opposite order, so rows can only be paired by label,
		// not by position.
		Heatmap b = map("name", new String[] {"AT1G01020", "AT1G01010"}, new double[] {1, 1}, new double[] {9, 9});
		Heatmap shortMap = map("name", new String[] {"AT1G01010"}, new double[] {9, 9});
		Map<String, List<String>> treatments = Map.of("t", List.of("AT1G01010", "AT1G01020"));
		// top half of each map: only AT1G01010 is significant, in both maps, so its combined mask is 1 + 2
		SaCoexpResult r = new SignificanceAnalysis(a, b).getAnalysisResultWithCoExpression(Aggrogator.Signed,
				SignificanceAnalysis.ThresholdType.Percentile_Based, PercentileType.Entire_Map,
				SaResult.CombinedColorScheme.Distinct_Colors, false, 50, treatments, 1);
		assertArrayEquals(new double[] {1, 1}, r.combinedGravitySeriesByTreatment.get("t")[2]);
		// The second map lacks one label. This call passes as long as it throws nothing.
		new SignificanceAnalysis(a, shortMap).getAnalysisResultWithCoExpression(Aggrogator.Signed,
				SignificanceAnalysis.ThresholdType.Percentile_Based, PercentileType.Entire_Map,
				SaResult.CombinedColorScheme.Distinct_Colors, false, 50, treatments, 1);
	}

	@Test
	void resultImageOfMapsWithoutACumulativeSeries() throws Exception {
		SaResult r = new SignificanceAnalysis(ramp("A"), ramp("B")).getAnalysisResult_PercentileThreshold(Aggrogator.Absolute,
				PercentileType.Entire_Map, SaResult.CombinedColorScheme.Distinct_Colors, false, true, 10, 1);
		// Copies the result but keeps the cumulative series of the first map only, to check that
		// export rendering copes with fewer series than maps.
		SaResult partial = new SaResult(r.title, r.allBoolResultMaps, r.allLowHiThresholdsByColumn, r.allGravityColors,
				r.allGravitySeries, r.allCumulativeSeries.subList(0, 1), r.combinedMap, r.combinedGravitySeries,
				r.combinedCumulativeSeries, r.combinedGravityColors, r.combinedColorScheme, false, r.gravityPlotMaxY, true);
		Dimension dim = partial.getDefaultExportDim();
		partial.renderResultsForExport(new BufferedImage(dim.width, dim.height, BufferedImage.TYPE_INT_RGB).createGraphics(),
				dim.width, dim.height);
	}

	@Test
	void daySubmapsStartWhereTheTimeReachesEachNext24Hours() throws Exception {
		Heatmap hm = new Heatmap("name", new String[] {"a"}, new double[] {0, 8, 16, 24, 32, 48},
				new double[][] {{1, 2, 3, 4, 5, 6}});
		hm.setTitle("t");
		// A new day starts at the first time at least 24 hours after the current day's start. Here
		// that gives 0, 8, 16, then 24, 32, then 48.
		Heatmap[] days = new SubmapBuilder(hm).getSubmapsByDay();
		assertEquals(3, days.length);
		// Each day's time labels count from that day's start: 24 and 32 become 0 and 8.
		assertArrayEquals(new double[] {0, 8, 16}, days[0].getTimeLabels());
		assertArrayEquals(new double[] {0, 8}, days[1].getTimeLabels());
		assertArrayEquals(new double[] {4, 5}, days[1].getRow(0).values);
		assertArrayEquals(new double[] {6}, days[2].getRow(0).values);
		assertEquals("t - day 3", days[2].getTitle());

		// starting past 24 hours, and a gap of more than a day
		Heatmap late = new Heatmap("name", new String[] {"a"}, new double[] {24, 32, 48, 100, 110},
				new double[][] {{1, 2, 3, 4, 5}});
		// Here days start at 24, then at 48 (24 + 24), then at 100, the first time at or after 72.
		// No empty day is made for the gap.
		days = new SubmapBuilder(late).getSubmapsByDay();
		assertEquals(3, days.length);
		assertArrayEquals(new double[] {1, 2}, days[0].getRow(0).values);
		assertArrayEquals(new double[] {4, 5}, days[2].getRow(0).values);
	}

	@Test
	void submapOfRowsAddsTheReferenceRowsToItsOwnList() throws Exception {
		Heatmap hm = map("name", new String[] {"a", "b", "c"}, new double[] {1, 1}, new double[] {2, 2}, new double[] {3, 3});
		ReferenceTable rt = new ReferenceTable(hm);
		rt.setReferenceType(ReferenceTable.ReferenceType.FixedSelection);
		// Row c becomes the reference for every row, so a submap of row a also gets c.
		rt.setSelectionRowIndices(List.of(2));
		SubmapBuilder sb = new SubmapBuilder(hm);
		sb.setReferenceTable(rt);
		sb.setIncludeReferencesInSubmaps(true);
		// A mutable copy shows the selection is not extended in place. The next call passes the
		// immutable List.of(0), which would throw if anything were added to it.
		List<Integer> rows = new ArrayList<>(List.of(0));
		assertEquals(List.of("a", "c"), sorted(sb.getSubmapOfRows(rows).getRowLabels(true)));
		assertEquals(List.of(0), rows, "the caller's selection is unchanged");
		assertEquals(List.of("a", "c"), sorted(sb.getSubmapOfRows(List.of(0)).getRowLabels(true)));
	}

	@Test
	void weeklyMapsKeepADayThatStartsTheLastWeek() {
		// Monday 1 and Sunday 7 January 2024: the Sunday starts a second week
		Heatmap hm = map("name", new String[] {"a"}, new double[] {1, 7});
		// The week labels in the expected result are the Sundays the weeks start on. The first
		// date is a Monday and so falls in the week labelled with the day before it.
		hm.addExtraRow("Date", new Serializable[] {new GregorianCalendar(2024, Calendar.JANUARY, 1).getTime(),
				new GregorianCalendar(2024, Calendar.JANUARY, 7).getTime()});
		Heatmap weeks = CyclicalDataUtil.getCyclicalMap(hm, 0, CyclicalDataUtil.Period.Weekly);
		assertArrayEquals(new String[] {"2023/12/31", "2024/01/07"}, weeks.getRowLabels(true));
		// The Sunday begins the second week row, whose first column holds that day's value, 7.
		assertEquals(7, weeks.getRow(1).values[0]);
	}

	@Test
	void searchMatchesEveryPartOfEveryFilledField() {
		Heatmap hm = map("name", new String[] {"Alpha beta", "alpha", "gamma"}, new double[] {1}, new double[] {2}, new double[] {3});
		Search.SearchField label = hmr -> hmr.getLabel(true);
		Search.SearchField none = hmr -> null;
		Search search = new Search(hm, null, label, none);
		Map<Search.SearchField, String> terms = new HashMap<>();
		// Copied into a HashMap so the case flag can be changed later, because Map.of gives an
		// immutable map.
		Map<Search.SearchField, Boolean> caseSensitive = new HashMap<>(Map.of(label, false, none, false));
		terms.put(label, "ALPHA");
		search.doSearch(terms, caseSensitive);
		// Ignoring case, "ALPHA" is found in "Alpha beta" and in "alpha", but not in "gamma".
		assertEquals(List.of(0, 1), search.searchResultIndices);
		terms.put(label, "beta alpha");
		search.doSearch(terms, caseSensitive);
		// Every word of the term must match, and only "Alpha beta" contains both "beta" and
		// "alpha".
		assertEquals(List.of(0), search.searchResultIndices);
		caseSensitive.put(label, true);
		search.doSearch(terms, caseSensitive);
		// With case counted, "alpha" no longer matches "Alpha", so no row is left.
		assertEquals(List.of(), search.searchResultIndices);
		// a field whose rows give no information fails every row once it has a term
		terms.put(label, "a");
		terms.put(none, "x");
		search.doSearch(terms, caseSensitive);
		assertEquals(List.of(), search.searchResultIndices);
	}

	@Test
	void referencesFromTheBuiltInTableACustomLutAndRequiredFields(@TempDir Path dir) throws Exception {
		// SALK_000001's reference is col-0, else SALK_000002 (sample mutant_references.txt)
		Heatmap hm = map("name[rep]", new String[] {"SALK_000001[1]", "SALK_000002[1]", "SALK_000002[2]"},
				new double[] {1}, new double[] {2}, new double[] {3});
		// No row is named col-0, so row 0 gets both SALK_000002 rows, 1 and 2.
		assertEquals(List.of(1, 2), ReferenceTable.getArabidopsisReferenceIndicesByRowIndex(hm)[0]);

		// Row 0's LUT value names row 2's label in lower case. Row 1's key SALK_000002 maps back
		// to SALK_000001, which is row 0.
		File lut = Fixtures.write(dir, "refs.txt", "SALK_000001\tsalk_000002[2]\nSALK_000002\tSALK_000001\n");
		ReferenceTable rt = new ReferenceTable(hm, new CustomLut(lut));
		rt.setReferenceType(ReferenceTable.ReferenceType.CustomLUT);
		List<Integer>[] custom = rt.getReferenceIndices(hm);
		assertEquals(List.of(2), custom[0], "LUT values match a row's label ignoring case");
		assertEquals(List.of(0), custom[1]);

		rt.setReferenceType(ReferenceTable.ReferenceType.FixedSelection);
		// Both rows 1 and 2 are selected, and requiring an equal rep filters them per row.
		rt.setSelectionRowIndices(new ArrayList<>(List.of(1, 2)));
		rt.setOptionalMatchingReqRequired("rep", true);
		List<Integer>[] fixed = rt.getReferenceIndices(hm);
		// Row 0 has rep 1, so of rows 1 and 2 only row 1 (rep 1) stays. Row 2 (rep 2) keeps only
		// itself.
		assertEquals(List.of(1), fixed[0], "only references with the same rep");
		assertEquals(List.of(2), fixed[2]);
	}

	private static List<String> sorted(String[] labels) {
		// Uses the strings' natural order, which is case-sensitive, so "null" sorts before "t" and
		// label checks do not depend on row order.
		List<String> result = new ArrayList<>(Arrays.asList(labels));
		result.sort(null);
		return result;
	}

	/**
	 * Returns the first row whose full label matches, and fails the test when no row does.
	 */
	private static HeatmapRow row(Heatmap hm, String label) {
		for (int r = 0; r < hm.getRowCount(); r++) {
			if (hm.getRow(r).getLabel(true).equals(label)) {
				return hm.getRow(r);
			}
		}
		throw new AssertionError("no row " + label);
	}
}
