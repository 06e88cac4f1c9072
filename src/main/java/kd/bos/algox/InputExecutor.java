package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Reads one Input inside a Flink task: open, then hasNext / next, then close.
 */
public abstract class InputExecutor<T extends Input> implements Serializable {

	private static final long serialVersionUID = 1L;

	protected T input;
	protected RowMeta rowMeta;

	public InputExecutor(T input, RowMeta rowMeta) {
		this.input = input;
		this.rowMeta = rowMeta;
	}

	public abstract void open();

	public abstract boolean hasNext();

	public abstract RowX next(RowX out);

	public abstract void close();

	/**
	 * Copies the row's first out.size() values into out.
	 */
	protected void convertToRowX(RowX out, Row row) {
		for (int i = 0; i < out.size(); i++) {
			out.set(i, row.get(i));
		}
	}
}
