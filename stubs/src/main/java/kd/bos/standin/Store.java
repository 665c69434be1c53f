// Stand-in support (kd.bos.standin): the entity store, bills and base data by entity number and id, kept in memory.
// Saving keeps a copy in which each referenced object is a Ref; loading gives a copy whose references load on first read.
// A reference to a row of a bill's entry names "entity.entry" (a pom_mftstock's orderentryid: "pom_mftorder.treeentryentity").
// An id is a number, or a text such as an entity object's number (bos_entityobject, whose id is the entity number).
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.id.ID;

public final class Store {
	private static final Map<String, Map<Object, DynamicObject>> BILLS = new LinkedHashMap<>();

	private Store() {
	}

	public static synchronized void reset() {
		BILLS.clear();
	}

	/** Gives the object and its entry rows ids where they have none, and keeps a copy. */
	public static synchronized void put(DynamicObject obj) {
		assignIds(obj);
		String entity = obj.getDataEntityType().getName();
		EntityMetadataCache.getDataEntityType(entity);
		BILLS.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(key(obj.getPkValue()), copy(obj, true));
	}

	public static synchronized DynamicObject get(String entity, Object id) {
		int dot = entity.indexOf('.');
		if (dot > 0) {
			// a row of a bill's entry: "entity.entry"
			for (DynamicObject bill : BILLS.getOrDefault(entity.substring(0, dot), new LinkedHashMap<>()).values()) {
				Object rows = bill.rawValues().get(entity.substring(dot + 1));
				for (DynamicObject row : rows instanceof DynamicObjectCollection ? (DynamicObjectCollection) rows : new ArrayList<DynamicObject>()) {
					if (Values.equal(row.getPkValue(), id)) {
						return copy(row, false);
					}
				}
			}
			return null;
		}
		Map<Object, DynamicObject> bills = BILLS.get(entity);
		Object key = key(id);
		DynamicObject kept = bills == null || key == null ? null : bills.get(key);
		return kept == null ? null : copy(kept, false);
	}

	public static synchronized List<DynamicObject> all(String entity) {
		List<DynamicObject> list = new ArrayList<>();
		Map<Object, DynamicObject> bills = BILLS.get(entity);
		if (bills != null) {
			for (DynamicObject kept : bills.values()) {
				list.add(copy(kept, false));
			}
		}
		return list;
	}

	public static synchronized boolean delete(String entity, Object id) {
		Map<Object, DynamicObject> bills = BILLS.get(entity);
		return bills != null && bills.remove(key(id)) != null;
	}

	private static void assignIds(DynamicObject obj) {
		Object id = key(obj.getPkValue());
		obj.set("id", id == null || id.equals(0L) ? ID.genLongId() : id);
		for (Object v : obj.rawValues().values()) {
			if (v instanceof DynamicObjectCollection) {
				int seq = 1;
				for (DynamicObject row : (DynamicObjectCollection) v) {
					assignIds(row);
					if (row.rawValues().get("seq") == null) {
						row.set("seq", seq);
					}
					seq++;
				}
			}
		}
	}

	/** The entity that a reference to an object of the type names: the entity, or "entity.entry" for an entry's row. */
	public static String refName(DynamicObjectType type) {
		return type.getParent() == null ? type.getName() : refName(type.getParent()) + "." + type.getName();
	}

	/** A copy of the object; for keeping, referenced objects become Refs. */
	public static DynamicObject copy(DynamicObject src, boolean keep) {
		DynamicObject dst = new DynamicObject(src.getDataEntityType());
		for (Map.Entry<String, Object> e : src.rawValues().entrySet()) {
			Object v = e.getValue();
			if (v instanceof DynamicObjectCollection) {
				DynamicObjectCollection rows = (DynamicObjectCollection) v;
				DynamicObjectCollection copied = dst.getDynamicObjectCollection(e.getKey());
				for (DynamicObject row : rows) {
					copied.add(copy(row, keep));
				}
				continue;
			}
			if (v instanceof DynamicObject) {
				DynamicObject ref = (DynamicObject) v;
				Object refId = key(ref.getPkValue());
				v = keep && refId != null && !refId.equals(0L) ? new Ref(refName(ref.getDataEntityType()), refId) : copy(ref, keep);
			} else if (v instanceof Date) {
				v = new Date(((Date) v).getTime());
			}
			dst.set(e.getKey(), v);
		}
		return dst;
	}

	/** An id as the store keeps it: a number as a Long, a text id (an entity object's number) as it is. */
	public static Object key(Object id) {
		return id instanceof String && ((String) id).matches(".*[A-Za-z_].*") ? id : Values.toLong(id);
	}
}
