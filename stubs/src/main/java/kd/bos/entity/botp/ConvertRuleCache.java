// Stand-in for the Kingdee Cosmic platform (kd.bos): conversion rules by id (kd.bos.standin.Rules).
package kd.bos.entity.botp;

import com.alibaba.fastjson.JSONObject;

import kd.bos.standin.Rules;

public class ConvertRuleCache {

	/** The rule, or null when there is none with that id. */
	public static ConvertRuleElement loadRule(String ruleId) {
		JSONObject rule = Rules.get(ruleId);
		return rule == null ? null : new ConvertRuleElement(rule);
	}
}
