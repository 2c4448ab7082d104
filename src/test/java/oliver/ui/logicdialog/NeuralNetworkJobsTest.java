/*
 * Runs the neural-network menu jobs as a user would, on a small heatmap whose label column is an
 * exact linear function of two input columns. open() loads the file into a fresh workspace and
 * editor. train() walks the settings dialog with scripted answers and returns the one result
 * window. The tests then read its tabs, series, archive and extracted files, or add a prediction
 * column. open() must run before train(), since train() clicks the editor's menu and looks up
 * frames in the workspace open() built.
 */
package oliver.ui.logicdialog;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JTabbedPane;

import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import org.math.plot.Plot2DPanel;

import oliver.DialogAnswerer;
import oliver.Fixtures;
import oliver.io.heatmapio.HeatmapIo;
import oliver.logic.impl.NeuralNetworkSettings;
import oliver.logic.impl.NeuralNetworkSettings.NetworkParam;
import oliver.map.Heatmap;
import oliver.neuralnetwork.TrainedNetworkFromArchive;
import oliver.ui.HmInternalFrame;
import oliver.ui.mapeditor.HeatmapEditorUi;
import oliver.ui.workspace.HmWorkspace;

class NeuralNetworkJobsTest {

	/**
	 * JUnit's per-test temporary directory; the data file, the key file and the exported archive
	 * are all written here.
	 */
	@TempDir
	Path dir;
	private HmWorkspace ws;
	private Heatmap hm;
	private HeatmapEditorUi editor;
	/** the dialogs the last train() answered */
	private List<String> seen;

	/** 20 rows with the numeric extra columns level = x1 + 2 x2, x1 and x2 */
	private void open() throws Exception {
		// -1 matches no row index, so no x1 is NaN.
		open(-1);
	}

	/** as open(), with x1 NaN in the rows nanRows (ascending) */
	private void open(int... nanRows) throws Exception {
		// The columns headed 1 and 2 hold 1 and 2 in every row; level, x1 and x2 follow as extra
		// columns.
		StringBuilder text = new StringBuilder("name\t1\t2\tlevel\tx1\tx2");
		for (int i = 0; i < 20; i++) {
			// binarySearch needs nanRows ascending. x1 cycles 0..4 and x2 steps 0..3 every five
			// rows, so row 7 has x1 = 2, x2 = 1 and level 4.
			double x1 = Arrays.binarySearch(nanRows, i) >= 0 ? Double.NaN : i % 5, x2 = i / 5;
			text.append("\nr").append(i).append("\t1\t2\t").append(x1 + 2 * x2).append('\t').append(x1).append('\t').append(x2);
		}
		hm = HeatmapIo.loadFromFile(Fixtures.write(dir, "nn.txt", text.toString()));
		ws = new HmWorkspace();
		editor = Fixtures.display(ws, hm);
	}

	/** trains as a user does, with the defaults, and returns the result window */
	private TrainedNeuralNetworkDialogUi train() throws Exception {
		// A change that does nothing keeps the settings dialog's defaults.
		return train(settings -> { });
	}

	/** as train(), with the settings changed by the given step first */
	private TrainedNeuralNetworkDialogUi train(Consumer<NeuralNetworkSettings> change) throws Exception {
		// The Browse button receives this file through the scripted file chooser; the test never
		// reads its content.
		File key = Fixtures.write(dir, "key.pem", "any");
		// The answers are used in order, Yes and then OK, for the dialogs training raises; seen()
		// records the text of each dialog answered.
		try (DialogAnswerer a = DialogAnswerer.answering("Yes", "OK").choosingFiles(key)) {
			Fixtures.click(editor.getJMenuBar(), "Tools", "Neural Network", "Train New Neural Network...");
			NeuralNetworkSettingsDialogUi settings = (NeuralNetworkSettingsDialogUi) only(NeuralNetworkSettingsDialogUi.class);
			// The change runs on the settings logic before Browse and training, so altered
			// parameters apply to this run.
			change.accept(settings.logic);
			button(settings, "Browse\u2026").doClick();
			button(settings, "Train Neural Network").doClick();
			// Kept so tests can check the dialog texts after train() returns, such as the
			// exclusion notice.
			seen = a.seen();
		}
		return (TrainedNeuralNetworkDialogUi) only(TrainedNeuralNetworkDialogUi.class);
	}

	private HmInternalFrame only(Class<? extends HmInternalFrame> type) {
		List<HmInternalFrame> frames = ws.getOpenInternalFrames(type);
		// Exactly one frame of the type must be open, so a leftover or missing dialog fails here
		// with the type's name.
		assertEquals(1, frames.size(), type.getSimpleName());
		return frames.get(0);
	}

	private static AbstractButton button(Container c, String text) {
		for (Component child : c.getComponents()) {
			// A prefix match also finds labels with a suffix, such as the heatmap name after
			// Predict labels. The search is depth-first and yields null when no button matches.
			if (child instanceof AbstractButton && ((AbstractButton) child).getText().startsWith(text)) {
				return (AbstractButton) child;
			}
			AbstractButton b = child instanceof Container ? button((Container) child, text) : null;
			if (b != null) {
				return b;
			}
		}
		return null;
	}

	private static List<String> tabs(Container c) {
		// The first child of the content pane must be the tab pane.
		JTabbedPane jtp = (JTabbedPane) c.getComponent(0);
		List<String> result = new ArrayList<>();
		for (int i = 0; i < jtp.getTabCount(); i++) {
			// Series tabs whose component is not a plot are skipped, so the titles kept are those
			// of plotted series and of every non-series tab.
			if (!(jtp.getComponentAt(i) instanceof Plot2DPanel) && jtp.getTitleAt(i).startsWith("(series)")) {
				continue;
			}
			result.add(jtp.getTitleAt(i));
		}
		return result;
	}

	@Test
	void trainingShowsLossAndRSquaredPlots() throws Exception {
		open();
		TrainedNeuralNetworkDialogUi result = train();
		assertEquals("Trained Neural Network Results", result.getTitle());
		assertEquals(3, seen.size(), seen.toString()); // warning, rejection report, key file
		List<String> tabs = tabs(result.getContentPane());
		assertTrue(tabs.containsAll(List.of("Inputs", "(image) drawNetOutput.png", "(series) train_loss.out",
				"(series) test_loss.out", "(series) rsquared.out", "(text) train_net.prototxt", "Prediction Host")), tabs.toString());
		assertArrayEquals(new String[] {"x1", "x2"}, result.logic.getInputColumnHeaders());
		double[] trainLoss = result.logic.getSeries().get("train_loss.out")[0];
		// The train loss series has 101 points, and its last must lie below its first, meaning
		// training lowered the loss.
		assertEquals(101, trainLoss.length);
		assertTrue(trainLoss[100] < trainLoss[0], trainLoss[0] + " -> " + trainLoss[100]);
		double rSquared = result.logic.getSeries().get("rsquared.out")[0][0];
		assertTrue(rSquared > 0.5 && rSquared <= 1, "R² " + rSquared);
	}

	@Test
	void savedNetworkLoadsWithTheSameResults() throws Exception {
		open();
		TrainedNeuralNetworkDialogUi trained = train();
		// The archive the training wrote is the one the load menu is given below.
		File archive = ((TrainedNetworkFromArchive) trained.logic).resultsArchive;
		trained.dispose();
		// Yes answers the load's question, and the archive is picked in the file chooser.
		try (DialogAnswerer a = DialogAnswerer.answering("Yes").choosingFiles(archive)) {
			Fixtures.click(editor.getJMenuBar(), "Tools", "Neural Network", "Load Trained Neural Network...");
		}
		TrainedNeuralNetworkDialogUi loaded = (TrainedNeuralNetworkDialogUi) only(TrainedNeuralNetworkDialogUi.class);
		// Both windows must show the same tab titles, compared through tabs().
		assertEquals(tabs(trained.getContentPane()), tabs(loaded.getContentPane()));
		for (String out : new String[] {"train_loss.out", "test_loss.out", "rsquared.out"}) {
			assertArrayEquals(trained.logic.getSeries().get(out), loaded.logic.getSeries().get(out), out);
		}
	}

	@Test
	void predictionAddsAColumnFromTheNetwork() throws Exception {
		open();
		TrainedNeuralNetworkDialogUi result = train();
		try (DialogAnswerer a = DialogAnswerer.answering("OK")) {
			button(result.getContentPane(), "Predict labels for nn.txt").doClick();
			assertEquals(1, a.seen().size(), a.seen().toString());
			// Only one dialog appears, the notice of the added column.
			assertTrue(a.seen().get(0).contains("Added extra column \"Prediction\" to heatmap \"nn.txt\""), a.seen().get(0));
		}
		Serializable[] predictions = hm.getExtraColumnValues("Prediction");
		assertEquals(20, predictions.length);
		for (Serializable p : predictions) {
			assertTrue(Double.isFinite((Double) p), String.valueOf(p));
		}
		// Differing first and last predictions show that the output follows the inputs: row 0 has
		// level 0 and row 19 has level 4 + 2·3 = 10.
		assertNotEquals(predictions[0], predictions[19]);
	}

	@Test
	void predictionsFollowTheLabelInItsOwnUnitsWithACategoricalInput() throws Exception {
		// 40 rows: x1 = 100..107 and x2 = 100..104, so level = x1 + 2 x2 spans 300..315, and zone
		// alternates between a and b.
		StringBuilder text = new StringBuilder("name\t1\t2\tlevel\tx1\tx2\tzone");
		for (int i = 0; i < 40; i++) {
			double x1 = 100 + i % 8, x2 = 100 + i / 8;
			text.append("\nr").append(i).append("\t1\t2\t").append(x1 + 2 * x2).append('\t').append(x1).append('\t').append(x2)
					.append(i % 2 == 0 ? "\ta" : "\tb");
		}
		hm = HeatmapIo.loadFromFile(Fixtures.write(dir, "nnA.txt", text.toString()));
		ws = new HmWorkspace();
		editor = Fixtures.display(ws, hm);
		TrainedNeuralNetworkDialogUi result = train();
		// The categorical zone column becomes one input per value, zone:a and zone:b, placed after
		// the numeric inputs.
		assertArrayEquals(new String[] {"x1", "x2", "zone:a", "zone:b"}, result.logic.getInputColumnHeaders());
		try (DialogAnswerer a = DialogAnswerer.answering("OK")) {
			button(result.getContentPane(), "Predict labels").doClick();
		}
		double[] predicted = Arrays.stream(hm.getExtraColumnValues("Prediction")).mapToDouble(p -> (Double) p).toArray();
		double[] level = Arrays.stream(hm.getExtraColumnValues("level")).mapToDouble(p -> (Double) p).toArray();
		assertTrue(new PearsonsCorrelation().correlation(predicted, level) > 0.9, Arrays.toString(predicted));
		double meanError = 0;
		for (int i = 0; i < 40; i++) {
			meanError += Math.abs(predicted[i] - level[i]) / 40;
		}
		// The mean absolute error must stay under a tenth of the 15-unit label range, so
		// predictions come out in the label's own units.
		assertTrue(meanError < 0.1 * 15, meanError + " " + Arrays.toString(predicted));
	}

	@Test
	void trainedNetworkIsExported() throws Exception {
		open();
		TrainedNeuralNetworkDialogUi result = train();
		File out = dir.resolve("exported.tar.gz").toFile();
		try (DialogAnswerer a = DialogAnswerer.answering().choosingFiles(out)) {
			Fixtures.click(result.getJMenuBar(), "File", "Export trained network to file...");
		}
		assertArrayEquals(Files.readAllBytes(((TrainedNetworkFromArchive) result.logic).resultsArchive.toPath()),
				Files.readAllBytes(out.toPath()));
	}

	@Test
	void trainingNeedsAKeyAndLeavesOutRowsWithNaN() throws Exception {
		// Row 3's x1 is NaN, so that row can neither train nor be predicted.
		open(3);
		// No key file is chosen here, because Train is clicked without Browse. The third dialog
		// then reports the missing authentication, and no result window opens.
		try (DialogAnswerer a = DialogAnswerer.answering("Yes", "OK")) {
			Fixtures.click(editor.getJMenuBar(), "Tools", "Neural Network", "Train New Neural Network...");
			button(only(NeuralNetworkSettingsDialogUi.class), "Train Neural Network").doClick();
			assertTrue(a.seen().get(2).contains("Not authenticated"), a.seen().toString());
			assertEquals(0, ws.getOpenInternalFrames(TrainedNeuralNetworkDialogUi.class).size());
			// Closing the failed settings dialog lets train() find exactly one.
			only(NeuralNetworkSettingsDialogUi.class).dispose();
		}
		TrainedNeuralNetworkDialogUi result = train();
		// With a NaN row, training shows one dialog more than in the first test, and the fourth
		// names the one excluded row.
		assertTrue(seen.get(3).contains("1 row(s) will need to be excluded"), seen.toString());
		try (DialogAnswerer a = DialogAnswerer.answering("OK")) {
			button(result.getContentPane(), "Predict labels").doClick();
		}
		Serializable[] predictions = hm.getExtraColumnValues("Prediction");
		// The excluded row gets no prediction, while the next row still does.
		assertEquals(null, predictions[3]);
		assertTrue(Double.isFinite((Double) predictions[4]));
	}

	@Test
	void trainingTakesItsShareOfTheRowsLeftAfterExclusion() throws Exception {
		// Rows 0..9 have NaN x1, leaving 10 usable rows.
		open(0, 1, 2, 3, 4, 5, 6, 7, 8, 9);
		File extracted = ((TrainedNetworkFromArchive) train().logic).extractedDir;
		// half of the 10 rows without NaN each
		assertEquals(5, Files.readAllLines(new File(extracted, "train.h5").toPath()).size());
		assertEquals(5, Files.readAllLines(new File(extracted, "test.h5").toPath()).size());
	}

	@Test
	void trainingOnEveryRowLeavesTheTestingSetEmpty() throws Exception {
		open();
		TrainedNeuralNetworkDialogUi result = train(settings -> {
			// A training share of 1 puts all 20 rows in train.h5 and none in test.h5; testing
			// iterations are set to 0 along with it.
			settings.setNetworkParamValue(NetworkParam.Percent_Training, 1);
			settings.setNetworkParamValue(NetworkParam.Test_Iterations, 0);
		});
		File extracted = ((TrainedNetworkFromArchive) result.logic).extractedDir;
		assertEquals(20, Files.readAllLines(new File(extracted, "train.h5").toPath()).size());
		assertEquals(0, Files.readAllLines(new File(extracted, "test.h5").toPath()).size());
	}
}
