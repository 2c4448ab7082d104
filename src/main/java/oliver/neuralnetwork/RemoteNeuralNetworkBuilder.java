package oliver.neuralnetwork;

import bi.kevin.EC2Comm;
import bi.kevin.Layer;
import bi.kevin.NetGenerator;
import bi.kevin.SolverGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;

import oliver.logic.impl.NeuralNetworkSettings;
import oliver.logic.impl.TrainedNeuralNetwork;
import oliver.neuralnetwork.h5.H5FileBuilder;
import oliver.neuralnetwork.h5.RemoteH5FileBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * For building and training a NeuralNetwork on a remote server through EC2Comm.
 */
public class RemoteNeuralNetworkBuilder extends NeuralNetworkBuilder {

    private static final Logger logger = LoggerFactory.getLogger(RemoteNeuralNetworkBuilder.class);

    // EC2 data
    private final File serverKey;
    private final String ec2RemoteServerUrl;
    private final EC2Comm ec2RemoteHelper;
    private final String remoteDirName;

    public RemoteNeuralNetworkBuilder(NeuralNetworkSettings settings, File outputDir, File serverKey) throws Exception {
        super(settings, outputDir);
        this.serverKey = serverKey;
        // A millisecond timestamp gives each build its own remote directory name. The same name is
        // reused for the data paths, the solver and the results archive.
        this.remoteDirName = "OLIVER_"+ (new Date()).getTime();
        ec2RemoteServerUrl = settings.getHostUrl();
        ec2RemoteHelper = new EC2Comm(ec2RemoteServerUrl, serverKey.getAbsolutePath(), remoteDirName);
    }

    @Override
    public TrainedNeuralNetwork buildAndTrainNeuralNetwork() throws Exception {

        // prepareDataset must run before the H5 files are built and the layers are sized, since
        // both read its fields.
        prepareDataset();

        // build datasets in H5 file format
        H5FileBuilder h5Builder = new RemoteH5FileBuilder(ec2RemoteHelper);
        h5Builder.buildH5File(new File(outputDir, NnFile.TestingDataH5.filename), testingDataset, testingLabels);
        h5Builder.buildH5File(new File(outputDir, NnFile.TrainingDataH5.filename), trainingDataset, trainingLabels);
        h5Builder.buildH5File(new File(outputDir, NnFile.MasterDataH5.filename), masterDataset, masterLabels);

        // create model files
        // create training model file
        NetGenerator netGenForTraining = buildNetGeneratorForTraining();
        File trainingModelFile = new File(outputDir, NnFile.TrainingModelPrototxt.filename);
        try(PrintStream ps = new PrintStream(new FileOutputStream(trainingModelFile))) {
            ps.println(netGenForTraining.createNet(false));
        }

        // create analysis/prediction model file - a second variant to the training model file
        NetGenerator netGenForAnalyzeAndPredict = buildNetGeneratorForAnalyzeAndPredict();
        File predictionModelFile = new File(outputDir, NnFile.PredictModelPrototxt.filename);
        try(PrintStream ps = new PrintStream(new FileOutputStream(predictionModelFile))) {
            ps.println(netGenForAnalyzeAndPredict.createNet(true));
        }

        // create solver file
        SolverGenerator solverGenerator = initSolverGenerator();
        File solverFile = new File(outputDir, NnFile.SolverFile.filename);
        try(PrintStream ps = new PrintStream(new FileOutputStream(solverFile))) {
            ps.println(solverGenerator.createSolver());
        }

        // remote training using EC2 Neural Net
        TrainedNeuralNetwork result = trainRemoteNeuralNetwork();
        result.setInputColumnHeaders(inputColumnHeaders);

        return result;
    }

    /**
     * creates a new SolverGenerator for the current fit configuration
     */
    private SolverGenerator initSolverGenerator() {

        // Set solver parameters
        int snapshot = (int) settings.getNetworkParamValue(NeuralNetworkSettings.NetworkParam.Snapshot);
        float gamma = (float) settings.getNetworkParamValue(NeuralNetworkSettings.NetworkParam.Gamma); // learning rate decay
        float power = (float) settings.getNetworkParamValue(NeuralNetworkSettings.NetworkParam.Power); // inverse learning rate decay
        float momentum = (float) settings.getNetworkParamValue(NeuralNetworkSettings.NetworkParam.Momentum);
        float weightDecay = (float) settings.getNetworkParamValue(NeuralNetworkSettings.NetworkParam.Weight_Decay);
        float baseLearningRate = (float) settings.getNetworkParamValue(NeuralNetworkSettings.NetworkParam.Learning_Rate);

        // The training prototxt is passed as both of the first two solver arguments.
        return new SolverGenerator(
                NnFile.TrainingModelPrototxt.filename,//
                NnFile.TrainingModelPrototxt.filename,//
                snapshot,//
                gamma,//
                power,//
                momentum,//
                weightDecay,//
                baseLearningRate,//
                remoteDirName//
                );
    }

    /**
     * Does the work of building the neural net on the remote server
     */
    private TrainedNeuralNetwork trainRemoteNeuralNetwork() throws Exception {

        File serverUrlFile = new File(outputDir, "serverUrl.txt");
        File columnHeadersFile = new File(outputDir, "columnHeaders.txt");
        saveStringToFile(serverUrlFile, ec2RemoteServerUrl);
        saveStringToFile(columnHeadersFile, inputColumnHeaders);
        saveStringToFile(new File(outputDir, NnFile.Normalization.filename), getNormalizationLines());

        // get file paths to transfer
        int fileIndex = 0;
        // The array holds one entry for every NnFile plus the server URL file and the column
        // header file. Adding an NnFile constant therefore means a local file with that name must
        // exist before upload.
        int numFiles = NnFile.values().length + 2;
        String[] filePaths = new String[numFiles];
        for (NnFile nnf : NnFile.values()) {
            filePaths[fileIndex++] = new File(outputDir, nnf.filename).getAbsolutePath();
        }
        filePaths[fileIndex++] = serverUrlFile.getAbsolutePath();
        filePaths[fileIndex++] = columnHeadersFile.getAbsolutePath();

        // train network remotely
        int numTrainingIterations = (int) settings.getNetworkParamValue(NeuralNetworkSettings.NetworkParam.Training_Iterations);
        int testInterval = (int) settings.getNetworkParamValue(NeuralNetworkSettings.NetworkParam.Test_Interval);
        int numTestingIterations = (int) settings.getNetworkParamValue(NeuralNetworkSettings.NetworkParam.Test_Iterations);

        ec2RemoteHelper.transferFilesToServer(filePaths, "");
        String[] result = ec2RemoteHelper.trainNet(NnFile.SolverFile.filename, numTrainingIterations, testInterval, numTestingIterations, settings.getUseSimpleNetwork(), new String[0]);
        logger.info("trainNet() result: " + Arrays.toString(result));

        ec2RemoteHelper.drawNet(NnFile.TrainingModelPrototxt.filename, "drawNetOutput.png"); // create image of neural net for visualization
        // This path depends on the iteration count, so it must stay in step with the
        // Training_Iterations value passed to trainNet.
        String caffeModelFile = "/snapshot/neural_net_iter_" + numTrainingIterations + ".caffemodel"; // This is created by training.
        ec2RemoteHelper.analyzeNet(NnFile.PredictModelPrototxt.filename, caffeModelFile, NnFile.TrainingDataH5.filename, "0,1,2,3,4");
        ec2RemoteHelper.transferOutputsToLocal(outputDir.getAbsolutePath()); // retrieve the outputs into the local output directory
        ec2RemoteHelper.cleanUp(); // clean up the remote working directory

        // The results archive is expected to be named after remoteDirName and placed in outputDir
        // by transferOutputsToLocal.
        File localResultsArchive = new File(outputDir, remoteDirName + ".tar.gz");
        return new TrainedNetworkFromArchive(localResultsArchive);
    }

    /**
     * Each argument is written as its own line. Any failure is rethrown with the file named and
     * the original exception kept as its cause.
     */
    private void saveStringToFile(File outputFile, String ... contentLines) throws Exception {
        try(PrintStream ps = new PrintStream(new FileOutputStream(outputFile))){
            for(String line : contentLines){
                ps.println(line);
            }
        } catch (Exception e) {
            throw new Exception(MessageFormat.format("Error saving string to file \"{0}\"", outputFile),e);
        }
    }

    // ***************************************************************************************************************************
    //   Training and analysis/prediction have different Neural Net prototxt file representations.
    //   Below are methods for pushing the right layers in the right order to the EC2NN,
    //   and telling the EC2NN where to get it's data (the database files).
    // ***************************************************************************************************************************

    private NetGenerator buildNetGeneratorForAnalyzeAndPredict() throws Exception {

        // ensure data source .txt has the right path for Neural network construction
        saveStringToFile(
                new File(outputDir, NnFile.MasterLoc.filename),
                remoteDirName + "/" + NnFile.MasterDataH5.filename);

        Layer[] layers = buildLayersForAnalyzeAndPredict();
        NetGenerator netGen = new NetGenerator(layers, remoteDirName);
        return netGen;
    }

    private NetGenerator buildNetGeneratorForTraining() throws Exception {

        // ensure data source text files has the right path for Neural network construction
        saveStringToFile(
                new File(outputDir, NnFile.TrainingLoc.filename),
                remoteDirName + "/" + NnFile.TrainingDataH5.filename);
        saveStringToFile(
                new File(outputDir, NnFile.TestingLoc.filename),
                remoteDirName + "/" + NnFile.TestingDataH5.filename);

        Layer[] layers = buildLayersForTraining();

        NetGenerator netGen = new NetGenerator(layers, remoteDirName);
        return netGen;
    }


}
