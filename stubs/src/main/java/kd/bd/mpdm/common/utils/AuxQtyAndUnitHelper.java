// Stand-in for the master-data app (kd.bd.mpdm): a row's auxiliary quantity from its base quantity.
package kd.bd.mpdm.common.utils;

import java.math.BigDecimal;

import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bos.dataentity.entity.DynamicObject;

public class AuxQtyAndUnitHelper {

	/** Sets the aux qty to the base qty in the aux unit; 0 without an aux unit. */
	public static void changeUntAndQty(DynamicObject entry, DynamicObject material, DynamicObject auxUnit, String baseQtyField,
			String baseUnitField, String auxQtyField) {
		entry.set(auxQtyField, auxUnit == null ? BigDecimal.ZERO
				: BillUnitAndQtytHelper.getDesQtyConv(material, entry.getDynamicObject(baseUnitField), entry.getBigDecimal(baseQtyField), auxUnit));
	}
}
