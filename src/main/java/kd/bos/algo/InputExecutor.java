package kd.bos.algo;

import java.io.Serializable;

/**
 * Reads one Input row by row: open, then hasNext / next, then close.
 */
public abstract class InputExecutor<T extends Input> implements Serializable {

	private static final long serialVersionUID = 1L;

	protected T input;
	protected RowMeta rowMeta;
	protected DataType[] dataTypes;

	public InputExecutor(T input, RowMeta rowMeta) {
		this.input = input;
		this.rowMeta = rowMeta;
		this.dataTypes = rowMeta == null ? null : rowMeta.getDataTypes();
	}

	public abstract void open();

	public abstract boolean hasNext();

	public abstract Row next();

	public abstract void close();
}
