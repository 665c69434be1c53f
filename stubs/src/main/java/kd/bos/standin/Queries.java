// Stand-in support (kd.bos.standin): ORM queries on the entity store. A select list names paths ("path" or
// "path as alias"); the query gives one row per row of the deepest entry (or sub-entry) that the list or the
// filters name, one row for a bill whose entry is empty; a reference alone gives its id. Row keys are the alias,
// else the path as written.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class Queries {
	private Queries() {
	}

	/** The select list as {path, key} pairs. */
	public static List<String[]> fields(String selectFields) {
		List<String[]> fields = new ArrayList<>();
		for (String item : selectFields.split(",")) {
			String[] parts = item.trim().split("(?i)\\s+as\\s+");
			if (!parts[0].isEmpty()) {
				fields.add(new String[] { parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim() });
			}
		}
		return fields;
	}

	public static List<Map<String, Object>> query(String entity, String selectFields, QFilter[] filters, String orderBy) {
		List<String[]> fields = fields(selectFields);
		List<String> paths = new ArrayList<>();
		fields.forEach(f -> paths.add(f[0]));
		collectPaths(filters, paths);
		List<Map<String, Object>> rows = new ArrayList<>();
		for (DynamicObject bill : Store.all(entity)) {
			String entryPath = entryPath(bill, paths);
			for (Map<String, DynamicObject> combo : combos(bill, entryPath)) {
				Function<String, List<Object>> resolver = path -> resolve(bill, combo, path);
				if (!Filters.matches(filters, resolver)) {
					continue;
				}
				Map<String, Object> row = new LinkedHashMap<>();
				for (String[] f : fields) {
					Object v = resolver.apply(f[0]).get(0);
					row.put(f[1], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
				}
				rows.add(row);
			}
		}
		sort(rows, orderBy);
		return rows;
	}

	private static void collectPaths(QFilter[] filters, List<String> paths) {
		for (int i = 0; filters != null && i < filters.length; i++) {
			if (filters[i] != null) {
				paths.add(filters[i].getProperty());
				for (Object[] link : filters[i].getChain()) {
					collectPaths(new QFilter[] { (QFilter) link[1] }, paths);
				}
			}
		}
	}

	/** The deepest entry path (as "a" or "a.b") that any of the paths goes through in this bill, or null. */
	private static String entryPath(DynamicObject bill, List<String> paths) {
		String deepest = null;
		for (String path : paths) {
			DynamicObject obj = bill;
			String prefix = null;
			for (String seg : path.split("\\.")) {
				Object v = obj == null ? null : obj.rawValues().get(seg);
				if (!(v instanceof DynamicObjectCollection)) {
					break;
				}
				prefix = prefix == null ? seg : prefix + "." + seg;
				DynamicObjectCollection rows = (DynamicObjectCollection) v;
				obj = rows.isEmpty() ? null : rows.get(0);
			}
			if (prefix != null && (deepest == null || prefix.split("\\.").length > deepest.split("\\.").length)) {
				deepest = prefix;
			}
		}
		return deepest;
	}

	/** Every combination of entry rows along the entry path; a null row where an entry is empty. */
	private static List<Map<String, DynamicObject>> combos(DynamicObject bill, String entryPath) {
		List<Map<String, DynamicObject>> combos = new ArrayList<>();
		combos.add(new HashMap<>());
		if (entryPath == null) {
			return combos;
		}
		String prefix = null;
		for (String seg : entryPath.split("\\.")) {
			String parentPath = prefix;
			prefix = prefix == null ? seg : prefix + "." + seg;
			List<Map<String, DynamicObject>> next = new ArrayList<>();
			for (Map<String, DynamicObject> combo : combos) {
				DynamicObject parent = parentPath == null ? bill : combo.get(parentPath);
				List<DynamicObject> rows = parent == null ? Collections.emptyList() : parent.getDynamicObjectCollection(seg);
				for (DynamicObject row : rows.isEmpty() ? Collections.<DynamicObject>singletonList(null) : rows) {
					Map<String, DynamicObject> c = new HashMap<>(combo);
					c.put(prefix, row);
					next.add(c);
				}
			}
			combos = next;
		}
		return combos;
	}

	private static List<Object> resolve(DynamicObject bill, Map<String, DynamicObject> combo, String path) {
		String bound = null;
		for (String prefix : combo.keySet()) {
			if ((path.equals(prefix) || path.startsWith(prefix + ".")) && (bound == null || prefix.length() > bound.length())) {
				bound = prefix;
			}
		}
		if (bound == null) {
			return Filters.values(bill, path);
		}
		DynamicObject row = combo.get(bound);
		if (row == null) {
			return Collections.singletonList(null);
		}
		return path.equals(bound) ? Collections.singletonList(row.getPkValue())
				: Filters.values(row, path.substring(bound.length() + 1));
	}

	private static void sort(List<Map<String, Object>> rows, String orderBy) {
		if (orderBy == null || orderBy.trim().isEmpty()) {
			return;
		}
		String[] keys = orderBy.split(",");
		rows.sort((a, b) -> {
			for (String key : keys) {
				String[] parts = key.trim().split("\\s+");
				int c = Values.compare(a.get(parts[0]), b.get(parts[0]));
				if (c != 0) {
					return parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? -c : c;
				}
			}
			return 0;
		});
	}
}
