// Stand-in for the platform's typed SQL parameter.
package kd.bos.db;

import java.io.Serializable;

public class SqlParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int sqlType;
	private final Object value;

	/** sqlType is a java.sql.Types code. */
	public SqlParameter(int sqlType, Object value) {
		this.sqlType = sqlType;
		this.value = value;
	}

	public int getSqlType() {
		return sqlType;
	}

	public Object getValue() {
		return value;
	}
}
