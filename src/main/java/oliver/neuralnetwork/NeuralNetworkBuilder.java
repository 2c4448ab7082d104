package oliver.neuralnetwork;

import bi.kevin.Layer;

import java.io.File;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oliver.logic.impl.NeuralNetworkSettings;
import oliver.logic.impl.TrainedNeuralNetwork;
import oliver.map.Heatmap;
import oliver.statistics.BasicStats;

/**
 * Creates a trained neural network as a TrainedNeuralNetwork object given oliver's neural network settings.
 * Subclasses implement the actual construction and training; all common functionality is abstracted in this class.
 */
public abstract class NeuralNetworkBuilder {

    protected final NeuralNetworkSettings settings;
    private final Map<String, List<Integer>> rowsToExcludeByCause;

    public enum NnFile {
        TrainingDataH5("train.h5", "Training data file (.h5)"),
        TestingDataH5("test.h5", "Testing data file (.h5)"),
        MasterDataH5("master.h5", "master data file (.h5)"),
        TrainingLoc("training_files", "File specifying the location of the training data h5 file"),
        TestingLoc("testing_files", "File specifying the location of the testing data h5 file"),
        MasterLoc("master_files", "File specifying the location of the master data h5 file"),
        TrainingModelPrototxt("train_net.prototxt", "Neural net model for training/testing"),
        PredictModelPrototxt("predict_net.prototxt", "Nerual net model for analyze/predict"),
        SolverFile("solver", "solver file"),
        Normalization("normalization.txt", "Mean and standard deviation of the label, then of each numeric input");

        public final String filename;
        public final String description;

        NnFile(String filename, String description) {
            this.filename = filename;
            this.description = description;
        }
    }

    protected final List<Integer> allRowsToExclude = new ArrayList<>();
    public double[][] masterDataset = null;
    public double[][] testingDataset = null;
    public double[][] trainingDataset = null;
    public double[][] masterLabels = null;
    public double[][] testingLabels = null;
    public double[][] trainingLabels = null;
    public String[] inputColumnHeaders = null;
    public String[] labelColumnHeaders = null;

    protected final File outputDir;

    /** the mean and standard deviation that toNormalized used, by column header */
    private final Map<String, double[]> normalizationByColumnHeader = new HashMap<>();

    /**
     * Row exclusions are collected from the selected inputs plus the label, so a NaN in either
     * removes the row everywhere. The check for an empty input list runs only after this scan.
     */
    public NeuralNetworkBuilder(NeuralNetworkSettings settings, File outputDir) throws Exception {

        this.settings = settings;
        this.outputDir = outputDir;

        // get all rows to exclude
        List<String> inputNamesAndLabelName = new ArrayList<>();
        inputNamesAndLabelName.addAll(settings.listSelectedInputs());
        inputNamesAndLabelName.add(settings.getSelectedLabel());
        rowsToExcludeByCause = initRowsToExclude(inputNamesAndLabelName, settings.getHeatmap());
        for(List<Integer> excludeRowIndices : rowsToExcludeByCause.values()){
            for(Integer excludeRowIndex : excludeRowIndices){
                // Each row index is kept once, even when several columns flag the same row as NaN.
                if(!allRowsToExclude.contains(excludeRowIndex)){
                    allRowsToExclude.add(excludeRowIndex);
                }
            }
        }
        if(settings.listSelectedInputs().isEmpty()){
            throw new Exception("You must select at least one input");
        }
    }

    public abstract TrainedNeuralNetwork buildAndTrainNeuralNetwork() throws Exception;

    /**
     * processes the user's chosen data columns and labels and puts them in the right format for the neural network to use.
     */
    protected void prepareDataset() throws Exception {

        // initialize memory to null so we know for sure that, if we forget to calculate a part,
        // we'll find out only after a nasty NullPointerException.
        trainingDataset = null;
        testingDataset = null;
        trainingLabels = null;
        testingLabels = null;
        inputColumnHeaders = null;

        // get input data columns
        Map<String, double[]> inputDataByColumnHeader = new TreeMap<>();
        for (String inputName : settings.listSelectedInputs()) {
            inputDataByColumnHeader.putAll(getDataColumnsForInputLabel(inputName));
        }

        // get label data columns
        String selectedLabel = settings.getSelectedLabel();
        Map<String, double[]> labelDataByColumnHeader = getDataColumnsForInputLabel(selectedLabel);

        // verify that we can train on this label set
        if(labelDataByColumnHeader.size() > 1){
            throw new Exception(MessageFormat.format("Cannot use \"{0}\" for labels because it is catagorical. Currently only scalar-valued labels are supported.", selectedLabel));
        }

        // collect the column headers of the input and label data
        inputColumnHeaders = new String[inputDataByColumnHeader.size()];
        int colIndex = 0;
        for(String columnHeader : inputDataByColumnHeader.keySet()){
            inputColumnHeaders[colIndex++] = columnHeader;
        }

        labelColumnHeaders = new String[labelDataByColumnHeader.size()];
        colIndex = 0;
        for(String columnHeader : labelDataByColumnHeader.keySet()){
            labelColumnHeaders[colIndex++] = columnHeader;
        }

        List<double[]> inputsetOrderedColumnData = new ArrayList<>();
        for(String header : inputColumnHeaders){
            inputsetOrderedColumnData.add(inputDataByColumnHeader.get(header));
        }
        List<double[]> labelsetOrderedColumnData = new ArrayList<>();
        for(String header : labelColumnHeaders){
            labelsetOrderedColumnData.add(labelDataByColumnHeader.get(header));
        }


        List<Integer> trainingRowIndices = new ArrayList<>();
        List<Integer> testingRowIndices = new ArrayList<>();
        List<Integer> allRows = new ArrayList<>();


        /** SPLIT THE DATA INTO A TRAINING SET AND A TESTING SET  */
        int numRowsTotal = inputsetOrderedColumnData.get(0).length;
        for (int rowIndex = 0; rowIndex < numRowsTotal; rowIndex++) {
            if(allRowsToExclude.contains(rowIndex)){
                continue;
            }
            allRows.add(rowIndex);
            testingRowIndices.add(rowIndex);
        }
        double percentageTraining = settings.getNetworkParamValue(NeuralNetworkSettings.NetworkParam.Percent_Training);
        // The training size is a share of the rows left after exclusions. For example, 100 rows
        // with 10 excluded and 0.8 gives 72 training rows, leaving 18 for testing. The isEmpty
        // check stops the loop should the share exceed 1.
        int numRowsforTraining = (int) (allRows.size() * percentageTraining);
        while(trainingRowIndices.size() < numRowsforTraining && !testingRowIndices.isEmpty()) {
            trainingRowIndices.add(popRandom(testingRowIndices));
        }



        // build master data set, content is only input data columns
        masterDataset = buildDataSubset(inputsetOrderedColumnData, allRows);
        trainingDataset = buildDataSubset(inputsetOrderedColumnData, trainingRowIndices);
        testingDataset = buildDataSubset(inputsetOrderedColumnData, testingRowIndices);

        // With a single label column, toSingleColumn leaves the values unchanged.
        masterLabels = toSingleColumn(buildDataSubset(labelsetOrderedColumnData, allRows));
        trainingLabels = toSingleColumn(buildDataSubset(labelsetOrderedColumnData, trainingRowIndices));
        testingLabels = toSingleColumn(buildDataSubset(labelsetOrderedColumnData, testingRowIndices));
    }

    /**
     * A numeric series gives one normalized column keyed by its name. Any other series gives one
     * 0/1 column per distinct value, keyed "name:value". Only one non-Double element makes the
     * whole series categorical.
     */
    private Map<String, double[]> getDataColumnsForInputLabel(String inputName) { // returns in dataset-oriented manner

        Map<String, double[]> result = new HashMap<>(); // label, list of point-wise values over all the data points

        Serializable[] inputValues = settings.getInputValues(inputName);

        boolean numeric = isSeriesNumeric(inputValues);

        if (numeric) {

            // compile values for the data column
            result.put(inputName, toNormalized(inputName, toDoubleArr(inputValues)));

        } else {

            // get unique catagories
            List<Serializable> uniqueCatagories = new ArrayList<>();
            for(Serializable value : inputValues){
                if(!uniqueCatagories.contains(value)){
                    uniqueCatagories.add(value);
                }
            }

            // make a series for each catagory
            for(Serializable catagory : uniqueCatagories){
                result.put(inputName + ":" + catagory, toBinary(inputValues, catagory));
            }
        }
        return result;
    }

    /**
     * Layer 0 reads the master data listed in the MasterLoc file. labelColumnHeaders must already
     * be set by prepareDataset, or this throws a NullPointerException.
     */
    protected Layer[] buildLayersForAnalyzeAndPredict() {

        int numHiddenLayers = settings.countHiddenLayers();
        int numLayers = numHiddenLayers + 2; // hidden layers + Input + Out
        Layer netLayers[] = new Layer[numLayers];

        // Input
        netLayers[0] = new Layer(4, 0, NnFile.MasterLoc.filename, 1);

        // Hidden
        for (int i = 0; i < numHiddenLayers; i++) {
            netLayers[1 + i] = new Layer(getEc2nnLayerTypeInteger(settings.getHiddenLayerNeuronType(i)), settings.getHiddenLayerNeuronCount(i));
        }

        // Output
        int outputNeuronCount = labelColumnHeaders.length;
        netLayers[numLayers - 1] = new Layer(2, outputNeuronCount);
        return netLayers;
    }

    /**
     * Layer 0 is the training data source and layer 1 the testing source, so hidden layers start
     * at index 2. This also needs prepareDataset to have run first.
     */
    protected Layer[] buildLayersForTraining() {

        int numHiddenLayers = settings.countHiddenLayers();
        int numLayers = numHiddenLayers + 3; // hidden layers + Input + Out + Test
        Layer netLayers[] = new Layer[numLayers];

        // Training layer
        int trainingBatchSize = (int) settings.getNetworkParamValue(NeuralNetworkSettings.NetworkParam.Training_Batch_Size);
        netLayers[0] = new Layer(4, 0, NnFile.TrainingLoc.filename, 1, trainingBatchSize);

        // Testing layer
        int testingBatchSize = (int) settings.getNetworkParamValue(NeuralNetworkSettings.NetworkParam.Testing_Batch_Size);
        netLayers[1] = new Layer(4, 0, NnFile.TestingLoc.filename, 2, testingBatchSize);

        // Hidden
        for (int hlIndex = 0; hlIndex < numHiddenLayers; hlIndex++) {
            netLayers[2 + hlIndex] = new Layer(getEc2nnLayerTypeInteger(settings.getHiddenLayerNeuronType(hlIndex)), settings.getHiddenLayerNeuronCount(hlIndex));
        }

        // Output
        int outputNeuronCount = labelColumnHeaders.length;
        netLayers[numLayers - 1] = new Layer(2, outputNeuronCount);

        return netLayers;
    }

    private int getEc2nnLayerTypeInteger(NeuralNetworkSettings.NeuronType nt) {
        switch (nt) {
        case Sigmoid:
            return 1;
        case TanH:
            return 2;
        case ReLU:
            return 3;
        default:
            // An Error is thrown rather than an Exception, so callers catching Exception will not
            // handle a NeuronType that has no mapping.
            throw new Error(MessageFormat.format("no EC2NN layer type integer specified for NeuronType \"{0}\"", nt.name()));
        }
    }

    /**
     * Each list is copied, so callers cannot change the builder's own exclusion lists.
     */
    public Map<String,List<Integer>> getRowsToExcludeByCause(){
        Map<String,List<Integer>> result = new HashMap<>();
        for(String key : rowsToExcludeByCause.keySet()){
            result.put(key, new ArrayList<>(rowsToExcludeByCause.get(key)));
        }
        return result;
    }

    public List<Integer> getAllRowstoExclude(){
        return new ArrayList<>(allRowsToExclude);
    }

    protected static boolean isSeriesNumeric(Serializable[] series) {
        for(Serializable value : series){
            if(!(value instanceof Double)){
                return false;
            }
        }
        return true;
    }

    /**
     * Only all-Double columns are scanned for NaN, and the result holds only names that had at
     * least one NaN row. A categorical column never excludes rows.
     */
    protected static Map<String,List<Integer>> initRowsToExclude(List<String> inputNames, Heatmap heatmap) {
        Map<String,List<Integer>> rowsToExcludeByCause = new HashMap<>();

        for(String inputOrLabelName : inputNames){
            Serializable[] ser = heatmap.getExtraColumnValues(inputOrLabelName);
            if(isSeriesNumeric(ser)) {
                for (int index = 0; index < ser.length; index++) {
                    if (Double.isNaN((Double) ser[index])) {
                        if (!rowsToExcludeByCause.containsKey(inputOrLabelName)) {
                            rowsToExcludeByCause.put(inputOrLabelName, new ArrayList<>());
                        }
                        rowsToExcludeByCause.get(inputOrLabelName).add(index);
                    }
                }
            }
        }
        return rowsToExcludeByCause;
    }

    private Integer popRandom(List<Integer> list){
        // This picks a uniform random index below size, so the list must not be empty.
        return list.remove((int)(Math.random()*list.size()));
    }

    /**
     * Each row's values are summed, with column c weighted by c+1. For example, a one-hot row
     * {0,1,0} becomes 2. No rows, as in an empty training or testing set, give no rows.
     */
    private double[][] toSingleColumn(double[][] original){

        int numCols = original.length == 0 ? 0 : original[0].length;
        int numRows = original.length;

        double[][] result = new double[numRows][1];

        for(int colIndex=0; colIndex<numCols; colIndex++){
            for(int rowIndex=0; rowIndex<numRows; rowIndex++){
                result[rowIndex][0] += original[rowIndex][colIndex]*(colIndex+1);
            }
        }
        return result;
    }

    private double[] toBinary(Serializable[] arr, Serializable trueValue){
        int len = arr.length;
        double[] result = new double[len];
        for(int index=0; index<len; index++){
            // A null category matches only null entries, and other values match by equals.
            if((arr[index] == null && trueValue == null) || (arr[index] != null && arr[index].equals(trueValue))){
                result[index] = 1D;
            }
        }
        return result;
    }

    /**
     * One "header<TAB>mean<TAB>std" line for the label (mean 0 and std 1 if it was not normalized),
     * then one for each normalized input, so that prediction can prepare its inputs as training did
     * and give its outputs in the label's units.
     */
    protected String[] getNormalizationLines() {
        List<String> result = new ArrayList<>();
        double[] labelFigures = normalizationByColumnHeader.getOrDefault(labelColumnHeaders[0], new double[]{0, 1});
        result.add(labelColumnHeaders[0] + "\t" + labelFigures[0] + "\t" + labelFigures[1]);
        for(String header : inputColumnHeaders){
            double[] figures = normalizationByColumnHeader.get(header);
            if(figures != null){
                result.add(header + "\t" + figures[0] + "\t" + figures[1]);
            }
        }
        return result.toArray(new String[0]);
    }

    private double[] toNormalized(String columnHeader, double[] arr){
        int len = arr.length;
        double mean = BasicStats.getMean(arr);
        double std = BasicStats.getStd(arr, mean);
        normalizationByColumnHeader.put(columnHeader, new double[]{mean, std});
        double[] result = new double[len];
        for(int index=0; index<len; index++){
            result[index] = toNormalized(arr[index], mean, std);
        }
        return result;
    }

    /**
     * An entry equal to the mean always maps to 0. This also keeps a constant column at 0 instead
     * of 0/0 when std is 0. Prediction prepares its inputs with this too.
     */
    static double toNormalized(double value, double mean, double std){
        return value == mean ? 0D : (value - mean)/std;
    }

    private double[] toDoubleArr(Serializable[] arr){
        int len = arr.length;
        double[] result = new double[len];
        for(int index=0; index<len; index++){
            result[index] = (Double)arr[index];
        }
        return result;
    }

    /**
     * This returns a row-major matrix from column-major input. Each row index must be valid in
     * every column.
     */
    public static double[][] buildDataSubset(List<double[]> datasetColumnsList, List<Integer> rowIndicesToInclude){

        int numRows = rowIndicesToInclude.size();
        int numCols = datasetColumnsList.size();

        double[][] result = new double[numRows][numCols];

        for(int colIndex = 0; colIndex<numCols; colIndex++){
            for(int rowIndex = 0; rowIndex<numRows; rowIndex++){
                result[rowIndex][colIndex] = datasetColumnsList.get(colIndex)[rowIndicesToInclude.get(rowIndex)];
            }
        }
        return result;
    }
}
