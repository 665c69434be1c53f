// Stand-in for the Kingdee Cosmic platform (kd.bos): one item of a conditional value,
// {"condition": {"filterCondition": FilterCondition}, "formula": {"expression": text}}.
package kd.bos.entity.botp;

import kd.bos.entity.filter.FilterCondition;

public class CRValByCondition {
	private Condition condition;
	private Formula formula;

	public Condition getCondition() {
		return condition;
	}

	public void setCondition(Condition condition) {
		this.condition = condition;
	}

	public Formula getFormula() {
		return formula;
	}

	public void setFormula(Formula formula) {
		this.formula = formula;
	}

	public static class Condition {
		private FilterCondition filterCondition;

		public FilterCondition getFilterCondition() {
			return filterCondition;
		}

		public void setFilterCondition(FilterCondition filterCondition) {
			this.filterCondition = filterCondition;
		}
	}

	public static class Formula {
		private String expression;

		public String getExpression() {
			return expression;
		}

		public void setExpression(String expression) {
			this.expression = expression;
		}
	}
}
