// Stand-in for the platform's transaction handle: commit on close, roll back on failure.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import kd.bos.exception.KDException;

public class TXHandle implements AutoCloseable {

	private final Map<String, Connection> conns;

	/** conns is null for a handle that joined an outer transaction. */
	TXHandle(Map<String, Connection> conns) {
		this.conns = conns;
	}

	@Override
	public void close() {
		if (conns == null) {
			return;
		}
		SQLException failure = null;
		try {
			for (Connection c : conns.values()) {
				if (failure == null) {
					try {
						c.commit();
						continue;
					} catch (SQLException e) {
						failure = e;
					}
				}
				try {
					c.rollback();
				} catch (SQLException ignored) {
					// closing below
				}
			}
		} finally {
			for (Connection c : conns.values()) {
				try {
					c.close();
				} catch (SQLException ignored) {
					// already gone
				}
			}
			TX.end(conns);
		}
		if (failure != null) {
			throw new KDException("Commit failed; uncommitted connections rolled back.", failure);
		}
	}
}
