// Stand-in support (kd.bos.standin): puts every stand-in back to its empty state, as at the start of a run.
package kd.bos.standin;

import kd.bos.algo.Algo;
import kd.bos.cache.CacheFactory;
import kd.bos.entity.EntityMetadataCache;

public final class StandIn {
	private StandIn() {
	}

	public static void reset() {
		Store.reset();
		Db.reset();
		CacheFactory.reset();
		Params.reset();
		Algo.reset();
		EntityMetadataCache.reset();
		Rules.reset();
		Metadata.reset();
	}
}
