// Stand-in for the Kingdee Cosmic platform (kd.bos): entity types by number, made on first use from their
// metadata (kd.bos.standin.Metadata).
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.standin.Metadata;

public class EntityMetadataCache {
	private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

	public static MainEntityType getDataEntityType(String entityNumber) {
		return TYPES.computeIfAbsent(entityNumber, Metadata::type);
	}

	/** Forgets the properties that objects have given the types. */
	public static void reset() {
		TYPES.clear();
	}
}
