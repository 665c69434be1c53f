// Stand-in for the Kingdee Cosmic platform (kd.bos): the type of an entry's rows.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends EntityType {
	public EntryType(String name, DynamicObjectType parent) {
		super(name, parent);
	}
}
