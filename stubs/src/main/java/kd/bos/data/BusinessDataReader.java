// Stand-in for the Kingdee Cosmic platform (kd.bos): reading bills. References load from the entity store when they
// are first read (kd.bos.standin.Ref), so there is nothing left to fill.
package kd.bos.data;

import kd.bos.dataentity.metadata.IDataEntityType;

public class BusinessDataReader {

	public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
	}
}
