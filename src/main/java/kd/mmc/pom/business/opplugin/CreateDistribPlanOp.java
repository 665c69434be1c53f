/*
 * When suggestions are committed, groups the selected suggestion ids by run log id. For each run
 * it queries those ids again, joins them per group id into a cached data set, and passes the cache
 * id to DistrPlanPushTask as a single-slice job. The cache is closed after each push whether or
 * not the push succeeds.
 */
package kd.mmc.pom.business.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pom.business.distr.task.DistrPlanPushTask;

/**
 * 计划建议投放(createdistribplan)：按分组号下推生成配送计划，与 DistrPlanPushTask 相同
 */
public class CreateDistribPlanOp extends AbstractOperationServicePlugIn {
	// 配送运算的运行日志
	private static final String LOG_ENTITY_NUMBER = "mrp_caculate_log";

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] suggests = e.getDataEntities();
		if (suggests.length == 0) {
			return;
		}
		// 每次运算（logid）的建议各自下推，配送计划取自己建议的 logid
		Map<Long, List<Object>> idsByLog = new LinkedHashMap<>();
		for (DynamicObject suggest : suggests) {
			// LinkedHashMap keeps runs in first-seen order, so pushes follow the order of the
			// selected rows.
			idsByLog.computeIfAbsent(suggest.getLong("logid"), k -> new ArrayList<>()).add(suggest.getPkValue());
		}
		for (Map.Entry<Long, List<Object>> run : idsByLog.entrySet()) {
			DataSet dataSet = QueryServiceHelper.queryDataSet("kd.mmc.pom.business.opplugin.CreateDistribPlanOp", "pom_distplansuggest",
					"id,gourpid", new QFilter[] { new QFilter("id", "in", run.getValue()) }, null);
			// Gives one row per gourpid with its suggestion ids joined by groupConcat. Caching
			// lets the task read the result by cacheId.
			CachedDataSet cachedDataSet = dataSet.groupBy(new String[] { "gourpid" }).groupConcat("id").finish().cache(new CacheHint());
			Map<String, Object> params = new HashMap<>(16);
			params.put("cacheId", cachedDataSet.getCacheId());
			// Index 0 of total 1 makes the whole cache a single slice for the task.
			params.put("index", 0);
			params.put("total", 1);
			params.put("logid", run.getKey());
			params.put("logEntityNumber", LOG_ENTITY_NUMBER);
			try {
				new DistrPlanPushTask().execute(RequestContext.get(), params);
			} finally {
				cachedDataSet.close();
			}
		}
	}
}
