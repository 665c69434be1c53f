// Stand-in for the master-data app (kd.bd.mpdm): quantities of stock bill (pom_mftstock) rows. Quantity type A is
// variable (per unit of the order's base qty), B fixed. Loss formula A: stand qty x (1 + scrap rate %), B: stand
// qty / (1 - scrap rate %); the fixed scrap is added. Issued into production (WIP): actissueqty - rejectedqty +
// feedingqty.
package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;
import java.math.MathContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Units;

public class MPDMMftGenStocksUtils {

	/** numerator / denominator x use ratio, times the order's base qty for type A; rounded to the unit. */
	public static BigDecimal calculateStandQty(DynamicObject unit, String qtyType, BigDecimal useRatio, BigDecimal orderBaseQty,
			BigDecimal numerator, BigDecimal denominator) {
		if (denominator == null || denominator.signum() == 0) {
			return BigDecimal.ZERO;
		}
		BigDecimal qty = numerator.multiply(useRatio).divide(denominator, MathContext.DECIMAL128);
		return Units.round("A".equals(qtyType) ? qty.multiply(orderBaseQty) : qty, unit);
	}

	/** The stand qty with the loss when the transaction type considers it, rounded to the unit. */
	public static BigDecimal calculateDemadQty(DynamicObject unit, boolean considerLoss, BigDecimal standQty, BigDecimal scrapRate,
			BigDecimal fixScrap, String wastageFormula) {
		if (!considerLoss) {
			return standQty;
		}
		BigDecimal rate = scrapRate.movePointLeft(2);
		BigDecimal qty = "B".equals(wastageFormula) && rate.compareTo(BigDecimal.ONE) < 0
				? standQty.divide(BigDecimal.ONE.subtract(rate), MathContext.DECIMAL128) : standQty.multiply(BigDecimal.ONE.add(rate));
		return Units.round(qty.add(fixScrap), unit);
	}

	/** Not yet issued: demandqty - actissueqty, at least 0. */
	public static BigDecimal aculUnSendQty(DynamicObject entry) {
		return entry.getBigDecimal("demandqty").subtract(entry.getBigDecimal("actissueqty")).max(BigDecimal.ZERO);
	}

	public static BigDecimal aculWIPQty(DynamicObject entry) {
		return entry.getBigDecimal("actissueqty").subtract(entry.getBigDecimal("rejectedqty")).add(entry.getBigDecimal("feedingqty"));
	}

	/** Still to issue: demandqty - WIP, at least 0. */
	public static BigDecimal aculCanSendQty(DynamicObject entry) {
		return entry.getBigDecimal("demandqty").subtract(aculWIPQty(entry)).max(BigDecimal.ZERO);
	}
}
