/*
 * Adds up the matched supply values and compares the total with the demand. The result always
 * holds both keys: C with the current time when the demand is covered, otherwise A with null.
 */
package kd.mmc.pom.business.resready.mro;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数量就绪规则：匹配到的供应数量合计不小于需求数量时实际就绪（就绪日期为当前时间），否则未就绪
 */
public class SupplyQtyReadyRule implements IResReadyRule {

	@Override
	public Map<String, Object> getResReadyStatus(Object srcValue, List<Object> destValues, DynamicObject readyLevel) {
		BigDecimal supplyQty = BigDecimal.ZERO;
		for (Object destValue : destValues) {
			// Null supplies are skipped. Each value is parsed from toString, so non-numeric text
			// throws NumberFormatException.
			if (destValue != null) {
				supplyQty = supplyQty.add(new BigDecimal(destValue.toString()));
			}
		}
		// A null demand is never ready. Example: demand 5 with supplies 2, null and 3 gives 5 ≥ 5,
		// so C.
		boolean ready = srcValue != null && supplyQty.compareTo(new BigDecimal(srcValue.toString())) >= 0;
		Map<String, Object> result = new HashMap<>(2);
		result.put("resReadyStatus", ready ? "C" : "A");
		result.put("resReadyDateTime", ready ? new Date() : null);
		return result;
	}
}
