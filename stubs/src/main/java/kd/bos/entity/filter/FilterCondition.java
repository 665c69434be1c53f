// Stand-in for the Kingdee Cosmic platform (kd.bos): a filter condition as a user sets it up, kept as JSON. The
// stand-in's form: {"rows": [{"field": path, "cp": "=" | "<>" | ">" | ... | "in" | "like" | "is null", "value": v,
// "logic": "and" | "or"}]}, each row joined to those before it by its logic (and when missing).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {
	private List<Row> rows = new ArrayList<>();

	public List<Row> getRows() {
		return rows;
	}

	public void setRows(List<Row> rows) {
		this.rows = rows;
	}

	public static class Row {
		private String field;
		private String cp;
		private Object value;
		private String logic;

		public String getField() {
			return field;
		}

		public void setField(String field) {
			this.field = field;
		}

		public String getCp() {
			return cp;
		}

		public void setCp(String cp) {
			this.cp = cp;
		}

		public Object getValue() {
			return value;
		}

		public void setValue(Object value) {
			this.value = value;
		}

		public String getLogic() {
			return logic;
		}

		public void setLogic(String logic) {
			this.logic = logic;
		}
	}
}
