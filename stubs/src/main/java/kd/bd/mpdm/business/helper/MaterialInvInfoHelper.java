// Stand-in for the master-data app (kd.bd.mpdm): a material's inventory information (bd_materialinventoryinfo
// {masterid, createorg}) in an org.
package kd.bd.mpdm.business.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MaterialInvInfoHelper {

	/** The record of the org and material master from the fetched ones (org to master to record), else from the store. */
	public static DynamicObject getMaterialByRes(Map<Long, Map<Long, DynamicObject>> res, Long orgId, Long masterId) {
		Map<Long, DynamicObject> byMaster = res == null ? null : res.get(orgId);
		if (byMaster != null && byMaster.containsKey(masterId)) {
			return byMaster.get(masterId);
		}
		return BusinessDataServiceHelper.loadSingle("bd_materialinventoryinfo", "id",
				new QFilter[] { new QFilter("masterid", "=", masterId).and("createorg", "=", orgId) });
	}
}
