// Stand-in for the Kingdee Cosmic platform (kd.bos): loading bills and base data from the entity store
// (kd.bos.standin.Store). Loads give whole copies; the select lists only name what the caller reads.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Filters;
import kd.bos.standin.Store;

/**
 * Reads objects from the entity store. A filtered load scans every stored object of the entity,
 * and a load by keys skips keys that have no object. The cache variants read the same store, and
 * loadSingle by filter gives the first match, or null when nothing matches.
 */
public class BusinessDataServiceHelper {

	public static DynamicObject newDynamicObject(String entityNumber) {
		return new DynamicObject(EntityMetadataCache.getDataEntityType(entityNumber));
	}

	public static DynamicObject[] load(String entityNumber, String selectProperties, QFilter[] filters) {
		List<DynamicObject> found = new ArrayList<>();
		for (DynamicObject obj : Store.all(entityNumber)) {
			if (Filters.matches(filters, obj)) {
				found.add(obj);
			}
		}
		return found.toArray(new DynamicObject[0]);
	}

	public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
		List<DynamicObject> found = new ArrayList<>();
		for (Object pk : pks) {
			DynamicObject obj = Store.get(type.getName(), pk);
			if (obj != null) {
				found.add(obj);
			}
		}
		return found.toArray(new DynamicObject[0]);
	}

	public static DynamicObject loadSingle(Object pk, String entityNumber) {
		return Store.get(entityNumber, pk);
	}

	public static DynamicObject loadSingle(Object pk, String entityNumber, String selectProperties) {
		return Store.get(entityNumber, pk);
	}

	public static DynamicObject loadSingle(String entityNumber, String selectProperties, QFilter[] filters) {
		DynamicObject[] found = load(entityNumber, selectProperties, filters);
		return found.length == 0 ? null : found[0];
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entityNumber) {
		return Store.get(entityNumber, pk);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entityNumber, String selectProperties) {
		return Store.get(entityNumber, pk);
	}

	public static DynamicObject loadSingleFromCache(String entityNumber, String selectProperties, QFilter[] filters) {
		return loadSingle(entityNumber, selectProperties, filters);
	}

	public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityNumber) {
		Map<Object, DynamicObject> found = new LinkedHashMap<>();
		for (DynamicObject obj : load(pks, EntityMetadataCache.getDataEntityType(entityNumber))) {
			found.put(obj.getPkValue(), obj);
		}
		return found;
	}

	public static Map<Object, DynamicObject> loadFromCache(String entityNumber, QFilter[] filters) {
		Map<Object, DynamicObject> found = new LinkedHashMap<>();
		for (DynamicObject obj : load(entityNumber, null, filters)) {
			found.put(obj.getPkValue(), obj);
		}
		return found;
	}

	/** References are loaded from the store when they are first read, so there is nothing left to fill. */
	public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
	}
}
