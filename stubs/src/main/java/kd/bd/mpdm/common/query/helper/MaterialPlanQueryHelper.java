// Stand-in for the master-data app (kd.bd.mpdm): a material's plan information in an org, stored base data
// mpdm_materialplan {masterid, createorg, wastagerateformula, scraprate}.
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MaterialPlanQueryHelper {

	public static DynamicObject getDataCacheByMaterial(DynamicObject masterMaterial, DynamicObject org) {
		return BusinessDataServiceHelper.loadSingleFromCache("mpdm_materialplan", "id",
				new QFilter[] { new QFilter("masterid", "=", masterMaterial.getPkValue()).and("createorg", "=", org == null ? null : org.getPkValue()) });
	}
}
