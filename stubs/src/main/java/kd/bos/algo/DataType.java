// Stand-in for the Kingdee Cosmic platform (kd.bos): the types of DataSet fields.
package kd.bos.algo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import kd.bos.standin.Values;

public class DataType implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final DataType LongType = new DataType("Long");
	public static final DataType IntegerType = new DataType("Integer");
	public static final DataType StringType = new DataType("String");
	public static final DataType BigDecimalType = new DataType("BigDecimal");
	public static final DataType BooleanType = new DataType("Boolean");
	public static final DataType DateType = new DataType("Date");
	public static final DataType TimestampType = new DataType("Timestamp");
	public static final DataType AnyType = new DataType("Any");

	private final String name;

	private DataType(String name) {
		this.name = name;
	}

	/** The type of a Java value. */
	public static DataType of(Object v) {
		if (v instanceof Long) {
			return LongType;
		}
		if (v instanceof Integer) {
			return IntegerType;
		}
		if (v instanceof BigDecimal) {
			return BigDecimalType;
		}
		if (v instanceof Boolean) {
			return BooleanType;
		}
		if (v instanceof Date) {
			return DateType;
		}
		return v instanceof String ? StringType : AnyType;
	}

	public static Object convertValue(DataType type, Object v) {
		if (v == null) {
			return null;
		}
		if (type == LongType) {
			return Values.toLong(v);
		}
		if (type == IntegerType) {
			Long l = Values.toLong(v);
			return l == null ? null : l.intValue();
		}
		if (type == BigDecimalType) {
			return Values.toDecimal(v);
		}
		if (type == BooleanType) {
			return Values.toBool(v);
		}
		if (type == StringType) {
			return Values.toStr(v);
		}
		if (type == DateType || type == TimestampType) {
			return Values.toDate(v);
		}
		return v;
	}

	@Override
	public String toString() {
		return name;
	}
}
