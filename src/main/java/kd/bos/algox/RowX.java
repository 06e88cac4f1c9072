/*
 * A row whose width is fixed when it is built. set writes in place, so one RowX can be filled
 * again by each call of InputExecutor.next.
 */
package kd.bos.algox;

import java.io.Serializable;

/**
 * One row flowing through a Flink job.
 */
public class RowX implements Serializable {

	private static final long serialVersionUID = 1L;

	private Object[] values;

	public RowX(int size) {
		this.values = new Object[size];
	}

	public int size() {
		return values.length;
	}

	public Object get(int index) {
		return values[index];
	}

	public void set(int index, Object value) {
		values[index] = value;
	}
}
