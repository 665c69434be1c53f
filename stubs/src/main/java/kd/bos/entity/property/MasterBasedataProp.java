// Stand-in for the Kingdee Cosmic platform (kd.bos): a base-data field that refers to the master data (masterid) of its base entity.
package kd.bos.entity.property;

public class MasterBasedataProp extends BasedataProp {
	public MasterBasedataProp(String name, String baseEntityId) {
		super(name, baseEntityId);
	}
}
