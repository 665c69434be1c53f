// Stand-in for the MRP/planning app (kd.mpscmm.msplan): the conversion rules between two entities
// (kd.bos.standin.Rules).
package kd.mpscmm.msplan.mrp.business.helper;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.standin.Rules;

public class BOTPHelper {

	/** Every rule from the source to the target entity, the shipped ones first. */
	public static List<ConvertRuleElement> getRules(String srcEntity, String targetEntity) {
		List<ConvertRuleElement> rules = new ArrayList<>();
		for (JSONObject rule : Rules.all(srcEntity, targetEntity)) {
			rules.add(new ConvertRuleElement(rule));
		}
		return rules;
	}
}
