// Stand-in for the Kingdee Cosmic platform (kd.bos): a shared cache region in memory; a value put with a time-out
// is gone once that many seconds have passed.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
	private final Map<String, Object[]> values = new ConcurrentHashMap<>();

	public boolean contains(String key) {
		Object[] entry = values.get(key);
		if (entry != null && entry[1] != null && (Long) entry[1] < System.currentTimeMillis()) {
			values.remove(key, entry);
			return false;
		}
		return entry != null;
	}

	@SuppressWarnings("unchecked")
	public <T> T get(String key) {
		return contains(key) ? (T) values.get(key)[0] : null;
	}

	public void put(String key, Object value) {
		values.put(key, new Object[] { value, null });
	}

	public void put(String key, Object value, int timeoutSeconds) {
		values.put(key, new Object[] { value, System.currentTimeMillis() + timeoutSeconds * 1000L });
	}

	/** A field of the hash kept under the key. */
	public void put(String key, String field, String value) {
		Map<String, String> hash = get(key);
		if (hash == null) {
			hash = new ConcurrentHashMap<>();
			put(key, hash);
		}
		hash.put(field, value);
	}

	public Object get(String key, String field) {
		Object hash = get(key);
		return hash instanceof Map ? ((Map<?, ?>) hash).get(field) : null;
	}

	void clear() {
		values.clear();
	}
}
