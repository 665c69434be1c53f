// Stand-in for the Kingdee Cosmic platform (kd.bos): organisations, stored base data bos_org.
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class OrgUnitServiceHelper {

	/** The named properties of the org (none when it is not stored). */
	public static Map<String, Object> getOrgProperty(Long orgId, List<String> propertyNames) {
		Map<String, Object> values = new HashMap<>();
		DynamicObject org = Store.get("bos_org", orgId);
		for (String name : propertyNames) {
			values.put(name, org == null ? null : org.get(name));
		}
		return values;
	}
}
