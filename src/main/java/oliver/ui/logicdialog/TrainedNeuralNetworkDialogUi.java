/*
 * Shows the results of a trained neural network in a tabbed dialog and lets the user run
 * predictions onto a target heatmap. The constructor parses the network's results, then adds tabs
 * for the input column headers, each image, each series file in linePlotOutputs, each text output
 * and the prediction host settings. If one result tab fails to build, its error is printed and
 * that tab is skipped, so the dialog still opens. The button under the tabs predicts labels for
 * the target heatmap and adds a "Prediction" column display to the editor. Networks loaded from an
 * archive also get a File menu for exporting the network.
 */
package oliver.ui.logicdialog;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.MessageFormat;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import oliver.logic.impl.TrainedNeuralNetwork;
import oliver.map.Heatmap;
import oliver.neuralnetwork.TrainedNetworkFromArchive;
import oliver.statistics.BasicStats;
import oliver.ui.components.ServerHostWithKeySettingsPanel;
import oliver.ui.components.TryWithErrorDialog;
import oliver.ui.mapeditor.HeatmapEditorUi;
import oliver.ui.workspace.HmWorkspace;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.math.plot.Plot2DPanel;

public class TrainedNeuralNetworkDialogUi extends LogicDialog<TrainedNeuralNetwork> {
	/**
	 * Series files drawn as line plots, in this tab order; a name missing from the series map
	 * gives null, which getSingleSeries rejects, so that tab is skipped.
	 */
	private static final String[]	linePlotOutputs	= { "train_loss.out", "test_loss.out", "rsquared.out" };
	/**
	 * Shared between the "Prediction Host" tab and the prediction action, which reads the URL and
	 * key file from it when the button is pressed, not when the dialog opens.
	 */
	private final ServerHostWithKeySettingsPanel jpHostSettings;

	public TrainedNeuralNetworkDialogUi(final TrainedNeuralNetwork logic, final Heatmap predictTarget,
			final HeatmapEditorUi hmeui, final HmWorkspace parent) throws Exception {
		super(logic, "Trained Neural Network Results", hmeui, parent);

		// Must run before the getters below, which return the images, series and text that parsing
		// produced.
		logic.parseResults();

		final Map<String, BufferedImage> allImages = logic.getImages();
		final Map<String, double[][]> allSeries = logic.getSeries();

		final JTabbedPane jtp = new JTabbedPane();

		jtp.addTab("Inputs", new JScrollPane(new RSyntaxTextArea(buildColumnHeadersText())));

		for (final String key : allImages.keySet()) {
			try {
				jtp.addTab("(image) " + key, new JScrollPane(new JLabel(new ImageIcon(allImages.get(key)))));
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
		for (final String seriesOutputFilename : linePlotOutputs) {
			try {
				jtp.addTab("(series) " + seriesOutputFilename, buildLinePlotPanel(allSeries.get(seriesOutputFilename)));
			} catch (final Exception e) {
				new Exception(MessageFormat.format("Could not create lineplot panel for output file \"{0}\"",
						seriesOutputFilename), e).printStackTrace();
			}
		}

		final Map<String, String> allText = logic.getText();

		for (final String key : allText.keySet()) {
			try {
				jtp.addTab("(text) " + key, new JScrollPane(new RSyntaxTextArea(allText.get(key))));
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}

		// Archived networks prefill the panel with their stored URL and key; any other network
		// gets the panel from the no-argument constructor.
		if (logic instanceof TrainedNetworkFromArchive) {
			final TrainedNetworkFromArchive tnfa = (TrainedNetworkFromArchive) logic;
			final String serverUrl = tnfa.getServerUrl();
			final File serverKey = tnfa.getServerKey();
			jpHostSettings = new ServerHostWithKeySettingsPanel(serverUrl, serverKey);
		} else {
			jpHostSettings = new ServerHostWithKeySettingsPanel();
		}

		jtp.addTab("Prediction Host", new JScrollPane(jpHostSettings));

		final JButton jbPredict = new JButton("Predict labels for " + predictTarget.getTitle());
		jbPredict.addActionListener(ec -> tryAddPredictionsToHeatmap(predictTarget));

		final JPanel jp = new JPanel();
		jp.setLayout(new BoxLayout(jp, BoxLayout.Y_AXIS));
		jp.add(jtp);
		jp.add(jbPredict);
		setContentPane(jp);

		setSize(500, 500);

		// The export item is added only here because saveResultsToFile is called on the archive
		// type.
		if (logic instanceof TrainedNetworkFromArchive) {
			final JMenuBar jmb = new JMenuBar();
			final JMenu fileMenu = new JMenu("File");

			final JMenuItem saveButton = new JMenuItem("Export trained network to file...");
			saveButton.addActionListener(e -> TryWithErrorDialog.tryWithErrorDialog(() -> ((TrainedNetworkFromArchive) logic).saveResultsToFile(), this,
					"Error saving trained neural network"));
			fileMenu.add(saveButton);

			jmb.add(fileMenu);
			setJMenuBar(jmb);
		}
	}

	/**
	 * Runs inside tryWithErrorDialog, so any failure in updating the host, predicting or adding
	 * the column shows an error dialog and the success message is skipped.
	 */
	private void tryAddPredictionsToHeatmap(final Heatmap predictTarget) {
		TryWithErrorDialog.tryWithErrorDialog(() -> {
			// Archived networks predict through the host chosen in the settings tab
			if (logic instanceof TrainedNetworkFromArchive) {
				final TrainedNetworkFromArchive tnfa = (TrainedNetworkFromArchive) logic;
				tnfa.setServerUrl(jpHostSettings.getServerUrl());
				tnfa.setServerKey(jpHostSettings.getKeyFile());
			}

			final String label = "Prediction";
			// The same label names the new heatmap column, the editor's display panel and the
			// success message, so all three match.
			logic.addPredictionsToHeatmap(predictTarget, label);
			hmeParent.addExtraColumnDisplayPanel(label);

			JOptionPane.showMessageDialog(this,
					MessageFormat.format("Added extra column \"{0}\" to heatmap \"{1}\"", label, predictTarget.getTitle()),
					"Prediction Successful", JOptionPane.INFORMATION_MESSAGE);
		}, this, "Error doing prediction");
	}

	/**
	 * Lists each header on its own line with a zero-based index; for headers {"a","b"} the text is
	 * "0 - a\n1 - b\n", and an empty array gives empty text.
	 */
	private String buildColumnHeadersText() {
		final String[] headers = logic.getInputColumnHeaders();
		final StringBuilder sb = new StringBuilder();

		for (int headerIndex = 0; headerIndex < headers.length; headerIndex++)
			sb.append(headerIndex).append(" - ").append(headers[headerIndex]).append("\n");

		return sb.toString();
	}

	/**
	 * Only output with exactly one row is plotted; a two-row output throws "Output contains 2
	 * series, expecting 1".
	 */
	private double[] getSingleSeries(final double[][] series) throws Exception {
		if (series == null)
			throw new Exception("series was null");

		if (series.length != 1)
			throw new Exception("Output contains " + series.length + " series, expecting 1");

		return series[0];
	}

	/**
	 * The x value of each point is its column index, so a row of 3 values gets x {0, 1, 2}; both
	 * arrays go through BasicStats.getWithoutNaNColumns, and its first and second returned arrays
	 * are plotted as x and y.
	 */
	private JPanel buildLinePlotPanel(final double[][] series) throws Exception {
		final double[] row = getSingleSeries(series);

		final int numColumns = row.length;

		final double[] timeSeries = new double[numColumns];

		for (int colIndex = 0; colIndex < numColumns; colIndex++)
			timeSeries[colIndex] = colIndex;

		final double[][] fixed = BasicStats.getWithoutNaNColumns(timeSeries, row);

		final double[] fixedTimeSeries = fixed[0];
		final double[] fixedRowValues = fixed[1];

		final String seriesLabel = "";
		final Color seriesColor = Color.BLACK;

		final Plot2DPanel result = new Plot2DPanel();
		result.setAxisLabels("", "");
		result.setAutoBounds();
		result.addLinePlot(seriesLabel, seriesColor, fixedTimeSeries, fixedRowValues);

		return result;
	}
}
