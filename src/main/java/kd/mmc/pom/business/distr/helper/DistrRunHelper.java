/*
 * Starts a distribution-plan calculation run for a planning-program number, either by opening the
 * "pom_distrplan_exec" form in a new tab or by starting the run directly through the msplan
 * runtime service. Both paths first resolve the number through loadRunSet and stop with a
 * localized message appended to errMsg when nothing matches. The direct path checks an optional
 * Algo cache id, creates a runtime context, stores the cache id or source filter in the
 * distributed "mrp_caculate_log" cache under that context id, marks the log record as running and
 * then starts the calculation. saveDataOperation separately runs a form operation and gathers its
 * error text.
 */
package kd.mmc.pom.business.distr.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 *配送计划单据触发运行
 */
public class DistrRunHelper {
    private static final Log log = LogFactory.getLog(DistrRunHelper.class);

    /**
     * Opens the execution form instead of calculating here; the form receives runNumber as
     * "autoTrigger". The mutex parameters are only passed when algoCacheId is non-empty, so
     * entityId, opKey and idFieldName are ignored otherwise. Returns false without showing
     * anything when runNumber matches no planning program.
     */
    public static boolean triggerDistrExecView(IFormView view, String runNumber, StringBuilder errMsg, String algoCacheId, String entityId, String opKey, String idFieldName) {
        Map<String, Object> runSet = loadRunSet(runNumber);
        if (runSet == null) {
            String msg = ResManager.loadKDString("找不到对应的运算方案，请确认设置。", "DistrRunHelper_0", "mmc-pom-business");
            errMsg.append(msg);
            return false;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("pom_distrplan_exec");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCustomParam("autoTrigger", runNumber);

        if (StringUtils.isNotEmpty(algoCacheId)) {
            formShowParameter.setCustomParam("mutexEntityId", entityId);
            formShowParameter.setCustomParam("mutexOpKey", opKey);
            formShowParameter.setCustomParam("mutexIdFieldName", idFieldName);
            formShowParameter.setCustomParam("algoCacheId", algoCacheId);
        }
        view.showForm(formShowParameter);
        return true;
    }

    /**
     * Without a cache id no mutex parameters reach the form.
     */
    public static boolean triggerDistrExecView(IFormView view, String runNumber, StringBuilder errMsg) {
        return triggerDistrExecView(view,runNumber,errMsg,null,null,null,null);
    }
    public static Long triggerDistrExec(String runNumber, StringBuilder errMsg) {
        return triggerDistrExec(runNumber,errMsg,null,null,null,null);
    }


    /**
     * qFilter and srcBillEntity are left out of the map, so on this path those cache entries are
     * never written.
     */
    public static Long triggerDistrExec(String runNumber, StringBuilder errMsg, String entityId, String opKey, String idFieldName,String algoCacheId) {
        Map<String,String> params = new HashMap<>(16);
        params.put("entityId", entityId);
        params.put("opKey", opKey);
        params.put("idFieldName", idFieldName);
        params.put("algoCacheId",algoCacheId);
        return  triggerDistrExec(runNumber,errMsg,params);
    }




    /**
     * Returns the event id from startCalc, or 0L when a requested cache is gone or the run number
     * is unknown, with the reason appended to errMsg. Both checks run before initRuntime, so a
     * failed check creates no runtime context and no log record.
     */
    public static Long triggerDistrExec(String runNumber, StringBuilder errMsg, Map<String, String> params) {
        //初始化运算日志
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(
                "mrp_caculate_log");
        String entityId = params.get("entityId");
        String opKey = params.get("opKey");
        String idFieldName = params.get("idFieldName");
        String algoCacheId = params.get("algoCacheId");
        String qFilterStr = params.get("qFilter");
        String srcBillEntity = params.get("srcBillEntity");

        // testAlgoCache returns null both for an empty id and for a failed lookup, so the check
        // below is guarded by isNotEmpty to tell "no cache requested" from "cache expired".
        CachedDataSet cachedDataSet = testAlgoCache(algoCacheId);
        if(StringUtils.isNotEmpty(algoCacheId) && cachedDataSet == null) {
            String msg = ResManager.loadKDString("选单数据不存在或者已过期，请重新选择数据。", "DistrRunHelper_1", "mmc-pom-business");
            errMsg.append(msg);
            return 0L;
        }
        Map<String, Object> runSet = loadRunSet(runNumber);
        if (runSet == null) {
            String msg = ResManager.loadKDString("找不到对应的运算方案，请确认设置。", "DistrRunHelper_0", "mmc-pom-business");
            errMsg.append(msg);
            return 0L;
        }
        // ctxId is used as the primary key of the mrp_caculate_log record loaded below, as the key
        // of the cache entries, and as the context passed to startCalc.
        Long ctxId = (Long) DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IMRPCalcRuntimeService",
                "initRuntime", new Object[]{"mrp_caculate_log"});
        if(StringUtils.isNotEmpty(algoCacheId)) {
            cache.put(ctxId.toString(), "algoCacheId", algoCacheId);
        }
        // Both values must be non-blank; if only one is supplied neither is stored.
        if(StringUtils.isNotBlank(srcBillEntity) && StringUtils.isNotBlank(qFilterStr)) {
            cache.put(ctxId.toString(), "srcBillEntity", srcBillEntity);
            cache.put(ctxId.toString(), "qFilterStr", qFilterStr);
        }

        //初始化一下运算中日志
        String title = ResManager.loadKDString("配送计划", "DistrRunHelper_2", "mmc-pom-business");
        // Status "C" marks the run as in progress; the same localized title is written as both
        // plantype and operatmode.
        DynamicObject caculateLog = BusinessDataServiceHelper.loadSingle(ctxId, "mrp_caculate_log");
        caculateLog.set("createorg", runSet.get("scheduling_org"));
        caculateLog.set("useorg", runSet.get("scheduling_org"));
        caculateLog.set("status", "C");// 运算中
        caculateLog.set("enable", "1");
        Object schemeId = runSet.get("scheduling_scheme");//计划方案
        // scheduling_org is the planning program's createorg, so the log's createorg and useorg
        // and the org passed to startCalc all come from the program, not from the current user.
        Object orgId = runSet.get("scheduling_org");//调度组织

        DynamicObject schedulingScheme = BusinessDataServiceHelper.loadSingleFromCache(schemeId, "pom_planprogram");
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        caculateLog.set("plantype", title);
        caculateLog.set("plangram", schedulingScheme.getLong("id"));
        caculateLog.set("programname", schedulingScheme.getString("name"));
        caculateLog.set("programnumber", schedulingScheme.getString("number"));
        caculateLog.set("plangramentity", "pom_planprogram");
        caculateLog.set("plandate", new Date());
        caculateLog.set("creator",RequestContext.get().getCurrUserId());
        caculateLog.set("startdate", new Date());
        caculateLog.set("operatmode", title);
        caculateLog.set("operatmodekey", "pom_distrplan_exec");
        caculateLog.set("runtype", "DISTR");
        // Saved before startCalc, so the log already holds the running status and scheme fields
        // when the calculation begins.
        SaveServiceHelper.update(caculateLog);
        //开启计算过程
        Long evntid = (Long) DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IMRPCalcRuntimeService",
                "startCalc", new Object[]{ctxId, null, org.getLong("id"), org.getString("name"),
                        "pom_distrplan_exec", title, "mrp_caculate_log"});

        return evntid;
    }

    /**
     * Returns null when the id is empty or when Algo.getCacheDataSet throws; the exception is only
     * logged, never propagated.
     */
    private static CachedDataSet testAlgoCache(String algoCacheId) {
        CachedDataSet cachedDataSet = null;
        if(StringUtils.isNotEmpty(algoCacheId)){
            try{
                cachedDataSet = Algo.getCacheDataSet(algoCacheId);
            }catch (Exception e) {
                log.error(e.getMessage());
            }
        }
        return cachedDataSet;
    }

    /**
     * Looks up pom_planprogram by number and returns null when none matches. Example: a program
     * with id 1001 and createorg 100 yields {scheduling_scheme=1001, scheduling_org=100}, both as
     * Long.
     */
    public static Map<String, Object> loadRunSet(String runNumber) {
        Map<String, Object> result=null;
        DynamicObject plan = QueryServiceHelper.queryOne("pom_planprogram", "id,createorg", new QFilter[]{new QFilter("number", "=", runNumber)});
        if (plan != null) {
            result = new HashMap<>(16);
            result.put("scheduling_scheme", plan.getLong("id"));
            result.put("scheduling_org", plan.getLong("createorg"));
        }
        return result;
    }

    /**
     * 执行操作
     */
    public static boolean saveDataOperation(DynamicObject[] dynamicObjects, String entityNumber, String opKey, StringBuilder errMsg) {
        // Runs the operation with default options. On failure the message is built as the
        // localized prefix, then either the operation message or the interaction context's simple
        // message, then every validation error message, all concatenated without separators.
        OperationResult operateResult = OperationServiceHelper.executeOperate(opKey, entityNumber, dynamicObjects, OperateOption.create());
        //保存操作结果
        if (!operateResult.isSuccess()) {
            StringBuilder errormsg = new StringBuilder();
            errormsg.append(ResManager.loadKDString("操作失败：", "DistrPlanReceive_7", "mmc-pom-business"));
            //剥离异常信息
            ValidateResultCollection validateResultCollection = operateResult.getValidateResult();
            List<ValidateResult> validateErrors = validateResultCollection.getValidateErrors();
            // 直接弹窗的异常
            String message = operateResult.getMessage();
            if (StringUtils.isNotEmpty(message)) {
                errormsg.append(message);
            } else if (operateResult.getInteractionContext() != null) {
                message = operateResult.getInteractionContext().getSimpleMessage();
                errormsg.append(message);
            }
            // 插件里addNotifyErrorInfo添加的异常
            for (ValidateResult validateResult : validateErrors) {
                List<OperateErrorInfo> allErrorInfo = validateResult.getAllErrorInfo();
                for (OperateErrorInfo operateErrorInfo : allErrorInfo) {
                    errormsg.append(operateErrorInfo.getMessage());
                }
            }
            // errMsg may be null; then only the returned boolean reports the failure.
            if (errMsg != null) {
                errMsg.append(errormsg);
            }
        }
        return operateResult.isSuccess();
    }
}
