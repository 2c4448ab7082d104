/*
 * Fills the builder role with an implementation whose buildH5File never writes a file and always
 * throws UnsupportedOperationException.
 */
package oliver.neuralnetwork.h5;

import java.io.File;

/**
 * Unsupported operation
 */
public class LocalH5FileBuilder implements H5FileBuilder {
    
    @Override
    public void buildH5File(File location, double[][] data, double[][] labels) throws Exception {
        throw new UnsupportedOperationException("not supported");
    }

}
