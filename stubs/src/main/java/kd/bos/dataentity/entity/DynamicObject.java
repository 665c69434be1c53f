// Stand-in for the Kingdee Cosmic platform (kd.bos): a schemaless data object. Any property can be set and read;
// an entry collection is made on first access; a dotted path walks references and entries; a reference kept by the
// entity store (kd.bos.standin.Ref) is loaded from the store when it is first read; "<field>_id", where the object
// has no such property, is the id of the reference that <field> holds.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.standin.Ref;
import kd.bos.standin.Values;

public class DynamicObject {
	private final DynamicObjectType type;
	private final Map<String, Object> values = new LinkedHashMap<>();

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	/** The values as they are kept, references not loaded. */
	public Map<String, Object> rawValues() {
		return values;
	}

	public Object getPkValue() {
		Object id = values.get("id");
		return id == null ? 0L : id;
	}

	public boolean containsProperty(String name) {
		return values.containsKey(name) || type.getProperty(name) != null;
	}

	public Object get(String name) {
		if (values.containsKey(name)) {
			Object v = values.get(name);
			if (v instanceof Ref) {
				v = ((Ref) v).load();
				values.put(name, v);
			}
			return v;
		}
		int dot = name.indexOf('.');
		if (dot > 0) {
			Object head = get(name.substring(0, dot));
			String rest = name.substring(dot + 1);
			if (head instanceof DynamicObject) {
				return ((DynamicObject) head).get(rest);
			}
			if (head instanceof DynamicObjectCollection) {
				DynamicObjectCollection rows = (DynamicObjectCollection) head;
				return rows.isEmpty() ? null : rows.get(0).get(rest);
			}
		} else if (name.endsWith("_id")) {
			Object ref = get(name.substring(0, name.length() - 3));
			return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : null;
		}
		return null;
	}

	public void set(String name, Object value) {
		type.registerProperty(name);
		values.put(name, value);
	}

	public String getString(String name) {
		Object v = get(name);
		return v == null ? null : Values.toStr(v);
	}

	public long getLong(String name) {
		Long v = Values.toLong(get(name));
		return v == null ? 0L : v;
	}

	public int getInt(String name) {
		Long v = Values.toLong(get(name));
		return v == null ? 0 : v.intValue();
	}

	public BigDecimal getBigDecimal(String name) {
		BigDecimal v = Values.toDecimal(get(name));
		return v == null ? BigDecimal.ZERO : v;
	}

	public boolean getBoolean(String name) {
		return Values.toBool(get(name));
	}

	public Date getDate(String name) {
		return Values.toDate(get(name));
	}

	public DynamicObject getDynamicObject(String name) {
		Object v = get(name);
		return v instanceof DynamicObject ? (DynamicObject) v : null;
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		Object v = get(name);
		if (v instanceof DynamicObjectCollection) {
			return (DynamicObjectCollection) v;
		}
		DynamicObjectCollection rows = new DynamicObjectCollection(type.getEntryType(name));
		values.put(name, rows);
		return rows;
	}

	@Override
	public String toString() {
		return type.getName() + values;
	}
}
