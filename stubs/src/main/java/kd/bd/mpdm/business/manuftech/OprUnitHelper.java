// Stand-in for the master-data app (kd.bd.mpdm): quantities of an operation plan's (sfc_manftech) operation. The
// operation's processing parameters give headqty of the product to operationqty in the operation unit (oprunit).
package kd.bd.mpdm.business.manuftech;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Units;

public class OprUnitHelper {

	/** The operation's unit and processing parameters. */
	public static Map<String, Object> getManftechMap(DynamicObject tech, DynamicObject oprEntry) {
		Map<String, Object> map = new HashMap<>(4);
		map.put("oprunit", oprEntry.getDynamicObject("oprunit"));
		map.put("headqty", oprEntry.getBigDecimal("headqty"));
		map.put("operationqty", oprEntry.getBigDecimal("operationqty"));
		return map;
	}

	/** The product's base quantity as operation quantity, rounded to the operation unit. */
	public static BigDecimal getOprQty(Map<String, Object> map, BigDecimal baseQty) {
		BigDecimal headQty = (BigDecimal) map.get("headqty");
		BigDecimal qty = headQty.signum() == 0 ? baseQty
				: baseQty.multiply((BigDecimal) map.get("operationqty")).divide(headQty, MathContext.DECIMAL128);
		return Units.round(qty, map.get("oprunit"));
	}
}
