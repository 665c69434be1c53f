/*
 * Produces suggested distribution-plan bills for one calculation run of the ICalcStep framework.
 * doExecute loads the run log and its plan, then fetches demand rows from the plan's enabled data
 * models and narrows them to the filter rows and date window held in the shared cache. It may
 * expand the rows through a BOM and keeps only the plan's production organisations. In an AlgoX
 * job session it assigns each row a distribution type, applies merge-cycle and merge-dimension
 * grouping, and matches supply models in priority order. It then saves the result through the
 * output field mapping. Instance fields set early in doExecute (plan, runlog, env, orgParams,
 * filter strings) are read by every later helper, so doExecute must populate them before any
 * helper runs. A separate queue-table lock can serialise runs that touch the same materials.
 */
package kd.mmc.pom.business.distr;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.CoGroupDataSetX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.JoinDataSetX;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mmc.pom.business.distr.algox.AddDefaultDistrTypeMapFunction;
import kd.mmc.pom.business.distr.algox.DemandSupplyMatchCoGroupFunc;
import kd.mmc.pom.business.distr.algox.DistrPlanMergeCycleCoGroupFunc;
import kd.mmc.pom.business.distr.algox.DistrPlanMergeDimensionCoGroupFunc;
import kd.mmc.pom.business.distr.helper.ReserveHelper;
import kd.mpscmm.msplan.mservice.service.datafetch.DataFetcher;
import kd.mpscmm.msplan.mservice.service.datafetch.util.DataSourceFetchDataUtil;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;

/**
 * 配送计划计算服务，方案2，在外面先查出来用于传入的数据
 */
public class DistrPlanCalcV2 implements ICalcStep {
    /**
     * Shared logger; also used by the fallback paths, which log and continue instead of failing
     * the run.
     */
    protected static final Log log = LogFactory.getLog(DistrPlanCalcV2.class);
    /**
     * 配送计划
     */
    private DynamicObject plan;
    /**
     * Execution environment of the current run; its context id is both the run-log primary key and
     * the key under which the cache entries are stored.
     */
    private ExecutionEnv env;
    /**
     * 计算日志
     */
    private DynamicObject runlog;
    /**
     * 记录处理数据量
     */
    private int calcCount = 0;
    /**
     * Demand organisation id mapped to inventory strategy id, filled from the plan's org entries
     * by loadOrgParams. An empty map disables the organisation filter in getReqData.
     */
    private Map<Long, Long> orgParams = new HashMap<>();
    /**
     * Diagnostic values collected during the run (filter strings, material ids, filter rows, lock
     * retries). logCount serialises them to JSON into the run-log entry.
     */
    private Map<String, Object> entrydetailmsg = new HashMap<>();

    /**
     * 过滤条件信息
     */
    private String qFilterStr = null;
    /**
     * 过滤条件信息
     */
    private String srcBillEntity = null;
    /**
     * Step index kept from doWork so that lock, which has no stepIdx parameter, can call logCount
     * for the right log entry.
     */
    private int _stepIdx = 0;


    /**
     * Opens an Algo context around the whole step so that DataSets created during doExecute are
     * closed when the step ends. The stored stepIdx is needed by logCount calls made from lock;
     * the catch only rethrows.
     */
    @Override
    public String doWork(ExecutionEnv env, int stepIdx) {
        try (AlgoContext algoContext = Algo.newContext()) {

            _stepIdx = stepIdx;
            return doExecute(env, stepIdx);

        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * 具体的执行方法
     *
     * @param executionEnv
     * @param stepIdx
     * @return java.lang.String
     **/
    private String doExecute(ExecutionEnv executionEnv, int stepIdx) {
        // Order matters here: env must be set first because later helpers (logCount, addCalcQueue,
        // lock) read it from the field rather than from a parameter.
        env = executionEnv;
        String logEntityNumber = env.getLogEntityNumber();
        runlog = BusinessDataServiceHelper.loadSingle(env.getCtxId(), logEntityNumber);
        // Filter inputs are passed in through a distributed cache named after the log entity. Each
        // value is keyed by the context id, so parallel runs do not see each other's filters.
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(logEntityNumber);
        String algoCacheId = (String) cache.get(String.valueOf(env.getCtxId()), "algoCacheId");
        qFilterStr = (String) cache.get(String.valueOf(env.getCtxId()), "qFilterStr");
        srcBillEntity = (String) cache.get(String.valueOf(env.getCtxId()), "srcBillEntity");
        entrydetailmsg.put("qFilterStr", qFilterStr);
        entrydetailmsg.put("srcBillEntity", srcBillEntity);
        DataSet filterDataSet = null;
        // Without a cached id there is no filter data set, and getReqDataSet fetches all demand
        // rows of the enabled models.
        if (StringUtils.isNotEmpty(algoCacheId)) {
            CachedDataSet cachedDataSet = Algo.getCacheDataSet(algoCacheId);
            filterDataSet = cachedDataSet.toDataSet(Algo.create("DistrPlanCalc:algoCache"), true);
        }

        String planEntityNumber = runlog.getString("plangramentity");
        Object planId = runlog.get("plangram");
        plan = BusinessDataServiceHelper.loadSingle(planId, planEntityNumber);
        // Must run before getReqData, whose final organisation filter reads orgParams.
        loadOrgParams();
        DynamicObjectCollection supCollection = plan.getDynamicObjectCollection("scentryentity");
        int planoutlook = plan.getInt("planoutlook");
        String outofdate = plan.getString("outofdate");

        Date plandate = runlog.getDate("plandate");
        Calendar instance = Calendar.getInstance();
        instance.setTime(plandate);
        // 推算截止日期：计划日期延后一天，再加上计划展望期
        instance.add(Calendar.DATE, 1);
        // Worked example: with planoutlook 7 the end date becomes plan date plus 8 days. The
        // strict "billdate < endDate" filter in getReqData then keeps rows up to 7 days after the
        // plan date, at the same time of day as plandate.
        instance.add(Calendar.DATE, planoutlook);

        Date endDate = instance.getTime();


        DataSet dataSet = getReqData(outofdate, plandate, endDate, filterDataSet);
        // A null data set means no enabled demand model produced data; the step ends with an empty
        // result and saves nothing.
        if (dataSet == null) {
            return "";
        }
        // The material ids are collected before reqDataExt runs, so rows added or changed by an
        // override do not affect the supply query or the lock set.
        Set<Long> materialIdSet = buildSupQfilter(dataSet);
        entrydetailmsg.put("materialIdSet", materialIdSet);

        dataSet = reqDataExt(dataSet);


        JobSession session = AlgoX.createSession(DistrPlanCalcV2.class.getName(), DistrPlanCalcV2.class.getName());
        DataSetInput dataSetInput = new DataSetInput(dataSet);
        DataSetX reqDataSetX = session.fromInput(dataSetInput);
        // Hands the demand rows to the distributed job; everything up to session.commit is only a
        // plan of operations that runs at commit.
        reqDataSetX = checkCalcField(reqDataSetX);
        //配送方式查询处理
        DataSet distrTypeDataSet = QueryServiceHelper.queryDataSet("kd.mmc.pom.business.distr.DistrPlanCalc:mpdm_distrtype", "mpdm_distrtype", "id,mergecycle,mergedimension,isfoodconveyer", new QFilter[]{new QFilter("id", ">", 0L)}, null);
        // 将是否输送器字段转为字符串 '1'/'0'
        distrTypeDataSet = distrTypeDataSet.select(new String[]{"id", "mergecycle", "mergedimension", "case when isfoodconveyer then  '1' else '0' end as isfoodconveyer"});
        // The same distribution-type data set feeds calcDistrType, the inner join below and both
        // merge cogroups.
        DataSetInput distrTypeDataSetInput = new DataSetInput(distrTypeDataSet);
        DataSetX distrTypeDataSetX = session.fromInput(distrTypeDataSetInput);
        //计算配送方式
        reqDataSetX = calcDistrType(session, reqDataSetX, distrTypeDataSetX);


        //根据读取的配送方式中的合并周期和合并维度 对配送需求进行分组

        reqDataSetX = reqDataSetX.join(distrTypeDataSetX).on("distrtype", "id").
                select(reqDataSetX.getRowMeta().getFieldNames(), new String[]{"mergecycle", "mergedimension"});

        //合并周期调整
        reqDataSetX = reqDataSetX.coGroup(distrTypeDataSetX, new DistrPlanMergeCycleCoGroupFunc(reqDataSetX.getRowMeta(), distrTypeDataSetX.getRowMeta())).on("distrtype", "id");

        // gourpid is added as an empty string first so that the row meta handed to
        // DistrPlanMergeDimensionCoGroupFunc already contains the column.
        reqDataSetX = reqDataSetX.addFields(new Field[]{new Field("gourpid", DataType.StringType)}, new Object[]{""});
        reqDataSetX = reqDataSetX.coGroup(distrTypeDataSetX, new DistrPlanMergeDimensionCoGroupFunc(reqDataSetX.getRowMeta(), distrTypeDataSetX.getRowMeta())).on("distrtype", "id");
        // 按分组排序

        reqDataSetX = reqDataSetX.orderBy(new String[]{"gourpid"});

        // 删除需求数量小于等于0的数据
        reqDataSetX = reqDataSetX.filter("demandqty >0 ");
        // 按需求日期排序，保证按日期顺序供应
        reqDataSetX = reqDataSetX.orderBy(new String[]{"billdate"});

        // Supply matching runs on demand rows that have already been grouped, filtered to positive
        // demand quantity and ordered by billdate.
        reqDataSetX = supplyCalc(supCollection, session, reqDataSetX, materialIdSet);

        String distrRType = plan.getString("distrrtype");
        long billTypeId = 0L;
        // The distribution result type selects which bill type number is looked up. If that bill
        // type is not found, billTypeId stays 0 and 0 is written to targetbilltype.
        if ("0".equals(distrRType)) {
            DynamicObject billType = BusinessDataServiceHelper.loadSingle("bos_billtype", "id", new QFilter[]{new QFilter("number", "=", "pom_distribplan_instruct_BT_S")});
            if (billType != null) {
                billTypeId = billType.getLong("id");
            }
        } else {
            DynamicObject billType = BusinessDataServiceHelper.loadSingle("bos_billtype", "id", new QFilter[]{new QFilter("number", "=", "pom_distribplan_BT_S")});
            if (billType != null) {
                billTypeId = billType.getLong("id");
            }
        }

        // 输出计算结果

        DataSetOutput output = new DataSetOutput(reqDataSetX.getRowMeta());
        // The output id must be captured before commit because it is the only handle for reading
        // the job's result afterwards.
        String outputId = output.getId();
        reqDataSetX.output(output);
        try {
            // Runs the whole AlgoX pipeline with a two-hour limit; an exception from the job
            // propagates and nothing is saved.
            session.commit(2, TimeUnit.HOURS);

        } catch (Exception e) {

            throw e;
        }
        DataSet requirementData = session.readDataSet(outputId);
        // Audit columns and the log id are added after the job on the plain DataSet. The bill type
        // id is added as a literal expression so that getDefaultSelectFields can map it.
        requirementData = addToDBField(requirementData, env.getCtxId());
        requirementData = requirementData.addField(String.valueOf(billTypeId), "targetbilltype");
        buildDistplanSuggest(requirementData);
        // Writes calcCount, set by buildDistplanSuggest, and the diagnostics into this step's log
        // entry.
        logCount(stepIdx, logEntityNumber);

        return "";
    }

    /**
     * Waits for the material lock and refreshes the demand data only when the wait was needed. A
     * fresh fetch is only necessary when an enabled demand model's field transfer comes from
     * pom_distribplan bills, because only then could another run's output change this run's
     * demand.
     */
    private DataSet reloadByLock(DataSet filterDataSet, int day, String outofdate, Date plandate, Date endDate, DataSet dataSet, Set<Long> materialIdSet) {
        boolean oneSuccess = lock(materialIdSet);
        // 有一次拿锁没成功，说明有别人的线程在使用，所以要重新获取需求
        if (!oneSuccess) {
            DynamicObjectCollection reqCollection = plan.getDynamicObjectCollection("entryentity");
            // 获得已启用的物料主计划单据
            List<Long> modelIds = reqCollection.stream().filter(o -> o.getBoolean("entryismrpoperat")).map(o -> o.getLong("resourceregister.id")).collect(Collectors.toList());
            DynamicObject srcIsDistribplan = QueryServiceHelper.queryOne("mrp_resource_dataconfig", "billfieldtransfer.srcbill.number", new QFilter[]{
                    new QFilter("id", "in", modelIds),
                    new QFilter("billfieldtransfer.srcbill.number", "=", "pom_distribplan")
            });
            // 存在来自配送计划的需求 需要重新取
            if (srcIsDistribplan != null) {
                // A null from the refetch ends the run with null; otherwise the original data set
                // is returned unchanged.
                dataSet = getReqData(outofdate, plandate, endDate, filterDataSet);
                // 获取的需求数据为空，终止运行
                if (dataSet == null) {
                    return null;
                }
            }
        }
        return dataSet;
    }

    /**
     * Builds the demand data set by fetching the rows, stripping the entryentity prefix, applying
     * the date window, matching the filter rows exactly, expanding through the BOM and keeping the
     * configured production organisations. Returns null only when no demand model produced a data
     * set.
     */
    private DataSet getReqData(String outofdate, Date plandate, Date endDate, DataSet filterDataSet) {

        DataSet dataSet = getReqDataSet(filterDataSet);
        if (dataSet == null) {
            return null;
        }
        dataSet = formatEntryEntity(dataSet);
        Map<String, Object> params = new HashMap<>(16);
        params.put("endDate", endDate);
        // Applies the upper date bound before the join and the BOM expansion, so those more
        // expensive steps see fewer rows.
        dataSet = dataSet.filter("billdate < endDate", params);
        if (filterDataSet != null) {
            // 按传入的过滤数据关联筛选
            DataSet filter = filterDataSet;
            // The filter rows carry the same entryentity prefixes as fetched data; stripping them
            // makes the column names match the demand columns for the join.
            filter = formatEntryEntity(filter);
            RowMeta rowMeta = filter.getRowMeta();
            String[] fieldNames = rowMeta.getFieldNames();
            JoinDataSet join = filter.join(dataSet);
            // One join key per filter column, so a demand row survives only if it equals a filter
            // row on every filter column. Only demand columns are selected, so the filter columns
            // add nothing to the result.
            for (String field : fieldNames) {
                join = join.on(field, field);
            }
            dataSet = join.select(new String[0], dataSet.getRowMeta().getFieldNames()).finish();
        }
        // Mode "2" adds a lower bound: with day 3, rows dated before plan date minus 3 days are
        // dropped. Other modes keep older rows.
        if ("2".equals(outofdate)) {
            int day = plan.getInt("day");
            Calendar instance = Calendar.getInstance();
            instance.setTime(plandate);
            instance.add(Calendar.DATE, -day);
            Date startDate = instance.getTime();
            params.put("startDate", startDate);
            dataSet = dataSet.filter("billdate >= startDate", params);
        }

        dataSet = bomExpand(dataSet);
        // orgParams keys are demand organisation ids; a row is kept when its productionorgunit is
        // among them.
        if (orgParams.size() > 0) {
            dataSet = dataSet.filter(new FilterFunction() {
                @Override
                public boolean test(Row row) {
                    return orgParams.containsKey(row.getLong("productionorgunit"));
                }
            });
        }
        return dataSet;
    }

    /**
     * Returns true when no wait was needed and false when at least one retry happened, even if a
     * later retry succeeded. The hx_retrycountmax bill parameter caps the retries (default 1000);
     * a value of 0 skips locking entirely. Each retry sleeps 3 seconds, so the default cap waits
     * at most about 50 minutes.
     */
    private boolean lock(Set<Long> materialIdSet) {
        // 判断参数hx_retrycountmax，值为0就不拿锁，默认值1000
        int hx_retrycountmax = 1000;
        Object hx_retrycountObj = SystemParamServiceHelper.getBillParameter("pom_distribplan", "hx_retrycountmax");
        if (hx_retrycountObj instanceof Integer) {
            hx_retrycountmax = (Integer) hx_retrycountObj;
        }
        if (hx_retrycountmax == 0) {
            return true;
        }

        Map<String, String> lockInfo = checkLock(materialIdSet);
        boolean oneSuccess = true;
        int reTryCount = 0;
        while (!"true".equals(lockInfo.get("success")) && reTryCount < hx_retrycountmax) {
            oneSuccess = false;
            // 获取锁失败，等待后重试并记录重试信息
            reTryCount++;
            try {
                Thread.sleep(3_000L);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            lockInfo = checkLock(materialIdSet);
            // The retry count is stored in the diagnostics and flushed to the run log on each
            // retry, so a waiting run shows its progress.
            lockInfo.put("reTryCount", String.valueOf(reTryCount));
            entrydetailmsg.put("lockInfo", lockInfo);
            logCount(_stepIdx, env.getLogEntityNumber());
        }

        // The release is scheduled whether or not the lock was obtained. It runs once on a pool
        // thread and waits for the calculation to finish before clearing this log's queue rows.
        ThreadPools.executeOnce("DistrPlanCalcExt_release", () -> doRelease(env.getCtxId(), env.getLogEntityNumber()));

        return oneSuccess;
    }


    /**
     * Reads calculatestatus of the run log; returns an empty string when the log record is not
     * found, which ends the wait loop in doRelease.
     */
    private String getCalcStatus(Long id, String logEntityNumber) {
        String status = "";
        DynamicObject calcLog = QueryServiceHelper.queryOne(logEntityNumber, "calculatestatus", new QFilter[]{new QFilter("id", "=", id)});
        if (calcLog != null) {
            status = calcLog.getString("calculatestatus");
        }
        return status;
    }

    /**
     * 释放锁
     *
     * @param id
     * @param logEntityNumber
     **/
    private void doRelease(Long id, String logEntityNumber) {
        // Polls every 3 seconds while the run log status is "D". The 10,000-iteration cap bounds
        // the wait at about 30,000 seconds (about 8.3 hours).
        String status = getCalcStatus(id, logEntityNumber);
        // D是计算中
        int i = 0;
        while ("D".equals(status)) {
            try {
                Thread.sleep(3_000L);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            i++;
            status = getCalcStatus(id, logEntityNumber);
            // 防止死循环 最多循环约8小时
            if (i > 10_000) {
                break;
            }
        }

        // Marks all queue rows of this log id as released ("C"), so checkLock no longer counts
        // them as held.
        String sql = "update tk_hx_pom_distrcalcqueue set fk_hx_lockstatus='C' where fk_hx_logid=?";
        DB.execute(DBRoute.of("scm"), sql, new Object[]{id});
    }

    /**
     * Returns a map whose "success" entry is "true" or "false". An empty or null material set
     * succeeds without queueing anything. Otherwise the run succeeds only if no material in the
     * set has a held queue row, and on success it queues its own rows.
     */
    private Map<String, String> checkLock(Set<Long> materialIdSet) {
        Map<String, String> lockInfo = new HashMap<>(16);
        if (materialIdSet == null || materialIdSet.isEmpty()) {
            lockInfo.put("msg", "materialIdSet isEmpty ");
            lockInfo.put("success", String.valueOf(true));
            return lockInfo;
        }
        boolean flag = false;
        // 判断物料是否正在锁定中，未锁定则加入计算队列
        DLock lock = DLock.create("distr_checkLock", "distr_checkLock");
        lock.lock();
        try {
            // A 表示锁定中，C 表示已释放
            // 先查询是否存在锁定状态
            QFilter filter = new QFilter("hx_materiel", "in", materialIdSet);
            filter.and("hx_lockstatus", "=", "A");
            // 锁定时间是一小时
            filter.and("createtime", ">", new Date(System.currentTimeMillis() - 3_600_000L));
            DynamicObjectCollection lockedRows = QueryServiceHelper.query("hx_pom_distrcalcqueue", "hx_logid,hx_lockstatus,hx_materiel", new QFilter[]{filter});
            if (lockedRows == null || lockedRows.isEmpty()) {
                addCalcQueue(materialIdSet);
                flag = true;
            }

        } finally {
            lock.unlock();
        }

        lockInfo.put("success", String.valueOf(flag));
        return lockInfo;
    }

    /**
     * Inserts one held ("A") queue row per material, tagged with this run's log id, which
     * doRelease later uses to release them. Ids are generated in one batch sized to the set, and
     * each row's bill number is its own id as text.
     */
    private void addCalcQueue(Set<Long> materialIdSet) {
        String sql = "insert into tk_hx_pom_distrcalcqueue(fid, fbillno, fbillstatus, fcreatorid, fcreatetime, fk_hx_lockstatus, fk_hx_logid,fk_hx_materiel)values (?,?,'C',?,now(),'A',?,?)";
        List<Object[]> params = new ArrayList<>(16);
        long[] genLongIds = ID.genLongIds(materialIdSet.size());
        int i = 0;
        long curUserId = RequestContext.get().getCurrUserId();
        for (Long materialiId : materialIdSet) {
            long id = genLongIds[i];
            params.add(new Object[]{id, String.valueOf(id), curUserId, env.getCtxId(), materialiId});
            i++;
        }
        if (!params.isEmpty()) {
            DB.executeBatch(DBRoute.of("scm"), sql, params);
        }
    }

    /**
     * 获取配送物料数据
     *
     * @return kd.bos.algo.DataSet
     **/
    private DataSet getReqDataSet(DataSet filterDataSet) {

        // Only demand entries flagged entryismrpoperat contribute their data model ids; an empty
        // list leads to a null result.
        DynamicObjectCollection reqCollection = plan.getDynamicObjectCollection("entryentity");
        // 获得已启用的物料主计划单据
        List<Long> modelIds = reqCollection.stream().filter(o -> o.getBoolean("entryismrpoperat")).map(o -> o.getLong("resourceregister.id")).collect(Collectors.toList());

        DataSet resultDataSet = null;
        if (filterDataSet != null) {
            // 走过滤条件的 先尝试走字段处理
            try {
                // Iterates a copy so the filter data set passed in stays readable for the join in
                // getReqData.
                filterDataSet = filterDataSet.copy();
                RowMeta rowMeta = filterDataSet.getRowMeta();

                List<Map<String, Object>> filterDataList = new ArrayList<>(16);
                String[] targetFieldNames = rowMeta.getFieldNames();

                Map<String, Set<Object>> filterMap = new HashMap<>(16);
                // 按直连的算法处理
                for (Row row : filterDataSet) {
                    filterDataList.add(rowMeta.toMap(row));
                }
                entrydetailmsg.put("filterData", filterDataList);
                // Turns the filter rows into one value set per column. Example: rows (billid 1,
                // billentryid 10) and (billid 1, billentryid 11) give billid {1} and billentryid
                // {10, 11}. These sets later become "in" conditions on the mapped source fields.
                for (String targetFieldName : targetFieldNames) {
                    filterMap.put(targetFieldName, filterDataList.stream().map(o -> o.get(targetFieldName)).collect(Collectors.toSet()));
                }
                // 使用过滤的方式获取
                resultDataSet = fetchDataBySetId(modelIds, filterMap);
            } catch (Exception e) {
                // Any failure while building or running the filtered fetch falls back to fetching
                // every row. The exact-match join in getReqData still narrows the result to the
                // filter rows.
                log.error("DistrPlanCalcExt getReqDataSet error", e);
                // 解析过滤入参出错，不再处理过滤条件
                resultDataSet = fetchDataBySetId(modelIds);
            }
        }

        // Also covers a filtered fetch that returned null.
        if (resultDataSet == null) {
            // 没有过滤条件，使用原来的方式
            resultDataSet = fetchDataBySetId(modelIds);
        }
        return resultDataSet;
    }

    /**
     * 需求物料信息扩展处理方法，必要时重写
     *
     * @param dataSet 需求物料原始数据
     * @return kd.bos.algo.DataSet
     **/
    protected DataSet reqDataExt(DataSet dataSet) {
        // Extension point for subclasses; the default returns the demand rows unchanged. It runs
        // after the material ids are collected and before the rows enter the job session.
        return dataSet;
    }

    /**
     * 供应单据扩展处理方法，必要时重写
     *
     * @param dataSet 供应数据原始数据
     * @return kd.bos.algo.DataSet
     **/
    protected DataSet supDataExt(DataSet dataSet) {
        // Extension point applied to each supply model's rows after the date filter and before
        // write-off; the default returns them unchanged.
        return dataSet;
    }

    /**
     * 供应单满足需求
     *
     * @param supCollection 供应单配置信息
     * @param session       会话
     * @param reqDataSetX   需求待计算数据集
     * @param materialIdSet 需求物料id
     * @return kd.bos.algox.DataSetX
     **/
    protected DataSetX supplyCalc(DynamicObjectCollection supCollection, JobSession session, DataSetX reqDataSetX, Set<Long> materialIdSet) {
        // Sorts the plan's supply entries by supplypriority from highest to lowest (priorities 1,
        // 3, 2 become 3, 2, 1). Each matching pass feeds its output back as the next pass's
        // demand, so higher-priority supply is applied first.
        supCollection.sort((o1, o2) -> Integer.compare(o2.getInt("supplypriority"), o1.getInt("supplypriority")));
        // 按需求日期排序，保证按日期顺序供应
        reqDataSetX = reqDataSetX.orderBy(new String[]{"billdate"});
        for (DynamicObject supEntry : supCollection) {
            QFilter filter = null;
            // Only supply entries flagged entryisscmrpoperat are fetched and matched.
            if (supEntry.getBoolean("entryisscmrpoperat")) {
                Long modelId = supEntry.getLong("resourceregisters.id");
                String supplybill = supEntry.getString("entrysupplyres.id");
                // The serialized filter from the cache applies only to the supply model whose
                // field transfer has srcBillEntity as its source bill; all other models are
                // fetched without it.
                if (StringUtils.isNotBlank(qFilterStr) && StringUtils.isNotBlank(srcBillEntity)) {
                    DynamicObject mrpDs = BusinessDataServiceHelper.loadSingleFromCache(modelId, "mrp_resource_dataconfig");

                    DynamicObject transferDyn = mrpDs.getDynamicObject("billfieldtransfer");

                    transferDyn = BusinessDataServiceHelper.loadSingleFromCache(transferDyn.getLong("id"), "mrp_billfieldtransfer");

                    DynamicObject srcbill = transferDyn.getDynamicObject("srcbill");
                    String srcEntityId = srcbill.getString("id");
                    if (StringUtils.equals(srcEntityId, srcBillEntity)) {
                        filter = QFilter.fromSerializedString(qFilterStr);
                    }
                }
                // Supply is fetched only for the materials present in the demand rows.
                DataSet supDataSet = DataSourceFetchDataUtil.getDataSetByModel(modelId, materialIdSet, filter);
                String scoutofdate = plan.getString("scoutofdate");
                Long supplyprioritymodel = plan.getLong("supplyprioritymodel.id");
                if (supDataSet != null) {
                    supDataSet = formatEntryEntity(supDataSet);
                    // Guarantees a billdate column, so that later steps relying on it, such as the
                    // date filter and the matching function, find the column even for models that
                    // lack it.
                    if (supDataSet.getRowMeta().getFieldIndex("billdate", false) < 0) {
                        supDataSet = supDataSet.addNullField("billdate");
                    }
                    boolean hasBillDate = supDataSet.getRowMeta().getFieldIndex("billdate", false) > -1;
                    // Mode "2" keeps supply dated on or after plan date minus scday days; with
                    // scday 5, older supply rows are dropped.
                    if (hasBillDate && "2".equals(scoutofdate)) {

                        int scday = plan.getInt("scday");
                        Calendar instance = Calendar.getInstance();
                        Date plandate = runlog.getDate("plandate");
                        instance.setTime(plandate);
                        instance.add(Calendar.DATE, -scday);
                        Date startDate = instance.getTime();
                        HashMap<String, Object> params = new HashMap<>(16);
                        params.put("startDate", startDate);
                        supDataSet = supDataSet.filter("billdate >= startDate", params);
                    }
                    // 供应单的扩展处理点，必要时重写
                    supDataSet = supDataExt(supDataSet);
                    DataSetInput supDataSetInput = new DataSetInput(supDataSet);
                    DataSetX supDataSetX = session.fromInput(supDataSetInput);


                    // Supply is passed through ReserveHelper.writeOff before matching, together
                    // with the supply bill id.
                    supDataSetX = ReserveHelper.writeOff(session, supplybill, supDataSetX);

                    plan.getString("appmode");

                    plan.getString("computemode");

// 添加供应单号
                    supDataSetX = supDataSetX.addFields(new Field[]{new Field("supplybill", DataType.StringType)}, new Object[]{supplybill});


                    DynamicObject relativetransfer = plan.getDynamicObject("relativetransfer");
                    // Matching happens only when the plan has a relativetransfer; otherwise
                    // reqDataSetX passes on unchanged.
                    if (relativetransfer != null) {
                        relativetransfer = BusinessDataServiceHelper.loadSingle(relativetransfer.getPkValue(), "mrp_billfieldtransfer");

// 供需匹配，按匹配规则的直连字段关联
                        CoGroupDataSetX coGroup = reqDataSetX.coGroup(supDataSetX, new DemandSupplyMatchCoGroupFunc(reqDataSetX.getRowMeta(), supDataSetX.getRowMeta(), orgParams, supplyprioritymodel));
                        DynamicObjectCollection entryentity = relativetransfer.getDynamicObjectCollection("entryentity");
                        // Only direct ("0") mapping entries become cogroup keys, with the
                        // entryentity prefix stripped from both sides. Formula and enum mappings
                        // are skipped.
                        for (DynamicObject o : entryentity) {
                            String sourcefieldflag = o.getString("sourcefieldflag").replace("entryentity.", "");
                            String destfieldflag = o.getString("destfieldflag").replace("entryentity.", "");
                            String converttype = o.getString("converttype");
                            if (!"0".equals(converttype)) {
                                continue;
                            }
                            coGroup = coGroup.on(sourcefieldflag, destfieldflag);
                        }
                        reqDataSetX = coGroup;
                    }

                }
            }

        }

        return reqDataSetX;
    }

    /**
     * 收集需求中的物料id，用于过滤供应数据
     *
     * @param reqDataSet
     * @return 物料id集合，为空或数量过多时返回null
     **/
    private Set<Long> buildSupQfilter(DataSet reqDataSet) {
        // Reads a copy so that the demand data set can still be used afterwards. Returns null when
        // no material was found or when 500,000 or more distinct ids were found; checkLock treats
        // null as nothing to lock.
        DataSet dataSet = reqDataSet.copy();
        Set<Long> materialSet = new HashSet<>(16);
        for (Row row : dataSet) {
            materialSet.add(row.getLong("material"));
        }

        if (!materialSet.isEmpty() && materialSet.size() < 500_000) {
            return materialSet;
        } else {
            return null;
        }
    }

    /**
     * Later entries with the same demand organisation overwrite earlier ones.
     */
    private void loadOrgParams() {
        DynamicObjectCollection orgentryentity = plan.getDynamicObjectCollection("orgentryentity");
        for (DynamicObject orgentry : orgentryentity) {
            orgParams.put(orgentry.getLong("entrydemandorg.id"), orgentry.getLong("entryinvstrategy.id"));
        }
    }

    /**
     * 配送方式计算
     */
    private DataSetX calcDistrType(JobSession session, DataSetX reqDataSetX, DataSetX distrTypeDataSetX) {
        // Splits the rows into four branches and reunites them with the layout of the
        // no-workstation branch. Rows with workstation 0 get the global default type. The others
        // get a type from the plan's rule; then rows left on the global default skip further
        // lookups, and the rest are sent to the delivery-group or food-conveyer lookup according
        // to their type. errDefaultId is the globally flagged default type, and defaultId is the
        // plan's type, falling back to errDefaultId when the plan has none.
        String distrmatchtype = plan.getString("distrmatchtype");
        long errDefaultId = getDefualtDistrTypeId();
        long defaultId = plan.getLong("distrtype.id");
        // 先走默认设置逻辑
        if (defaultId == 0) {
            defaultId = errDefaultId;
        }
        //无工作站的配送方式设置为默认
        DataSetX finishNoWorkstation = reqDataSetX.filter("workstation =0  ");
        //添加配送组和输送器字段
        finishNoWorkstation = finishNoWorkstation.addFields(new Field[]{
                        new Field("foodconveyer", DataType.LongType),
                        new Field("zhny_deliverygroup", DataType.LongType),
                        new Field("distrtype", DataType.LongType)},
                new Object[]{0L, 0L, errDefaultId});
        // The column order of this branch is the target layout for all the branches unioned at the
        // end.
        RowMeta globalRowMeta = finishNoWorkstation.getRowMeta();
        // 有工作站的尝试走自动计算配送方式
        reqDataSetX = reqDataSetX.filter("workstation >0");
        // Rule "B" looks the type up per material; any other value gives every row with a
        // workstation the plan's type.
        if ("B".equals(distrmatchtype)) {
            //配送方式B规则，以物料为主档依次匹配：
            //	生产组织+工作中心+工作站；
            //	生产组织+工作中心；
            //	生产组织；
            //	前面匹配到的不再参与后续匹配，都未匹配到的使用默认配送方式。

            reqDataSetX = calcMaterialDistr(session, reqDataSetX, defaultId);
        } else {
            reqDataSetX = reqDataSetX.addFields(new Field[]{
                            new Field("distrtype", DataType.LongType),
                    },
                    new Object[]{defaultId});
        }
        //取出无配送方式的,走默认的配送方式
        DataSetX finishIsErrDefault = reqDataSetX.filter("distrtype =  " + errDefaultId);
        finishIsErrDefault = finishIsErrDefault.addFields(new Field[]{
                        new Field("foodconveyer", DataType.LongType),
                        new Field("zhny_deliverygroup", DataType.LongType)},
                new Object[]{0L, 0L});
//取出有配送方式的
        reqDataSetX = reqDataSetX.filter("distrtype <>  " + errDefaultId);
        //关联配送方式，取是否需要输送器
        JoinDataSetX leftjoin = reqDataSetX.leftJoin(distrTypeDataSetX);
        leftjoin = leftjoin.on("distrtype", "id");
        reqDataSetX = leftjoin.select(reqDataSetX.getRowMeta().getFieldNames(), new String[]{"isfoodconveyer"});
        // 不需要输送器的，去找配送组
        DataSetX noFoodconveyer = reqDataSetX.filter("isfoodconveyer ='0' or isfoodconveyer is null");
        noFoodconveyer = noFoodconveyer.removeFields(new String[]{"isfoodconveyer"});
        // Rows for which no delivery group is found are switched to the global default type inside
        // calcDeliveryGroup.
        noFoodconveyer = calcDeliveryGroup(session, noFoodconveyer, errDefaultId);
        noFoodconveyer = noFoodconveyer.addFields(new Field[]{new Field("foodconveyer", DataType.LongType)}, new Object[]{0L});

        //需要输送器的，去找输送器
        DataSetX needFoodconveyer = reqDataSetX.filter("isfoodconveyer ='1'");
        needFoodconveyer = needFoodconveyer.removeFields(new String[]{"isfoodconveyer"});
        // Rows for which no conveyer is found are switched to the global default type inside
        // calcFoodConveyer.
        needFoodconveyer = calcFoodConveyer(session, needFoodconveyer, errDefaultId);
        needFoodconveyer = needFoodconveyer.addFields(new Field[]{new Field("zhny_deliverygroup", DataType.LongType)}, new Object[]{0L});

        //与无工作站的数据合并
        finishIsErrDefault = finishIsErrDefault.select(globalRowMeta.getFieldNames());
        noFoodconveyer = noFoodconveyer.select(globalRowMeta.getFieldNames());
        needFoodconveyer = needFoodconveyer.select(globalRowMeta.getFieldNames());
        reqDataSetX = finishNoWorkstation.union(finishIsErrDefault);
        reqDataSetX = reqDataSetX.union(noFoodconveyer);
        reqDataSetX = reqDataSetX.union(needFoodconveyer);
        return reqDataSetX;
    }

    /**
     * Looks up a delivery group by supply organisation, production organisation and workstation,
     * taking the largest group number when several records match. Unmatched rows get the global
     * default type. If the zhny_delgrp2station entity cannot be loaded, the error is logged, every
     * row gets group 0 and keeps its type.
     */
    private DataSetX calcDeliveryGroup(JobSession session, DataSetX noFoodConveyer, long errDefaultId) {
        MainEntityType dataEntityType = null;
        try {
            dataEntityType = EntityMetadataCache.getDataEntityType("zhny_delgrp2station");

        } catch (Exception e) {
            log.info(e.getMessage());
        }
        if (dataEntityType != null) {
            String[] leftFiledNames = noFoodConveyer.getRowMeta().getFieldNames();
            OrmInput delgrp2stationOrmInput = new OrmInput(
                    "kd.mmc.pom.business.distr.DistrPlanCalc:zhny_delgrp2station",
                    "zhny_delgrp2station",
                    "zhny_inventoryorg,zhny_productionorg,zhny_workstationnum,zhny_deliverygroupnum",
                    new QFilter[]{new QFilter("status", "=", "C").and("enable", "=", "1")}
            );
            DataSetX delgrp2stationDataSetX = session.fromInput(delgrp2stationOrmInput);
            // Grouping by the three join keys leaves one record per key, so the left join cannot
            // duplicate demand rows.
            delgrp2stationDataSetX = delgrp2stationDataSetX.groupBy(new String[]{"zhny_inventoryorg", "zhny_productionorg", "zhny_workstationnum"}).max("zhny_deliverygroupnum", "zhny_deliverygroup");
            JoinDataSetX leftjoin = noFoodConveyer.leftJoin(delgrp2stationDataSetX);
            leftjoin = leftjoin.on("supplyorgunit", "zhny_inventoryorg").on("productionorgunit", "zhny_productionorg").on("workstation", "zhny_workstationnum");
            noFoodConveyer = leftjoin.select(leftFiledNames, new String[]{"zhny_deliverygroup"});

            //有配送组的
            DataSetX finishHasDeliveryGroup = noFoodConveyer.filter("zhny_deliverygroup >0");
            DataSetX finishErrDeliveryGroup = noFoodConveyer.filter("zhny_deliverygroup is null or  zhny_deliverygroup=0");
            // Removing and re-adding distrtype moves it to the end of the row. The select below
            // restores the column order of the matched branch before the union.
            finishErrDeliveryGroup = finishErrDeliveryGroup.removeFields(new String[]{"distrtype"});
            finishErrDeliveryGroup = finishErrDeliveryGroup.addFields(new Field[]{new Field("distrtype", DataType.LongType)}, new Object[]{errDefaultId});
            finishErrDeliveryGroup = finishErrDeliveryGroup.select(finishHasDeliveryGroup.getRowMeta().getFieldNames());
            return finishHasDeliveryGroup.union(finishErrDeliveryGroup);

        } else {
            return noFoodConveyer.addFields(new Field[]{new Field("zhny_deliverygroup", DataType.LongType)}, new Object[]{0L});
        }
    }

    /**
     * Looks up a food conveyer by production organisation, work centre and workstation, taking the
     * largest conveyer id among audited, enabled records. Rows with a null or 0 result get the
     * global default type, with the same remove, re-add and reorder steps as calcDeliveryGroup.
     */
    private DataSetX calcFoodConveyer(JobSession session, DataSetX needFoodconveyer, long errDefaultId) {
        String[] leftFiledNames = needFoodconveyer.getRowMeta().getFieldNames();
        OrmInput foodconveyerOrmInput = new OrmInput(
                "kd.mmc.pom.business.distr.DistrPlanCalc:mpdm_corstafoodconveyer",
                "mpdm_corstafoodconveyer",
                "createorg,workcenter,workstation,foodconveyer",
                new QFilter[]{new QFilter("status", "=", "C").and("enable", "=", "1")}
        );
        DataSetX foodconveyerDataSetX = session.fromInput(foodconveyerOrmInput);
        foodconveyerDataSetX = foodconveyerDataSetX.groupBy(new String[]{"createorg", "workcenter", "workstation"}).max("foodconveyer");
        JoinDataSetX leftjoin = needFoodconveyer.leftJoin(foodconveyerDataSetX);
        leftjoin = leftjoin.on("productionorgunit", "createorg").on("workcenter", "workcenter").on("workstation", "workstation");
        needFoodconveyer = leftjoin.select(leftFiledNames, new String[]{"foodconveyer"});

        //有输送器的
        DataSetX finishHasFoodconveyer = needFoodconveyer.filter("foodconveyer >0");
        DataSetX finishErrFoodconveyer = needFoodconveyer.filter("foodconveyer is null or  foodconveyer=0");
        finishErrFoodconveyer = finishErrFoodconveyer.removeFields(new String[]{"distrtype"});
        finishErrFoodconveyer = finishErrFoodconveyer.addFields(new Field[]{new Field("distrtype", DataType.LongType)}, new Object[]{errDefaultId});
        finishErrFoodconveyer = finishErrFoodconveyer.select(finishHasFoodconveyer.getRowMeta().getFieldNames());
        return finishHasFoodconveyer.union(finishErrFoodconveyer);

    }

    /**
     * Assigns a type per material in three levels, most specific first: workcentre and
     * workstation, then workcentre only (workstation 0), then organisation only. Rows matched at
     * one level are kept and only unmatched rows go on to the next; rows unmatched after all three
     * get defaultId. Example: material M at work centre C has no level-3 record but a level-2
     * record with type 7, so it gets 7.
     */
    private static DataSetX calcMaterialDistr(JobSession session, DataSetX reqDataSetX, long defaultId) {
        String[] filedNames = reqDataSetX.getRowMeta().getFieldNames();

        OrmInput materialdistrOrmInput = new OrmInput(
                "kd.mmc.pom.business.distr.DistrPlanCalc:mpdm_materialdistr",
                "mpdm_materialdistr",
                "createorg,mftorg,workcentre,workstation,material,distrtype",
                new QFilter[]{new QFilter("status", "=", "C").and("enable", "=", "1")}
        );
        DataSetX materialdistrDataSetX = session.fromInput(materialdistrOrmInput);

        //条件3：生产组织+工作中心+工作站
        DataSetX materialDistrDataSetXCondition3 = materialdistrDataSetX.filter("workcentre > 0 and workstation > 0");

        // Where several records share the same keys, the largest distrtype is taken, so each
        // demand row matches at most one record.
        materialDistrDataSetXCondition3 = materialDistrDataSetXCondition3.groupBy(new String[]{"createorg", "mftorg", "workcentre", "workstation", "material"}).max("distrtype");
        JoinDataSetX leftjoin = reqDataSetX.leftJoin(materialDistrDataSetXCondition3);
        //按供应组织、工作中心、工作站、生产组织、物料关联配送方式
        leftjoin = leftjoin.on("supplyorgunit", "createorg").on("workcenter", "workcentre").on("workstation", "workstation").on("productionorgunit", "mftorg").on("material", "material");
        reqDataSetX = leftjoin.select(filedNames, new String[]{"distrtype"});

        //为空的，按条件2（生产组织+工作中心）
        //另外，本身就非空的，不需要统计了
        DataSetX finishDataSetX3 = reqDataSetX.filter("distrtype>0");
        reqDataSetX = reqDataSetX.filter("distrtype is null or distrtype=0");
        DataSetX materialDistrDataSetXCondition2 = materialdistrDataSetX.filter("workcentre > 0 and workstation = 0");
        materialDistrDataSetXCondition2 = materialDistrDataSetXCondition2.groupBy(new String[]{"createorg", "mftorg", "workcentre", "workstation", "material"}).max("distrtype");
        leftjoin = reqDataSetX.leftJoin(materialDistrDataSetXCondition2);
        // Level 2 does not join on workstation, because these records have workstation 0.
        leftjoin = leftjoin.on("supplyorgunit", "createorg").on("workcenter", "workcentre").on("productionorgunit", "mftorg").on("material", "material");
        reqDataSetX = leftjoin.select(filedNames, new String[]{"distrtype"});

        //为空的，按条件1（生产组织）
        //另外，本身就非空的，不需要统计了

        DataSetX finishDataSetX2 = reqDataSetX.filter("distrtype>0");
        reqDataSetX = reqDataSetX.filter("distrtype is null or distrtype=0");
        DataSetX materialDistrDataSetXCondition1 = materialdistrDataSetX.filter("workcentre = 0 and workstation = 0");
        materialDistrDataSetXCondition1 = materialDistrDataSetXCondition1.groupBy(new String[]{"createorg", "mftorg", "workcentre", "workstation", "material"}).max("distrtype");
        leftjoin = reqDataSetX.leftJoin(materialDistrDataSetXCondition1);
        leftjoin = leftjoin.on("supplyorgunit", "createorg").on("productionorgunit", "mftorg").on("material", "material");
        reqDataSetX = leftjoin.select(filedNames, new String[]{"distrtype"});


        //仍然为空，则使用默认配送方式
        DataSetX finishDataSetX1 = reqDataSetX.filter("distrtype>0");
        reqDataSetX = reqDataSetX.filter("distrtype is null or distrtype=0");

        // The null or 0 distrtype from the last join is replaced by the default. The union below
        // joins the rows matched at each level.
        reqDataSetX = reqDataSetX.removeFields(new String[]{"distrtype"});
        reqDataSetX = reqDataSetX.addFields(new Field[]{new Field("distrtype", DataType.LongType)}, new Object[]{defaultId});

        reqDataSetX = reqDataSetX.union(finishDataSetX1);
        reqDataSetX = reqDataSetX.union(finishDataSetX2);
        reqDataSetX = reqDataSetX.union(finishDataSetX3);


        return reqDataSetX;
    }

    private static DataSetX calcDiistrTypeByCondition(DataSetX reqDataSetX, DataSetX materialDistrDataSetXCondition) {
        return reqDataSetX;
    }

    /**
     * 记录计算数量
     *
     * @param stepIdx        步骤索引
     * @param logEntityNumber
     **/
    private void logCount(int stepIdx, String logEntityNumber) {
        // Reloads the run log so that the save works on its current state, then finds the entry
        // whose step sequence equals stepIdx. If no such entry exists, nothing is written.
        runlog = BusinessDataServiceHelper.loadSingle(env.getCtxId(), logEntityNumber);
        DynamicObjectCollection entryentity = runlog.getDynamicObjectCollection("entryentity");
        List<DynamicObject> list = entryentity.stream().filter(o -> String.valueOf(stepIdx).equals(o.getString("entrystepseq"))).collect(Collectors.toList());

        if (!list.isEmpty()) {
            list.get(0).set("entryprocessdata", calcCount);
            //将筛选条件数据存储到日志内容
            try {
                // A failure to serialise the diagnostics is logged and does not prevent saving the
                // processed-row count.
                list.get(0).set("entrydetailmsg_tag", JSON.toJSONString(entrydetailmsg));
            } catch (Exception e) {
                log.error(e);
            }
            SaveServiceHelper.update(runlog);
        }
    }

    /**
     * 判断是否已经有对应字段信息
     */
    public boolean existField(RowMeta meta, String nameOrAlias) {
        // Returns whether the row meta has a field with the given name or alias.
        Field field = meta.getField(nameOrAlias, false);
        return field != null;
    }

    /**
     * 添加入库字段信息 如果已存在的字段先删除 再加
     *
     * @param dataSet   添加字段集
     * @param logId   计算日志id
     * @return
     */
    public DataSet addToDBField(DataSet dataSet, Object logId) {
        // Each audit column is removed if present, so that the addFields below can add it again
        // without a name clash.
        if (existField(dataSet.getRowMeta(), "creator")) {
            dataSet = dataSet.removeFields(new String[]{"creator"});
        }
        if (existField(dataSet.getRowMeta(), "modifier")) {
            dataSet = dataSet.removeFields(new String[]{"modifier"});
        }

        if (existField(dataSet.getRowMeta(), "createtime")) {
            dataSet = dataSet.removeFields(new String[]{"createtime"});
        }
        if (existField(dataSet.getRowMeta(), "modifytime")) {
            dataSet = dataSet.removeFields(new String[]{"modifytime"});
        }
        if (existField(dataSet.getRowMeta(), "logid")) {
            dataSet = dataSet.removeFields(new String[]{"logid"});
        }
        if (existField(dataSet.getRowMeta(), "billstatus")) {
            dataSet = dataSet.removeFields(new String[]{"billstatus"});
        }
        Long userId = RequestContext.get().getCurrUserId();
        long createorg = runlog.getLong("createorg.id");
        // Values are expressions: org and user ids as numbers, "now()" for both timestamps, the
        // log id, and the quoted literal 'C' as the bill status.
        return dataSet
                .addFields(new String[]{String.valueOf(createorg), String.valueOf(userId), String.valueOf(userId), "now()", "now()", String.valueOf(logId), "'C'"},
                        new String[]{"org", "creator", "modifier", "createtime", "modifytime", "logid", "billstatus"});

    }

    /**
     * 生成建议数据
     */
    protected void buildDistplanSuggest(DataSet requirementData) {
        // 只保存目标字段中有的字段
        DynamicObject demandmodel = plan.getDynamicObject("demandmodel");

        // Saves only when the plan's demand model has an output mapping. Otherwise nothing is
        // saved and calcCount stays 0, which logCount then records.
        demandmodel = demandmodel == null ? null : BusinessDataServiceHelper.loadSingle(demandmodel.getPkValue(), "mrp_resourceregister_cf");
        if (demandmodel != null) {
            DynamicObject outputmapping = demandmodel.getDynamicObject("outputmapping");
            if (outputmapping != null) {
                List<String> reqDataFields = new ArrayList<>(Arrays.asList(requirementData.getRowMeta().getFieldNames()));

                outputmapping = BusinessDataServiceHelper.loadSingle(outputmapping.getPkValue(), "mrp_billfieldtransfer");
                DynamicObjectCollection entryentity = outputmapping.getDynamicObjectCollection("entryentity");
                // Each mapping entry becomes [source, destination, convert type]. For non-direct
                // types the source is replaced by the "expression" in calculateexc_tag; a missing
                // tag or expression gives an empty source, which the filter below drops.
                List<String[]> sourceRelDest = entryentity.stream().map(o -> {
                    String sourcefieldflag = o.getString("sourcefieldflag").replace("entryentity.", "");
                    String destfieldflag = o.getString("destfieldflag");
                    String converttype = o.getString("converttype");
                    String calculateexc = o.getString("calculateexc_tag");
                    if (!"0".equals(converttype)) {
                        // 公式、枚举取公式配置中的表达式
                        JSONObject jo = StringUtils.isEmpty(calculateexc) ? null : JSON.parseObject(calculateexc);
                        sourcefieldflag = jo == null || jo.getString("expression") == null ? "" : jo.getString("expression").replace("entryentity.", "");
                    }
                    return new String[]{sourcefieldflag, destfieldflag, converttype};
                }).collect(Collectors.toList());
                // 需要添加一些默认需要添加到表中的字段

                List<String[]> defaultSelectFields = getDefaultSelectFields();
                // 将默认需要添加的字段与配置中的字段合并，配置中的有优先级，可以覆盖默认添加的字段
                List<String[]> mergeFields = mergeSelectFields(sourceRelDest, defaultSelectFields);
                // A direct field is selected only if its source column exists in the data. A
                // formula field is selected when its expression is not empty. Default fields are
                // 2-element arrays, so they are kept only when their column exists.
                List<String> selectFields = mergeFields.stream().filter(o -> {
                    // 直接取值的字段需在数据中存在，公式字段按表达式计算
                    return reqDataFields.contains(o[0]) || o.length > 2 && !"0".equals(o[2]) && !o[0].isEmpty();
                }).map(o -> o[0] + " as " + o[1]).collect(Collectors.toList());
                requirementData = requirementData.select(selectFields.toArray(new String[0]));
                String billNumber = outputmapping.getString("destbill.number");
                // calcCount becomes the number of rows iterated during the save, which logCount
                // writes into the step's log entry.
                calcCount = saveByDynamicObject(requirementData, billNumber);

            }
        }

    }

    /**
     * Merges by destination name: a configured entry replaces the default with the same
     * destination in place, and other entries are appended. Example: a configured ["createorg",
     * "org", "0"] replaces the default ["org", "org"] at index 2, while ["material", "materiel",
     * "0"] is added at the end.
     */
    private List<String[]> mergeSelectFields(List<String[]> sourceRelDest, List<String[]> defaultSelectFields) {

        Map<String, Integer> indexMap = new HashMap<>(16);
        for (int i = 0; i < defaultSelectFields.size(); i++) {
            indexMap.put(defaultSelectFields.get(i)[1], i);
        }
        List<String[]> result = new ArrayList<>(defaultSelectFields);
        for (String[] strings : sourceRelDest) {
            Integer index = indexMap.get(strings[1]);
            if (index != null) {
                result.set(index, strings);
            } else {
                result.add(strings);
            }
        }
        return result;
    }

    /**
     * Columns added by doExecute and addToDBField, each mapped to a target field of the same name
     * unless the output mapping overrides it.
     */
    private List<String[]> getDefaultSelectFields() {
        List<String[]> defaultSelectFields = new ArrayList<>(16);
        defaultSelectFields.add(new String[]{"gourpid", "gourpid"});
        defaultSelectFields.add(new String[]{"logid", "logid"});
        defaultSelectFields.add(new String[]{"org", "org"});
        defaultSelectFields.add(new String[]{"creator", "creator"});
        defaultSelectFields.add(new String[]{"modifier", "modifier"});
        defaultSelectFields.add(new String[]{"createtime", "createtime"});
        defaultSelectFields.add(new String[]{"modifytime", "modifytime"});
        defaultSelectFields.add(new String[]{"billstatus", "billstatus"});
        defaultSelectFields.add(new String[]{"targetbilltype", "targetbilltype"});
        return defaultSelectFields;
    }

    /**
     * 直接将数据使用bos提供的接口保存
     */
    private int saveByDynamicObject(DataSet dataSet, String billNumber) {
        // Builds one new bill object per row with a freshly generated bill number, copying only
        // the columns that exist as properties of the target entity. Saving happens in batches of
        // 10,000 within one required transaction. Any error marks the transaction for rollback and
        // is rethrown.
        int count = 0;
        Field[] fields = dataSet.getRowMeta().getFields();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billNumber);
        Set<Field> allField = new HashSet<>(Arrays.asList(fields));
        // The insert columns are collected into a set, so their order is not defined and each
        // property is set at most once.
        Set<String> insertField = allField.stream().map(Field::getName).collect(Collectors.toSet());

        try (TXHandle h = TX.required()) {
            try {
                List<DynamicObject> values = new LinkedList<>();
                for (Row row : dataSet) {
                    count++;
                    DynamicObject temp = BusinessDataServiceHelper.newDynamicObject(billNumber);
                    String newNum = ID.genStringId();
                    temp.set("billno", newNum);
                    for (String field : insertField) {
                        IDataEntityProperty findProperty = dataEntityType.findProperty(field);
                        if (findProperty instanceof MulBasedataProp) {
                            // 处理多选字段
                            setMulBasedataVal(field, row, temp);
                        } else if (findProperty != null) {
                            temp.set(field, row.get(field));
                        }
                    }

                    values.add(temp);
                    // Saves in batches so that no more than 10,000 objects are held in memory at a
                    // time.
                    if (values.size() >= 10_000) {
                        executeBatch(values);
                        values.clear();
                    }
                }
                if (values.size() > 0) {
                    executeBatch(values);
                }
            } catch (Throwable t) {
                h.markRollback();
                throw t;
            }
        }
        return count;
    }

    /**
     * 设置多选字段值
     */
    private void setMulBasedataVal(String field, Row row, DynamicObject obj) {
        // Splits a comma-separated value into one multi-select entry per element; for example
        // "3,5" adds two entries whose fbasedataid values are "3" and "5". A null or empty value
        // adds nothing.
        String mulVal = row.getString(field);
        DynamicObjectCollection mulBasedata = obj.getDynamicObjectCollection(field);
        if (StringUtils.isNotEmpty(mulVal)) {
            String[] valArr = mulVal.split(",");
            for (String val : valArr) {
                DynamicObject addNew = mulBasedata.addNew();
                addNew.set("fbasedataid", val);
            }
        }
    }

    /**
     * Saves all objects of the batch in one call.
     */
    private void executeBatch(List<DynamicObject> values) {
        // 批量保存单据
        SaveServiceHelper.save(values.toArray(new DynamicObject[0]));
    }

    /**
     * 物料展开-BOM Expand
     *
     * @return kd.bos.algo.DataSet
     **/
    private DataSet bomExpand(DataSet reqDataSet) {
        // Expands demand rows through the BOM data models found via the demand model's related
        // resource. Rows are left-joined on the relativetransfer field pairs, and demandqty is
        // multiplied by the component qty. If there is no demand model or related resource, the
        // rows are returned unchanged.
        DynamicObject demandmodel = plan.getDynamicObject("demandmodel");
        demandmodel = demandmodel == null ? null : BusinessDataServiceHelper.loadSingle(demandmodel.getPkValue(), "mrp_resourceregister_cf");
        if (demandmodel != null) {
            DynamicObject relativeresource = demandmodel.getDynamicObject("relativeresource");
            if (relativeresource != null) {
                relativeresource = BusinessDataServiceHelper.loadSingle(relativeresource.getPkValue(), "mrp_resourceregister_cf");
                // 获取配置的bom模型
                DynamicObjectCollection entryentityds = QueryServiceHelper.query("msplan_resource_dataconf", "id", new QFilter[]{
                        new QFilter("cgnumber.id", "=", relativeresource.getPkValue())
                });
                List<Long> modelIds = entryentityds.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
                DynamicObject relativetransfer = demandmodel.getDynamicObject("relativetransfer");
                relativetransfer = BusinessDataServiceHelper.loadSingle(relativetransfer.getPkValue(), "mrp_billfieldtransfer");
                DynamicObjectCollection entryentity = relativetransfer.getDynamicObjectCollection("entryentity");
                DataSet bomDataSet = null;
                // The displan_BomByFilter parameter switches to fetching only BOM rows for the
                // demand's order entries. If building or running that filter fails, all BOM rows
                // are fetched instead.
                if (bomByFilter()) {
                    try {
                        QFilter filter = buildBomQfilter(reqDataSet, entryentity);
                        bomDataSet = fetchDataBySetIdAndFilter(modelIds, filter);
                    } catch (Exception ex) {
                        // 按过滤条件取数失败时取全部数据
                        log.error(ex);
                        bomDataSet = fetchDataBySetId(modelIds);
                    }
                } else {
                    bomDataSet = fetchDataBySetId(modelIds);
                }

                bomDataSet = formatEntryEntity(bomDataSet);
                // Each relativetransfer entry adds one join-key pair with the entryentity prefixes
                // stripped.
                JoinDataSet join = reqDataSet.leftJoin(bomDataSet);
                for (DynamicObject entry : entryentity) {
                    join = join.on(entry.getString("sourcefieldflag").replace("entryentity.", ""), entry.getString("destfieldflag").replace("entryentity.", ""));
                }


                String[] leftFieldNames = reqDataSet.getRowMeta().getFieldNames();
                String[] rightFieldNames = bomDataSet.getRowMeta().getFieldNames();
                List<String> leftFieldNamesList = new ArrayList<>(Arrays.asList(leftFieldNames));
                List<String> rightFieldNamesList = new ArrayList<>(Arrays.asList(rightFieldNames));
                // 左侧的剔除右侧有的，避免关联后字段重名
                List<String> leftField = leftFieldNamesList.stream().filter(o -> !rightFieldNamesList.contains(o)).collect(Collectors.toList());
                // 记录产品物料、单位和数量
                leftField.add("material as prodmtno");
                leftField.add("baseunit as produnit");
                leftField.add("demandqty as prodqty");
                DataSet dataSet = join.select(leftField.toArray(new String[0]), rightFieldNames).finish();
                // Example: product demand 5 with component qty 2 gives demandqty 10, while prodqty
                // keeps 5.
                reqDataSet = dataSet.updateField("demandqty", "demandqty*qty");

            }
        }

        return reqDataSet;
    }


    /**
     * 设置默认的配送方式
     *
     * @return
     */
    private static DataSetX setDefaultDistrType(DataSetX reqDataSetX) {
        long defaultId = getDefualtDistrTypeId();
        if (defaultId >= 0) {
            reqDataSetX = reqDataSetX.map(new AddDefaultDistrTypeMapFunction(reqDataSetX.getRowMeta(), defaultId));
        }
        return reqDataSetX;
    }

    /**
     * 获取默认配送方式id
     *
     * @return
     */
    private static long getDefualtDistrTypeId() {
        // Returns the id of the mpdm_distrtype record flagged default that is audited ("C") and
        // enabled, or 0 when there is none.
        long defaultId = 0L;
        // 查询默认配送方式
        DynamicObject defaultDistrType = BusinessDataServiceHelper.loadSingle("mpdm_distrtype", "id", new QFilter[]{
                new QFilter("isdefault", "=", true),
                new QFilter("status", "=", "C").and("enable", "=", "1")
        });
        if (defaultDistrType != null) {
            defaultId = defaultDistrType.getLong("id");
        }
        return defaultId;
    }


    /**
     * 去除字段entryentity.前缀
     *
     * @param dataSet
     * @return kd.bos.algo.DataSet
     **/
    private static DataSet formatEntryEntity(DataSet dataSet) {
        // Example: "entryentity.qty" becomes "entryentity.qty as qty". Columns without the prefix
        // are selected unchanged, so the column order is kept.
        String[] fieldNames = dataSet.getRowMeta().getFieldNames();
        for (int i = 0; i < fieldNames.length; i++) {
            String field = fieldNames[i];
            if (field.contains("entryentity.")) {
                fieldNames[i] = field + " as " + field.replace("entryentity.", "");
            }
        }
        return dataSet.select(fieldNames);
    }

    private DataSetX checkCalcField(DataSetX dataSetX) {
        RowMeta rowMeta = dataSetX.getRowMeta();

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("mrp_mftstock_demandbill");

        return dataSetX;
    }

    /**
     * 获取所有的业务数据
     *
     * @param modelIds
     * @param filterMap
     * @return kd.bos.algo.DataSet
     **/
    private DataSet fetchDataBySetId(List<Long> modelIds, Map<String, Set<Object>> filterMap) {
        // 只在人工指定了过滤条件的时候选择过滤查询
        if (filterMap == null || filterMap.isEmpty()) {
            // Used by getReqDataSet with one value set per filter column. An empty or null map
            // falls back to fetching every row.
            return fetchDataBySetId(modelIds);
        }
        DataSet dataSet = null;

        for (Long modelId : modelIds) {
            // Each model gets its own filter because each model maps the filter columns to its own
            // source fields.
            QFilter qFilter = buildQFilter(modelId, filterMap);
            DataSet dsItem = DataSourceFetchDataUtil.getDataSetByModel(modelId, null, qFilter);
            if (dataSet == null) {
                dataSet = dsItem;
            } else {
                RowMeta leftRowMeta = dataSet.getRowMeta();
                RowMeta rightRowMeta = dsItem.getRowMeta();
                Field[] leftFields = leftRowMeta.getFields();
                Field[] rightFields = rightRowMeta.getFields();
                // 补齐两侧的字段，防止字段不匹配
                Set<String> allFieldName = new HashSet<>(16);
                Set<String> leftName = new HashSet<>(16);
                Set<String> rightName = new HashSet<>(16);
                for (Field leftField : leftFields) {
                    allFieldName.add(leftField.getName());
                    leftName.add(leftField.getName());
                }
                for (Field rightField : rightFields) {
                    allFieldName.add(rightField.getName());
                    rightName.add(rightField.getName());
                }
                // Aligns both sides to the union of their column names; for example left {a,b} and
                // right {b,c} both become {a,b,c}, with null columns where a side lacks a name.
                // Both are selected from the same array, so the union lines up by position.
                for (String fieldName : allFieldName) {
                    if (!leftName.contains(fieldName)) {
                        dataSet = dataSet.addNullField(fieldName);
                    }
                    if (!rightName.contains(fieldName)) {
                        dsItem = dsItem.addNullField(fieldName);
                    }
                }
                dataSet = dataSet.select(allFieldName.toArray(new String[0]));
                dsItem = dsItem.select(allFieldName.toArray(new String[0]));
                dataSet = dataSet.union(dsItem);
            }
        }
        return dataSet;
    }

    /**
     * 构造过滤条件
     *
     * @param modelId
     * @param filterMap
     * @return kd.bos.orm.query.QFilter
     **/
    private QFilter buildQFilter(Long modelId, Map<String, Set<Object>> filterMap) {
        // Translates destination column names into the model's source field names and builds an
        // AND of "in" conditions, one per translatable column. Columns without a mapping are
        // skipped, and null is returned when none translate. A duplicate destination among the
        // direct entries makes toMap throw IllegalStateException, which getReqDataSet catches.
        QFilter resultQFilter = null;
        DynamicObject mrpDs = BusinessDataServiceHelper.loadSingle(modelId, "mrp_resource_dataconfig");

        DynamicObject transferDyn = mrpDs.getDynamicObject("billfieldtransfer");

        transferDyn = BusinessDataServiceHelper.loadSingle(transferDyn.getLong("id"), "mrp_billfieldtransfer");

        DynamicObjectCollection fieldMappingAll = transferDyn.getDynamicObjectCollection("entryentity");

        // 获取目标表字段关联源表字段的对应关系，此处针对直联字段（直接关联的）
        Map<String, String> destRelSourceFieldMap = fieldMappingAll.stream()
                .filter(o -> "0".equals(o.getString("converttype"))).collect(
                        Collectors.toMap(o -> o.getString("destfieldflag"),
                                o -> o.getString("sourcefieldflag")
                        ));
        // 公式类映射，取目标字段对应的公式配置
        Map<String, String> destRelSourceFieldFormulaMap = fieldMappingAll.stream()
                // 1是公式 4是枚举，枚举实际处理逻辑还是公式
                .filter(o -> "1".equals(o.getString("converttype")) || "4".equals(o.getString("converttype")))
                .collect(
                        Collectors.toMap(o -> o.getString("destfieldflag"),
                                o -> o.getString("calculateexc_tag")
                        ));
        for (Map.Entry<String, Set<Object>> entry : filterMap.entrySet()) {
            String destField = entry.getKey();
            Set<Object> value = entry.getValue();
            String sourceField = destRelSourceFieldMap.get(destField);
            // A direct mapping takes precedence; only without one is the formula expression of a
            // "1" or "4" entry used as the field.
            if (StringUtils.isBlank(sourceField)) {
                // 获取公式对应的表达式
                String formula = destRelSourceFieldFormulaMap.get(destField);
                boolean isUnSet = StringUtils.isEmpty(formula);
                JSONObject jo = isUnSet ? null : JSON.parseObject(formula);
                sourceField = jo == null ? null : jo.getString("expression");
            }
            if (StringUtils.isNotBlank(sourceField)) {
                if (resultQFilter == null) {
                    resultQFilter = new QFilter(sourceField, "in", value);
                } else {
                    resultQFilter.and(sourceField, "in", value);
                }
            }
        }

        return resultQFilter;
    }

    /**
     * 获取所有的业务数据
     *
     * @param modelIds
     * @return kd.bos.algo.DataSet
     **/
    private DataSet fetchDataBySetId(List<Long> modelIds) {
        // Fetches every row of each model through DataFetcher and unions them, aligning columns as
        // in the filtered variant. Null results from single models are skipped, and null is
        // returned only when every model returned null or the list is empty.
        DataSet dataSet = null;
        DataFetcher dataFetcher = new DataFetcher();
        for (Long modelId : modelIds) {
            DataSet dsItem = dataFetcher.getDataSet(modelId);
            if (dataSet == null) {
                dataSet = dsItem;
            } else if (dsItem != null) {
                RowMeta leftRowMeta = dataSet.getRowMeta();
                RowMeta rightRowMeta = dsItem.getRowMeta();
                Field[] leftFields = leftRowMeta.getFields();
                Field[] rightFields = rightRowMeta.getFields();
                // 补齐两侧的字段，防止字段不匹配
                Set<String> allFieldName = new HashSet<>(16);
                Set<String> leftName = new HashSet<>(16);
                Set<String> rightName = new HashSet<>(16);
                for (Field leftField : leftFields) {
                    allFieldName.add(leftField.getName());
                    leftName.add(leftField.getName());
                }
                for (Field rightField : rightFields) {
                    allFieldName.add(rightField.getName());
                    rightName.add(rightField.getName());
                }
                for (String fieldName : allFieldName) {
                    if (!leftName.contains(fieldName)) {
                        dataSet = dataSet.addNullField(fieldName);
                    }
                    if (!rightName.contains(fieldName)) {
                        dsItem = dsItem.addNullField(fieldName);
                    }
                }
                dataSet = dataSet.select(allFieldName.toArray(new String[0]));
                dsItem = dsItem.select(allFieldName.toArray(new String[0]));
                dataSet = dataSet.union(dsItem);
            }
        }
        return dataSet;
    }

    /**
     * True only when pdm_paramset has a displan_QueryByFilter entry whose value is "true",
     * ignoring case; false when the entry is absent.
     */
    private boolean queryByFilter() {
        DynamicObject pdmParamset = QueryServiceHelper.queryOne("pdm_paramset", "value", new QFilter[]{
                new QFilter("number", "=", "displan_QueryByFilter")
        });
        if (pdmParamset != null) {
            String value = pdmParamset.getString("value");
            return "true".equalsIgnoreCase(value);
        } else {
            return false;
        }

    }

    /**
     * True only when pdm_paramset has a displan_BomByFilter entry whose value is "true", ignoring
     * case; bomExpand then fetches the BOM with a filter.
     */
    private boolean bomByFilter() {
        DynamicObject pdmParamset = QueryServiceHelper.queryOne(
                "pdm_paramset",
                "value",
                new QFilter[]{new QFilter("number", "=", "displan_BomByFilter")});
        if (pdmParamset != null) {
            String value = pdmParamset.getString("value");
            return "true".equalsIgnoreCase(value);
        } else {
            return false;
        }

    }

    /**
     * 构造需求过滤条件
     *
     * @param algoCacheId
     * @return kd.bos.orm.query.QFilter
     **/
    private QFilter buildQfilter(String algoCacheId) {
        // Builds an orderid "in" filter from the cached filter rows, but only when they have
        // exactly the two columns entryentity.billid and entryentity.billentryid and at least one
        // row. In every other case it returns null.
        if (StringUtils.isNotEmpty(algoCacheId)) {
            CachedDataSet cachedDataSet = Algo.getCacheDataSet(algoCacheId);
            DataSet filterDataSet = cachedDataSet.toDataSet(Algo.create("DistrPlanCalc:algoCache"), false);
            RowMeta rowMeta = filterDataSet.getRowMeta();
            int billidIndex = rowMeta.getFieldIndex("entryentity.billid", false);
            int billentryidIndex = rowMeta.getFieldIndex("entryentity.billentryid", false);
            int fieldCount = rowMeta.getFieldCount();
            Set<String> billidSet = new HashSet<>(16);
            if (fieldCount == 2 && billidIndex >= 0 && billentryidIndex >= 0) {
                for (Row row : filterDataSet) {
                    billidSet.add(row.getString("entryentity.billid"));
                }
                if (billidSet.size() > 0) {
                    return new QFilter("orderid", "in", billidSet);
                }
            }
        }
        return null;
    }

    /**
     * 构造bom过滤条件
     *
     * @param reqDataSet       需求数据
     * @param entryentity  关联关系
     * @return kd.bos.orm.query.QFilter
     **/
    private QFilter buildBomQfilter(DataSet reqDataSet, DynamicObjectCollection entryentity) {
        // Supports only one relation shape: exactly two distinct source fields, billentryid mapped
        // to bomid and workcenter mapped to workcenter. Any other configuration returns null,
        // which fetches every BOM row.
        Map<String, String> relMap = new HashMap<>(16);
        for (DynamicObject entry : entryentity) {
            relMap.put(entry.getString("sourcefieldflag"), entry.getString("destfieldflag"));
        }
        // 固定为订单bom关联，判断不支持的情况

        if (relMap.size() == 2) {
            String field1 = relMap.get("entryentity.billentryid");
            String field2 = relMap.get("entryentity.workcenter");
            if ("entryentity.bomid".equalsIgnoreCase(field1) && "entryentity.workcenter".equalsIgnoreCase(field2)) {
                DataSet dataSet = reqDataSet.copy();
                Set<Long> orderentryidSet = new HashSet<>(16);
                for (Row row : dataSet) {
                    orderentryidSet.add(row.getLong("billentryid"));
                }
                // The filter is built only for 1 to 499,999 distinct order entry ids; outside that
                // range null is returned and every BOM row is fetched.
                if (orderentryidSet.size() > 0 && orderentryidSet.size() < 500_000) {
                    return new QFilter("orderentryid", "in", orderentryidSet);
                }
            }
        }

        return null;
    }

    /**
     * 根据配置 + filter获取配送物料数据
     *
     * @param modelIds
     * @param filter
     * @return kd.bos.algo.DataSet
     **/
    private DataSet fetchDataBySetIdAndFilter(List<Long> modelIds, QFilter filter) {
        // Fetches each model with the same filter and unions the results, aligning columns as in
        // fetchDataBySetId. A null filter passes straight to DataSourceFetchDataUtil, and null
        // results from single models are skipped.
        DataSet dataSet = null;
        for (Long modelId : modelIds) {
            DataSet dsItem = null;

            dsItem = DataSourceFetchDataUtil.getDataSetByModel(modelId, null, filter);
            if (dataSet == null) {
                dataSet = dsItem;
            } else if (dsItem != null) {
                RowMeta leftRowMeta = dataSet.getRowMeta();
                RowMeta rightRowMeta = dsItem.getRowMeta();
                Field[] leftFields = leftRowMeta.getFields();
                Field[] rightFields = rightRowMeta.getFields();
                // 补齐两侧的字段，防止字段不匹配
                Set<String> allFieldName = new HashSet<>(16);
                Set<String> leftName = new HashSet<>(16);
                Set<String> rightName = new HashSet<>(16);
                for (Field leftField : leftFields) {
                    allFieldName.add(leftField.getName());
                    leftName.add(leftField.getName());
                }
                for (Field rightField : rightFields) {
                    allFieldName.add(rightField.getName());
                    rightName.add(rightField.getName());
                }
                for (String fieldName : allFieldName) {
                    if (!leftName.contains(fieldName)) {
                        dataSet = dataSet.addNullField(fieldName);
                    }
                    if (!rightName.contains(fieldName)) {
                        dsItem = dsItem.addNullField(fieldName);
                    }
                }
                dataSet = dataSet.select(allFieldName.toArray(new String[0]));
                dsItem = dsItem.select(allFieldName.toArray(new String[0]));
                dataSet = dataSet.union(dsItem);
            }
        }
        return dataSet;
    }


}
