// Stand-in for the Kingdee Cosmic platform (kd.bos): a database route. Every route reaches the one stand-in database.
package kd.bos.db;

public class DBRoute {

	public DBRoute(String routeKey) {
	}

	public static DBRoute of(String routeKey) {
		return new DBRoute(routeKey);
	}
}
