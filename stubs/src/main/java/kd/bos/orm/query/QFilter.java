// Stand-in for the Kingdee Cosmic platform (kd.bos): a filter of a property path, an operator and a value, with
// and/or chained onto the receiver (left to right). It is evaluated against stored objects by kd.bos.standin.Filters.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.standin.Filters;
import kd.bos.standin.Values;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class QFilter {
	private final String property;
	private final String cp;
	private final Object value;
	private final List<Object[]> chain = new ArrayList<>();
	private boolean expressValue;

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp;
		this.value = value;
	}

	/** A filter whose value is expression text (as "1" = "1"), written as it is. */
	public QFilter(String property, String cp, Object value, boolean isExpressValue) {
		this(property, cp, value);
		this.expressValue = isExpressValue;
	}

	public String getProperty() {
		return property;
	}

	public String getCP() {
		return cp;
	}

	public Object getValue() {
		return value;
	}

	/** The chained filters, each as {"and"|"or", QFilter}. */
	public List<Object[]> getChain() {
		return chain;
	}

	public QFilter and(QFilter filter) {
		chain.add(new Object[] { "and", filter });
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter filter) {
		chain.add(new Object[] { "or", filter });
		return this;
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	/**
	 * A filter from its serialized form, here JSON: {"property", "cp", "value", "chain": [["and"|"or", filter], ...]}
	 * ("chain" optional), e.g. {"property": "material", "cp": "in", "value": [101, 102]}.
	 */
	public static QFilter fromSerializedString(String serialized) {
		return fromJson(JSON.parseObject(serialized));
	}

	private static QFilter fromJson(JSONObject json) {
		QFilter filter = new QFilter(json.getString("property"), json.getString("cp"), json.get("value"));
		JSONArray chain = json.getJSONArray("chain");
		for (int i = 0; chain != null && i < chain.size(); i++) {
			filter.chain.add(new Object[] { chain.getJSONArray(i).getString(0), fromJson(chain.getJSONArray(i).getJSONObject(1)) });
		}
		return filter;
	}

	/** The filter as expression text (kd.bos.standin.Expr): text quoted, a list in parentheses. */
	@Override
	public String toString() {
		String v = cp.trim().toLowerCase().startsWith("is") ? "" : " " + (expressValue ? value : literal(value));
		StringBuilder sb = new StringBuilder("(" + property + " " + cp + v + ")");
		for (Object[] link : chain) {
			sb.append(' ').append(link[0]).append(' ').append(link[1]);
		}
		return sb.toString();
	}

	private static String literal(Object v) {
		if (v instanceof Collection || v != null && v.getClass().isArray()) {
			StringJoiner items = new StringJoiner(", ", "(", ")");
			Filters.list(v).forEach(x -> items.add(literal(x)));
			return items.toString();
		}
		return v == null ? "null" : v instanceof Number || v instanceof Boolean ? v.toString() : "'" + Values.toStr(v).replace("'", "''") + "'";
	}
}
