// Stand-in for the Kingdee Cosmic platform (kd.bos): the type of a bill or base data entity, with its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
	public MainEntityType(String name) {
		super(name, null);
	}

	/** The header, then every entry and sub-entry, by name. */
	public Map<String, EntityType> getAllEntities() {
		Map<String, EntityType> all = new LinkedHashMap<>();
		collect(this, all);
		return all;
	}

	private static void collect(DynamicObjectType type, Map<String, EntityType> all) {
		all.put(type.getName(), (EntityType) type);
		for (DynamicProperty prop : type.getProperties().values()) {
			if (prop instanceof EntryProp) {
				collect(((EntryProp) prop).getDynamicCollectionItemPropertyType(), all);
			}
		}
	}

	/** A field by name, "entry.field", or a plain name found in the header or any entry; null if none. */
	public IDataEntityProperty findProperty(String name) {
		String[] parts = name.split("\\.");
		if (parts.length > 1) {
			EntityType entry = getAllEntities().get(parts[parts.length - 2]);
			return entry == null ? null : entry.getProperty(parts[parts.length - 1]);
		}
		for (EntityType type : getAllEntities().values()) {
			DynamicProperty prop = type.getProperty(name);
			if (prop != null) {
				return prop;
			}
		}
		return null;
	}
}
