// Stand-in for the master-data app (kd.bd.mpdm): operation plan (sfc_manftech) rows: quantities, activity formulas
// and operations taken from a route (pdm_route). An activity formula (mpdm_activityformula) holds "formula", an
// expression (kd.bos.standin.Expr) of the activity row's fields, e.g. "actqty * 2".
package kd.bd.mpdm.common.manuftech.utils;

import java.math.BigDecimal;

import kd.bd.mpdm.business.manuftech.OprUnitHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Expr;
import kd.bos.standin.Values;

public class ManuftechCreateBillUtil {
	/** toentryentity field, route processentry field. */
	private static final String[][] ROUTE_FIELDS = { { "tooprno", "operationno" }, { "tooprparent", "parent" },
			{ "tooprorg", "oprorg" }, { "tooprworkcenter", "workcenter" }, { "tooprworkshop", "workshop" },
			{ "tooproperation", "operation" }, { "tooprdescription", "operationdesc" }, { "tooprctrlstrategy", "ctrlstrategy" },
			{ "tomachiningtype", "machiningtype" }, { "tooprunit", "oprunit" }, { "workstation", "workstation" },
			{ "tostoragepoint", "storagepoint" }, { "toinspectiontype", "inspectiontype" } };

	/** The operation's qty from the order row's base qty, and its upper and lower bounds (upperratio/floorratio %). */
	public static void recalculateEntryQty(DynamicObject oprEntry, DynamicObject orderEntry) {
		BigDecimal oprQty = OprUnitHelper.getOprQty(OprUnitHelper.getManftechMap(null, oprEntry), orderEntry.getBigDecimal("baseqty"));
		oprEntry.set("oprqty", oprQty);
		oprEntry.set("upperqty", oprQty.add(oprQty.multiply(oprEntry.getBigDecimal("upperratio")).movePointLeft(2)));
		oprEntry.set("floorqty", oprQty.subtract(oprQty.multiply(oprEntry.getBigDecimal("floorratio")).movePointLeft(2)));
	}

	/** The activity's standard quantities (actstandardqty, actstandardqty1) by its formulas. */
	public static void runFormula(DynamicObject actSubEntry, String entityNumber) {
		for (String n : new String[] { "", "1" }) {
			DynamicObject formula = actSubEntry.getDynamicObject("actstandardformula" + n);
			String text = formula == null ? null : formula.getString("formula");
			if (text != null && !text.trim().isEmpty()) {
				actSubEntry.set("actstandardqty" + n, Values.toDecimal(Expr.parse(text).eval(actSubEntry::get)));
			}
		}
	}

	/** A restructure bill's "to" operation from a route operation and its sequence row; it comes from the route. */
	public static void setRestructureOprEntryEntityValue(DynamicObject processEntry, DynamicObject seqEntry, DynamicObject toEntry) {
		for (String[] f : ROUTE_FIELDS) {
			toEntry.set(f[0], processEntry.get(f[1]));
		}
		if (seqEntry != null) {
			toEntry.set("tooprparent", seqEntry.get("processseq"));
		}
		toEntry.set("tochangetype", "");
		toEntry.set("tosourcetype", "A");
	}
}
