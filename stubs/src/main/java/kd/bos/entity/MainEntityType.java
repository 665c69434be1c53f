// Stand-in for the Kingdee Cosmic platform (kd.bos): the type of a bill or base data entity (see DynamicObjectType).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
	public MainEntityType(String name) {
		super(name);
	}
}
