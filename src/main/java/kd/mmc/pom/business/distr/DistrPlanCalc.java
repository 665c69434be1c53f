/*
 * Builds distribution-plan bills from demand and supply data as one step of a larger calculation
 * run. doExecute loads the run log and the plan it names, fetches and unions the demand data sets
 * chosen in the plan, and narrows them by date window, optional cached rows, BOM expansion and
 * demand organisation. It then moves the rows into an AlgoX job session to assign a distribution
 * type, apply the merge cycle and dimension co-groups, and match them against each enabled supply
 * in priority order. After the session commits, it adds audit and bill-type columns, maps fields
 * to the destination bill, saves in batches and writes the saved-row count into the run log. The
 * plan, env, runlog, orgParams and calcCount fields are shared by the helpers, so plan must be
 * loaded before loadOrgParams, and buildDistplanSuggest must run before logCount.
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
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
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
import kd.mmc.pom.business.distr.algox.AddDefaultDistrTypeMapFunction;
import kd.mmc.pom.business.distr.algox.DemandSupplyMatchCoGroupFunc;
import kd.mmc.pom.business.distr.algox.DistrPlanMergeCycleCoGroupFunc;
import kd.mmc.pom.business.distr.algox.DistrPlanMergeDimensionCoGroupFunc;
import kd.mmc.pom.business.distr.helper.ReserveHelper;
import kd.mpscmm.msplan.mservice.service.datafetch.DataFetcher;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;

/**
 * One instance carries the run's plan, environment, log, organisation map and saved-row count
 * across its helper methods, and doExecute sets each of them.
 */
public class DistrPlanCalc implements ICalcStep
{
    protected static final Log log = LogFactory.getLog(DistrPlanCalc.class);

    /**
     * Plan record named by the run log's plangramentity and plangram fields; all plan settings
     * below are read from it.
     */
    private DynamicObject plan;
    /**
     * Execution environment handed to doWork; its context id is used as the run log's key and as
     * the logid written onto every output row.
     */
    private ExecutionEnv env;
    /**
     * Run log record, loaded by the context id and reloaded again in logCount before the count is
     * saved.
     */
    private DynamicObject runlog;
    @Override
    public String doWork(ExecutionEnv env, int stepIdx) {
        try (AlgoContext ctx = Algo.newContext()) {
            return doExecute(env, stepIdx);
        }
    }

    /**
     * Rows saved by saveByDynamicObject; logCount writes it into the run log, and it stays 0 when
     * the demand model has no output mapping.
     */
    private int calcCount = 0;
    /**
     * Filled by loadOrgParams with the demand organisation id as key and the inventory strategy id
     * as value; its keys filter demand rows by productionorgunit, and the whole map is passed to
     * the demand/supply match.
     */
    private Map<Long, Long> orgParams = new HashMap();//独立库存组对应库存范围，不输入则为全库存
    /**
     * Runs the whole step and returns an empty string on every path, including the early return
     * when no demand data was fetched.
     */
    private String doExecute(ExecutionEnv env, int stepIdx) {

        this.env = env;
        String logEntityNumber = this.env.getLogEntityNumber();

        // The run log's primary key is the execution context id.
        this.runlog = BusinessDataServiceHelper.loadSingle(this.env.getCtxId(), logEntityNumber);
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(logEntityNumber);
        // Cache key is the context id; when the returned id is non-empty, the demand rows are cut
        // down to those present in that cached data set.
        String algoCacheId = (String)cache.get(String.valueOf(this.env.getCtxId()), "algoCacheId");
        // 获取方案实体ds
        String planEntityNumber = this.runlog.getString("plangramentity");
        Object planId = this.runlog.get("plangram");
        this.plan = BusinessDataServiceHelper.loadSingle(planId, planEntityNumber);
        // Must come after the plan is loaded, because loadOrgParams reads the plan's org entries.
        loadOrgParams();

        DynamicObjectCollection reqCollection = this.plan.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection supCollection = this.plan.getDynamicObjectCollection("scentryentity");
        //计划展望天数
        int planoutlook = this.plan.getInt("planoutlook");
        //过期取数方式
        String outofdate = this.plan.getString("outofdate");
        // Calendar instance is reused later for the overdue window and is reset with setTime
        // there, so this shift does not leak into it.
        Date plandate = this.runlog.getDate("plandate");
        Calendar instance = Calendar.getInstance();

        // The window ends one day past plandate plus the outlook days: with planoutlook 7 and
        // plandate day D, endDate is D+8 and the filter below keeps billdate strictly before D+8.
        instance.setTime(plandate);//开始时间 下单开始日期设置为下一天
        instance.add(Calendar.DATE,1);

        instance.add(Calendar.DATE,planoutlook);
        Date endDate = instance.getTime();

        // 按模型分组取数
        List<Long> modelIds = reqCollection.
                stream().
                filter(req -> req.getBoolean("entryismrpoperat")).
                map(req -> req.getLong("resourceregister.id")).
                collect(Collectors.toList());
        // Only demand entries with entryismrpoperat set give model ids; a null result means no
        // model produced data (or none was enabled), and the step ends without saving or logging a
        // count.
        DataSet dataSet = fetchDataBySetId(modelIds);
        if ( dataSet==null ) {return "";}

        // Field names are stripped of their entryentity prefix first, so that the billdate filter
        // and later joins can name plain fields.
        dataSet = formatEntryEntity(dataSet);//分录取数组合
        Map<String, Object> params = new HashMap(16);
        params.put("endDate", endDate);
        // The same params map later also receives startDate, and both filters read their
        // placeholders from it.
        dataSet = dataSet.filter("billdate < endDate", params);//取范围日期数据

        // from cache
        if (StringUtils.isNotEmpty(algoCacheId)) {
            // The cached data set is reshaped the same way as the demand data, so its field names
            // can be matched one for one.
            CachedDataSet cachedDataSet = Algo.getCacheDataSet(algoCacheId);
            DataSet filter = cachedDataSet.toDataSet(Algo.create("DistrPlanCalc:algoCache"), true);
            filter = formatEntryEntity(filter);//遍历字段名称，修改分录字段

            RowMeta rowMeta = filter.getRowMeta();
            String[] fieldNames = rowMeta.getFieldNames();

            // Inner join on every field of the cached set; a demand row survives only when it
            // equals some cached row on all of those fields, and the select keeps just the demand
            // side's columns.
            JoinDataSet join = filter.join(dataSet);
            for (String field : fieldNames) {
                join = join.on(field, field);
            }
            dataSet = join.select(new String[0], dataSet.getRowMeta().getFieldNames()).
                    finish();//仅保留缓存中存在的数据

        }
        //过期数据范围
        if ("2".equals(outofdate)) {
            // Overdue mode "2" adds a lower bound: with day 3 and plandate day D, rows need
            // billdate on or after D-3; other modes leave the lower bound open.
            int day = this.plan.getInt("day");
            //开始时间
            instance.setTime(plandate);
            instance.add(Calendar.DATE,-day);
            Date startDate = instance.getTime();//开始数据范围
            params.put("startDate", startDate);//过滤数据范围
            dataSet = dataSet.filter("billdate >= startDate", params);
        }
        //bomExpand
        dataSet = bomExpand(dataSet);
        //独立库存组
        if(orgParams.size() > 0) {
            // Applied only when the plan lists organisations; rows whose productionorgunit is not
            // a key of orgParams are dropped.
            dataSet = dataSet.filter(new FilterFunction() {

                @Override
                public boolean test(Row row) {
                    return orgParams.containsKey(row.getLong("productionorgunit"));
                }
            });
        }
        // 需求数据扩展，不同的执行器扩展的字段可能不一样
        dataSet = reqDataExt(dataSet);

        // 创建算法会话，并传入op标识
        JobSession session = AlgoX.createSession(DistrPlanCalc.class.getName(),
                DistrPlanCalc.class.getName());

        // From here the rows move from a local DataSet into the distributed AlgoX session, and
        // everything up to session.commit only builds the job.
        DataSetInput dataSetInput = new DataSetInput(dataSet);
        DataSetX reqDataSetX = session.fromInput(dataSetInput);

        reqDataSetX = checkCalcField(reqDataSetX);
        // Reads every distribution type with a positive id; the boolean isfoodconveyer becomes the
        // string '1' or '0' because calcDistrType filters on those string literals.
        DataSet distrTypeDataSet = QueryServiceHelper.queryDataSet("kd.mmc.pom.business.distr.DistrPlanCalc:mpdm_distrtype", "mpdm_distrtype", "id,mergecycle,mergedimension,isfoodconveyer", new QFilter[]{new QFilter("id", ">", 0L)}, null);
        distrTypeDataSet = distrTypeDataSet.select(new String[]{"id","mergecycle",
                "mergedimension","case when isfoodconveyer then  '1' else '0' end as isfoodconveyer"});

        DataSetInput distrTypeDataSetInput = new DataSetInput(distrTypeDataSet);
        DataSetX distrTypeDataSetX = session.fromInput(distrTypeDataSetInput);
        // calcDistrType adds distrtype, foodconveyer and zhny_deliverygroup to every demand row it
        // keeps.
        reqDataSetX=calcDistrType(session,reqDataSetX,distrTypeDataSetX);


        // Brings each row's merge cycle and merge dimension from its distribution type; this is a
        // plain join rather than a left join, so a distrtype with no matching id does not carry
        // over.
        reqDataSetX = reqDataSetX.join(distrTypeDataSetX).on("distrtype", "id").select(reqDataSetX.getRowMeta().getFieldNames(), new String[]{"mergecycle","mergedimension"});
        reqDataSetX = reqDataSetX.coGroup(distrTypeDataSetX, new DistrPlanMergeCycleCoGroupFunc(reqDataSetX.getRowMeta(),distrTypeDataSetX.getRowMeta())).on("distrtype", "id");

        // gourpid is added as an empty string before the dimension co-group, since that co-group
        // function is built from the row meta read after this step and so sees the column.
        reqDataSetX = reqDataSetX.addFields(new Field[]{new Field("gourpid", DataType.StringType)}, new Object[]{""});

        reqDataSetX = reqDataSetX.coGroup(distrTypeDataSetX, new DistrPlanMergeDimensionCoGroupFunc(reqDataSetX.getRowMeta(),distrTypeDataSetX.getRowMeta())).on("distrtype", "id");
        reqDataSetX = reqDataSetX.orderBy(new String[] { "gourpid" });

        // Rows without positive demand are removed before supply matching.
        reqDataSetX = reqDataSetX.filter("demandqty >0 ");
        reqDataSetX=supplyCalc(supCollection, session, reqDataSetX);

        //生成指令单
        String distrRType= plan.getString("distrrtype");
        long billTypeId =0;
        if ("0".equals(distrRType)){
            DynamicObject billType= BusinessDataServiceHelper.loadSingle("bos_billtype", "id", new QFilter[] { new QFilter("number", "=", "pom_distribplan_instruct_BT_S") });
            if(billType!=null){
                billTypeId = billType.getLong("id");
            }
        }else{
            DynamicObject billType= BusinessDataServiceHelper.loadSingle("bos_billtype", "id", new QFilter[] { new QFilter("number", "=", "pom_distribplan_BT_S") });
            if(billType!=null){
                billTypeId = billType.getLong("id");
            }
        }

        // The output must be registered before commit, and its id is the only handle for reading
        // the result back afterwards.
        DataSetOutput output = new DataSetOutput(reqDataSetX.getRowMeta());
        String outputId =output.getId();
        reqDataSetX.output(output);

        try {
            //会话提交
            session.commit(2, TimeUnit.HOURS);
        } catch (Exception e) {
            throw e;
        }
        DataSet requirementData = session.readDataSet(outputId);


        // The context id is passed as the log id, so every saved row points back to this run.
        requirementData = addToDBField(requirementData, this.env.getCtxId());
        // The bill type id becomes a constant column targetbilltype, which getDefaultSelectFields
        // carries through to the saved bill.
        requirementData= requirementData.addField(String.valueOf(billTypeId),"targetbilltype");


        //构建指令单
        buildDistplanSuggest(requirementData);

        // Runs after buildDistplanSuggest so that calcCount already holds the saved-row count.
        logCount(stepIdx,logEntityNumber);
        return "";
    }


    /**
     * Default extension point that returns the demand rows unchanged.
     */
    protected DataSet reqDataExt(DataSet dataSet) {
        return dataSet;
    }


    /**
     * Matches demand against each enabled supply entry of the plan, one after another, and returns
     * the demand rows as changed by the last match.
     */
    protected DataSetX supplyCalc(DynamicObjectCollection supCollection,
                                  JobSession session, DataSetX reqDataSetX) {
        // 按照方案的供给优先级进行核销循环计算
        supCollection.sort((first, second) -> {
            // Sorts the plan's own collection in place, highest supplypriority first: priorities
            // 1, 3, 2 are processed as 3, 2, 1.
            return Integer.compare(second.getInt("supplypriority"), first.getInt("supplypriority"));
        });
        // Demand is ordered by billdate once, before any supply is matched.
        reqDataSetX=reqDataSetX.orderBy(new String[]{"billdate"});
        for(DynamicObject supEntry:supCollection){

            boolean isOpt = supEntry.getBoolean("entryisscmrpoperat");
            if (!isOpt){
                continue;
            }
            //供给模型
            Long modelId = supEntry.getLong("resourceregisters.id");

            String supplybill = supEntry.getString("entrysupplyres.id");

            // Each enabled entry fetches its own supply model; a null data set skips that entry.
            DataSet supDataSet = new DataFetcher().getDataSet(modelId);

            int scday = this.plan.getInt("scday");
            String scoutofdate = this.plan.getString("scoutofdate");
            Long supplyprioritymodel = this.plan.getLong("supplyprioritymodel.id");


            if (supDataSet == null) {
                continue;
            }

            supDataSet = formatEntryEntity(supDataSet);

            //没有单据日期添加一个空字段，用于下面核销的时候比较参数生成的时候，需要判断是否正好有这个字段。
            if (supDataSet.getRowMeta().getFieldIndex("billdate", false) < 0) {
                supDataSet = supDataSet.addNullField("billdate");
            }
            boolean hasBillDate = supDataSet.getRowMeta().getFieldIndex("billdate", false) > -1;
            if (hasBillDate) {
                // Overdue mode "2" keeps supply with billdate on or after plandate minus scday;
                // with scday 5 and plandate day D, that is from D-5 onward.
                if ("2".equals(scoutofdate)) {
                    Calendar instance = Calendar.getInstance();
                    Date plandate = this.runlog.getDate("plandate");
                    instance.setTime(plandate);
                    instance.add(Calendar.DATE, -scday);
                    Date startDate = instance.getTime();
                    HashMap<String, Object> params = new HashMap(16);
                    params.put("startDate", startDate);
                    supDataSet = supDataSet.filter("billdate >= startDate", params);
                }
            }
            DataSetInput supDataSetInput = new DataSetInput(supDataSet);
            DataSetX supDataSetX = session.fromInput(supDataSetInput);

            // ReserveHelper.writeOff gets the supply bill id together with the supply rows, and
            // its result replaces them before matching.
            supDataSetX = ReserveHelper.writeOff(session, supplybill, supDataSetX);

            //核销参数
            String app = this.plan.getString("appmode");
            String compute = this.plan.getString("computemode");


            // Tags every supply row with the id of the supply resource it came from.
            supDataSetX = supDataSetX.addFields(new Field[]{new Field("supplybill", DataType.StringType)}, new Object[]{supplybill});
            //关联取值
            DynamicObject relativetransfer= this.plan.getDynamicObject("relativetransfer");
            // Matching happens only when the plan has a relative transfer; without one, the supply
            // is fetched but the demand rows stay unchanged for this entry.
            if(relativetransfer!=null){
                relativetransfer = BusinessDataServiceHelper.loadSingle(relativetransfer.getPkValue(), "mrp_billfieldtransfer");

                // The co-group result replaces reqDataSetX, so the next, lower-priority supply
                // entry is matched against the rows this match produced.
                CoGroupDataSetX coGroup=reqDataSetX.coGroup(supDataSetX , new DemandSupplyMatchCoGroupFunc(reqDataSetX.getRowMeta(),supDataSetX.getRowMeta(),orgParams,supplyprioritymodel));

                DynamicObjectCollection entryentity =  relativetransfer.getDynamicObjectCollection("entryentity");
                for(DynamicObject o: entryentity){
                    // Only direct-value mappings (converttype "0") become co-group keys, each
                    // pairing a demand field with a supply field after the entryentity prefix is
                    // stripped.
                    String sourcefieldflag = o.getString("sourcefieldflag").replace("entryentity.", "");
                    String destfieldflag = o.getString("destfieldflag").replace("entryentity.", "");
                    String converttype = o.getString("converttype");
                    if("0".equals(converttype)){
                        coGroup=coGroup.on(sourcefieldflag, destfieldflag);
                    }
                }
                reqDataSetX=coGroup;
            }

        }
        return reqDataSetX;
    }

    /**
     * Maps each org entry's demand organisation to its inventory strategy; when two entries share
     * an organisation, the later one wins.
     */
    private void loadOrgParams() {
        DynamicObjectCollection orgentryentity = plan.getDynamicObjectCollection("orgentryentity");
        for (DynamicObject orgentry : orgentryentity) {
            orgParams.put(orgentry.getLong("entrydemandorg.id"), orgentry.getLong("entryinvstrategy.id"));
        }
    }
    /**
     * Gives every demand row a distrtype, foodconveyer and zhny_deliverygroup by splitting rows
     * into four groups and unioning them back in the column order of the first group.
     */
    private DataSetX  calcDistrType(JobSession session, DataSetX reqDataSetX, DataSetX distrTypeDataSetX) {

        String distrmatchtype=this.plan.getString("distrmatchtype");
        // Fallback type from the enabled, approved record flagged isdefault, or 0 when there is
        // none; rows that end up with it skip the conveyor and delivery-group lookups.
        long errDefaultId=getDefualtDistrTypeId();
        //默认配送类型
        long defaultId=this.plan.getLong("distrtype.id");
        // When the plan names no default type, the fallback type is used, and then every row with
        // a workstation gets the fallback on the non-"B" path.
        if(defaultId==0){
            defaultId=errDefaultId;
        }

        DataSetX finishNoWorkstation = reqDataSetX;
        // Rows with workstation 0 are finished here with the fallback type and zero conveyor and
        // group; rows whose workstation is neither 0 nor positive pass neither this filter nor the
        // next.
        finishNoWorkstation=finishNoWorkstation.filter("workstation =0  ");

        finishNoWorkstation= finishNoWorkstation.addFields(new Field[]{new Field("foodconveyer", DataType.LongType),new Field("zhny_deliverygroup", DataType.LongType),new Field("distrtype", DataType.LongType)}, new Object[]{0L, 0L, errDefaultId});
        // This row meta fixes the final column list and order; every other group is selected into
        // it before the union.
        RowMeta globalRowMeta =finishNoWorkstation.getRowMeta();

        //带工位需求
        reqDataSetX = reqDataSetX.filter("workstation >0");


        // Match type "B" looks up a type per material and location; any other value gives every
        // row with a workstation the plan default.
        if ("B".equals(distrmatchtype)) {

            // 按仓库+工厂+车间+工位+物料 定义
            reqDataSetX= calcMaterialDistr(session,reqDataSetX,defaultId);
        }else{
            reqDataSetX= reqDataSetX.addFields(new Field[]{new Field("distrtype", DataType.LongType)}, new Object[]{defaultId});
        }


        //配送类型为默认错误类型的
        DataSetX finishIsErrDefault=reqDataSetX.filter("distrtype =  "+errDefaultId);
        finishIsErrDefault=  finishIsErrDefault.addFields(new Field[]{new Field("foodconveyer", DataType.LongType),
                new Field("zhny_deliverygroup", DataType.LongType)}, new Object[]{0L, 0L});

        reqDataSetX=reqDataSetX.filter("distrtype <>  "+errDefaultId);

        //是否安排传送带
        JoinDataSetX leftjoin=reqDataSetX.leftJoin(distrTypeDataSetX);
        leftjoin =leftjoin.on("distrtype", "id");
        reqDataSetX=leftjoin.select(reqDataSetX.getRowMeta().getFieldNames(), new String[]{"isfoodconveyer"});
        //2.不需要传送带 取配送组
        DataSetX noFoodconveyer = reqDataSetX.filter("isfoodconveyer ='0' or isfoodconveyer is null");
        noFoodconveyer=  noFoodconveyer.removeFields(new String[]{"isfoodconveyer"});
        // calcDeliveryGroup may reset distrtype to the fallback for rows without a delivery group.
        noFoodconveyer=calcDeliveryGroup(session,noFoodconveyer,errDefaultId);
        noFoodconveyer=  noFoodconveyer.addFields(new Field[]{new Field("foodconveyer", DataType.LongType)}, new Object[]{0L});

        //3.需要传送带 取传送带
        DataSetX needFoodconveyer = reqDataSetX.filter("isfoodconveyer ='1'");
        needFoodconveyer=  needFoodconveyer.removeFields(new String[]{"isfoodconveyer"});
        needFoodconveyer= calcFoodConveyer(session,needFoodconveyer,errDefaultId);
        needFoodconveyer=  needFoodconveyer.addFields(new Field[]{new Field("zhny_deliverygroup", DataType.LongType)}, new Object[]{0L});

        // Each group is projected to the same columns in the same order so the unions line up.
        finishIsErrDefault=finishIsErrDefault.select(globalRowMeta.getFieldNames());
        noFoodconveyer=  noFoodconveyer.select(globalRowMeta.getFieldNames());
        needFoodconveyer=  needFoodconveyer.select(globalRowMeta.getFieldNames());

        reqDataSetX= finishNoWorkstation.union(finishIsErrDefault);
        reqDataSetX= reqDataSetX.union(noFoodconveyer);
        reqDataSetX= reqDataSetX.union(needFoodconveyer);
         return reqDataSetX;
    }

    /**
     * Adds zhny_deliverygroup from the delivery-group-to-station table; if that entity's metadata
     * cannot be loaded, the exception message is logged and every row gets group 0 with its
     * distrtype kept.
     */
    private DataSetX calcDeliveryGroup( JobSession session, DataSetX noFoodConveyer, long errDefaultId) {

        MainEntityType dataEntityType =null;
        try {
            dataEntityType = EntityMetadataCache.getDataEntityType("zhny_delgrp2station");
        }
        catch ( Exception e){
            log.info(e.getMessage());
        }
        if(dataEntityType!=null) {
            String[] leftFiledNames = noFoodConveyer.getRowMeta().getFieldNames();
            OrmInput delgrp2stationOrmInput = new OrmInput("kd.mmc.pom.business.distr.DistrPlanCalc:zhny_delgrp2station", "zhny_delgrp2station", "zhny_inventoryorg,zhny_productionorg,zhny_workstationnum,zhny_deliverygroupnum", new QFilter[]{(new QFilter("status", "=", "C")).and("enable", "=", "1")});

            DataSetX delgrp2stationDataSetX = session.fromInput(delgrp2stationOrmInput);
            // Taking the max group number per inventory org, production org and workstation leaves
            // one row per key, so the left join cannot duplicate demand rows.
            delgrp2stationDataSetX = delgrp2stationDataSetX.groupBy(new String[]{"zhny_inventoryorg", "zhny_productionorg", "zhny_workstationnum"}).max("zhny_deliverygroupnum", "zhny_deliverygroup");

            JoinDataSetX leftjoin = noFoodConveyer.leftJoin(delgrp2stationDataSetX);
            // Demand supplyorgunit matches the inventory org, productionorgunit the production
            // org, and workstation the workstation number.
            leftjoin = leftjoin.on("supplyorgunit", "zhny_inventoryorg").on("productionorgunit", "zhny_productionorg").on("workstation", "zhny_workstationnum");
            noFoodConveyer = leftjoin.select(leftFiledNames, new String[]{"zhny_deliverygroup"});
            // Rows with no positive group fall back to the default type; distrtype is removed and
            // re-added, which moves it to the end, so the select restores the matched group's
            // column order.
            DataSetX finishHasDeliveryGroup = noFoodConveyer.filter("zhny_deliverygroup >0");
            DataSetX finishErrDeliveryGroup = noFoodConveyer.filter("zhny_deliverygroup is null or  zhny_deliverygroup=0");
            finishErrDeliveryGroup = finishErrDeliveryGroup.removeFields(new String[]{"distrtype"});
            finishErrDeliveryGroup = finishErrDeliveryGroup.addFields(new Field[]{new Field("distrtype", DataType.LongType)}, new Object[]{errDefaultId});
            finishErrDeliveryGroup = finishErrDeliveryGroup.select(finishHasDeliveryGroup.getRowMeta().getFieldNames());


            return finishHasDeliveryGroup.union(finishErrDeliveryGroup);
        }
        else{
            return noFoodConveyer.addFields(new Field[]{new Field("zhny_deliverygroup", DataType.LongType)}, new Object[]{0L});
        }

    }

    /**
     * Same pattern as calcDeliveryGroup, but it fills foodconveyer from the station-to-conveyor
     * table keyed by production org, work centre and workstation, and falls back to the default
     * type when nothing matches.
     */
    private DataSetX calcFoodConveyer( JobSession session, DataSetX needFoodconveyer, long errDefaultId) {

        String[] leftFiledNames =needFoodconveyer.getRowMeta().getFieldNames();

        OrmInput foodconveyerOrmInput=new OrmInput("kd.mmc.pom.business.distr.DistrPlanCalc:mpdm_corstafoodconveyer",
                "mpdm_corstafoodconveyer","createorg,workcenter,workstation,foodconveyer",new QFilter[]{(new QFilter("status", "=", "C")).and("enable", "=", "1")});
        DataSetX foodconveyerDataSetX = session.fromInput(foodconveyerOrmInput);
        // Max conveyor per key leaves one row per org, work centre and workstation, so the left
        // join keeps one output row per demand row.
        foodconveyerDataSetX= foodconveyerDataSetX.groupBy(new String[]{"createorg","workcenter","workstation"}).max("foodconveyer");

        JoinDataSetX leftjoin=needFoodconveyer.leftJoin(foodconveyerDataSetX);
        leftjoin=leftjoin.on("productionorgunit", "createorg").on("workcenter", "workcenter").on("workstation", "workstation");
        needFoodconveyer=leftjoin.select(leftFiledNames, new String[]{"foodconveyer"});
        DataSetX  finishHasFoodconveyer=needFoodconveyer.filter("foodconveyer >0");
        DataSetX   finishErrFoodconveyer=needFoodconveyer.filter("foodconveyer is null or  foodconveyer=0");
        finishErrFoodconveyer=  finishErrFoodconveyer.removeFields(new String[]{"distrtype"});
        finishErrFoodconveyer=  finishErrFoodconveyer.addFields(new Field[]{new Field("distrtype", DataType.LongType)}, new Object[]{errDefaultId});
        finishErrFoodconveyer=finishErrFoodconveyer.select(finishHasFoodconveyer.getRowMeta().getFieldNames());

        return finishHasFoodconveyer.union(finishErrFoodconveyer);

    }

    /**
     * Looks up the material distribution type in three tiers, most specific first: for supply org
     * S, production org P, work centre W, workstation K and material M it tries (S,P,W,K,M), then
     * (S,P,W,no workstation,M), then (S,P,no centre,no workstation,M), and otherwise uses
     * defaultId.
     */
    private static DataSetX calcMaterialDistr(JobSession session, DataSetX reqDataSetX,long defaultId) {
            String[] filedNames=reqDataSetX.getRowMeta().getFieldNames();
            OrmInput materialdistrOrmInput=new OrmInput("kd.mmc.pom.business.distr.DistrPlanCalc:mpdm_materialdistr",
                    "mpdm_materialdistr","createorg,mftorg,workcentre,workstation,material,distrtype",new QFilter[]{(new QFilter("status", "=", "C")).and("enable", "=", "1")});
            DataSetX materialdistrDataSetX = session.fromInput(materialdistrOrmInput);
        // 帅选 优先度最高的车间+工位
            DataSetX materialDistrDataSetXCondition3=materialdistrDataSetX.filter("workcentre > 0 and workstation > 0");
            // Max distrtype per key keeps one type for each configuration, so a demand row matches
            // at most one row per tier.
            materialDistrDataSetXCondition3= materialDistrDataSetXCondition3.groupBy(new String[]{"createorg","mftorg","workcentre","workstation","material"}).max("distrtype");
        //关联数据集
    JoinDataSetX leftjoin=reqDataSetX.leftJoin(materialDistrDataSetXCondition3);
        leftjoin=leftjoin.on("supplyorgunit", "createorg").on("workcenter", "workcentre").on("workstation", "workstation").on("productionorgunit", "mftorg").on("material", "material");
        // The input row meta has no distrtype yet, so each tier's select adds that tier's
        // distrtype afresh.
        reqDataSetX=leftjoin.select(filedNames, new String[]{"distrtype"});

        //找到车间+工位匹配的数据
        DataSetX  finishDataSetX3 =reqDataSetX.filter("distrtype>0");

        // Only unmatched rows go on to the next, less specific tier.
        reqDataSetX=reqDataSetX.filter("distrtype is null or distrtype=0");



        //帅选 优先度最高的车间,工位为空
        DataSetX materialDistrDataSetXCondition2=materialdistrDataSetX.filter("workcentre > 0 and workstation = 0");
        materialDistrDataSetXCondition2= materialDistrDataSetXCondition2.groupBy(new String[]{"createorg","mftorg","workcentre","workstation","material"}).max("distrtype");
        leftjoin=reqDataSetX.leftJoin(materialDistrDataSetXCondition2);
        // The workstation key is omitted here because this tier holds only records with
        // workstation 0.
        leftjoin=leftjoin.on("supplyorgunit", "createorg").on("workcenter", "workcentre").on("productionorgunit", "mftorg").on("material", "material");
        reqDataSetX=leftjoin.select(filedNames, new String[]{"distrtype"});
        //找到无工位封装合适数据
        DataSetX  finishDataSetX2=reqDataSetX.filter("distrtype>0");

        reqDataSetX=reqDataSetX.filter("distrtype is null or distrtype=0");

        //帅选 优先度最高的车间为空
        DataSetX materialDistrDataSetXCondition1=materialdistrDataSetX.filter("workcentre = 0 and workstation = 0");
        materialDistrDataSetXCondition1= materialDistrDataSetXCondition1.groupBy(new String[]{"createorg","mftorg","workcentre","workstation","material"}).max("distrtype");

        leftjoin=reqDataSetX.leftJoin(materialDistrDataSetXCondition1);
        // Broadest tier: only organisations and material are keys.
        leftjoin=leftjoin.on("supplyorgunit", "createorg").on("productionorgunit", "mftorg").on("material", "material");
        reqDataSetX=leftjoin.select(filedNames, new String[]{"distrtype"});
        //封装合适数据
        DataSetX   finishDataSetX1=reqDataSetX.filter("distrtype>0");


        reqDataSetX=reqDataSetX.filter("distrtype is null or distrtype=0");

        // The null distrtype left by the last join is replaced by the default for rows no tier
        // matched.
        reqDataSetX=reqDataSetX.removeFields(new String[]{"distrtype"});
        reqDataSetX=reqDataSetX.addFields(new Field[]{new Field("distrtype", DataType.LongType)}, new Object[]{defaultId});

        reqDataSetX=reqDataSetX.union(finishDataSetX1);
        reqDataSetX=reqDataSetX.union(finishDataSetX2);
        reqDataSetX=reqDataSetX.union(finishDataSetX3);



        return reqDataSetX;
    }

    private static DataSetX calcDiistrTypeByCondition(DataSetX reqDataSetX,DataSetX materialDistrDataSetXCondition) {

        return reqDataSetX;
    }


    /**
     * Reloads the run log and writes calcCount into the first log entry whose entrystepseq equals
     * this step's index as text; with no such entry nothing is saved.
     */
    private void logCount(int stepIdx,String logEntityNumber){
        this.runlog=BusinessDataServiceHelper.loadSingle(this.env.getCtxId(), logEntityNumber);
        DynamicObjectCollection entryentity = this.runlog.getDynamicObjectCollection("entryentity");
        List<DynamicObject> list = entryentity.stream()
                .filter(r -> String.valueOf(stepIdx).equals(r.getString("entrystepseq")))
                .collect(Collectors.toList());
        if ( list.size()>0 ) {
            list.get(0).set("entryprocessdata", this.calcCount);
            SaveServiceHelper.update(this.runlog);
        }
    }



    /**
     * The false argument is passed to getField, and a null result is read as the field being
     * absent.
     */
    public  boolean existField(final RowMeta meta, String nameOrAlias) {
        final Field field = meta.getField(nameOrAlias, false);
        return field != null;
    }


    /**
     * 向结果数据集中添加新的字段内容
     *  "org","creator","modifier","createtime","modifytime","logid","billstatus"
     * @param dataSet
     * @param logId
     * @return
     */
    public DataSet addToDBField(DataSet dataSet, Object logId){
        // Earlier copies of the audit columns are removed so that addFields below does not meet a
        // column of the same name; org is not removed first.
        if(existField(dataSet.getRowMeta(),"creator")){
            dataSet=dataSet.removeFields("creator");
        }
        if(existField(dataSet.getRowMeta(),"modifier")){
            dataSet=dataSet.removeFields("modifier");
        }

        if(existField(dataSet.getRowMeta(),"createtime")){
            dataSet=dataSet.removeFields("createtime");
        }
        if(existField(dataSet.getRowMeta(),"modifytime")){
            dataSet=dataSet.removeFields("modifytime");
        }
        if(existField(dataSet.getRowMeta(),"logid")){
            dataSet=dataSet.removeFields("logid");
        }
        if(existField(dataSet.getRowMeta(),"billstatus")){
            dataSet=dataSet.removeFields("billstatus");
        }
        //取当前人
        Long userId = RequestContext.get().getCurrUserId();
        //启动组织
        long createorg=this.runlog.getLong("createorg.id");

        // Values are expressions: ids become numeric literals, now() is evaluated per row and 'C'
        // is a quoted string, so createorg 100, user 5 and log 9 give org 100, creator and
        // modifier 5, logid 9 and billstatus C.
        return dataSet.addFields(new String[]{String.valueOf(createorg),String.valueOf(userId),String.valueOf(userId),"now()","now()",String.valueOf(logId),"'C'"},
                new String[]{"org","creator","modifier","createtime","modifytime","logid","billstatus"});

    }

    /**
     * 生成配送计划建议
     *
     * @param requirementData
     */
    protected void buildDistplanSuggest(DataSet requirementData) {
        DynamicObject demandmodel = this.plan.getDynamicObject("demandmodel");
        demandmodel = demandmodel == null ? null : BusinessDataServiceHelper.loadSingle(demandmodel.getPkValue(), "mrp_resourceregister_cf");
        if (demandmodel != null) {
            DynamicObject outputmapping = demandmodel.getDynamicObject("outputmapping");
            if (outputmapping != null) {
                List<String> reqDataFields = new ArrayList(Arrays.asList(requirementData.getRowMeta().getFieldNames()));
                outputmapping = BusinessDataServiceHelper.loadSingle(outputmapping.getPkValue(), "mrp_billfieldtransfer");
                DynamicObjectCollection entryentity = outputmapping.getDynamicObjectCollection("entryentity");
                List<String[]> sourceRelDest = entryentity.stream()
                        .map(entry -> {
                            // Direct mappings use the source field with its prefix stripped, while
                            // the destination field keeps its full name.
                            String sourcefieldflag = entry.getString("sourcefieldflag").replace("entryentity.", "");
                            String destfieldflag = entry.getString("destfieldflag");
                            String converttype = entry.getString("converttype");
                            String calculateexc = entry.getString("calculateexc_tag");
                            // For formula and enum mappings the source becomes the expression text
                            // from the calculateexc_tag JSON, or an empty string when the JSON or
                            // its expression is missing.
                            if (!"0".equals(converttype)) {
                                // 公式、枚举取公式配置中的表达式
                                JSONObject jo = StringUtils.isEmpty(calculateexc) ? null : JSON.parseObject(calculateexc);
                                sourcefieldflag = jo == null || jo.getString("expression") == null ? "" : jo.getString("expression").replace("entryentity.", "");
                            }

                            String[] result = new String[]{sourcefieldflag, destfieldflag, converttype};
                            return result;
                        })
                        .collect(Collectors.toList());
                List<String[]> defaultSelectFields = this.getDefaultSelectFields();
                // The default columns come first, and a mapping with the same destination replaces
                // them in place.
                List<String[]> mergeFields = this.mergeSelectFields(sourceRelDest, defaultSelectFields);
                // A direct or default column is kept only if the data has its source field; a
                // formula is kept if its expression is non-empty. For example, qty to planqty with
                // type "0" is dropped when the data has no qty column.
                List<String> selectFields = mergeFields.stream()
                        .filter((f) -> {
                            // 直接取值的字段需在数据中存在，公式字段按表达式计算
                            return reqDataFields.contains(f[0]) || f.length > 2 && !"0".equals(f[2]) && !f[0].isEmpty();
                        })
                        .map((f) -> {
                            // Each kept mapping becomes "source as destination", so the selected
                            // data already carries the destination bill's field names.
                            return f[0] + " as " + f[1];
                        })
                        .collect(Collectors.toList());
                requirementData = requirementData.select(selectFields.toArray(new String[0]));
                String billNumber = outputmapping.getString("destbill.number");
                // The mapping's destination bill decides which entity saveByDynamicObject creates.
                this.calcCount = this.saveByDynamicObject(requirementData, billNumber);
            }
        }
    }
    /**
     * 合并默认字段与映射字段，目标字段相同时以映射字段为准
     */
    private List<String[]> mergeSelectFields(List<String[]> sourceRelDest, List<String[]> defaultSelectFields) {
        Map<String, Integer> indexMap = new HashMap(16);

        for(int i = 0; i < defaultSelectFields.size(); ++i) {
            indexMap.put(defaultSelectFields.get(i)[1], i);
        }

        List<String[]> result = new ArrayList(defaultSelectFields);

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
     * Pass-through columns that doExecute and addToDBField always add, so every saved bill gets
     * group, run log, audit, status and target bill type whether or not the mapping names them.
     */
    private List<String[]> getDefaultSelectFields() {
        List<String[]> defaultSelectFields = new ArrayList(16);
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
     * 按照动态实体保存结果，基础资料多选字段按多选处理
     *
     * @param billNumber
     * @return
     */
    private int saveByDynamicObject(DataSet dataSet, String billNumber) {
        int count = 0;
        Field[] fields = dataSet.getRowMeta().getFields();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billNumber);
        Set<Field> allField = new HashSet(Arrays.asList(fields));
        Set<String> insertField = allField.stream().map(Field::getName).collect(Collectors.toSet());

        try (TXHandle h = TX.required()) {
            try {
                List<DynamicObject> values = new LinkedList();

                for (Row row : dataSet) {
                    // The count rises per row read, and it is returned only when every batch saved
                    // without throwing.
                    ++count;
                    DynamicObject temp = BusinessDataServiceHelper.newDynamicObject(billNumber);
                    String newNum = ID.genStringId();
                    temp.set("billno", newNum);

                    for (String field : insertField) {
                        // 基础资料多选字段，按多选处理
                        IDataEntityProperty findProperty = dataEntityType.findProperty(field);
                        if (findProperty instanceof MulBasedataProp) {
                            setMulBasedataVal(field, row, temp);
                        } else if (findProperty != null) {
                            temp.set(field, row.get(field));
                        }
                    }

                    values.add(temp);
                    // Saving every 10000 objects keeps the pending list bounded; the remainder is
                    // saved after the loop.
                    if (values.size() >= 10000) {
                        this.executeBatch(values);
                        values.clear();
                    }
                }

                if (values.size() > 0) {
                    this.executeBatch(values);
                }
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }

        return count;
    }

    /**
     * Splits the row's value on commas and adds one collection entry per id, so "11,12" gives two
     * entries; an empty or null value adds none.
     */
    private void setMulBasedataVal(String field, Row row, DynamicObject obj) {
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

    private void executeBatch(List<DynamicObject> values) {
        SaveServiceHelper.save(values.toArray(new DynamicObject[0]));
    }

    /**
     * Expands demand through the related BOM resource when the demand model has one; otherwise it
     * returns the input unchanged.
     */
    private DataSet bomExpand(DataSet reqDataSet) {
        DynamicObject demandmodel = this.plan.getDynamicObject("demandmodel");
        demandmodel = demandmodel == null ? null : BusinessDataServiceHelper.loadSingle(demandmodel.getPkValue(), "mrp_resourceregister_cf");
        if (demandmodel != null) {
            DynamicObject relativeresource = demandmodel.getDynamicObject("relativeresource");
            if (relativeresource != null) {
                relativeresource = BusinessDataServiceHelper.loadSingle(relativeresource.getPkValue(), "mrp_resourceregister_cf");
                // The data configurations registered under the related resource supply the model
                // ids whose data is fetched as BOM rows.
                DynamicObjectCollection entryentityds = QueryServiceHelper.query("msplan_resource_dataconf", "id", new QFilter[]{new QFilter("cgnumber.id", "=", relativeresource.getPkValue())});
                List<Long> modelIds = entryentityds.stream().map((row) -> {
                    return row.getLong("id");
                }).collect(Collectors.toList());
                DataSet bomDataSet = this.fetchDataBySetId(modelIds);
                bomDataSet = DistrPlanCalc.formatEntryEntity(bomDataSet);
                DynamicObject relativetransfer = demandmodel.getDynamicObject("relativetransfer");
                relativetransfer = BusinessDataServiceHelper.loadSingle(relativetransfer.getPkValue(), "mrp_billfieldtransfer");
                DynamicObjectCollection entryentity = relativetransfer.getDynamicObjectCollection("entryentity");
                // Left join keyed by every pair in the demand model's relative transfer, with
                // prefixes stripped from both sides.
                JoinDataSet join = reqDataSet.leftJoin(bomDataSet);

                for (DynamicObject entry : entryentity) {
                    join = join.on(entry.getString("sourcefieldflag").replace("entryentity.", ""), entry.getString("destfieldflag").replace("entryentity.", ""));
                }

                String[] leftFieldNames = reqDataSet.getRowMeta().getFieldNames();
                String[] rightFieldNames = bomDataSet.getRowMeta().getFieldNames();
                List<String> leftFieldNamesList = new ArrayList(Arrays.asList(leftFieldNames));
                List<String> rightFieldNamesList = new ArrayList(Arrays.asList(rightFieldNames));
                // Demand columns that also exist on the BOM side are dropped, so the BOM side's
                // values are kept for those names.
                List<String> leftField = leftFieldNamesList.stream().filter((name) -> {
                    return !rightFieldNamesList.contains(name);
                }).collect(Collectors.toList());
                // The demand row's own material, unit and quantity are kept as prodmtno, produnit
                // and prodqty.
                leftField.add("material as prodmtno");
                leftField.add("baseunit as produnit");
                leftField.add("demandqty as prodqty");
                DataSet dataSet = join.select(leftField.toArray(new String[0]), rightFieldNames).finish();
                // Demand is scaled by the joined qty: a demandqty of 10 with a qty of 2 becomes
                // 20.
                reqDataSet = dataSet.updateField("demandqty", "demandqty*qty");
            }
        }

        return reqDataSet;
    }
    private static DataSetX setDefaultDistrType(DataSetX reqDataSetX) {
        long defaultId = getDefualtDistrTypeId();
        if (defaultId >= 0L) {
            reqDataSetX = reqDataSetX.map(new AddDefaultDistrTypeMapFunction(reqDataSetX.getRowMeta(), defaultId));
        }

        return reqDataSetX;
    }

    /**
     * Returns the id of an enabled, approved distribution type flagged isdefault, or 0 when none
     * is found.
     */
    private static long getDefualtDistrTypeId() {
        long defaultId = 0L;
        DynamicObject defaultDistrType = BusinessDataServiceHelper.loadSingle("mpdm_distrtype", "id", new QFilter[]{new QFilter("isdefault", "=", true), (new QFilter("status", "=", "C")).and("enable", "=", "1")});
        if (defaultDistrType != null) {
            defaultId = defaultDistrType.getLong("id");
        }

        return defaultId;
    }

    /**
     * Renames every field containing "entryentity." to the name without it, such as
     * "entryentity.material as material"; other fields are selected unchanged.
     */
    private static DataSet formatEntryEntity(DataSet dataSet) {
        String[] fieldNames = dataSet.getRowMeta().getFieldNames();

        for(int i = 0; i < fieldNames.length; ++i) {
            String field = fieldNames[i];
            if (field.contains("entryentity.")) {
                fieldNames[i] = field + " as " + field.replace("entryentity.", "");
            }
        }

        return dataSet.select(fieldNames);
    }

    private DataSetX checkCalcField(DataSetX dataSetX) {

        RowMeta rowMeta=dataSetX.getRowMeta();

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("mrp_mftstock_demandbill");



        return dataSetX;
    }
    /**
     * Unions the data sets of all given models into one, skipping models that return null; the
     * result is null for an empty list or when every model returns null.
     */
    private DataSet fetchDataBySetId(List<Long> modelIds) {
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
                Set<String> allFieldName = new HashSet(16);
                Set<String> leftName = new HashSet(16);
                Set<String> rightName = new HashSet(16);

                for (Field leftField : leftFields) {
                    allFieldName.add(leftField.getName());
                    leftName.add(leftField.getName());
                }

                for (Field rightField : rightFields) {
                    allFieldName.add(rightField.getName());
                    rightName.add(rightField.getName());
                }

                // 两侧缺少的字段补空值后合并
                for (String fieldName : allFieldName) {
                    if (!leftName.contains(fieldName)) {
                        dataSet = dataSet.addNullField(fieldName);
                    }

                    if (!rightName.contains(fieldName)) {
                        dsItem = dsItem.addNullField(fieldName);
                    }
                }

                // Both sides are selected from the same unchanged set, so they get identical
                // column lists in identical order before the union.
                dataSet = dataSet.select(allFieldName.toArray(new String[0]));
                dsItem = dsItem.select(allFieldName.toArray(new String[0]));
                dataSet = dataSet.union(dsItem);
            }
        }

        return dataSet;
    }
}
