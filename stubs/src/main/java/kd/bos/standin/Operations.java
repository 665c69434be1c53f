// Stand-in support (kd.bos.standin): the platform's standard bill operations on the entity store. The bill status
// moves A (saved) -> B (submitted) -> C (audited): submit A to B, unsubmit B to A, audit B to C, unaudit C to A;
// save keeps the bills (status A when they have none, a number when they have none); delete removes bills that
// are not audited. A bill in the wrong state gets a validation error and is left as it is. Any other operation is
// one of another app's that changes nothing here, and succeeds.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public final class Operations {
	private Operations() {
	}

	public static OperationResult execute(String opKey, String entity, Object[] pks, OperateOption option) {
		List<DynamicObject> bills = new ArrayList<>();
		OperationResult result = new OperationResult();
		for (Object pk : pks) {
			DynamicObject bill = Store.get(entity, pk);
			if (bill == null) {
				result.addError("exists", pk, String.format("%s: %s %s does not exist.", opKey, entity, pk));
			} else {
				bills.add(bill);
			}
		}
		return execute(opKey, entity, bills.toArray(new DynamicObject[0]), option, result);
	}

	public static OperationResult execute(String opKey, String entity, DynamicObject[] bills, OperateOption option) {
		return execute(opKey, entity, bills, option, new OperationResult());
	}

	private static OperationResult execute(String opKey, String entity, DynamicObject[] bills, OperateOption option,
			OperationResult result) {
		for (DynamicObject bill : bills) {
			String status = bill.getString("billstatus");
			status = status == null || status.isEmpty() ? "A" : status;
			String from;
			String to;
			switch (opKey) {
			case "save":
				from = status;
				to = status;
				break;
			case "submit":
				from = "A";
				to = "B";
				break;
			case "unsubmit":
				from = "B";
				to = "A";
				break;
			case "audit":
				from = "B";
				to = "C";
				break;
			case "unaudit":
				from = "C";
				to = "A";
				break;
			case "delete":
				from = "C".equals(status) ? "A or B" : status;
				to = null;
				break;
			default:
				result.getSuccessPkIds().add(bill.getPkValue());
				continue;
			}
			if (!from.equals(status)) {
				result.addError("billstatus", bill.getPkValue(), String.format("%s: %s %s is in status %s, not %s.",
						opKey, entity, bill.getPkValue(), status, from));
				continue;
			}
			if (to == null) {
				Store.delete(entity, bill.getPkValue());
			} else {
				bill.set("billstatus", to);
				Store.put(bill);
				if (bill.getString("billno") == null) {
					// the stand-in's coding rule: the entity and the id
					bill.set("billno", entity.toUpperCase() + "-" + bill.getPkValue());
					Store.put(bill);
				}
			}
			result.getSuccessPkIds().add(bill.getPkValue());
		}
		if (!result.isSuccess()) {
			result.setMessage(String.format("Operation %s on %s failed.", opKey, entity));
		}
		return result;
	}
}
