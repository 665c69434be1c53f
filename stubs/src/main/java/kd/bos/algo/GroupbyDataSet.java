// Stand-in for the Kingdee Cosmic platform (kd.bos): rows grouped by key fields, with aggregates added one by one;
// finish() gives the keys then the aggregates, one row per group in the order the groups first appear.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.standin.Values;

public class GroupbyDataSet {
	private final DataSet source;
	private final String[] keys;
	private final List<String[]> aggregates = new ArrayList<>();

	GroupbyDataSet(DataSet source, String[] keys) {
		this.source = source;
		this.keys = keys;
	}

	public GroupbyDataSet sum(String field) {
		return sum(field, field);
	}

	public GroupbyDataSet sum(String field, String alias) {
		aggregates.add(new String[] { "sum", field, alias });
		return this;
	}

	public GroupbyDataSet max(String field, String alias) {
		aggregates.add(new String[] { "max", field, alias });
		return this;
	}

	public GroupbyDataSet groupConcat(String field) {
		aggregates.add(new String[] { "groupConcat", field, field });
		return this;
	}

	public DataSet finish() {
		RowMeta meta = source.getRowMeta();
		Field[] fields = new Field[keys.length + aggregates.size()];
		for (int i = 0; i < keys.length; i++) {
			fields[i] = meta.getField(keys[i].trim());
		}
		for (int i = 0; i < aggregates.size(); i++) {
			String[] a = aggregates.get(i);
			DataType type = meta.getField(a[1]).getDataType();
			type = "groupConcat".equals(a[0]) ? DataType.StringType : "sum".equals(a[0]) && type != DataType.LongType
					&& type != DataType.IntegerType ? DataType.BigDecimalType : type;
			fields[keys.length + i] = new Field(a[2], type);
		}
		Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
		for (Object[] row : source.remaining()) {
			List<Object> key = new ArrayList<>();
			for (String k : keys) {
				key.add(row[meta.getFieldIndex(k.trim())]);
			}
			Object[] out = groups.get(key);
			boolean first = out == null;
			if (first) {
				out = new Object[fields.length];
				for (int i = 0; i < keys.length; i++) {
					out[i] = key.get(i);
				}
				groups.put(key, out);
			}
			for (int i = 0; i < aggregates.size(); i++) {
				String[] a = aggregates.get(i);
				Object v = row[meta.getFieldIndex(a[1])];
				int at = keys.length + i;
				out[at] = first ? start(a[0], v) : add(a[0], out[at], v);
			}
		}
		for (Object[] out : groups.values()) {
			for (int i = keys.length; i < fields.length; i++) {
				out[i] = DataType.convertValue(fields[i].getDataType(), out[i]);
			}
		}
		return new DataSet(new RowMeta(fields), new ArrayList<>(groups.values()));
	}

	private static Object start(String op, Object v) {
		return "groupConcat".equals(op) ? (v == null ? null : Values.toStr(v)) : v;
	}

	private static Object add(String op, Object acc, Object v) {
		if (v == null) {
			return acc;
		}
		if (acc == null) {
			return start(op, v);
		}
		switch (op) {
		case "sum":
			BigDecimal s = Values.toDecimal(acc).add(Values.toDecimal(v));
			return s;
		case "max":
			return Values.compare(acc, v) >= 0 ? acc : v;
		default:
			return acc + "," + Values.toStr(v);
		}
	}
}
