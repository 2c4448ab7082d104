/*
 * Replacement for the layer description of the remote Caffe training server's client, which no
 * registry serves. Type 4 is a data layer reading the data files named in a list file (phase 1 =
 * TRAIN, 2 = TEST); types 1, 2 and 3 are layers of Sigmoid, TanH or ReLU neurons.
 */
package bi.kevin;

/**
 * One layer of the network that NetGenerator writes out.
 */
public class Layer {

	final int type;
	final int neuronCount;
	final String sourceListFile;
	final int phase;
	final int batchSize;

	public Layer(int type, int neuronCount) {
		this(type, neuronCount, null, 1, 1);
	}

	public Layer(int type, int neuronCount, String sourceListFile, int phase) {
		this(type, neuronCount, sourceListFile, phase, 1);
	}

	public Layer(int type, int neuronCount, String sourceListFile, int phase, int batchSize) {
		this.type = type;
		this.neuronCount = neuronCount;
		this.sourceListFile = sourceListFile;
		this.phase = phase;
		this.batchSize = batchSize;
	}
}
