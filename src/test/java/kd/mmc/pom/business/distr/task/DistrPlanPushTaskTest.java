/*
 * Checks that a push task run on one shard of a broadcast pushes plans only for the suggestion
 * groups that shard takes. The test caches a two-row data set of group ids and suggestion ids,
 * then passes the cache id, a log id and a log entity number to the task as parameters. It then
 * reads back the plans recorded under that log id.
 */
package kd.mmc.pom.business.distr.task;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.schedule.api.ShardingUtil;
import kd.mmc.pom.business.distr.DistrTestData;

public class DistrPlanPushTaskTest {

	@Before
	public void setUp() {
		DistrTestData.load();
	}

	@Test
	public void aBroadcastShardPushesOnlyItsGroups() {
		DataSetBuilder groups = Algo.create("test").createDataSetBuilder(
				new RowMeta(new Field[] { new Field("gourpid", DataType.StringType), new Field("id", DataType.StringType) }));
		// Each row pairs a group id with a comma-separated list of suggestion ids.
		groups.append(new Object[] { "G1", "1,2" }).append(new Object[] { "G2", "3,4" });
		Map<String, Object> params = new HashMap<>();
		params.put("cacheId", Algo.cache("groups", groups.build(), new CacheHint()).getCacheId());
		params.put("logid", 500L);
		params.put("logEntityNumber", "mrp_caculate_log");

		// BroadcastVO(1, 2) runs the task as shard 1 of 2, and the expected result holds G2 only,
		// not G1.
		new DistrPlanPushTask().execute(RequestContext.get(), params, new ShardingUtil.BroadcastVO(1, 2));
		// The map's string form checks both the group key and the log id 500 passed in params.
		assertEquals("{G2=500:6,14}", DistrTestData.plans(500L).toString());
	}
}
