// Stand-in for the Kingdee Cosmic platform (kd.bos): one row of a DataSet, read by field name or index.
package kd.bos.algo;

import java.math.BigDecimal;

import kd.bos.standin.Values;

public class Row {
	private final RowMeta meta;
	private final Object[] values;

	public Row(RowMeta meta, Object[] values) {
		this.meta = meta;
		this.values = values;
	}

	public RowMeta getRowMeta() {
		return meta;
	}

	public Object get(int index) {
		return values[index];
	}

	public Object get(String field) {
		return values[meta.getFieldIndex(field)];
	}

	public String getString(String field) {
		return Values.toStr(get(field));
	}

	public String getString(int index) {
		return Values.toStr(get(index));
	}

	public Long getLong(String field) {
		return Values.toLong(get(field));
	}

	public Long getLong(int index) {
		return Values.toLong(get(index));
	}

	public Integer getInteger(String field) {
		Long v = Values.toLong(get(field));
		return v == null ? null : v.intValue();
	}

	public BigDecimal getBigDecimal(String field) {
		return Values.toDecimal(get(field));
	}

	public Boolean getBoolean(String field) {
		Object v = get(field);
		return v == null ? null : Values.toBool(v);
	}

	@Override
	public String toString() {
		return meta.toMap(this).toString();
	}
}
