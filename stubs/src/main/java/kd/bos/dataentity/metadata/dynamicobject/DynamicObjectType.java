// Stand-in for the Kingdee Cosmic platform (kd.bos): an entity type. Its properties are the ones its metadata
// declares (kd.bos.standin.Metadata) and the ones that objects of the type have been given (set, loaded); an entry
// type (kd.bos.entity.EntryType) hangs off its parent type.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.EntryProp;

public class DynamicObjectType implements IDataEntityType {
	private final String name;
	private final DynamicObjectType parent;
	private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
	private final Map<String, DynamicObjectType> entryTypes = new LinkedHashMap<>();

	public DynamicObjectType(String name) {
		this(name, null);
	}

	public DynamicObjectType(String name, DynamicObjectType parent) {
		this.name = name;
		this.parent = parent;
	}

	public String getName() {
		return name;
	}

	public DynamicObjectType getParent() {
		return parent;
	}

	public synchronized DynamicProperty getProperty(String propName) {
		return properties.get(propName);
	}

	/** The properties in the order they were declared or first given. */
	public synchronized Map<String, DynamicProperty> getProperties() {
		return new LinkedHashMap<>(properties);
	}

	public synchronized void addProperty(DynamicProperty prop) {
		prop.setParent(this);
		properties.put(prop.getName(), prop);
	}

	public synchronized void registerProperty(String propName) {
		if (!properties.containsKey(propName)) {
			addProperty(new DynamicProperty(propName));
		}
	}

	/** The type of an entry's rows (or of a multi-select base-data field's items). */
	public synchronized DynamicObjectType getEntryType(String entryKey) {
		DynamicObjectType itemType = entryTypes.get(entryKey);
		if (itemType == null) {
			itemType = new EntryType(entryKey, this);
			entryTypes.put(entryKey, itemType);
		}
		if (!properties.containsKey(entryKey)) {
			addProperty(new EntryProp(entryKey, itemType));
		}
		return itemType;
	}
}
