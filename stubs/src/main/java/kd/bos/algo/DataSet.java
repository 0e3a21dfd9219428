// Stand-in for the platform's data set: an iterator of rows.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterator<Row>, AutoCloseable {
    @Override
    void close();
}
