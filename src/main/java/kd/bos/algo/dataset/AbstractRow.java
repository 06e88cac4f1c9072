/*
 * Keeps the given array itself, without a copy, so values() and get share that array with whoever
 * built the row.
 */
package kd.bos.algo.dataset;

import kd.bos.algo.Row;

/**
 * A row holding its values.
 */
public abstract class AbstractRow implements Row {

	private final Object[] values;

	protected AbstractRow(Object[] values) {
		this.values = values;
	}

	public Object[] values() {
		return values;
	}

	@Override
	public Object get(int index) {
		return values[index];
	}
}
