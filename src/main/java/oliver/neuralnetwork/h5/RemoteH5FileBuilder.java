/*
 * Builds an H5 file by delegating the work to a remote backend. buildH5File first writes the data
 * and labels as two local CSV files, then uploads both. It then asks the backend to merge them
 * into an H5 file with the requested name in the requested directory. The two CSV names are fixed,
 * so every call writes over the same pair of files.
 */
package oliver.neuralnetwork.h5;

import bi.kevin.EC2Comm;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class RemoteH5FileBuilder implements H5FileBuilder {

    /**
     * Both names are relative, so the CSV files are created in the process working directory. The
     * same names are passed to the backend to identify the uploaded files.
     */
    private final static String filename_dataCsv = "csv_data";
    private final static String filename_labelCsv = "csv_label";

    private final EC2Comm backend;

    public RemoteH5FileBuilder(EC2Comm backend) {
        this.backend = backend;
    }

    @Override
    public void buildH5File(File pathToNewH5File, double[][] data, double[][] labels) throws Exception {

        // Creates an empty local file only if none exists; the boolean result is ignored, so an
        // existing file is kept as is.
        pathToNewH5File.createNewFile();

        File dataCsvFile = new File(filename_dataCsv);
        File labelCsvFile = new File(filename_labelCsv);

        writeDataCsvToLocalFile(data, dataCsvFile);
        writeDataCsvToLocalFile(labels, labelCsvFile);

        //将数据传到server进行处理
        backend.transferFilesToServer(new String[]{ dataCsvFile.getAbsolutePath(), labelCsvFile.getAbsolutePath() }, "");

        //server出现处理逻辑，将data文件和label文件组合成一个h5文件
        // rename the resulting h5 file again (and maybe give a path)
        backend.csvToH5(filename_dataCsv, filename_labelCsv,
                pathToNewH5File.getName(),
                pathToNewH5File.getAbsoluteFile().getParentFile().getAbsolutePath());  //server 处理
    }

    /**
     * Writes one line per row, with values joined by commas and printed through Double's text
     * form, and no header. For example, the row {1.0, 2.5} becomes "1.0,2.5". An empty row gives a
     * blank line, and an empty matrix gives an empty file.
     */
    private void writeDataCsvToLocalFile(double[][] dataMat, File destinationFile) throws FileNotFoundException {
        try (PrintStream ps = new PrintStream(new FileOutputStream(destinationFile))) {
            for (double[] dataRow : dataMat) {
                for (int i = 0; i < dataRow.length; i++) {
                    ps.print(dataRow[i]);
                    if (i + 1 < dataRow.length) {
                        ps.print(",");
                    }
                }
                ps.println();
            }
        }
    }

}
