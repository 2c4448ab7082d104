/*
 * Replacement for the client of the remote Caffe training server (reached over SSH with a key file),
 * which no registry serves. It opens no connection: the "server" is the folder
 * <java.io.tmpdir>/oliver-ec2, with one work folder per remote directory name, and paths in the
 * uploaded text files are relative to that folder. Its data files (".h5") are text, one row per line
 * as "inputs;labels" (comma-separated). trainNet trains a small fully connected network by SGD as the
 * solver and net files describe it; models (".caffemodel") are text, one "InnerProduct <inputs>
 * <outputs> <activation>" line per layer followed by one line of weights and bias per output.
 */
package bi.kevin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

/**
 * Uploads, data conversion, training, drawing, analysis and prediction in a local work folder, and
 * the results as {@code <remoteDirName>.tar.gz}.
 */
public class EC2Comm {

	private static final File HOME = new File(System.getProperty("java.io.tmpdir"), "oliver-ec2");

	private final String remoteDirName;
	private final File work;

	/** A network: weights [outputs][inputs + 1] (bias last) per InnerProduct layer, and the activation after it. */
	private static final class Net {
		final List<double[][]> weights = new ArrayList<>();
		final List<String> activations = new ArrayList<>();
	}

	public EC2Comm(String serverUrl, String keyFilePath, String remoteDirName) throws IOException {
		// serverUrl is ignored, and the key file only has to be readable, since this stub makes no
		// connection.
		File key = new File(keyFilePath);
		if (!key.isFile() || !key.canRead())
			throw new IOException("cannot read key file " + keyFilePath);
		this.remoteDirName = remoteDirName;
		work = new File(HOME, remoteDirName);
		work.mkdirs();
	}

	public void transferFilesToServer(String[] localAbsolutePaths, String remoteSubDir) throws IOException {
		File dir = new File(work, remoteSubDir);
		dir.mkdirs();
		for (String path : localAbsolutePaths)
			Files.copy(Path.of(path), new File(dir, new File(path).getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Joins the two uploaded CSVs row by row; the label CSV may be empty. Also written to localTargetDir. */
	public void csvToH5(String dataCsvName, String labelCsvName, String h5FileName, String localTargetDir) throws IOException {
		List<String> data = Files.readAllLines(new File(work, dataCsvName).toPath());
		List<String> labels = Files.readAllLines(new File(work, labelCsvName).toPath());
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < data.size(); i++)
			rows.add(data.get(i) + ";" + (i < labels.size() ? labels.get(i) : ""));
		Files.write(new File(work, h5FileName).toPath(), rows);
		Files.write(new File(localTargetDir, h5FileName).toPath(), rows);
	}

	/**
	 * Trains on the TRAIN data layer of the solver's train_net, tests on the TEST data layer of its
	 * test_net. Writes train_loss.out (every iteration), test_loss.out (every testInterval and at the
	 * end) and a snapshot every "snapshot" iterations and at the end.
	 */
	public String[] trainNet(String solverFile, int trainingIterations, int testInterval, int testIterations,
			boolean useSimpleNetwork, String[] extraArgs) throws IOException {
		// extraArgs is ignored in this stub.
		Map<String, String> solver = parse(new File(work, solverFile)).get(0);
		String[] keys = { "base_lr", "momentum", "weight_decay", "gamma", "power" };
		double[] p = { 0.01, 0.9, 0.005, 0.01, 0.75 }; // the simple network ignores the solver's values
		if (!useSimpleNetwork)
			for (int i = 0; i < keys.length; i++)
				p[i] = Double.parseDouble(solver.get(keys[i]));
		List<Map<String, String>> layers = parse(new File(HOME, solver.get("train_net")));
		Map<String, String> trainLayer = dataLayer(layers, "TRAIN");
		Map<String, String> testLayer = dataLayer(parse(new File(HOME, solver.get("test_net"))), "TEST");
		double[][][] train = readData(trainLayer), test = readData(testLayer);
		int batch = Integer.parseInt(trainLayer.get("batch_size"));
		int testCount = testIterations * Integer.parseInt(testLayer.get("batch_size"));
		int snapshot = Integer.parseInt(solver.get("snapshot"));

		Net net = new Net();
		Random random = new Random(1);
		int inputs = train[0][0].length;
		for (Map<String, String> layer : layers) {
			String type = layer.get("type");
			if ("InnerProduct".equals(type)) {
				double[][] w = new double[Integer.parseInt(layer.get("num_output"))][inputs + 1];
				for (double[] row : w)
					for (int i = 0; i < inputs; i++)
						row[i] = (2 * random.nextDouble() - 1) * Math.sqrt(3.0 / inputs); // xavier
				net.weights.add(w);
				net.activations.add("Linear");
				inputs = w.length;
			} else if (Arrays.asList("Sigmoid", "TanH", "ReLU").contains(type))
				net.activations.set(net.activations.size() - 1, type);
		}

		List<double[][]> velocity = zeros(net);
		List<String> trainLoss = new ArrayList<>(), testLoss = new ArrayList<>();
		for (int iter = 0;; iter++) {
			if (iter % testInterval == 0 || iter == trainingIterations)
				testLoss.add(String.valueOf(loss(net, test, 0, testCount, null)));
			if (snapshot > 0 && iter > 0 && iter % snapshot == 0 || iter == trainingIterations)
				save(net, new File(HOME, solver.get("snapshot_prefix") + "_iter_" + iter + ".caffemodel"));
			List<double[][]> gradient = zeros(net);
			trainLoss.add(String.valueOf(loss(net, train, iter * batch, batch, gradient)));
			if (iter == trainingIterations)
				break;
			double lr = p[0] * Math.pow(1 + p[3] * iter, -p[4]);
			for (int k = 0; k < net.weights.size(); k++)
				for (int o = 0; o < net.weights.get(k).length; o++) {
					double[] w = net.weights.get(k)[o], v = velocity.get(k)[o], g = gradient.get(k)[o];
					for (int i = 0; i < w.length; i++) {
						v[i] = p[1] * v[i] + lr * (g[i] + p[2] * w[i]);
						w[i] -= v[i];
					}
				}
		}
		Files.write(new File(work, "train_loss.out").toPath(), trainLoss);
		Files.write(new File(work, "test_loss.out").toPath(), testLoss);
		return new String[] { "iterations: " + trainingIterations, "train loss: " + trainLoss.get(trainLoss.size() - 1),
				"test loss: " + testLoss.get(testLoss.size() - 1) };
	}

	/** Draws the net's layers as a column of boxes. */
	public void drawNet(String netPrototxt, String outputPng) throws IOException {
		List<Map<String, String>> layers = parse(new File(work, netPrototxt));
		BufferedImage image = new BufferedImage(320, 50 * layers.size() - 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		for (int i = 1; i < layers.size(); i++) {
			Map<String, String> layer = layers.get(i);
			int y = 50 * i - 40;
			g.setColor(new Color(0xDDE8F5));
			g.fillRoundRect(20, y, 280, 30, 10, 10);
			g.setColor(Color.BLACK);
			g.drawRoundRect(20, y, 280, 30, 10, 10);
			String detail = layer.getOrDefault("num_output", layer.get("phase"));
			g.drawString(layer.get("name") + " (" + layer.get("type") + (detail == null ? "" : ", " + detail) + ")", 30, y + 20);
			if (i > 1)
				g.drawLine(160, y - 20, 160, y);
		}
		g.dispose();
		ImageIO.write(image, "png", new File(work, outputPng));
	}

	/**
	 * Writes rsquared.out: R² of each output of the model on the given data file, one per line. The
	 * model describes itself, so the net file is not read; the analyses argument is ignored.
	 */
	public void analyzeNet(String predictPrototxt, String caffeModel, String h5File, String analyses) throws IOException {
		Net net = load(new File(work, caffeModel));
		double[][][] data = readData(new File(work, h5File));
		List<String> rSquared = new ArrayList<>();
		for (int o = 0; o < data[1][0].length; o++) {
			double mean = 0, residual = 0, total = 0;
			for (double[] label : data[1])
				mean += label[o] / data[1].length;
			for (int r = 0; r < data[0].length; r++) {
				residual += Math.pow(forward(net, data[0][r])[net.weights.size()][o] - data[1][r][o], 2);
				total += Math.pow(data[1][r][o] - mean, 2);
			}
			rSquared.add(String.valueOf(1 - residual / total));
		}
		Files.write(new File(work, "rsquared.out").toPath(), rSquared);
	}

	/** Writes predict.out, one line per row of the predict net's data; the model is looked up in the work folder, then in snapshot/. */
	public void predict(String predictPrototxt, String caffeModelFileName, int numRows) throws IOException {
		File model = new File(work, caffeModelFileName);
		Net net = load(model.isFile() ? model : new File(work, "snapshot/" + caffeModelFileName));
		List<String> predictions = new ArrayList<>();
		for (double[] row : readData(dataLayer(parse(new File(work, predictPrototxt)), null))[0])
			predictions.add(String.valueOf(forward(net, row)[net.weights.size()][0]));
		Files.write(new File(work, "predict.out").toPath(), predictions);
	}

	/** Packs the work folder into localDir/remoteDirName.tar.gz, under the single top folder remoteDirName. */
	public void transferOutputsToLocal(String localDir) throws IOException {
		File archive = new File(localDir, remoteDirName + ".tar.gz");
		try (TarArchiveOutputStream tar = new TarArchiveOutputStream(
				new GzipCompressorOutputStream(new BufferedOutputStream(new FileOutputStream(archive))));
				Stream<Path> paths = Files.walk(work.toPath())) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				String name = remoteDirName + "/" + work.toPath().relativize(path).toString().replace(File.separatorChar, '/');
				tar.putArchiveEntry(new TarArchiveEntry(path.toFile(), name));
				if (Files.isRegularFile(path))
					Files.copy(path, tar);
				tar.closeArchiveEntry();
			}
		}
	}

	public void cleanUp() throws IOException {
		try (Stream<Path> paths = Files.walk(work.toPath())) {
			paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}
	}

	/** The "key: value" pairs of a Caffe-style text file: element 0 holds the top level, then one map per layer. */
	private static List<Map<String, String>> parse(File file) throws IOException {
		List<Map<String, String>> blocks = new ArrayList<>(List.of(new HashMap<>()));
		for (String line : Files.readAllLines(file.toPath())) {
			int colon = line.indexOf(':');
			if (line.trim().startsWith("layer {"))
				blocks.add(new HashMap<>());
			else if (colon > 0)
				blocks.get(blocks.size() - 1).putIfAbsent(line.substring(0, colon).trim(), line.substring(colon + 1).trim().replace("\"", ""));
		}
		return blocks;
	}

	/** The first HDF5Data layer of the given phase (any phase if null). */
	private static Map<String, String> dataLayer(List<Map<String, String>> layers, String phase) {
		return layers.stream().filter(l -> "HDF5Data".equals(l.get("type")) && (phase == null || phase.equals(l.get("phase"))))
				.findFirst().orElseThrow();
	}

	/** Inputs [0] and labels [1] of the data file named on the first line of the layer's list file. */
	private static double[][][] readData(Map<String, String> dataLayer) throws IOException {
		return readData(new File(HOME, Files.readAllLines(new File(HOME, dataLayer.get("source")).toPath()).get(0).trim()));
	}

	private static double[][][] readData(File h5) throws IOException {
		List<String> rows = Files.readAllLines(h5.toPath());
		double[][][] result = new double[2][rows.size()][];
		for (int r = 0; r < rows.size(); r++) {
			String[] parts = rows.get(r).split(";", -1);
			result[0][r] = numbers(parts[0]);
			result[1][r] = numbers(parts[1]);
		}
		return result;
	}

	private static double[] numbers(String csv) {
		return csv.isBlank() ? new double[0] : Arrays.stream(csv.split(",")).mapToDouble(Double::parseDouble).toArray();
	}

	/** Activations of every layer for one input row: [0] is the input, the last the output. */
	private static double[][] forward(Net net, double[] input) {
		double[][] a = new double[net.weights.size() + 1][];
		a[0] = input;
		for (int k = 0; k < net.weights.size(); k++) {
			double[][] w = net.weights.get(k);
			a[k + 1] = new double[w.length];
			for (int o = 0; o < w.length; o++) {
				double z = w[o][a[k].length];
				for (int i = 0; i < a[k].length; i++)
					z += w[o][i] * a[k][i];
				a[k + 1][o] = switch (net.activations.get(k)) {
					case "Sigmoid" -> 1 / (1 + Math.exp(-z));
					case "TanH" -> Math.tanh(z);
					case "ReLU" -> Math.max(0, z);
					default -> z;
				};
			}
		}
		return a;
	}

	/** Derivative of an activation, from its output. */
	private static double slope(String activation, double y) {
		return switch (activation) {
			case "Sigmoid" -> y * (1 - y);
			case "TanH" -> 1 - y * y;
			case "ReLU" -> y > 0 ? 1 : 0;
			default -> 1;
		};
	}

	/**
	 * Euclidean loss (sum of squared errors / 2n) over n rows from row start on, wrapping around;
	 * adds its gradient to the given one unless that is null.
	 */
	private static double loss(Net net, double[][][] data, int start, int n, List<double[][]> gradient) {
		double sum = 0;
		int layers = net.weights.size();
		for (int s = 0; s < n; s++) {
			int r = (start + s) % data[0].length;
			double[][] a = forward(net, data[0][r]);
			double[] delta = new double[a[layers].length];
			for (int o = 0; o < delta.length; o++) {
				double error = a[layers][o] - data[1][r][o];
				sum += error * error;
				delta[o] = error / n * slope(net.activations.get(layers - 1), a[layers][o]);
			}
			for (int k = layers - 1; gradient != null && k >= 0; k--) {
				double[][] w = net.weights.get(k), g = gradient.get(k);
				double[] below = new double[a[k].length];
				for (int o = 0; o < w.length; o++) {
					for (int i = 0; i < a[k].length; i++) {
						g[o][i] += delta[o] * a[k][i];
						below[i] += delta[o] * w[o][i];
					}
					g[o][a[k].length] += delta[o];
				}
				for (int i = 0; k > 0 && i < below.length; i++)
					below[i] *= slope(net.activations.get(k - 1), a[k][i]);
				delta = below;
			}
		}
		return sum / (2 * n);
	}

	private static List<double[][]> zeros(Net net) {
		return net.weights.stream().map(w -> new double[w.length][w[0].length]).collect(Collectors.toList());
	}

	private static void save(Net net, File file) throws IOException {
		file.getParentFile().mkdirs();
		List<String> lines = new ArrayList<>();
		for (int k = 0; k < net.weights.size(); k++) {
			double[][] w = net.weights.get(k);
			lines.add("InnerProduct " + (w[0].length - 1) + " " + w.length + " " + net.activations.get(k));
			for (double[] row : w)
				lines.add(Arrays.stream(row).mapToObj(String::valueOf).collect(Collectors.joining(",")));
		}
		Files.write(file.toPath(), lines);
	}

	private static Net load(File file) throws IOException {
		Net net = new Net();
		List<String> lines = Files.readAllLines(file.toPath());
		for (int i = 0; i < lines.size(); i++) {
			String[] header = lines.get(i).split(" ");
			double[][] w = new double[Integer.parseInt(header[2])][];
			for (int o = 0; o < w.length; o++)
				w[o] = numbers(lines.get(++i));
			net.weights.add(w);
			net.activations.add(header[3]);
		}
		return net;
	}
}
