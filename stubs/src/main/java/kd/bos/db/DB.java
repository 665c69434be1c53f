// Stand-in for the Kingdee Cosmic platform (kd.bos): SQL on the stand-in H2 database (kd.bos.standin.Db), inside
// the thread's current transaction if there is one.
package kd.bos.db;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.standin.Db;

public class DB {

	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
		return Db.query(sql, null);
	}

	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
		return Db.query(sql, params);
	}

	public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
		return Db.query(sql.getSQL(), sql.getParams());
	}

	public static boolean execute(DBRoute route, String sql) {
		return execute(route, sql, null);
	}

	public static boolean execute(DBRoute route, String sql, Object[] params) {
		return Db.execute(sql, params) > 0;
	}

	public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
		return Db.executeBatch(sql, params);
	}
}
