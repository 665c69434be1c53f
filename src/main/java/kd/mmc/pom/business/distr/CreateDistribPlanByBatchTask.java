/*
 * Runs as a calculation step that spreads distribution-plan pushing over a distributed batch task.
 * Suggestions tagged with the run's log id are grouped by gourpid, cached for two hours and split
 * into slices. Each slice is sent as an event, handled by DistrPlanPushBatchTaskEvent, that
 * carries the cache id and slice index. Slice size and queue name come from pom_distribplan bill
 * parameters when those are set. After the task ends, both datasets are closed, and on success the
 * number of groups is written to the run log's step row.
 */
package kd.mmc.pom.business.distr;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.mmc.pom.business.distr.task.DistrPlanPushBatchTaskEvent;
import kd.mpscmm.msplan.mservice.service.batchtask.BatchTask;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;

public class CreateDistribPlanByBatchTask implements ICalcStep {

    protected static final Log log = LogFactory.getLog(CreateDistribPlanByBatchTask.class);
    /**
     * Counts gourpid groups, not suggestion rows; logCount writes this value to the run log.
     */
    private int calcCount = 0;
    private long logid = 0;
    private DynamicObject runlog;
    String logEntityNumber = "";

    @Override
    public String doWork(ExecutionEnv env, int stepIdx) {
        logEntityNumber = env.getLogEntityNumber();
        this.logid = env.getCtxId();
        runlog = BusinessDataServiceHelper.loadSingle(env.getCtxId(), logEntityNumber);

        DataSet calcDataSet = QueryServiceHelper.queryDataSet("kd.mmc.pom.business.distr.CreateDistribPlanByTask:doWork", "pom_distplansuggest",
                "id,gourpid", new QFilter[]{new QFilter("logid", QCP.equals, this.logid)}, null);
        // 分组存放
        calcDataSet = calcDataSet.groupBy(new String[]{"gourpid"}).groupConcat("id").finish();
        // DataSet保存到缓存
        CacheHint hint = new CacheHint();
        // After grouping, each row holds one gourpid and the concatenated ids of its suggestions.
        // The cache lasts two hours, beyond this method, so the events can refer to it by cache id
        // alone.
        hint.setTimeout(2L, TimeUnit.HOURS);
        CachedDataSet cachedDataSet = calcDataSet.cache(hint);
        int count = cachedDataSet.getRowCount();
        this.calcCount = count;
        // When there are no groups, both datasets are closed and the step returns without touching
        // the run log.
        if(count==0){
            calcDataSet.close();
            cachedDataSet.close();
            return "";
        }

        // 拆分并推送异步任务
        Object sliceSizeObj = SystemParamServiceHelper.getBillParameter("pom_distribplan", "slicesize"); //取单据级配置参数
        Object queueNameObj = SystemParamServiceHelper.getBillParameter("pom_distribplan", "queuename"); //取单据级配置参数
        // A parameter that is missing or of another type leaves the defaults in place: 1000 rows
        // per slice and the built-in queue name.
        int sliceSize = 1000;
        String queueName = "kd.mmc.pom.business.batcktask.POMBatchTaskConsumer_queue";
        if (sliceSizeObj instanceof Integer) {
            sliceSize = (int)sliceSizeObj;
        }
        if (queueNameObj instanceof String) {
            queueName = (String)queueNameObj;
        }
        final String cacheId = cachedDataSet.getCacheId();
        // 准备异步任务实例
        BatchTask task = BatchTask.create("CreateDistribPlanByTask");

        task.getCalcId();

        task.setQueueName(queueName);
        task.registBizClass(DistrPlanPushBatchTaskEvent.class);
        // Uses ceiling division. For example, 2500 groups with a slice size of 1000 give 2 full
        // slices plus 1 for the remaining 500, so 3 events.
        int rowCount = cachedDataSet.getRowCount();
        int total = rowCount / sliceSize;
        int remainder = rowCount % sliceSize;
        if (remainder > 0) {
            total++;
        }
        for (int i = 0; i < total; i++) {
            // Events carry no row data, only the cache id, slice index i, total slice count and
            // the log identifiers.
            Map<String, Object> params = new HashMap<>(16);
            params.put("cacheId", cacheId);
            params.put("index", i);
            params.put("total", total);
            params.put("logEntityNumber", logEntityNumber);
            params.put("logid", this.logid);
            task.addEvent(params);
        }

        boolean successful = true;
        // A KDBizException from the task is rethrown unchanged. Any other exception is logged, and
        // after cleanup it is replaced by a generic failure message.
        try {
            log.info("BatchTask分布式计算调度开始...");
            task.startTask();//启动任务
            log.info("BatchTask分布式计算调度结束...");
        } catch (Exception e) {
            log.error("BatchTask分布式计算出错：" + e.getMessage(), e);
            if (e instanceof KDBizException) {
                throw (KDBizException)e;
            }
            successful = false;
        } finally {
            // terminate and the dataset closes sit in finally, so they run on success, on business
            // failure and on any other error.
            task.terminate();//结束任务，最后一定要执行
            // 关闭DataSet
            if (calcDataSet != null) {
                calcDataSet.close();
            }
            if (cachedDataSet != null) {
                cachedDataSet.close();
            }
        }
        if (!successful) {
            throw new KDBizException(ResManager.loadKDString("存在失败，详情请查看日志", "CreateDistribPlanByTask_0", "mmc-pom-business", new Object[0]));
        }
        // Reached only when the task finished without an exception.
        logCount(stepIdx, logEntityNumber, env);
        return "";
    }

    /**
     * Reloads the run log, matches the step row whose entrystepseq equals the step index as text,
     * and stores calcCount in the first match only.
     */
    private void logCount(int stepIdx, String logEntityNumber, ExecutionEnv env) {
        DynamicObject runlog = BusinessDataServiceHelper.loadSingle(this.logid, logEntityNumber);
        DynamicObjectCollection entryentity = runlog.getDynamicObjectCollection("entryentity");
        List<DynamicObject> list =
                entryentity.stream().filter(o -> String.valueOf(stepIdx).equals(o.getString("entrystepseq"))).collect(Collectors.toList());
        if (list.size() > 0) {
            list.get(0).set("entryprocessdata", calcCount);
            SaveServiceHelper.update(runlog);
        }
    }

}
