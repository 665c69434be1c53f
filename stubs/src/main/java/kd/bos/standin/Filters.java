// Stand-in support (kd.bos.standin): evaluates QFilters against an object. A path reaches every value it can
// (through references and every row of an entry) and a filter holds when any of them matches.
package kd.bos.standin;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Tests QFilters against a bill. Each filter is tried on every value its property path reaches and
 * holds when any one of them matches. Its chained filters are then folded in from left to right
 * with and/or, with no precedence between them. Every non-null filter of an array must hold. A
 * purely numeric property is compared as a constant, and is null also counts an empty string.
 */
public final class Filters {
	private Filters() {
	}

	/** Every value that a path reaches from the object, through references and every entry row. */
	public static List<Object> values(DynamicObject obj, String path) {
		if (obj.rawValues().containsKey(path)) {
			return Collections.singletonList(obj.get(path));
		}
		int dot = path.indexOf('.');
		if (dot < 0) {
			return Collections.singletonList(obj.get(path));
		}
		Object head = obj.get(path.substring(0, dot));
		String rest = path.substring(dot + 1);
		if (head instanceof DynamicObjectCollection) {
			List<Object> all = new ArrayList<>();
			for (DynamicObject row : (DynamicObjectCollection) head) {
				all.addAll(values(row, rest));
			}
			return all;
		}
		if (head instanceof DynamicObject) {
			return values((DynamicObject) head, rest);
		}
		return Collections.singletonList(null);
	}

	public static boolean matches(QFilter[] filters, DynamicObject obj) {
		return matches(filters, path -> values(obj, path));
	}

	public static boolean matches(QFilter[] filters, Function<String, List<Object>> resolver) {
		if (filters != null) {
			for (QFilter f : filters) {
				if (f != null && !matches(f, resolver)) {
					return false;
				}
			}
		}
		return true;
	}

	public static boolean matches(QFilter f, Function<String, List<Object>> resolver) {
		boolean result = test(f, resolver);
		for (Object[] link : f.getChain()) {
			boolean next = matches((QFilter) link[1], resolver);
			result = "and".equals(link[0]) ? result && next : result || next;
		}
		return result;
	}

	private static boolean test(QFilter f, Function<String, List<Object>> resolver) {
		String cp = f.getCP().trim().toLowerCase();
		String prop = f.getProperty();
		if (prop.matches("\\d+")) {
			// a constant on the left, as in new QFilter("1", "=", 1)
			return compare(prop, cp, f.getValue());
		}
		for (Object v : resolver.apply(prop)) {
			if (compare(v, cp, f.getValue())) {
				return true;
			}
		}
		return false;
	}

	public static List<Object> list(Object value) {
		if (value instanceof Collection) {
			return new ArrayList<>((Collection<?>) value);
		}
		if (value != null && value.getClass().isArray()) {
			List<Object> list = new ArrayList<>();
			for (int i = 0; i < Array.getLength(value); i++) {
				list.add(Array.get(value, i));
			}
			return list;
		}
		return Arrays.asList(value);
	}

	public static boolean compare(Object v, String cp, Object value) {
		switch (cp) {
		case "=":
			return Values.equal(v, value);
		case "!=":
		case "<>":
			return !Values.equal(v, value);
		case ">":
			return v != null && Values.compare(v, value) > 0;
		case ">=":
			return v != null && Values.compare(v, value) >= 0;
		case "<":
			return v != null && Values.compare(v, value) < 0;
		case "<=":
			return v != null && Values.compare(v, value) <= 0;
		case "in":
			return list(value).stream().anyMatch(x -> Values.equal(v, x));
		case "not in":
			return list(value).stream().noneMatch(x -> Values.equal(v, x));
		case "is null":
			return v == null || "".equals(v);
		case "is not null":
			return v != null && !"".equals(v);
		case "like":
			return v != null && Pattern.matches(value.toString().replace("%", ".*").replace("_", "."), Values.toStr(v));
		default:
			throw new IllegalArgumentException("QFilter operator not known to the stand-in: " + cp);
		}
	}
}
