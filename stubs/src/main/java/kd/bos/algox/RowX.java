// Stand-in for the Kingdee Cosmic platform (kd.bos): a row of an AlgoX job, read and changed by index.
package kd.bos.algox;

import java.math.BigDecimal;

import kd.bos.algo.DataType;

public class RowX {
	private final Object[] values;

	RowX(Object[] values) {
		this.values = values;
	}

	Object[] values() {
		return values;
	}

	public Object get(int index) {
		return values[index];
	}

	public BigDecimal getBigDecimal(int index) {
		return (BigDecimal) DataType.convertValue(DataType.BigDecimalType, values[index]);
	}

	public void set(int index, Object value) {
		values[index] = value;
	}
}
