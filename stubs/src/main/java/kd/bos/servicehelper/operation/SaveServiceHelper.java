// Stand-in for the Kingdee Cosmic platform (kd.bos): saving into the entity store (kd.bos.standin.Store).
// New objects and entry rows get ids; the caller's objects keep them.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Operations;
import kd.bos.standin.Store;

public class SaveServiceHelper {

	public static Object[] save(DynamicObject[] dataEntities) {
		for (DynamicObject obj : dataEntities) {
			Store.put(obj);
		}
		return dataEntities;
	}

	/** The save operation: bills get a status and a number where they have none. */
	public static OperationResult saveOperate(String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
		return Operations.execute("save", entityNumber, dataEntities, option);
	}

	public static void update(DynamicObject dataEntity) {
		Store.put(dataEntity);
	}

	public static void update(DynamicObject[] dataEntities) {
		save(dataEntities);
	}
}
