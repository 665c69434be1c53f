// Stand-in for the Kingdee Cosmic platform (kd.bos): bill numbers by coding rule. A rule is stored base data
// bos_coderule {bizobject: entity number, org (none: every org), prefix, length (digits of the serial), serial (the
// last one given)}; a bill of an entity without a rule gets no number (null).
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;
import kd.bos.standin.Values;

public class CodeRuleServiceHelper {

	public static synchronized String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
		for (DynamicObject rule : Store.all("bos_coderule")) {
			if (entityNumber.equals(rule.getString("bizobject")) && (rule.get("org") == null || Values.equal(rule.get("org"), orgId))) {
				long serial = rule.getLong("serial") + 1;
				rule.set("serial", serial);
				Store.put(rule);
				StringBuilder digits = new StringBuilder(String.valueOf(serial));
				while (digits.length() < rule.getInt("length")) {
					digits.insert(0, '0');
				}
				return (rule.getString("prefix") == null ? "" : rule.getString("prefix")) + digits;
			}
		}
		return null;
	}
}
