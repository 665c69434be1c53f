// Stand-in for the Kingdee Cosmic platform (kd.bos): deleting stored objects that match filters, with no checks.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Store;

public class DeleteServiceHelper {

	public static int delete(String entityNumber, QFilter[] filters) {
		int count = 0;
		for (DynamicObject obj : BusinessDataServiceHelper.load(entityNumber, "id", filters)) {
			if (Store.delete(entityNumber, obj.getPkValue())) {
				count++;
			}
		}
		return count;
	}
}
