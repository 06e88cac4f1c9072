// Stand-in for the platform's prepared batch: one JDBC PreparedStatement.
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import kd.bos.exception.KDException;

public class PreparedBatch {

	private final Connection c;
	private final PreparedStatement ps;

	PreparedBatch(Connection c, PreparedStatement ps) {
		this.c = c;
		this.ps = ps;
	}

	/** index is 0-based. */
	public void setParam(int index, Object value) {
		try {
			DB.bind(ps, index + 1, value);
		} catch (SQLException e) {
			throw new KDException("Binding parameter " + index + " failed.", e);
		}
	}

	public void addBatch() {
		try {
			ps.addBatch();
		} catch (SQLException e) {
			throw new KDException("Adding to batch failed.", e);
		}
	}

	public int[] executeBatch() {
		try {
			return ps.executeBatch();
		} catch (SQLException e) {
			throw new KDException("Batch failed.", e);
		}
	}

	public void close() {
		DB.close(null, ps, c);
	}
}
