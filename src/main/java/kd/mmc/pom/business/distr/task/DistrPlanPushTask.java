/*
 * Runs as a broadcast scheduled task that converts pom_distplansuggest bills into pom_distribplan
 * bills and saves them. The broadcast execute puts the shard index and total into params and calls
 * the map-based execute, which reads a cached dataset of comma-separated source ids, keeps the
 * rows of its own shard and pushes them in batches. Each batch goes through doPush,
 * getPushOrderResult, push and saveData; any conversion or save error is thrown as KDBizException
 * and stops the task after earlier batches have already gone through saveData. The defaultRule and
 * runlog fields are set at the start of execute and read by every batch.
 */
package kd.mmc.pom.business.distr.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.BroadcastTask;
import kd.bos.schedule.api.ShardingUtil;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pom.business.distr.botp.PushOrderResult;
import kd.mpscmm.msplan.mrp.business.helper.BOTPHelper;

public class DistrPlanPushTask extends AbstractTask implements BroadcastTask {
    protected static final Log log = LogFactory.getLog(DistrPlanPushTask.class);
    /**
     * Rule picked by getConvertRuleElement for this run; if it were null, getPushOrderResult would
     * pass an empty id, which push reports as a missing rule under key 0.
     */
    ConvertRuleElement defaultRule = null;
    /**
     * Log entity loaded from logid and logEntityNumber; doPush writes it into the logid field of
     * every target before saving.
     */
    private Object runlog;

    /**
     * index and total come from the broadcast overload; unboxing them throws NullPointerException
     * when this overload is called with params lacking either key.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        String cacheId = (String)params.get("cacheId");
        int index = (int)params.get("index");
        int total = (int)params.get("total");
        Object logid = params.get("logid");
        String logEntityNumber = (String)params.get("logEntityNumber");
        String sourceEntity = "pom_distplansuggest";
        String targetEntity = "pom_distribplan";
        // The cached dataset is read through a new DataSet that is closed in the finally block;
        // its row count is only logged.
        CachedDataSet cachedDataSet = Algo.getCacheDataSet(cacheId);
        DataSet dataSet = cachedDataSet.toDataSet(Algo.create("DistrPlanPushTask:dataSet"), false);
        runlog = BusinessDataServiceHelper.loadSingle(logid, logEntityNumber);
        log.info(" taskIndex:" + index + "  taskTotal:" + total+ " start...");
        // 拉取转换规则
        defaultRule = getConvertRuleElement(sourceEntity, targetEntity);
        int count = cachedDataSet.getRowCount();
        int doCount = 0;
        List<Long> sourceBillPks = new LinkedList<>();
        int i=0;
        try {
            for (Row row : dataSet) {
                // 按分片序号处理属于本分片的行
                if(i%total==index){
                    doCount++;
                    // One row can carry several source ids, e.g. "11,12" adds 11 and 12; a
                    // non-numeric piece throws NumberFormatException.
                    String idStr = row.getString("id");
                    String[] idArr = idStr.split(",");
                    List<String> sourceBillPksStr = Arrays
                            .asList(idArr);
                    List<Long> tempSourceBillPks = sourceBillPksStr.stream().map(Long::parseLong).collect(Collectors.toList());
                    sourceBillPks.addAll(tempSourceBillPks);
                    // The check runs after a whole row is added, so a batch can pass 10000: 9998
                    // ids plus a row of 5 pushes 10003 at once.
                    if(sourceBillPks.size()>10000){
                        doPush(sourceEntity, targetEntity, sourceBillPks);
                        sourceBillPks.clear();
                    }
                }
                i++;
            }
            // Ids left under the threshold form the last batch.
            if(sourceBillPks.size()>0){
                doPush(sourceEntity, targetEntity, sourceBillPks);
            }
        } finally {
            dataSet.close();
        }
        log.info(" taskIndex:" + index+ " taskTotal:" + total+ " total:" + count+ " curSize:" + doCount);
    }

    /**
     * getPushOrderResult throws on any conversion error, so saving only happens for a batch that
     * converted without errors; peek stamps runlog into each target's logid field first.
     */
    private void doPush(String sourceEntity, String targetEntity, List<Long> sourceBillPks) {
        PushOrderResult result = getPushOrderResult(sourceBillPks, sourceEntity, targetEntity);
        List<DynamicObject> targetOrders = result.getTargetOrders();
        targetOrders = targetOrders.stream().peek(o -> o.set("logid", runlog)).collect(Collectors.toList());
        saveData(targetOrders);
    }

    /**
     * A missing rule leaves the id empty, which push records under key 0. Any error map, whatever
     * its keys, is joined as id:message pairs with semicolons, logged and thrown, aborting the
     * task.
     */
    private PushOrderResult getPushOrderResult(List<Long> sourceBillPks, String sourceEntity, String targetEntity) {
        String defaultRuleId = "";
        if(defaultRule!=null){
            defaultRuleId = defaultRule.getId();
        }
        PushOrderResult result = push(sourceEntity, targetEntity, sourceBillPks, defaultRuleId);
        Map<Long,String> errorMap=result.getErrorMap();
        //添加上游订单错误信息
        if(errorMap != null){
            String error = errorMap.entrySet().stream().map(o -> o.getKey() + ":" + o.getValue()).collect(Collectors.joining(";"));
            log.error(error);
            throw new KDBizException(error);
        }
        return result;
    }

    /**
     * Prefers the first rule marked as default, otherwise the first rule returned: [A, B(default),
     * C(default)] gives B, and [A, B] with no default gives A.
     */
    private ConvertRuleElement getConvertRuleElement(String sourceEntity, String targetEntity) {
        List<ConvertRuleElement> rules = BOTPHelper.getRules(sourceEntity, targetEntity);
        if (rules == null || rules.size() == 0){
            String error = ResManager.loadKDString("计划建议投放下游单据时失败：不存在匹配的转换规则,或者原始转换规则被禁用。","DistrPlanPushTask_0","mmc-pom-business",new Object[0]);
            throw new KDBizException(error);
        }
        ConvertRuleElement defaultRule = rules.get(0);

        List<ConvertRuleElement> defaultRules = rules.stream().filter(ConvertRuleElement::isDefRule).collect(Collectors.toList());
        if (defaultRules.size() > 0){
            defaultRule = defaultRules.get(0);
        }
        return defaultRule;
    }

    /**
     * Saves the whole batch in one call; on failure the text is the localized prefix plus every
     * validation error message appended without separators, logged and thrown.
     */
    private void saveData(List<DynamicObject> targetOrders) {
        // 保存订单
        OperationResult saveOperate = SaveServiceHelper.saveOperate("pom_distribplan", targetOrders.toArray(new DynamicObject[0]),OperateOption.create());
        if (!saveOperate.isSuccess()) {
            StringBuilder errormsg = new StringBuilder();
            errormsg.append(ResManager.loadKDString("保存失败：", "CreateDistribPlan_7", "mmc-pom-business", new Object[0]));
            ValidateResultCollection validateResultCollection = saveOperate.getValidateResult();
            List<ValidateResult> validateErrors = validateResultCollection.getValidateErrors();
            for (ValidateResult validateResult : validateErrors) {
                List<OperateErrorInfo> allErrorInfo = validateResult.getAllErrorInfo();
                for (OperateErrorInfo operateErrorInfo : allErrorInfo) {
                    errormsg.append(operateErrorInfo.getMessage());
                }
            }
            log.error(errormsg.toString());
            throw new KDBizException(errormsg.toString());
        }
    }

    /**
     * Pushes the batch ids with the given rule and collects errors keyed by source bill id,
     * building texts with String.format around a %s placeholder. A blank rule id records one error
     * under key 0 and returns with no target objects.
     */
    private PushOrderResult push(String sourceEntity, String targetEntity, List<Long> sourceBillPks, String ruleId) {
        PushOrderResult pushOrderResult = new PushOrderResult();
        Map<Long,String> errorMap = new HashMap<>(sourceBillPks.size());
        try {
            if (StringUtils.isBlank(ruleId)){
                StringBuilder error = new StringBuilder();
                error.append(ResManager.loadKDString("计划建议投放下游单据时失败：不存在匹配的转换规则,或者原始转换规则被禁用。","DistrPlanPushTask_0","mmc-pom-business",new Object[0]));
                //更新异常信息
                failInfoUpdate(error.toString(), 0L, pushOrderResult, errorMap);
                return pushOrderResult;
            }
            List<ListSelectedRow> selectedRows = new ArrayList<>(sourceBillPks.size());
            for (Long pk : sourceBillPks){
                ListSelectedRow row = new ListSelectedRow();
                row.setPrimaryKeyValue(pk);
                selectedRows.add(row);
            }
            PushArgs args = new PushArgs();
            args.setSourceEntityNumber(sourceEntity);
            args.setTargetEntityNumber(targetEntity);
            args.setRuleId(ruleId);
            args.setSelectedRows(selectedRows);
            ConvertOperationResult result = ConvertServiceHelper.push(args);
            // Each report that is not fully successful adds one entry keyed by its bill id, with
            // the overall message, the row info and the report summary.
            if (result.getBillReports().size() > 0) {
                for(SourceBillReport billReport : result.getBillReports()){
                    if (!billReport.isFullSuccess()) {
                        StringBuilder error = new StringBuilder();
                        error.append(ResManager.loadKDString("计划建议投放时下推单据失败：", "CreateDistribPlan_3", "mmc-pom-business", new Object[0]));
                        error.append(result.getMessage()).append('。').append("\r\n");
                        error.append(billReport.getRowInfo());
                        error.append(':');
                        error.append(billReport.buildSummary()).append('。').append("\r\n");
                        Object billId = billReport.getBillId();
                        Long orderId = Long.valueOf(billId.toString());
                        errorMap.put(orderId, error.toString());
                        log.error(error.toString(), error);
                    }
                }
            } else if (result.getBillReports().size()==0){
                String message = result.getMessage();
                // 消息格式为 [id1,id2]&&错误信息
                String[] messages = message.split("&&");
                // Example: "[11,12]&&rule error" loses its brackets, splits into 11 and 12, and
                // maps both to the message formatted around "rule error"; any other shape falls to
                // the branch below.
                if(messages.length == 2){
                    messages[0] = messages[0].replace("[","");
                    messages[0] = messages[0].replace("]","");
                    String[] ids = messages[0].split(",");
                    String errormessage = messages[1];
                    if(ids != null && ids.length>0){
                        String error = ResManager.loadKDString("计划建议投放时下推单据失败：%s。", "DistrPlanPushTask_1", "mmc-pom-business", new Object[0]);
                        error = String.format(error, errormessage);
                        for (String id : ids) {
                            errorMap.put(Long.valueOf(id.trim()), error);
                        }
                        log.error(error, error);
                    }
                } else {
                    // Such a message cannot be tied to ids, so its first 450 characters go to
                    // every id in the batch.
                    if (message.length() > 450){
                        message = message.substring(0,450);
                    }
                    for (Long orderId : sourceBillPks) {
                        errorMap.put(orderId, message);
                    }
                    pushOrderResult.setErrorMap(errorMap);
                }
            }
            // Target objects are loaded with referenced data even when errors exist;
            // getPushOrderResult throws before they are used in that case.
            IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
                @Override
                public void fillReferenceData(Object[] dynamicObjects, IDataEntityType dType) {
                    BusinessDataServiceHelper.loadRefence(dynamicObjects, dType);
                }
            };
            MainEntityType mainType = MetadataServiceHelper.getDataEntityType(targetEntity);
            List<DynamicObject> targetDataObjects = result.loadTargetDataObjects(refDataProvider, mainType);
            pushOrderResult.setTargetOrders(targetDataObjects);
            if(errorMap.size()>0){
                pushOrderResult.setErrorMap(errorMap);
            }
        } catch (Exception e) {
            // An exception cannot be tied to a bill, so its message becomes a single entry under
            // key 0 and the target list is emptied.
            log.error(e);
            String error = ResManager.loadKDString("计划建议投放时下推单据失败：%s。", "DistrPlanPushTask_1","mmc-pom-business", new Object[0]);
            error = String.format(error,e.getMessage());
            failInfoUpdate(error, 0L, pushOrderResult, errorMap);
        }
        return pushOrderResult;
    }

    /**
     * 异常更新
     */
    private void failInfoUpdate(String error, Long orderId, PushOrderResult pushOrderResult, Map<Long,String> errorMap) {
        // Adds one entry under the given key; keys already in the map stay, and the result gets an
        // empty target list.
        errorMap.put(orderId, error);
        pushOrderResult.setErrorMap(errorMap);
        pushOrderResult.setTargetOrders(new ArrayList<>());
    }

    /**
     * total is raised to at least 1 so the modulo shard test in execute never divides by zero;
     * index is passed through unchanged.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params, ShardingUtil.BroadcastVO broadcastVO) throws KDException {
        int index = broadcastVO.getIndex();
        int total = broadcastVO.getTotal();
        total = Math.max(total, 1);
        params.put("total", total);
        params.put("index", index);
        this.execute(requestContext, params);
    }
}
