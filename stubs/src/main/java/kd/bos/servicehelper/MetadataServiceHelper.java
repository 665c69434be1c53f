// Stand-in for the Kingdee Cosmic platform (kd.bos): entity types by number (EntityMetadataCache).
package kd.bos.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {

	public static MainEntityType getDataEntityType(String entityNumber) {
		return EntityMetadataCache.getDataEntityType(entityNumber);
	}
}
