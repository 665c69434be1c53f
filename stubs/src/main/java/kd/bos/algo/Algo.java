// Stand-in for the Kingdee Cosmic platform (kd.bos): the DataSet engine's entry points and its DataSet cache.
package kd.bos.algo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.id.ID;

public class Algo {
	private static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();

	public static Algo create(String algoKey) {
		return new Algo();
	}

	public static AlgoContext newContext() {
		return new AlgoContext();
	}

	public DataSetBuilder createDataSetBuilder(RowMeta meta) {
		return new DataSetBuilder(meta);
	}

	public static CachedDataSet getCacheDataSet(String cacheId) {
		CachedDataSet cached = CACHE.get(cacheId);
		if (cached == null || cached.expires < System.currentTimeMillis()) {
			CACHE.remove(cacheId);
			throw new IllegalStateException("no cached DataSet " + cacheId);
		}
		return cached;
	}

	static CachedDataSet cache(DataSet ds, CacheHint hint) {
		return cache(ID.genStringId(), ds, hint);
	}

	/** Caches the rows under the id given (the stand-in host uses it for a run's cached DataSets). */
	public static CachedDataSet cache(String id, DataSet ds, CacheHint hint) {
		CachedDataSet cached = new CachedDataSet(id, ds.getRowMeta(), ds.remaining(), System.currentTimeMillis() + hint.getTimeoutMillis());
		CACHE.put(id, cached);
		return cached;
	}

	static void removeCache(String cacheId) {
		CACHE.remove(cacheId);
	}

	/** Drops every cached DataSet. */
	public static void reset() {
		CACHE.clear();
	}
}
