// Stand-in for the Kingdee Cosmic platform (kd.bos): data locks held by operations, as rows of t_mutex_datalock.
package kd.bos.form.operate;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class MutexHelper {

	public static boolean release(String entityKey, String operationKey, String objectId) {
		return DB.execute(DBRoute.of("sys"), "delete from t_mutex_datalock where fentitykey = ? and foperationkey = ? and fobjectid = ?",
				new Object[] { entityKey, operationKey, objectId });
	}
}
