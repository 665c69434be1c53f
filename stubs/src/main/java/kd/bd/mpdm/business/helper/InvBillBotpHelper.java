// Stand-in for the master-data app (kd.bd.mpdm): organisation relations, stored base data bos_org_relation
// {org, toorg, relationtype}: the org toorg stands to org in that relation ("05": its accounting org).
package kd.bd.mpdm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;
import kd.bos.standin.Values;

public class InvBillBotpHelper {

	/** The org related to the org by the relation type, or null. */
	public static DynamicObject getAccountByOrg(Long orgId, String relationType) {
		for (DynamicObject relation : Store.all("bos_org_relation")) {
			if (Values.equal(relation.get("org"), orgId) && relationType.equals(relation.getString("relationtype"))) {
				return relation.getDynamicObject("toorg");
			}
		}
		return null;
	}
}
