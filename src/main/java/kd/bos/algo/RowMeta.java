/*
 * Pairs field names with DataTypes by position, so index i of one array belongs to index i of the
 * other. The arrays are stored and returned exactly as given, without copies.
 */
package kd.bos.algo;

import java.io.Serializable;

/**
 * 数据行结构: field names and their DataTypes, in column order.
 */
public class RowMeta implements Serializable {

	private static final long serialVersionUID = 1L;

	private String[] fieldNames;
	private DataType[] dataTypes;

	public RowMeta(String[] fieldNames, DataType[] dataTypes) {
		// Two names with two types pass; two names with one type throw.
		if (fieldNames.length != dataTypes.length) {
			throw new AlgoException("RowMeta needs one DataType per field.");
		}
		this.fieldNames = fieldNames;
		this.dataTypes = dataTypes;
	}

	public int getFieldCount() {
		return fieldNames.length;
	}

	public String[] getFieldNames() {
		return fieldNames;
	}

	public DataType[] getDataTypes() {
		return dataTypes;
	}
}
