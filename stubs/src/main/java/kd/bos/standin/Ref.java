// Stand-in support (kd.bos.standin): a reference kept by the entity store, the entity and id of another object.
package kd.bos.standin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;

public final class Ref {
	private final String entity;
	private final Object id;

	public Ref(String entity, Object id) {
		this.entity = entity;
		this.id = id;
	}

	public Object getId() {
		return id;
	}

	/** The stored object, or an object with only its id when the store does not hold it. */
	public DynamicObject load() {
		DynamicObject obj = Store.get(entity, id);
		if (obj == null) {
			obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
			obj.set("id", id);
		}
		return obj;
	}

	@Override
	public String toString() {
		return entity + ":" + id;
	}
}
