// Stand-in for the master-data app (kd.bd.mpdm): select lists of bills, from the entity's metadata.
package kd.bd.mpdm.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;

public class OrderSplitTechnicsHelper {

	/** The header's fields and those of the named entries and sub-entries ("entry.field"), comma-separated. */
	public static String getAllProperties(String entityNumber, String[] entryKeys) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
		List<String> fields = new ArrayList<>(type.getFields().keySet());
		Map<String, EntityType> entries = type.getAllEntities();
		for (String key : entryKeys) {
			for (String field : entries.containsKey(key) ? entries.get(key).getFields().keySet() : new ArrayList<String>()) {
				fields.add(key + "." + field);
			}
		}
		return String.join(",", fields);
	}
}
