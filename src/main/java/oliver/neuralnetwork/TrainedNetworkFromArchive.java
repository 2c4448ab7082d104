/*
 * Opens a trained network from a gzipped tar results archive and unpacks it into a fresh temporary
 * directory. The files there are used either to show training results or to predict a heatmap's
 * rows on a remote server. The constructor unpacks the archive and reads any saved server URL, and
 * parseResults sorts the extracted files into images, series, text and column headers.
 * addPredictionsToHeatmap needs a key set first. It builds normalized inputs in the archive's
 * column order, sends them with the extracted files to the server, runs the highest-iteration
 * snapshot and then maps the downloaded outputs back onto the heatmap rows as a new column.
 */
package oliver.neuralnetwork;

import bi.kevin.EC2Comm;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import oliver.io.IoUtil;
import oliver.logic.impl.TrainedNeuralNetwork;
import oliver.map.Heatmap;
import oliver.neuralnetwork.h5.H5FileBuilder;
import oliver.neuralnetwork.h5.RemoteH5FileBuilder;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

/**
 * extractedDir is the working directory for both display and prediction; files that prediction
 * writes, such as the H5 data, the location file and the downloaded outputs archive, stay in it
 * afterwards.
 */
public class TrainedNetworkFromArchive extends TrainedNeuralNetwork {
    public final File resultsArchive;         // tar.gz results archive
    /**
     * Set to the first entry of the temporary directory, so the archive is expected to unpack to a
     * single top-level directory.
     */
    public final File extractedDir;           // extracted contents of resultsArchive
    /**
     * Empty when the archive has no serverUrl.txt or it can't be read; setServerUrl replaces it.
     */
    private String serverUrl = "";
    /**
     * Key file whose absolute path is passed to EC2Comm; addPredictionsToHeatmap throws while this
     * is null.
     */
    private File serverKey = null;
    
    /**
     * Used both to pick snapshot files and to strip from the name before the iteration count is
     * parsed.
     */
    private static final String caffeModelSuffix = ".caffemodel";
    
    /**
     * extractedDir must be assigned before readSavedEC2RemoteServerUrl, which reads from it; if
     * nothing was unpacked, the index into the empty listing throws.
     */
    public TrainedNetworkFromArchive(File resultsArchive) throws Exception {
        this.resultsArchive = resultsArchive;
        File tempDir = createTempDir();
        unpackResultsArchive(resultsArchive, tempDir);
        extractedDir = tempDir.listFiles()[0];
        serverUrl = readSavedEC2RemoteServerUrl();
    }
    
    public void setServerKey(File serverKey) {
        this.serverKey = serverKey;
    }
    
    public File getServerKey() {
        return serverKey;
    }
    
    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }
    
    public String getServerUrl() {
        return serverUrl;
    }
    
    /**
     * Copies the original archive, not extractedDir, so files changed during prediction are not
     * part of the saved copy; Files.copy without options throws if the target already exists.
     */
    public void saveResultsToFile() throws Exception {
        File outputFile = lbi.browseToSaveFile("Save trained neural network to file", "tar.gz");
        Files.copy(resultsArchive.toPath(), outputFile.toPath());
    }
    
    @Override
    public void addPredictionsToHeatmap(Heatmap hm, String label) throws Exception {
        if (serverKey==null)
            throw new Exception("Not authenticated. You must select a key file under the \"... Host\" tab");
        
        List<String> columnHeaders = getColumnHeadersFromResultsArchive();
        Map<String, double[]> normalization = getNormalizationFromResultsArchive();
        // Excluded rows come grouped by cause, and one row may appear under several causes.
        Map<String, List<Integer>> rowsToExcludeByCause = NeuralNetworkBuilder.initRowsToExclude(columnHeaders, hm);
        List<Integer> allRowsToExclude = new ArrayList<>();
        // Flattened without duplicates, because retrievePredictions takes the number of prediction
        // lines to expect as the row count minus this list's size.
        for (List<Integer> excludeRowIndices : rowsToExcludeByCause.values())
            for (Integer excludeRowIndex : excludeRowIndices)
                if (!allRowsToExclude.contains(excludeRowIndex))
                    allRowsToExclude.add(excludeRowIndex);
        
        // A timestamp gives each call its own remote directory name; the same name is later
        // expected for the downloaded outputs archive.
        String remoteDirName = "OLIVER_" + new Date().getTime();
        EC2Comm ec2Comm = new EC2Comm(serverUrl, serverKey.getAbsolutePath(), remoteDirName);
        
        // The indices are boxed Integers, so removeAll drops the excluded rows by equality.
        List<Integer> rowsToInclude = listAllRowIndices(hm);
        rowsToInclude.removeAll(allRowsToExclude);
        
        // Column data is built for every heatmap row in columnHeaders order, then only the
        // included rows are kept.
        double[][] masterDataset = NeuralNetworkBuilder.buildDataSubset(getInputSetOrderedColumnData(hm, columnHeaders, normalization), rowsToInclude);
        // Prediction has no targets, so an empty label array is passed.
        double[][] masterLabels = new double[0][0];
        H5FileBuilder h5Builder = new RemoteH5FileBuilder(ec2Comm);
        
        // Written inside extractedDir so the upload below includes it.
        File masterH5File = new File(extractedDir, NeuralNetworkBuilder.NnFile.MasterDataH5.filename);
        h5Builder.buildH5File(masterH5File, masterDataset, masterLabels);
        
        // Holds the H5 file's path relative to the server's working location; the rewritten
        // prototxt source points at this list file.
        File masterLocFile = new File(extractedDir, NeuralNetworkBuilder.NnFile.MasterLoc.filename);
        try (PrintStream ps = new PrintStream(new FileOutputStream(masterLocFile))) {
            ps.println(remoteDirName + "/" + NeuralNetworkBuilder.NnFile.MasterDataH5.filename);
        }
        
        // modify predict model source value
        File predictModelFile = new File(extractedDir, NeuralNetworkBuilder.NnFile.PredictModelPrototxt.filename);
        // Must run before the upload so the server receives the new source line.
        updateSourceInPrototxtFile(predictModelFile, remoteDirName);
        
        // Uploads every file under extractedDir, in subdirectories too, including the snapshot
        // directory the model is taken from.
        ec2Comm.transferFilesToServer(getAllAbsolutePathsToDescendants(extractedDir), "");
        
        String caffeModelFile = findBestCaffeModelFileInTempDir().getName();
        ec2Comm.predict(NeuralNetworkBuilder.NnFile.PredictModelPrototxt.filename, caffeModelFile, hm.getRowCount());
        
        // Outputs are downloaded into extractedDir before the remote side is cleaned up.
        ec2Comm.transferOutputsToLocal(extractedDir.getAbsolutePath());
        ec2Comm.cleanUp();
        
        File localResultsArchive = new File(extractedDir, remoteDirName + ".tar.gz");
        // Returns one slot per heatmap row, with null in the slots of excluded rows.
        Serializable[] predictions = retrievePredictions(hm.getRowCount(), allRowsToExclude, localResultsArchive);
        // the network answers in z-score units of the label
        double[] labelFigures = normalization.get("");
        // Undoes the z-score as value times std plus mean. For example, 0.5 with mean 10 and std 2
        // gives 11. Null slots stay null, and with no "" entry the loop does not run.
        for (int rowIndex=0; labelFigures!=null && rowIndex<predictions.length; rowIndex++)
            if (predictions[rowIndex]!=null)
                predictions[rowIndex] = (Double)predictions[rowIndex] * labelFigures[1] + labelFigures[0];
        hm.addExtraColumn(label, predictions);
    }
    
    /**
     * Unpacks the outputs archive into another temporary directory and reads predict.out line by
     * line, giving one line to each included row in order. For example, with 4 rows and row 1
     * excluded, three lines fill indices 0, 2 and 3. Any extra lines are ignored.
     */
    private Serializable[] retrievePredictions(int numRows, List<Integer> rowsExcludedFromPrediction, File resultsArchive) throws Exception {
        File tempDir = createTempDir();
        unpackResultsArchive(resultsArchive, tempDir);
        
        File predictionsFile = new File(tempDir.listFiles()[0], "predict.out");
        if (!predictionsFile.isFile())
            throw new Exception(MessageFormat.format("could not find prediction output file \"{0}\"", predictionsFile));
        
        int numPredictionsExpected = numRows - rowsExcludedFromPrediction.size();
        
        Serializable[] result = new Serializable[numRows];
        
        try (BufferedReader br = new BufferedReader(new FileReader(predictionsFile))) {
            for (int rowIndex=0; rowIndex<numRows; rowIndex++) {
                if (rowsExcludedFromPrediction.contains(rowIndex))
                    continue;
                
                String line = br.readLine();
                if (line==null)
                    throw new Exception(MessageFormat.format("prediction output only contained {0} rows. Expected {1}", rowIndex, numPredictionsExpected));
                line = line.trim();
                // Double.parseDouble accepts "NaN" but not lowercase "nan", so that spelling is
                // mapped by hand.
                result[rowIndex] = line.equals("nan") ? Double.NaN : Double.parseDouble(line);
            }
        }
        
        return result;
    }
    
    /**
     * Rewrites the prototxt in place. The loop has no break, so the last line starting with
     * "source:" is the one replaced, with fixed indentation. For example, "OLIVER_123" gives
     * source: "OLIVER_123/" followed by the MasterLoc filename.
     */
    private void updateSourceInPrototxtFile(File prototxt, String remoteDirName) throws Exception {
        List<String> lines = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new FileReader(prototxt))) {
            String line;
            while ((line = br.readLine()) != null)
                lines.add(line);
        }
        int sourceLineIndex = -1;
        for (int lineIndex=0; lineIndex<lines.size(); lineIndex++)
            if (lines.get(lineIndex).trim().startsWith("source:"))
                sourceLineIndex = lineIndex;
        if (sourceLineIndex==-1)
            throw new Exception(MessageFormat.format("could not locate source line in file \"{0}\"", prototxt));
        
        lines.set(sourceLineIndex, MessageFormat.format("    source: \"{0}/{1}\"", remoteDirName, NeuralNetworkBuilder.NnFile.MasterLoc.filename));
        
        try (PrintStream ps = new PrintStream(new FileOutputStream(prototxt))) {
            for (String line : lines)
                ps.println(line);
        }
    }
    
    private String[] getAllAbsolutePathsToDescendants(File dir) {
        List<File> allFilesInTempDir = getAllDescendants(dir);
        int numFiles = allFilesInTempDir.size();
        String[] result = new String[numFiles];
        for (int fileIndex=0; fileIndex<numFiles; fileIndex++) 
            result[fileIndex] = allFilesInTempDir.get(fileIndex).getAbsolutePath();
        
        return result;
    }
    
    /**
     * Recurses depth first and returns only files; directories themselves are not listed.
     */
    private List<File> getAllDescendants(File dir) {
        List<File> result = new ArrayList<>();
        for (File file : dir.listFiles()) {
            if (file.isDirectory())
                result.addAll(getAllDescendants(file));
            else
                result.add(file);
        }
        return result;
    }
    
    /**
     * One array per header in columnHeaders order, with that header's mean and std pair, or null
     * when there is none.
     */
    private List<double[]> getInputSetOrderedColumnData(Heatmap hm, List<String> columnHeaders, Map<String, double[]> normalization) throws Exception {
        List<double[]> result = new ArrayList<>();
        for (String header : columnHeaders)
            result.add(getColumnData(hm, header, normalization.get(header)));
        return result;
    }
    
    /**
     * Prepared as NeuralNetworkBuilder prepared the training data: z-scored with the training
     * figures when there are any, and a categorical input as one 0/1 column per value, "name:value".
     */
    private double[] getColumnData(Heatmap hm, String columnHeader, double[] meanAndStd) {
        // A header that is not itself a column is tried as "label:category", and the first label
        // it starts with wins.
        if (!hm.getExtraColumnLabels().contains(columnHeader))
            for (String label : hm.getExtraColumnLabels())
                if (columnHeader.startsWith(label + ":")) {
                    String catagory = columnHeader.substring(label.length() + 1);
                    // Values are compared as strings, so a null cell becomes "null" and gets 0;
                    // one-hot columns are not normalized.
                    return Arrays.stream(hm.getExtraColumnValues(label)).mapToDouble(value -> String.valueOf(value).equals(catagory) ? 1D : 0D).toArray();
                }
        Object[] vals = hm.getExtraColumnValues(columnHeader);
        int numRows = vals.length;
        double[] result = new double[numRows];
        for (int rowIndex=0; rowIndex<numRows; rowIndex++) {
            // A null cell becomes NaN; any other cell must be a Double for the cast to succeed.
            result[rowIndex] = vals[rowIndex]==null ? Double.NaN : (double)vals[rowIndex];
            if (meanAndStd!=null)
                result[rowIndex] = NeuralNetworkBuilder.toNormalized(result[rowIndex], meanAndStd[0], meanAndStd[1]);
        }
        return result;
    }
    
    /**
     * The training figures from the normalization file by column header, the label's under "";
     * empty for an archive made without them.
     */
    private Map<String, double[]> getNormalizationFromResultsArchive() throws Exception {
        Map<String, double[]> result = new HashMap<>();
        File normalizationFile = new File(extractedDir, NeuralNetworkBuilder.NnFile.Normalization.filename);
        if (!normalizationFile.isFile())
            return result;
        List<String> lines = Files.readAllLines(normalizationFile.toPath());
        // The first line always goes under "" whatever its first field says, because that line
        // holds the label's figures. Lines without exactly three tab-separated fields are skipped.
        // For example, "price\t10\t2" on the first line gives "" mapped to {10, 2}.
        for (int lineIndex=0; lineIndex<lines.size(); lineIndex++) {
            String[] parts = lines.get(lineIndex).split("\t");
            if (parts.length==3)
                result.put(lineIndex==0 ? "" : parts[0], new double[]{Double.parseDouble(parts[1]), Double.parseDouble(parts[2])});
        }
        return result;
    }
    
    /**
     * Keeps every line, empty ones included, unlike getNonEmptyLines used by parseResults.
     */
    private List<String> getColumnHeadersFromResultsArchive() throws Exception {
        File colHeadersFile = new File(extractedDir, "columnHeaders.txt");
        if (!colHeadersFile.isFile())
            throw new Exception("could not find \"columnHeaders.txt\" in results archive");
        
        List<String> result = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new FileReader(colHeadersFile))) {
            String line;
            while ((line = br.readLine()) != null)
                result.add(line);
        }
        
        return result;
    }
    
    private List<Integer> listAllRowIndices(Heatmap hm) {
        List<Integer> result = new ArrayList<>();
        int numRows = hm.getRowCount();
        for (int rowIndex=0; rowIndex<numRows; rowIndex++)
            result.add(rowIndex);
        return result;
    }
    
    /**
     * Returns the first line, "" when the file is missing or reading fails, and null for an empty
     * file.
     */
    private String readSavedEC2RemoteServerUrl() throws Exception {
        File urlFile = new File(extractedDir, "serverUrl.txt");
        if (!urlFile.isFile())
            return "";
        
        try (BufferedReader br = new BufferedReader(new FileReader(urlFile))){
            return br.readLine();
        } catch (Exception ex) {
            return "";
        }
    }
    
    /**
     * The iteration count is the text after the last underscore minus the suffix, so
     * "x_iter_5000.caffemodel" gives 5000. The start of -1 lets iteration 0 win, ties keep the
     * first file listed, and a non-numeric tail throws.
     */
    private File findBestCaffeModelFileInTempDir() throws Exception {
        File snapshotDir = new File(extractedDir, "snapshot");
        if (!snapshotDir.isDirectory()) 
            throw new Exception("Could not find directory \"snapshot\" in results archive");
        
        int maxIterations = -1;
        File result = null;
        
        for (File f : snapshotDir.listFiles()) {
            String name = f.getName();
            if (name.endsWith(caffeModelSuffix)) {
                int iterations = Integer.parseInt(name.substring(name.lastIndexOf("_") + 1).replace(caffeModelSuffix, ""));
                if (iterations>maxIterations) {
                    maxIterations = iterations;
                    result = f;
                }
            }
        }
        
        if (result==null)
            throw new Exception("Could not find any .caffemodel files in snapshot directory in results archive");
        else
            return result;
    }
    
    @Override
    public void parseResults() throws Exception {
        allImages = new HashMap<>();
        allSeries = new HashMap<>();
        allText   = new HashMap<>();
        
        for (File resultFile : listDescendents(extractedDir)) {
            String filename = resultFile.getName();
            
            if (filename.equals("columnHeaders.txt"))
                inputColumnHeaders = getNonEmptyLines(resultFile);
            else if (filename.endsWith(".png"))
                allImages.put(filename, ImageIO.read(resultFile));
            else if (filename.endsWith(".out"))
                allSeries.put(filename, parseResultSeries(resultFile));
            else if (filename.endsWith(".prototxt"))
                allText.put(filename, IoUtil.getContentString(resultFile));
        }
    }
    
    private String[] getNonEmptyLines(File file) throws Exception {
        List<String> result = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty())
                    result.add(line);
            }
        }
        return result.toArray(new String[0]);
    }
    
    /**
     * createTempFile reserves a unique name as a file, which is deleted and recreated as a
     * directory.
     */
    private File createTempDir() throws Exception {
        File tempDir = File.createTempFile("temp_" + new Date().getTime(), "");
        tempDir.delete();
        tempDir.mkdir();
        return tempDir;
    }
    
    /**
     * Each non-empty line is one comma-separated row, and the result is transposed so that the
     * first index is the field and the second is the line. For example, "1,2" and "3,4" give
     * {{1,3},{2,4}}. Every line is expected to have as many fields as the first, an empty file
     * makes result.get(0) throw, and a cell that fails to parse stays 0 after its stack trace is
     * printed.
     */
    private double[][] parseResultSeries(File spreadsheet) throws Exception {
        List<double[]> result = new ArrayList<>();
        
        try (BufferedReader br = new BufferedReader(new FileReader(spreadsheet))) {        
            String line;
            while ((line = br.readLine()) != null) {
                if (line.trim().isEmpty())
                    continue;
                String[] parts = line.split(",");
                int numCols = parts.length;
                double[] resultRow = new double[numCols];
                for (int colIndex=0; colIndex<numCols; colIndex++) {
                    try {
                        if (parts[colIndex].equals("nan"))
                            resultRow[colIndex] = Double.NaN;
                        else
                            resultRow[colIndex] = Double.parseDouble(parts[colIndex]);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                result.add(resultRow);
            }
        }
        
        int numRows = result.get(0).length;
        int numCols = result.size();
        double[][] resultArr = new double[numRows][numCols];
        for (int rowIndex=0; rowIndex<numRows; rowIndex++)
            for (int colIndex=0; colIndex<numCols; colIndex++)
                resultArr[rowIndex][colIndex] = result.get(colIndex)[rowIndex];
        return resultArr;
    }
    
    private List<File> listDescendents(File dir) {
        List<File> result = new ArrayList<>();
        // A non-directory yields an empty list, unlike getAllDescendants, which expects a
        // directory.
        if (!dir.isDirectory())
            return result;
        for (File file : dir.listFiles())
            if (file.isDirectory())
                result.addAll(listDescendents(file));
            else
                result.add(file);
        return result;
    }
    
    /**
     * Each entry is resolved under outputDir and must canonically stay inside it, or extraction
     * stops with an IOException and earlier entries are left in place.
     */
    private static void unpackResultsArchive(File resultsArchive, File outputDir) throws IOException {
        try (TarArchiveInputStream tarIn = new TarArchiveInputStream(new GzipCompressorInputStream(new BufferedInputStream(new FileInputStream(resultsArchive))))) {
            
            TarArchiveEntry tarEntry = tarIn.getNextTarEntry();
            String outputDirPath = outputDir.getCanonicalPath();
            
            while (tarEntry != null) {
                File destPath = new File(outputDir, tarEntry.getName());
                String destCanonicalPath = destPath.getCanonicalPath();
                if (!destCanonicalPath.equals(outputDirPath) && !destCanonicalPath.startsWith(outputDirPath + File.separator))
                    throw new IOException(MessageFormat.format("archive entry \"{0}\" lies outside the extraction directory", tarEntry.getName()));
                
                if (tarEntry.isDirectory()) 
                    destPath.mkdirs();
                else {
                    // createNewFile makes no parent directories, so an entry's directory must
                    // already exist by the time the entry is read.
                    destPath.createNewFile();
                    
                    // The whole entry is read into one array, so its size must fit in an int;
                    // readNBytes stops at the entry's end.
                    int numBytes = (int)tarEntry.getSize();
                    byte[] buffer = new byte[numBytes];
                    tarIn.readNBytes(buffer, 0, numBytes);
                    
                    try (FileOutputStream fos = new FileOutputStream(destPath)) {
                        fos.write(buffer);
                    }
                }

                tarEntry = tarIn.getNextTarEntry();
            }
        }
    }
}
