// Stand-in support (kd.bos.standin): conversion (BOTP) rules and the push that applies them. A rule is JSON:
//   {"id", "name", "isDefRule", "source", "target", "sourceEntry", "targetEntry", "merge",
//    "fields": {target header field: source path}, "entryFields": {target entry field: source path}}
// A source path is read from the source bill's header, or from the selected row when it begins with the source entry
// key and a dot ("stockentry.material", "stockentry.id"); ids and link fields are plain mappings. Without
// sourceEntry each source bill gives one target row. "merge" (optional) is a source header path: bills with equal
// values of it go into one target bill; else each source bill gives its own. Target bills and rows get ids, as the
// platform's pushed bills do. Rules ship as resources botp/<id>.json;
// a run's or a test's data adds its own (Host: "rules": [rule, ...]).
package kd.bos.standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.botp.runtime.SourceRowReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class Rules {
	private static Map<String, JSONObject> shipped;
	private static final Map<String, JSONObject> DATA = new LinkedHashMap<>();

	private Rules() {
	}

	public static synchronized void reset() {
		DATA.clear();
	}

	/** Adds the rules of a run's or a test's data. */
	public static synchronized void load(JSONArray rules) {
		for (int i = 0; rules != null && i < rules.size(); i++) {
			DATA.put(rules.getJSONObject(i).getString("id"), rules.getJSONObject(i));
		}
	}

	public static synchronized JSONObject get(String id) {
		JSONObject rule = DATA.get(id);
		return rule != null ? rule : shipped().get(id);
	}

	/** The rules from the source to the target entity: the shipped ones, then the data's. */
	public static synchronized List<JSONObject> all(String source, String target) {
		List<JSONObject> rules = new ArrayList<>();
		List<JSONObject> candidates = new ArrayList<>(shipped().values());
		candidates.addAll(DATA.values());
		for (JSONObject rule : candidates) {
			if (source.equals(rule.getString("source")) && target.equals(rule.getString("target"))) {
				rules.add(rule);
			}
		}
		return rules;
	}

	private static Map<String, JSONObject> shipped() {
		if (shipped == null) {
			Map<String, JSONObject> rules = new LinkedHashMap<>();
			ClassLoader loader = Rules.class.getClassLoader();
			try {
				Enumeration<URL> dirs = loader.getResources("botp");
				while (dirs.hasMoreElements()) {
					for (String name : names(dirs.nextElement())) {
						try (InputStream in = loader.getResourceAsStream(name)) {
							JSONObject rule = JSON.parseObject(in, StandardCharsets.UTF_8, JSONObject.class, Feature.OrderedField);
							rules.put(rule.getString("id"), rule);
						}
					}
				}
			} catch (Exception e) {
				throw new IllegalStateException("cannot read the conversion rules under botp/", e);
			}
			shipped = rules;
		}
		return shipped;
	}

	/** The botp/*.json resources in a classpath directory or jar. */
	private static TreeSet<String> names(URL dir) throws IOException, java.net.URISyntaxException {
		TreeSet<String> names = new TreeSet<>();
		if ("file".equals(dir.getProtocol())) {
			File[] files = new File(dir.toURI()).listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				names.add("botp/" + files[i].getName());
			}
		} else if ("jar".equals(dir.getProtocol())) {
			((JarURLConnection) dir.openConnection()).getJarFile().stream().forEach(e -> names.add(e.getName()));
		}
		names.removeIf(n -> !n.startsWith("botp/") || !n.endsWith(".json"));
		return names;
	}

	/** Makes target bills (not saved) from the selected source bills and rows by the rule. */
	public static ConvertOperationResult push(PushArgs args) {
		String source = args.getSourceEntityNumber();
		String target = args.getTargetEntityNumber();
		JSONObject rule;
		if (args.getRuleId() == null || args.getRuleId().trim().isEmpty()) {
			List<JSONObject> rules = source == null || target == null ? new ArrayList<>() : all(source, target);
			rules.sort((a, b) -> Boolean.compare(b.getBooleanValue("isDefRule"), a.getBooleanValue("isDefRule")));
			rule = rules.isEmpty() ? null : rules.get(0);
		} else {
			rule = get(args.getRuleId());
		}
		List<SourceBillReport> reports = new ArrayList<>();
		List<DynamicObject> targets = new ArrayList<>();
		if (rule == null) {
			return new ConvertOperationResult(String.format("There is no conversion rule %s from %s to %s.",
					args.getRuleId(), source, target), reports, targets);
		}
		if (source != null && !source.equals(rule.getString("source")) || target != null && !target.equals(rule.getString("target"))) {
			return new ConvertOperationResult(String.format("The conversion rule %s converts %s to %s, not %s to %s.",
					rule.getString("id"), rule.getString("source"), rule.getString("target"), source, target), reports, targets);
		}
		source = rule.getString("source");
		String sourceEntry = rule.getString("sourceEntry");
		String merge = rule.getString("merge");
		Map<Long, List<ListSelectedRow>> selected = new LinkedHashMap<>();
		for (ListSelectedRow row : args.getSelectedRows()) {
			selected.computeIfAbsent(Values.toLong(row.getPrimaryKeyValue()), k -> new ArrayList<>()).add(row);
		}
		Map<Object, DynamicObject> made = new LinkedHashMap<>();
		for (Map.Entry<Long, List<ListSelectedRow>> e : selected.entrySet()) {
			DynamicObject bill = Store.get(source, e.getKey());
			SourceBillReport report = new SourceBillReport(e.getKey(), bill == null ? null : bill.getString("billno"));
			reports.add(report);
			if (bill == null) {
				report.fail(String.format("%s %s does not exist.", source, e.getKey()), null);
				continue;
			}
			List<DynamicObject> rows = rows(bill, sourceEntry, e.getValue(), report);
			if (rows.isEmpty()) {
				continue;
			}
			Object key = e.getKey();
			if (merge != null) {
				Object v = bill.get(merge);
				key = "merge:" + (v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
			}
			DynamicObject targetBill = made.get(key);
			if (targetBill == null) {
				targetBill = BusinessDataServiceHelper.newDynamicObject(rule.getString("target"));
				targetBill.set("id", ID.genLongId());
				map(rule.getJSONObject("fields"), bill, null, sourceEntry, targetBill);
				made.put(key, targetBill);
			}
			for (DynamicObject row : rows) {
				String targetEntry = rule.getString("targetEntry");
				DynamicObject targetRow = targetEntry == null ? targetBill : targetBill.getDynamicObjectCollection(targetEntry).addNew();
				targetRow.set("id", targetRow == targetBill ? targetBill.get("id") : ID.genLongId());
				map(rule.getJSONObject("entryFields"), bill, row, sourceEntry, targetRow);
			}
		}
		targets.addAll(made.values());
		int failed = 0;
		for (SourceBillReport report : reports) {
			failed += report.isSuccess() ? 0 : 1;
		}
		String message = targets.isEmpty() ? String.format("No %s was made from the selected %s rows by rule %s.",
				rule.getString("target"), source, rule.getString("id"))
				: failed > 0 ? String.format("%d of %d source bills were not fully converted.", failed, reports.size()) : "";
		return new ConvertOperationResult(message, reports, targets);
	}

	/** The selected rows of the rule's source entry (the bill itself when the rule has none); failures are reported. */
	private static List<DynamicObject> rows(DynamicObject bill, String sourceEntry, List<ListSelectedRow> selected,
			SourceBillReport report) {
		List<DynamicObject> rows = new ArrayList<>();
		if (sourceEntry == null) {
			rows.add(bill);
			return rows;
		}
		DynamicObjectCollection entry = bill.getDynamicObjectCollection(sourceEntry);
		for (ListSelectedRow sel : selected) {
			if (sel.getEntryPrimaryKeyValue() == null) {
				rows.clear();
				rows.addAll(entry);
				if (rows.isEmpty()) {
					report.fail(String.format("%s has no %s rows.", report.getBillNo(), sourceEntry), null);
				}
				return rows;
			}
		}
		for (ListSelectedRow sel : selected) {
			Object entryId = sel.getEntryPrimaryKeyValue();
			if (sel.getEntryEntityKey() != null && !sel.getEntryEntityKey().equals(sourceEntry)) {
				report.fail(String.format("row %s of entry %s: the rule converts the rows of %s.", entryId,
						sel.getEntryEntityKey(), sourceEntry), new SourceRowReport(entryId, 0, "not the rule's source entry"));
				continue;
			}
			DynamicObject found = null;
			for (DynamicObject row : entry) {
				if (Values.equal(row.getPkValue(), entryId)) {
					found = row;
				}
			}
			if (found == null) {
				report.fail(String.format("%s has no %s row %s.", report.getBillNo(), sourceEntry, entryId),
						new SourceRowReport(entryId, 0, "no such row"));
			} else {
				rows.add(found);
			}
		}
		return rows;
	}

	private static void map(JSONObject fields, DynamicObject bill, DynamicObject row, String sourceEntry, DynamicObject target) {
		if (fields == null) {
			return;
		}
		for (String field : fields.keySet()) {
			String path = fields.getString(field);
			boolean fromRow = row != null && sourceEntry != null && path.startsWith(sourceEntry + ".");
			Object v = fromRow ? row.get(path.substring(sourceEntry.length() + 1)) : bill.get(path);
			if (v != null && !(v instanceof DynamicObjectCollection)) {
				target.set(field, v);
			}
		}
	}
}
