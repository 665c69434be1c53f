package kd.mmc.pom.business.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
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
		List<Object> ids = new ArrayList<>(suggests.length);
		for (DynamicObject suggest : suggests) {
			ids.add(suggest.getPkValue());
		}
		DataSet dataSet = QueryServiceHelper.queryDataSet("kd.mmc.pom.business.opplugin.CreateDistribPlanOp", "pom_distplansuggest",
				"id,gourpid", new QFilter[] { new QFilter("id", "in", ids) }, null);
		CachedDataSet cachedDataSet = dataSet.groupBy(new String[] { "gourpid" }).groupConcat("id").finish().cache(new CacheHint());
		Map<String, Object> params = new HashMap<>(16);
		params.put("cacheId", cachedDataSet.getCacheId());
		params.put("index", 0);
		params.put("total", 1);
		params.put("logid", suggests[0].getLong("logid"));
		params.put("logEntityNumber", LOG_ENTITY_NUMBER);
		try {
			new DistrPlanPushTask().execute(RequestContext.get(), params);
		} finally {
			cachedDataSet.close();
		}
	}
}
