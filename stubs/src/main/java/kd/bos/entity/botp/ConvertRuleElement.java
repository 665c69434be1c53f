// Stand-in for the Kingdee Cosmic platform (kd.bos): a conversion (BOTP) rule, read from the rules that
// kd.bos.standin.Rules holds.
package kd.bos.entity.botp;

import com.alibaba.fastjson.JSONObject;

public class ConvertRuleElement {
	private final JSONObject rule;

	public ConvertRuleElement(JSONObject rule) {
		this.rule = rule;
	}

	public String getId() {
		return rule.getString("id");
	}

	public boolean isDefRule() {
		return rule.getBooleanValue("isDefRule");
	}

	public String getSourceEntityNumber() {
		return rule.getString("source");
	}

	public String getTargetEntityNumber() {
		return rule.getString("target");
	}
}
