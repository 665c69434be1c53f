// Stand-in for the Kingdee Cosmic platform (kd.bos): an entity (a bill's header or one of its entries) and its fields.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {
	public EntityType(String name, DynamicObjectType parent) {
		super(name, parent);
	}

	/** This entity's own fields by name (its entries are not fields). */
	public Map<String, IDataEntityProperty> getFields() {
		Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
		for (DynamicProperty prop : getProperties().values()) {
			if (!(prop instanceof EntryProp)) {
				fields.put(prop.getName(), prop);
			}
		}
		return fields;
	}
}
