// Stand-in for the Kingdee Cosmic platform (kd.bos): unit conversion of a material's quantities (kd.bos.standin.Units).
package kd.bos.servicehelper;

import java.math.BigDecimal;

import kd.bos.standin.Units;

public class UnitConvertHelper {

	/**
	 * The quantity in unit B converted to unit A (the target unit comes first), rounded to A's precision. With no
	 * conversion rate it gives null and says why in errMsg.
	 */
	public static BigDecimal calculateNewQty(BigDecimal qty, Long unitIdA, Long unitIdB, Long materialId, StringBuilder errMsg) {
		BigDecimal converted = Units.convert(qty, materialId, unitIdB, unitIdA);
		if (converted == null && errMsg != null) {
			errMsg.append(String.format("No conversion rate from unit %s to unit %s for material %s.", unitIdB, unitIdA, materialId));
		}
		return converted;
	}
}
