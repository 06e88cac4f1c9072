// Stand-in for the platform's DB facade: plain JDBC on routes named by settings.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.db.tx.TX;
import kd.bos.exception.KDException;

/** Route key k connects to system property db.route.k.url (optional .user, .password). */
public final class DB {

	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
		Connection c = connect(route);
		PreparedStatement ps = null;
		try {
			ps = c.prepareStatement(sql);
			for (int i = 0; params != null && i < params.length; i++) {
				bind(ps, i + 1, params[i]);
			}
			return new ResultDataSet(c, ps, ps.executeQuery());
		} catch (SQLException e) {
			close(null, ps, c);
			throw new KDException("Query failed on route " + route.getRouteKey() + ": " + sql, e);
		}
	}

	public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
		PreparedBatch b = prepareBatch(route, sql);
		try {
			for (Object[] row : params) {
				for (int i = 0; i < row.length; i++) {
					b.setParam(i, row[i]);
				}
				b.addBatch();
			}
			return b.executeBatch();
		} finally {
			b.close();
		}
	}

	public static PreparedBatch prepareBatch(DBRoute route, String sql) {
		Connection c = connect(route);
		try {
			return new PreparedBatch(c, c.prepareStatement(sql));
		} catch (SQLException e) {
			close(null, null, c);
			throw new KDException("Prepare failed on route " + route.getRouteKey() + ": " + sql, e);
		}
	}

	/** A SqlParameter binds with its type; anything else by setObject. */
	static void bind(PreparedStatement ps, int i, Object v) throws SQLException {
		if (v instanceof SqlParameter) {
			SqlParameter p = (SqlParameter) v;
			if (p.getValue() == null) {
				ps.setNull(i, p.getSqlType());
			} else {
				ps.setObject(i, p.getValue(), p.getSqlType());
			}
		} else {
			ps.setObject(i, v);
		}
	}

	/** The thread's transaction connection for the route, else a new auto-commit one. */
	private static Connection connect(DBRoute route) {
		String k = route.getRouteKey();
		Connection c = TX.getConnection(k, () -> open(k));
		if (c != null) {
			return c;
		}
		try {
			c = open(k);
			c.setAutoCommit(true);
			return c;
		} catch (SQLException e) {
			throw new KDException("Cannot connect route " + k + ".", e);
		}
	}

	private static Connection open(String k) throws SQLException {
		String p = "db.route." + k + ".";
		String url = System.getProperty(p + "url");
		if (url == null) {
			throw new KDException("Route " + k + " has no " + p + "url.");
		}
		return DriverManager.getConnection(url, System.getProperty(p + "user"), System.getProperty(p + "password"));
	}

	/** Closes quietly; a transaction's connection stays open for its TXHandle. */
	static void close(ResultSet rs, Statement st, Connection c) {
		for (AutoCloseable a : new AutoCloseable[] { rs, st, c == null || TX.holds(c) ? null : c }) {
			try {
				if (a != null) {
					a.close();
				}
			} catch (Exception ignored) {
				// nothing left to release
			}
		}
	}

	private static final class ResultDataSet implements DataSet {

		private final Connection c;
		private final Statement st;
		private final ResultSet rs;
		private final RowMeta meta;
		private Boolean ahead;

		ResultDataSet(Connection c, Statement st, ResultSet rs) throws SQLException {
			this.c = c;
			this.st = st;
			this.rs = rs;
			ResultSetMetaData md = rs.getMetaData();
			String[] names = new String[md.getColumnCount()];
			DataType[] types = new DataType[names.length];
			for (int i = 0; i < names.length; i++) {
				names[i] = md.getColumnLabel(i + 1);
				types[i] = DataType.fromSqlType(md.getColumnType(i + 1));
			}
			meta = new RowMeta(names, types);
		}

		public RowMeta getRowMeta() {
			return meta;
		}

		public boolean hasNext() {
			try {
				if (ahead == null) {
					ahead = rs.next();
				}
				return ahead;
			} catch (SQLException e) {
				throw new KDException("Reading a row failed.", e);
			}
		}

		public Row next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			ahead = null;
			Object[] v = new Object[meta.getFieldCount()];
			try {
				for (int i = 0; i < v.length; i++) {
					v[i] = rs.getObject(i + 1);
				}
			} catch (SQLException e) {
				throw new KDException("Reading a row failed.", e);
			}
			return RowFactory.createRow(meta, v);
		}

		public void close() {
			ahead = false;
			DB.close(rs, st, c);
		}
	}
}
