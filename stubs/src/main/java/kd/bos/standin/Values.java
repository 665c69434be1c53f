// Stand-in support (kd.bos.standin): conversion and comparison of the values that stand-ins keep.
package kd.bos.standin;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public final class Values {
	private Values() {
	}

	public static String toStr(Object v) {
		if (v == null) {
			return null;
		}
		if (v instanceof BigDecimal) {
			return ((BigDecimal) v).toPlainString();
		}
		if (v instanceof Date) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
		}
		return v.toString();
	}

	public static Long toLong(Object v) {
		if (v == null) {
			return null;
		}
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		if (v instanceof DynamicObject) {
			return toLong(((DynamicObject) v).getPkValue());
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? 1L : 0L;
		}
		String s = v.toString().trim();
		return s.isEmpty() ? null : new BigDecimal(s).longValue();
	}

	public static BigDecimal toDecimal(Object v) {
		if (v == null) {
			return null;
		}
		if (v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
			return BigDecimal.valueOf(((Number) v).longValue());
		}
		if (v instanceof Number) {
			return new BigDecimal(v.toString());
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		String s = v.toString().trim();
		return s.isEmpty() ? null : new BigDecimal(s);
	}

	public static boolean toBool(Object v) {
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return ((Number) v).intValue() != 0;
		}
		return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
	}

	public static Date toDate(Object v) {
		if (v == null || v instanceof Date) {
			return (Date) v;
		}
		if (v instanceof Number) {
			return new Date(((Number) v).longValue());
		}
		String s = v.toString().trim();
		for (String f : new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd" }) {
			try {
				return new SimpleDateFormat(f).parse(s);
			} catch (ParseException e) {
				// try the next form
			}
		}
		throw new IllegalArgumentException("not a date: " + s);
	}

	/** A value that compares: an object by its id, a boolean as 1/0. */
	private static Object plain(Object v) {
		if (v instanceof DynamicObject) {
			return ((DynamicObject) v).getPkValue();
		}
		if (v instanceof Ref) {
			return ((Ref) v).getId();
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? "1" : "0";
		}
		if (v instanceof Timestamp) {
			return new Date(((Timestamp) v).getTime());
		}
		return v;
	}

	private static boolean numeric(Object v) {
		if (v instanceof Number) {
			return true;
		}
		if (v instanceof String) {
			return ((String) v).trim().matches("-?\\d+(\\.\\d+)?");
		}
		return false;
	}

	/** Compares two values; null sorts first. Numbers (and number-like strings against numbers) compare as numbers. */
	public static int compare(Object a, Object b) {
		a = plain(a);
		b = plain(b);
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if ((a instanceof Number || b instanceof Number) && numeric(a) && numeric(b)) {
			return toDecimal(a).compareTo(toDecimal(b));
		}
		if (a instanceof Date || b instanceof Date) {
			return toDate(a).compareTo(toDate(b));
		}
		return a.toString().compareTo(b.toString());
	}

	public static boolean equal(Object a, Object b) {
		a = plain(a);
		b = plain(b);
		if (a == null || b == null) {
			return a == b;
		}
		return compare(a, b) == 0;
	}
}
