// Stand-in for the master-data app (kd.bd.mpdm): order split helpers: expected scrap and select lists.
package kd.bd.mpdm.business.mftorder;

import java.math.BigDecimal;

import kd.bd.mpdm.business.helper.OrderSplitTechnicsHelper;
import kd.bd.mpdm.common.query.helper.MaterialPlanQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Units;

public class OrderSpliteService {

	/**
	 * The expected scrap of an order (or change bill) row: its qty times the scrap rate (%) of its material's plan
	 * information in the org, rounded to its unit; 0 without plan information.
	 */
	public static BigDecimal calEstscrapqty(DynamicObject entry, DynamicObject org) {
		DynamicObject material = entry.getDynamicObject("material");
		DynamicObject master = material == null || material.getDynamicObject("masterid") == null ? material : material.getDynamicObject("masterid");
		DynamicObject plan = master == null ? null : MaterialPlanQueryHelper.getDataCacheByMaterial(master, org);
		if (plan == null) {
			return BigDecimal.ZERO;
		}
		return Units.round(entry.getBigDecimal("qty").multiply(plan.getBigDecimal("scraprate")).movePointLeft(2), entry.getDynamicObject("unit"));
	}

	public static String getBillAllPropers(String entityNumber, String[] entryKeys) {
		return OrderSplitTechnicsHelper.getAllProperties(entityNumber, entryKeys);
	}
}
