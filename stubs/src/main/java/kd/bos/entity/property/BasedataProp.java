// Stand-in for the Kingdee Cosmic platform (kd.bos): a field that refers to base data of another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
	private final String baseEntityId;

	public BasedataProp(String name, String baseEntityId) {
		super(name);
		this.baseEntityId = baseEntityId;
	}

	public String getBaseEntityId() {
		return baseEntityId;
	}
}
