package kd.mmc.pom.business.distr;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Host;
import kd.bos.standin.StandIn;

/** The distribution tests' data: run log 500 with suggestions 1-4 in groups G1 and G2, plan 800 of stock bill 3001. */
public final class DistrTestData {
	private DistrTestData() {
	}

	public static void load() {
		StandIn.reset();
		try {
			Host.load(Host.parse(new String(Files.readAllBytes(Paths.get("src/test/resources/distr-data.json")), StandardCharsets.UTF_8)));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The distribution plans of a run: group id to "logid:rqty,rqty". */
	public static Map<String, String> plans(long logid) {
		Map<String, String> plans = new TreeMap<>();
		for (DynamicObject plan : BusinessDataServiceHelper.load("pom_distribplan", "id", new QFilter[] { new QFilter("logid", "=", logid) })) {
			StringBuilder rows = new StringBuilder(plan.getLong("logid.id") + ":");
			for (DynamicObject row : plan.getDynamicObjectCollection("entryentity")) {
				rows.append(rows.charAt(rows.length() - 1) == ':' ? "" : ",").append(row.getBigDecimal("rqty").toPlainString());
			}
			plans.put(plan.getString("gourpid"), rows.toString());
		}
		return plans;
	}
}
