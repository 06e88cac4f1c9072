// Stand-in for the platform's transaction scope: one JDBC connection per route on the thread.
package kd.bos.db.tx;

import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.exception.KDException;

public final class TX {

	private static final ThreadLocal<Map<String, Connection>> CONNS = new ThreadLocal<>();

	/** Starts a thread transaction; inside one, the handle joins it and its close does nothing. */
	public static TXHandle required(String name) {
		if (CONNS.get() != null) {
			return new TXHandle(null);
		}
		Map<String, Connection> m = new LinkedHashMap<>();
		CONNS.set(m);
		return new TXHandle(m);
	}

	/** The transaction's connection for routeKey, opened by opener on first use; null outside a transaction. */
	public static Connection getConnection(String routeKey, Callable<Connection> opener) {
		Map<String, Connection> m = CONNS.get();
		if (m == null) {
			return null;
		}
		Connection c = m.get(routeKey);
		if (c == null) {
			try {
				c = opener.call();
				c.setAutoCommit(false);
			} catch (KDException e) {
				throw e;
			} catch (Exception e) {
				throw new KDException("Cannot open route " + routeKey + " in transaction.", e);
			}
			m.put(routeKey, c);
		}
		return c;
	}

	/** Whether c belongs to this thread's transaction (and so must stay open). */
	public static boolean holds(Connection c) {
		Map<String, Connection> m = CONNS.get();
		return m != null && m.containsValue(c);
	}

	static void end(Map<String, Connection> m) {
		if (CONNS.get() == m) {
			CONNS.remove();
		}
	}
}
