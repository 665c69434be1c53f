// Stand-in for the Kingdee Cosmic platform (kd.bos): the cache factory; one in-memory cache per region.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
	private static final CacheFactory COMMON = new CacheFactory();
	private static final Map<String, DistributeSessionlessCache> REGIONS = new ConcurrentHashMap<>();

	public static CacheFactory getCommonCacheFactory() {
		return COMMON;
	}

	public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
		return REGIONS.computeIfAbsent(region, r -> new DistributeSessionlessCache());
	}

	/** Empties every region. */
	public static void reset() {
		for (DistributeSessionlessCache cache : REGIONS.values()) {
			cache.clear();
		}
	}
}
