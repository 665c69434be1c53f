// Stand-in for the Kingdee Cosmic platform (kd.bos): a database route. Every route reaches the one stand-in database.
package kd.bos.db;

public class DBRoute {
	private final String routeKey;

	public DBRoute(String routeKey) {
		this.routeKey = routeKey;
	}

	public static DBRoute of(String routeKey) {
		return new DBRoute(routeKey);
	}

	public String getRouteKey() {
		return routeKey;
	}
}
