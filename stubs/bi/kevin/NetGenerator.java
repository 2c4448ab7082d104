/*
 * Replacement for the network file generator of the remote Caffe training server's client, which
 * no registry serves. It writes Caffe-style network text from a Layer[]: HDF5Data layers, then an
 * InnerProduct layer plus its activation per hidden layer, then a linear InnerProduct output. Each
 * "source:" sits on its own line, because TrainedNetworkFromArchive replaces that whole line.
 */
package bi.kevin;

/**
 * Network text for one Layer[]: data layer(s) first, the output layer last.
 */
public class NetGenerator {

	private static final String[] NEURON_TYPES = { null, "Sigmoid", "TanH", "ReLU" };

	private final Layer[] layers;
	private final String remoteDirName;

	public NetGenerator(Layer[] layers, String remoteDirName) {
		this.layers = layers;
		this.remoteDirName = remoteDirName;
	}

	/**
	 * The training net ends in a EuclideanLoss against "label"; the net for analysis and prediction
	 * reads no labels and has no loss.
	 */
	public String createNet(boolean forAnalyzeAndPredict) {
		StringBuilder sb = new StringBuilder("name: \"" + remoteDirName + "\"\n");
		String bottom = "data";
		int hidden = 0;
		for (int i = 0; i < layers.length; i++) {
			Layer l = layers[i];
			if (l.type == 4) {
				sb.append(layer("data", "HDF5Data", "top: \"data\"", forAnalyzeAndPredict ? null : "top: \"label\"",
						"include {", "  phase: " + (l.phase == 2 ? "TEST" : "TRAIN"), "}", "hdf5_data_param {",
						"  source: \"" + remoteDirName + "/" + l.sourceListFile + "\"", "  batch_size: " + l.batchSize, "}"));
				continue;
			}
			// the output stays linear whatever type it is given, since the labels are z-scores
			boolean output = i == layers.length - 1;
			String name = output ? "output" : "ip" + ++hidden;
			sb.append(layer(name, "InnerProduct", "bottom: \"" + bottom + "\"", "top: \"" + name + "\"", "inner_product_param {",
					"  num_output: " + l.neuronCount, "  weight_filler {", "    type: \"xavier\"", "  }", "}"));
			if (!output)
				sb.append(layer("act" + hidden, NEURON_TYPES[l.type], "bottom: \"" + name + "\"", "top: \"" + name + "\""));
			bottom = name;
		}
		if (!forAnalyzeAndPredict)
			sb.append(layer("loss", "EuclideanLoss", "bottom: \"" + bottom + "\"", "bottom: \"label\"", "top: \"loss\""));
		return sb.toString();
	}

	/** One layer block; null lines are left out. */
	private static String layer(String name, String type, String... lines) {
		StringBuilder sb = new StringBuilder("layer {\n  name: \"" + name + "\"\n  type: \"" + type + "\"\n");
		for (String line : lines)
			if (line != null)
				sb.append("  ").append(line).append('\n');
		return sb.append("}\n").toString();
	}
}
