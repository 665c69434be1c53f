// Stand-in support (kd.bos.standin): the platform's operation service on the entity store. The bill status moves
// A (saved) -> B (submitted) -> C (audited): submit A to B, unsubmit B to A, audit B to C, unaudit C to A; save
// keeps the bills (status A when they have none, a number when they have none); delete removes bills that are not
// audited. A bill in the wrong state gets a validation error and is left as it is. The plug-ins that an entity's
// operation registers in operation-plugins.properties ("entity.operation = class, ...", this project's metadata)
// run in the operation with the bills that passed; an error they throw fails the operation. Any other operation
// without a plug-in is one of another app's that changes nothing here, and succeeds.
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDException;

public final class Operations {
	private static Properties plugins;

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
		String[] move = move(opKey);
		List<DynamicObject> passed = new ArrayList<>();
		for (DynamicObject bill : bills) {
			String status = bill.getString("billstatus");
			status = status == null || status.isEmpty() ? "A" : status;
			if (move != null && !move[0].contains(status)) {
				result.addError("billstatus", bill.getPkValue(), String.format("%s: %s %s is in status %s, not %s.",
						opKey, entity, bill.getPkValue(), status, move[0]));
			} else {
				passed.add(bill);
			}
		}
		try {
			for (AbstractOperationServicePlugIn plugin : plugins(entity, opKey)) {
				plugin.beginOperationTransaction(new BeginOperationTransactionArgs(opKey, passed.toArray(new DynamicObject[0])));
			}
		} catch (KDException e) {
			for (DynamicObject bill : passed) {
				result.addError("plugin", bill.getPkValue(), e.getMessage());
			}
			passed.clear();
		}
		for (DynamicObject bill : passed) {
			if (move == null) {
				// another app's operation, or one whose work its plug-in did
			} else if (move[1] == null) {
				Store.delete(entity, bill.getPkValue());
			} else {
				String status = bill.getString("billstatus");
				bill.set("billstatus", move[1].isEmpty() ? (status == null || status.isEmpty() ? "A" : status) : move[1]);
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

	/** {the states it may start from, the state it leaves ("" unchanged, null deleted)}, or null for another operation. */
	private static String[] move(String opKey) {
		switch (opKey) {
		case "save":
			return new String[] { "ABC", "" };
		case "submit":
			return new String[] { "A", "B" };
		case "unsubmit":
			return new String[] { "B", "A" };
		case "audit":
			return new String[] { "B", "C" };
		case "unaudit":
			return new String[] { "C", "A" };
		case "delete":
			return new String[] { "AB", null };
		default:
			return null;
		}
	}

	private static synchronized List<AbstractOperationServicePlugIn> plugins(String entity, String opKey) {
		if (plugins == null) {
			plugins = new Properties();
			try {
				Enumeration<URL> files = Operations.class.getClassLoader().getResources("operation-plugins.properties");
				while (files.hasMoreElements()) {
					try (InputStream in = files.nextElement().openStream()) {
						plugins.load(in);
					}
				}
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		List<AbstractOperationServicePlugIn> list = new ArrayList<>();
		for (String name : plugins.getProperty(entity + "." + opKey, "").split(",")) {
			if (!name.trim().isEmpty()) {
				try {
					list.add((AbstractOperationServicePlugIn) Class.forName(name.trim()).newInstance());
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return list;
	}
}
