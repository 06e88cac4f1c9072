package kd.bos.algo.dataset;

import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class RowFactory {

	/**
	 * Each value is rebuilt as the DataType of its field; a null rowMeta keeps the values as they
	 * are.
	 */
	public static Row createRow(RowMeta rowMeta, Object[] values) {
		Object[] converted = values;
		if (rowMeta != null) {
			DataType[] dataTypes = rowMeta.getDataTypes();
			converted = new Object[dataTypes.length];
			for (int i = 0; i < dataTypes.length; i++) {
				converted[i] = dataTypes[i].convert(values[i]);
			}
		}
		return new ArrayRow(converted);
	}

	private static class ArrayRow extends AbstractRow {
		ArrayRow(Object[] values) {
			super(values);
		}
	}
}
