// Stand-in for the platform's database route: just the route key.
package kd.bos.db;

import java.io.Serializable;

public class DBRoute implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String routeKey;

	private DBRoute(String routeKey) {
		this.routeKey = routeKey;
	}

	public static DBRoute of(String routeKey) {
		return new DBRoute(routeKey);
	}

	public String getRouteKey() {
		return routeKey;
	}
}
