// Stand-in for the platform's data set row.
package kd.bos.algo;

public interface Row {
    Long getLong(String field);
}
