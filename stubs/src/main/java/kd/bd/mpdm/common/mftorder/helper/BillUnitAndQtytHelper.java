// Stand-in for the master-data app (kd.bd.mpdm): quantities of bill rows between a material's units
// (kd.bos.standin.Units).
package kd.bd.mpdm.common.mftorder.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.standin.Units;

public class BillUnitAndQtytHelper {

	/**
	 * The quantity in srcUnit converted to destUnit and rounded to destUnit's precision. The material may be a material
	 * or its master, or null; no destUnit gives 0, no srcUnit leaves the quantity as it is.
	 */
	public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal qty, DynamicObject destUnit) {
		if (destUnit == null) {
			return BigDecimal.ZERO;
		}
		if (srcUnit == null) {
			return Units.round(qty, destUnit);
		}
		if (material != null && material.getDynamicObject("masterid") != null) {
			material = material.getDynamicObject("masterid");
		}
		Object materialId = material == null ? null : material.getPkValue();
		BigDecimal converted = Units.convert(qty, materialId, srcUnit.getPkValue(), destUnit.getPkValue());
		if (converted == null) {
			throw new KDBizException(String.format("No conversion rate from unit %s to unit %s for material %s.",
					srcUnit.getString("number"), destUnit.getString("number"), material == null ? null : material.getString("number")));
		}
		return converted;
	}
}
