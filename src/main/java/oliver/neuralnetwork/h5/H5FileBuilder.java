/*
 * Defines one operation that turns a data matrix and a label matrix into an H5 file at a given
 * location.
 */
package oliver.neuralnetwork.h5;

import java.io.File;

public interface H5FileBuilder {
    
    public void buildH5File(File pathToNewH5File, double[][] data, double[][] labels) throws Exception ;
    
}
