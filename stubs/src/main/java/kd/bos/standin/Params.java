// Stand-in support (kd.bos.standin): bill parameters (per entity, name to value) and app parameters (per app id and
// org id, name to value), set by a run's data or a test.
package kd.bos.standin;

import java.util.HashMap;
import java.util.Map;

public final class Params {
	private static final Map<String, Map<String, Object>> BILL = new HashMap<>();
	private static final Map<String, Map<String, Object>> APP = new HashMap<>();

	private Params() {
	}

	public static synchronized void reset() {
		BILL.clear();
		APP.clear();
	}

	public static synchronized void setBillParameter(String entity, String name, Object value) {
		BILL.computeIfAbsent(entity, k -> new HashMap<>()).put(name, value);
	}

	/** The entity's bill parameters; a reference is given as the stored object. */
	public static synchronized Map<String, Object> billParameters(String entity) {
		return loaded(BILL.get(entity));
	}

	public static synchronized void setAppParameter(String appId, long orgId, String name, Object value) {
		APP.computeIfAbsent(appId + "/" + orgId, k -> new HashMap<>()).put(name, value);
	}

	/** The app's parameters for the org; a reference is given as the stored object. */
	public static synchronized Map<String, Object> appParameters(String appId, long orgId) {
		return loaded(APP.get(appId + "/" + orgId));
	}

	private static Map<String, Object> loaded(Map<String, Object> kept) {
		Map<String, Object> values = kept == null ? new HashMap<>() : new HashMap<>(kept);
		values.replaceAll((name, v) -> v instanceof Ref ? ((Ref) v).load() : v);
		return values;
	}
}
