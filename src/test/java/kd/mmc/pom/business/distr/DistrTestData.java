package kd.mmc.pom.business.distr;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Host;
import kd.bos.standin.StandIn;

/**
 * The distribution tests' data. distr-data.json: run log 500 with suggestions 1-4 in groups G1 and G2, plan 800 of
 * stock bill 3001. distr-calc-data.json: plan DP-01 (700) with demand of stock bills 3101/3102, inventory 3301/3302
 * (4 of 3301 reserved), run logs 500 (DP-01) and 502 (DP-OFF, no active demand model), cached selection selected-3101.
 */
public final class DistrTestData {
	private DistrTestData() {
	}

	public static void load() {
		load("distr-data.json");
	}

	/** Loads a data file of src/test/resources into the emptied stand-ins. */
	public static void load(String file) {
		// Empties everything first so no data from an earlier test remains.
		StandIn.reset();
		try {
			// The path is relative, so tests must run from the module root.
			Host.load(Host.parse(new String(Files.readAllBytes(Paths.get("src/test/resources", file)), StandardCharsets.UTF_8)));
		} catch (IOException e) {
			// Wrapped as unchecked so callers in @Before need no throws clause.
			throw new UncheckedIOException(e);
		}
	}

	/** The suggestions of a run by demand entry, "entry=qty group", groups lettered in entry order. */
	public static String suggestions(long logid) {
		// Sorting by entry id keeps the letters stable. A second suggestion for the same entry
		// replaces the first.
		Map<Long, DynamicObject> byEntry = new TreeMap<>();
		for (DynamicObject s : BusinessDataServiceHelper.load("pom_distplansuggest", "id", new QFilter[] { new QFilter("logid", "=", logid) })) {
			byEntry.put(s.getLong("mftstockentryid"), s);
		}
		List<String> groups = new ArrayList<>();
		StringJoiner out = new StringJoiner(", ");
		byEntry.forEach((entry, s) -> {
			// Groups are lettered by first appearance: g7, g3, g7 give A, B, A.
			if (!groups.contains(s.getString("gourpid"))) {
				groups.add(s.getString("gourpid"));
			}
			// stripTrailingZeros alone would print 10.00 as 1E+1. toPlainString gives 10.
			out.add(entry + "=" + s.getBigDecimal("qty").stripTrailingZeros().toPlainString() + " " + (char) ('A' + groups.indexOf(s.getString("gourpid"))));
		});
		return out.toString();
	}

	/** The distribution plans of a run: group id to "logid:rqty,rqty". */
	public static Map<String, String> plans(long logid) {
		// Keyed by group id, so two plans with the same group would keep only the last.
		Map<String, String> plans = new TreeMap<>();
		for (DynamicObject plan : BusinessDataServiceHelper.load("pom_distribplan", "id", new QFilter[] { new QFilter("logid", "=", logid) })) {
			StringBuilder rows = new StringBuilder(plan.getLong("logid.id") + ":");
			for (DynamicObject row : plan.getDynamicObjectCollection("entryentity")) {
				// A comma is added only after the first row. A plan with no rows prints as "500:".
				// rqty is not stripped, so 10.0 stays 10.0.
				rows.append(rows.charAt(rows.length() - 1) == ':' ? "" : ",").append(row.getBigDecimal("rqty").toPlainString());
			}
			plans.put(plan.getString("gourpid"), rows.toString());
		}
		return plans;
	}
}
