// Stand-in support (kd.bos.standin): quantities between a material's units, from unit data in the entity store.
//   bd_measureunits:     {id, number, precision, precisionaccount}   precision: the decimals a quantity in the unit
//                        keeps, rounded by the precision account (UnitPrecisionUtils.getPrecisionDeal; half up when none)
//   bd_measureunitconv:  {material, srcunit, desunit, rate}   1 srcunit = rate desunit; material is the material
//                        master (none: for every material); it converts both ways; a material's own rate comes first
package kd.bos.standin;

import java.math.BigDecimal;
import java.math.MathContext;

import kd.bd.mpdm.common.utils.UnitPrecisionUtils;
import kd.bos.dataentity.entity.DynamicObject;

public final class Units {
	private Units() {
	}

	/** The quantity rounded to the unit's precision; as it is when the unit has none. */
	public static BigDecimal round(BigDecimal qty, Object unit) {
		DynamicObject stored = Store.get("bd_measureunits", Values.toLong(unit));
		if (qty == null || stored == null || stored.get("precision") == null) {
			return qty;
		}
		return qty.setScale(stored.getInt("precision"), UnitPrecisionUtils.getPrecisionDeal(stored.getString("precisionaccount")));
	}

	/** The quantity in the from unit converted to the to unit and rounded to it; null when there is no rate. */
	public static BigDecimal convert(BigDecimal qty, Object material, Object from, Object to) {
		qty = qty == null ? BigDecimal.ZERO : qty;
		if (Values.equal(from, to)) {
			return round(qty, to);
		}
		for (boolean own : new boolean[] { true, false }) {
			for (DynamicObject conv : Store.all("bd_measureunitconv")) {
				Object convMaterial = conv.get("material");
				if (own ? convMaterial == null || !Values.equal(convMaterial, material) : convMaterial != null) {
					continue;
				}
				BigDecimal rate = conv.getBigDecimal("rate");
				if (Values.equal(conv.get("srcunit"), from) && Values.equal(conv.get("desunit"), to)) {
					return round(qty.multiply(rate), to);
				}
				if (Values.equal(conv.get("srcunit"), to) && Values.equal(conv.get("desunit"), from)) {
					return round(qty.divide(rate, MathContext.DECIMAL128), to);
				}
			}
		}
		return null;
	}
}
