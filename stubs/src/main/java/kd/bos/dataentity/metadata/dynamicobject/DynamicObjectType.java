// Stand-in for the Kingdee Cosmic platform (kd.bos): a schemaless entity type. Its properties are the ones that
// objects of the type have been given (set, loaded or declared); an entry type hangs off its parent type.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.EntryProp;

public class DynamicObjectType implements IDataEntityType {
	private final String name;
	private final DynamicObjectType parent;
	private final Map<String, DynamicProperty> properties = new ConcurrentHashMap<>();
	private final Map<String, DynamicObjectType> entryTypes = new ConcurrentHashMap<>();

	public DynamicObjectType(String name) {
		this(name, null);
	}

	public DynamicObjectType(String name, DynamicObjectType parent) {
		this.name = name;
		this.parent = parent;
	}

	@Override
	public String getName() {
		return name;
	}

	public DynamicObjectType getParent() {
		return parent;
	}

	public DynamicProperty getProperty(String propName) {
		return properties.get(propName);
	}

	public void registerProperty(String propName) {
		properties.computeIfAbsent(propName, DynamicProperty::new);
	}

	public DynamicObjectType getEntryType(String entryKey) {
		DynamicObjectType itemType = entryTypes.computeIfAbsent(entryKey, k -> new DynamicObjectType(k, this));
		properties.put(entryKey, new EntryProp(entryKey, itemType));
		return itemType;
	}
}
