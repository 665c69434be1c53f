// Stand-in for the master-data app (kd.bd.mpdm): the rounding mode of a unit's precision account (PrecisionAccountEnum).
package kd.bd.mpdm.common.utils;

import java.math.RoundingMode;

import kd.bd.mpdm.common.mftorder.enums.PrecisionAccountEnum;

public class UnitPrecisionUtils {

	public static RoundingMode getPrecisionDeal(String precisionAccount) {
		return precisionAccount == null || precisionAccount.trim().isEmpty() ? RoundingMode.HALF_UP
				: PrecisionAccountEnum.getEnumByVal(Integer.parseInt(precisionAccount.trim()));
	}
}
