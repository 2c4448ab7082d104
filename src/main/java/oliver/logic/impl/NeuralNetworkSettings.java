/*
 * Holds the user's choices for building a neural network from a heatmap's extra columns: which
 * column is the label, which columns feed the network, the hidden layers, numeric training
 * parameters and the remote host key file. The constructor marks every input unselected, picks the
 * first input in sorted order as the label and fills every NetworkParam with its default.
 * trainNeuralNetwork passes this object to a RemoteNeuralNetworkBuilder, asks the user to confirm
 * when rows with NaN values must be dropped, and returns the trained network. No hidden layer
 * exists until addHiddenLayer is called.
 */
package oliver.logic.impl;

import java.io.File;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JTextField;

import oliver.logic.Logic;
import oliver.logic.LogicalBranchingInterface;
import oliver.map.Heatmap;
import oliver.neuralnetwork.NeuralNetworkBuilder;
import oliver.neuralnetwork.RemoteNeuralNetworkBuilder;
import oliver.ui.components.LogSliderWithTextField;
import oliver.ui.components.SliderWithTextField;

public class NeuralNetworkSettings extends Logic {

	// * * * * * * * * * * * * * * * *
	// Enums and inner classes

	public static enum ResultType { Classification, Regression }

	/**
	 * Each constant carries its starting value, the Swing component class used to edit it, and
	 * whether it appears in simple mode; the first six use a text field and are shown in simple
	 * mode, while the rest use sliders and are not.
	 */
	public static enum NetworkParam {
		Training_Batch_Size (100, JTextField.class, true),
		Testing_Batch_Size (100, JTextField.class, true),
		Snapshot (50, JTextField.class, true),
		Training_Iterations (100, JTextField.class, true),
		Test_Interval (50, JTextField.class, true),
		Test_Iterations (50, JTextField.class, true),
		Learning_Rate (0.01, LogSliderWithTextField.class, false),
		Weight_Decay (0.005, LogSliderWithTextField.class, false),
		Percent_Training (0.5, SliderWithTextField.class, false),
		Gamma (0.01, SliderWithTextField.class, false),
		Power (0.75, SliderWithTextField.class, false),
		Momentum (0.9, SliderWithTextField.class, false);

		public final boolean availableInSimpleMode;
		private final double defaultValue;
		public final Class<? extends JComponent> uiControlClass;

		private NetworkParam(double defaultValue, Class<? extends JComponent> uiControlClass, boolean availableInSimpleMode) {
			this.defaultValue = defaultValue;
			this.uiControlClass = uiControlClass;
			this.availableInSimpleMode = availableInSimpleMode;
		}


	}

	public static enum NeuronType {
		TanH, Sigmoid, ReLU
	}

	/**
	 * Inner, non-static class, so each instance belongs to one settings object; it defines no
	 * equals, so removeHiddenLayer matches it by identity.
	 */
	public class HiddenLayerSettings {
		public int neuronCount;
		public NeuronType neuronType;
	}

	// * * * * * * * * * * * * * * * *
	// Fields

	private final Heatmap heatmap;
	private String labelSelected;
	/**
	 * Maps every possible input to whether it is selected; the TreeMap keeps names in natural
	 * String order, which fixes the default label and the order returned by listPossibleInputs and
	 * listSelectedInputs.
	 */
	private final TreeMap<String, Boolean> inputsSelected = new TreeMap<>();
	private final List<HiddenLayerSettings> hiddenLayers = new ArrayList<>();
	private boolean useSimpleNetwork = true;
	/**
	 * Filled for every NetworkParam in the constructor, so getNetworkParamValue always finds an
	 * entry to unbox.
	 */
	private final TreeMap<NetworkParam, Double> networkParamValues = new TreeMap<>();
	private boolean useLocalForTraining = false;
	private String hostUrl = "training-host.example";
	private File hostKey = null;

	// * * * * * * * * * * * * * * * *
	// Public methods

	public NeuralNetworkSettings(Heatmap heatmap, List<String> possibleInputs) {
		// Lists with zero or one name are rejected with an Error.
		if(possibleInputs.size() < 2)
			throw new Error("Cannot have less than two inputs");
		this.heatmap = heatmap;
		// start with no columns selected
		for(String inputLabel : possibleInputs)
			inputsSelected.put(inputLabel, false);
		// default label selected is the first one
		labelSelected = inputsSelected.firstKey();
		// set default network params
		for(NetworkParam np : NetworkParam.values())
			networkParamValues.put(np, np.defaultValue);
	}

	public Heatmap getHeatmap() {
		return heatmap;
	}

	/**
	 * Checks run in a fixed order: a missing key file fails first, then the local-training flag,
	 * and only then is a builder created.
	 */
	public TrainedNeuralNetwork trainNeuralNetwork(File outputDir) throws Exception {
		if(hostKey == null)
			throw new Exception("Not authenticated. You must select a key file under the \"... Host\" tab");
		if(useLocalForTraining)
			throw new Exception("local network training not supported");
		NeuralNetworkBuilder builder = new RemoteNeuralNetworkBuilder(this, outputDir, hostKey);
		int numRowsToExclude = builder.getAllRowstoExclude().size();
		// Example: if the builder reports 7 rows in total, with 5 under column A and 2 under B,
		// the title is "7 row(s) will need to be excluded" and the message gets one line per
		// cause, each followed by its row labels because both counts are under 6; with a single
		// cause only the column name is appended, without row labels.
		if(numRowsToExclude > 0) {
			Map<String, List<Integer>> rowstoExcludeByCause = builder.getRowsToExcludeByCause();
			String confirmTitle = numRowsToExclude+" row(s) will need to be excluded";
			String confirmMessage = confirmTitle;
			if(rowstoExcludeByCause.size() > 1) {
				confirmMessage += ":";
				for(String cause : rowstoExcludeByCause.keySet()) {
					List<Integer> rowsExcludedForThisCause = rowstoExcludeByCause.get(cause);
					int numRowsExcludedForThisCause = rowsExcludedForThisCause.size();
					confirmMessage += MessageFormat.format(
							"\n{0} row(s) must be excluded because of NaN values under column \"{1}\"",
							numRowsExcludedForThisCause,
							cause);
					if(numRowsExcludedForThisCause < 6) {
						for(int rowIndex : rowsExcludedForThisCause)
							confirmMessage += MessageFormat.format(
									"\n       rowLabel \"{0}\"",
									heatmap.getRowLabel(rowIndex, true));
					}
				}
			} else {
				String cause = rowstoExcludeByCause.keySet().iterator().next();
				confirmMessage += MessageFormat.format(" because of NaN values under column \"{0}\"", cause);
			}
			confirmMessage += "\nCreate neural network anyways?";
			// A declined dialog aborts with UserCanceledException, so no network is built.
			if(!lbi.showConfirmDialog(confirmMessage, confirmTitle))
				throw new LogicalBranchingInterface.UserCanceledException();
		}
		return builder.buildAndTrainNeuralNetwork();
	}

	// hidden layer
	public NeuronType getHiddenLayerNeuronType(int index) {
		return hiddenLayers.get(index).neuronType;
	}
	public int getHiddenLayerNeuronCount(int index) {
		return hiddenLayers.get(index).neuronCount;
	}
	/**
	 * New layers get TanH and as many neurons as inputs currently selected, which is 0 when none
	 * are selected; the returned object is the stored one, so callers edit it in place.
	 */
	public HiddenLayerSettings addHiddenLayer() {
		HiddenLayerSettings result = getDefaultHiddenLayerSettings();
		hiddenLayers.add(result);
		return result;
	}
	/**
	 * Removing the last layer throws an Error and keeps the layer.
	 */
	public void removeHiddenLayer(HiddenLayerSettings hls) {
		// The guard fires only when hls is the sole remaining layer; removing an object that is
		// not in the list is silently ignored.
		if(hiddenLayers.size() == 1 && hiddenLayers.contains(hls))
			throw new Error("Must have at least one hidden layer");
		hiddenLayers.remove(hls);
	}
	private HiddenLayerSettings getDefaultHiddenLayerSettings() {
		HiddenLayerSettings result = new HiddenLayerSettings();
		result.neuronCount = countSelectedInputs();
		result.neuronType = NeuronType.TanH;
		return result;
	}
	public int countHiddenLayers() {
		return hiddenLayers.size();
	}

	// inputs
	public int countSelectedInputs() {
		return (int)inputsSelected.entrySet().stream().filter(entry -> entry.getValue()).count();
	}
	public List<String> listPossibleInputs() {
		return new ArrayList<String>(inputsSelected.navigableKeySet());
	}
	public List<String> listSelectedInputs() {
		return inputsSelected.entrySet().stream().filter(entry -> entry.getValue()).map(entry -> entry.getKey()).collect(Collectors.toList());
	}
	public Serializable[] getInputValues(String inputName) {
		return heatmap.getExtraColumnValues(inputName);
	}
	/**
	 * Assigns rather than toggles, so every column except the current label ends up selected and a
	 * previously selected label is deselected.
	 */
	public void selectAllPossibleInputs() {
		for(String inputName : inputsSelected.keySet())
			// select all columns EXCEPT the label
			inputsSelected.put(inputName, !labelSelected.equals(inputName));
	}
	public boolean isInputSelected(String inputName) {
		if(!inputsSelected.keySet().contains(inputName))
			throw new Error(MessageFormat.format("input \"{0}\" is not one of the possible inputs", inputName));
		return inputsSelected.get(inputName);
	}
	public void setInputSelected(String inputName, boolean selected) {
		if(!inputsSelected.keySet().contains(inputName))
			throw new Error(MessageFormat.format("input \"{0}\" is not one of the possible inputs", inputName));
		inputsSelected.put(inputName, selected);
	}

	// label
	public String getSelectedLabel() {
		return labelSelected;
	}
	/**
	 * Only the label changes; input selection flags are left as they are, so the new label may
	 * still be marked as an input.
	 */
	public void setSelectedLabel(String label) {
		if(!inputsSelected.containsKey(label))
			throw new Error(MessageFormat.format("\"{0}\" is not a valid label because it is not one of the possible inputs", label));
		labelSelected = label;
	}

	// use simple network
	public void setUseSimpleNetwork(boolean bool) {
			useSimpleNetwork = bool;
	}
	public boolean getUseSimpleNetwork() {
		return useSimpleNetwork;
	}

	// use local for training
	public void setUseLocalForTraining(boolean bool) {
		useLocalForTraining = bool;
	}
	public boolean getUseLocalForTraining() {
		return useLocalForTraining;
	}

	// set network param value
	public void setNetworkParamValue(NetworkParam param, double value) {
		networkParamValues.put(param, value);
	}
	public double getNetworkParamValue(NetworkParam param) {
		return networkParamValues.get(param);
	}

	// host url/key
	public void setHostUrl(String url) {
		hostUrl = url;
	}
	public void setHostKey(File file) {
		hostKey = file;
	}
	public String getHostUrl() {
		return hostUrl;
	}
	public File getHostKey() {
		return hostKey;
	}

}
