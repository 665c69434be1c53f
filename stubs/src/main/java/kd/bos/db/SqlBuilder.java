// Stand-in for the Kingdee Cosmic platform (kd.bos): SQL text with its bind values, built in pieces.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {
	private final StringBuilder sql = new StringBuilder();
	private final List<Object> params = new ArrayList<>();

	public SqlBuilder append(String text, Object... values) {
		sql.append(text);
		Collections.addAll(params, values);
		return this;
	}

	public SqlBuilder appendIn(String column, Object[] values) {
		return appendIn(column, Arrays.asList(values));
	}

	public SqlBuilder appendIn(String column, Collection<?> values) {
		sql.append(' ').append(column).append(" in (");
		if (values.isEmpty()) {
			sql.append("null");
		}
		String sep = "";
		for (Object v : values) {
			sql.append(sep).append('?');
			params.add(v);
			sep = ",";
		}
		sql.append(") ");
		return this;
	}

	public String getSQL() {
		return sql.toString();
	}

	public Object[] getParams() {
		return params.toArray();
	}

	@Override
	public String toString() {
		return sql.toString();
	}
}
