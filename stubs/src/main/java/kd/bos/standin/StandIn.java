// Stand-in support (kd.bos.standin): puts every stand-in back to its empty state, as at the start of a run.
package kd.bos.standin;

import kd.bos.cache.CacheFactory;

public final class StandIn {
	private StandIn() {
	}

	public static void reset() {
		Store.reset();
		Db.reset();
		CacheFactory.reset();
		Rules.reset();
	}
}
