package kd.bos.algo;

/**
 * An open result, read row by row; close releases what it holds.
 */
public interface DataSet {

	RowMeta getRowMeta();

	boolean hasNext();

	Row next();

	void close();
}
