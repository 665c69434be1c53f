// Stand-in for the master-data app (kd.bd.mpdm): a unit's precision account (bd_measureunits.precisionaccount) as a
// rounding mode: 1 round half up, 2 round down (truncate), 3 round up.
package kd.bd.mpdm.common.mftorder.enums;

import java.math.RoundingMode;

public enum PrecisionAccountEnum {
	HALFUP(1, RoundingMode.HALF_UP), DOWN(2, RoundingMode.DOWN), UP(3, RoundingMode.UP);

	private final int value;
	private final RoundingMode mode;

	PrecisionAccountEnum(int value, RoundingMode mode) {
		this.value = value;
		this.mode = mode;
	}

	/** The rounding mode of the precision account; half up for any other value. */
	public static RoundingMode getEnumByVal(int value) {
		for (PrecisionAccountEnum e : values()) {
			if (e.value == value) {
				return e.mode;
			}
		}
		return RoundingMode.HALF_UP;
	}
}
