// Stand-in for the Kingdee Cosmic platform (kd.bos): saving into the entity store (kd.bos.standin.Store).
// New objects and entry rows get ids; the caller's objects keep them.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class SaveServiceHelper {

	public static Object[] save(DynamicObject[] dataEntities) {
		for (DynamicObject obj : dataEntities) {
			Store.put(obj);
		}
		return dataEntities;
	}

	public static void update(DynamicObject dataEntity) {
		Store.put(dataEntity);
	}

	public static void update(DynamicObject[] dataEntities) {
		save(dataEntities);
	}
}
