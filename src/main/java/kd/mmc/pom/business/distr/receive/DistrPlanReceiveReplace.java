/*
 * Converts one or more source bills into target bills through the conversion rule stored in the
 * pom_distribplan bill parameter, then submits and audits them, returning an empty string on
 * success or an error text otherwise. doReceive drives the flow: push builds the conversion
 * request and gathers per-bill errors into a PushOrderResult, failInfoUpdate fills that result
 * when the push throws, and saveDataOperation runs each follow-up operation and turns a failure
 * into a message. When audit fails, the same objects are unsubmitted and then deleted before the
 * audit error is returned.
 */
package kd.mmc.pom.business.distr.receive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleCache;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.mmc.pom.business.distr.botp.PushOrderResult;

public class DistrPlanReceiveReplace {

    protected static final Log log = LogFactory.getLog(DistrPlanReceiveReplace.class);

    /**
     * 收料替代
     * 按转换规则下推生成目标单据，并提交、审核
     */
    public String doReceive(String resultidStr, Long distrplanid, Boolean isvmi, String batchno,
        Long supplierid, Long outinvstatus, String deliverybillno, BigDecimal qty,
        Boolean isreplace, String materialreplace, String deliveryno) {

        // Each id becomes a map under the key resultid, which push and failInfoUpdate read back. A
        // non-numeric piece, as in "5,,7", throws NumberFormatException here before any push,
        // while a trailing comma is harmless because split drops trailing empty strings.
        List<Map<String, Object>> orders = new ArrayList<>(16);
        String[] resultIdArr = resultidStr.split(",");
        for (String resultId : resultIdArr){
            Map<String, Object> order = new HashMap<>(16);
            order.put("resultid",Long.parseLong(resultId));
            orders.add(order);
        }
        //通过规则进行下推操作
        String ruleId = "";
        // Only a DynamicObject value supplies a rule id; any other value, including null, leaves
        // ruleId empty for the cache lookup.
        Object ruleIdObj = SystemParamServiceHelper.getBillParameter("pom_distribplan", "mftfeedorder_botp");
        if (ruleIdObj instanceof DynamicObject){
            ruleId = String.valueOf(((DynamicObject)ruleIdObj).getPkValue());
        }
        ConvertRuleElement rule = ConvertRuleCache.loadRule(ruleId);
        if(rule==null){
            return ResManager.loadKDString("下推失败：不存在匹配的转换规则,或者原始转换规则被禁用。","DistrPlanReceiveReplace_0","mmc-pom-business",new Object[0]);
        }
        // The error map is set only when an error was recorded, so any non-null map aborts the
        // call before submit; entries are joined as id:message pairs separated by semicolons, for
        // example 101:x;102:y.
        PushOrderResult pushOrderResult = push(orders,rule);
        Map<Long,String> errorMap=pushOrderResult.getErrorMap();
        //添加上游订单错误信息
        if(errorMap != null){
            String error = errorMap.entrySet().stream().map(o -> o.getKey() + ":" + o.getValue()).collect(Collectors.joining(";"));
            log.error(error);
            return error;
        }
        List<DynamicObject> targetOrders = pushOrderResult.getTargetOrders();

        String opResult = saveDataOperation(targetOrders, rule.getTargetEntityNumber(), "submit");
        // saveDataOperation returns null on success, and isNotEmpty is false for null, so only a
        // real error message stops the flow here.
        if(StringUtils.isNotEmpty(opResult)){
            return opResult;
        }

        opResult = saveDataOperation(targetOrders, rule.getTargetEntityNumber(), "audit");
        if(StringUtils.isNotEmpty(opResult)){
            //审核失败时撤销提交并删除单据
            saveDataOperation(targetOrders, rule.getTargetEntityNumber(), "unsubmit");
            saveDataOperation(targetOrders, rule.getTargetEntityNumber(), "delete");
            return opResult;
        }
        return "";
    }

    /**
     * Runs the named operation on all target objects in one call and returns null on success. On
     * failure the text is the localized prefix, then the operation message or, when that is empty,
     * the interaction context's simple message, then every validation error message appended in
     * order without separators; it is logged and returned.
     */
    private String saveDataOperation(List<DynamicObject> targetOrders, String entityNumber, String opKey) {
        //执行操作
        OperationResult saveOperate = OperationServiceHelper.executeOperate(opKey, entityNumber,
                targetOrders.toArray(new DynamicObject[0]), OperateOption.create());
        if (!saveOperate.isSuccess()){
            StringBuilder errormsg = new StringBuilder();
            errormsg.append(ResManager.loadKDString("操作失败：","DistrPlanReceive_7","mmc-pom-business",new Object[0]));
            ValidateResultCollection validateResultCollection = saveOperate.getValidateResult();
            List<ValidateResult> validateErrors = validateResultCollection.getValidateErrors();
            String message = saveOperate.getMessage();
            if(StringUtils.isNotEmpty(message)){
                errormsg.append(message);
            }else if (saveOperate.getInteractionContext() != null) {
                message = saveOperate.getInteractionContext().getSimpleMessage();
                errormsg.append(message);
            }
            for (ValidateResult validateResult : validateErrors){
                List<OperateErrorInfo> allErrorInfo = validateResult.getAllErrorInfo();
                for (OperateErrorInfo operateErrorInfo : allErrorInfo){
                    errormsg.append(operateErrorInfo.getMessage());
                }
            }
            log.error(errormsg.toString());
            return errormsg.toString();
        }
        return null;
    }

    /**
     * 下推
     */
    private PushOrderResult push(List<Map<String, Object>> orders, ConvertRuleElement rule){
        // One selected row per resultid is pushed with the rule's source entity, target entity and
        // id. A null error map on the returned result means no error was recorded for any bill.
        PushOrderResult pushOrderResult = new PushOrderResult();
        Map<Long,String> errorMap = new HashMap<>(orders.size());
        try {
            List<ListSelectedRow> selectedRows = new ArrayList<>(orders.size());
            for(Map<String, Object> order : orders){
                ListSelectedRow row = new ListSelectedRow();
                row.setPrimaryKeyValue(order.get("resultid"));
                selectedRows.add(row);
            }
            PushArgs args = new PushArgs();
            args.setSourceEntityNumber(rule.getSourceEntityNumber());
            args.setTargetEntityNumber(rule.getTargetEntityNumber());
            args.setRuleId(rule.getId());
            args.setSelectedRows(selectedRows);
            ConvertOperationResult result = ConvertServiceHelper.push(args);
            // Each report that is not fully successful adds one entry keyed by its bill id,
            // combining the prefix, the overall message, the row info and the report summary.
            if (result.getBillReports().size() > 0) {
                for (SourceBillReport billReport : result.getBillReports()) {
                    if (!billReport.isFullSuccess()) {
                        StringBuilder error = new StringBuilder();
                        String kdString = ResManager.loadKDString("操作失败：", "DistrPlanReceiveReplace_1", "mmc-pom-business", new Object[0]);
                        error.append(kdString);
                        error.append(result.getMessage()).append("\r\n");
                        error.append(billReport.getRowInfo());
                        error.append(':');
                        error.append(billReport.buildSummary()).append("\r\n");
                        Object billId = billReport.getBillId();
                        Long orderId = Long.valueOf(billId.toString());
                        errorMap.put(orderId, error.toString());
                    }
                }
            } else if (result.getBillReports().size() == 0) {
                String message = result.getMessage();
                // 消息格式为 [id1,id2]&&错误信息
                String[] messages = message.split("&&");
                // Example: "[101, 102]&&no rule" yields ids "101" and " 102", trimmed before
                // parsing, each mapped to the prefix, ':' and "no rule"; an id that fails to parse
                // throws into the catch block below.
                if (messages.length == 2) {
                    messages[0] = messages[0].replace("[", "");
                    messages[0] = messages[0].replace("]", "");
                    String[] ids = messages[0].split(",");
                    String errormessage = messages[1];
                    if (ids != null && ids.length > 0) {
                        StringBuilder error = new StringBuilder();
                        String kdString = ResManager.loadKDString("操作失败：", "DistrPlanReceiveReplace_1", "mmc-pom-business", new Object[0]);
                        error.append(kdString);
                        error.append(':');
                        error.append(errormessage);
                        for (String id : ids) {
                            errorMap.put(Long.valueOf(id.trim()), error.toString());
                        }
                        log.error(error.toString(), error);
                    }
                } else {
                    // A message without exactly one && cannot be tied to ids, so its first 450
                    // characters go to every requested order.
                    if (message.length() > 450) {
                        message = message.substring(0, 450);
                    }
                    for (Map planorder : orders) {
                        Long orderId = (Long) planorder.get("resultid");
                        errorMap.put(orderId, message);
                    }
                    pushOrderResult.setErrorMap(errorMap);
                }
            }
            // Target objects are loaded with referenced data even when errors were recorded;
            // doReceive returns before using them whenever the error map is set.
            IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
                @Override
                public void fillReferenceData(Object[] dynamicObjects, IDataEntityType dType) {
                    BusinessDataServiceHelper.loadRefence(dynamicObjects, dType);
                }
            };
            MainEntityType mainType = MetadataServiceHelper.getDataEntityType(rule.getTargetEntityNumber());
            List<DynamicObject> targetDataObjects = result.loadTargetDataObjects(refDataProvider, mainType);
            pushOrderResult.setTargetOrders(targetDataObjects);
            if(errorMap.size()>0){
                pushOrderResult.setErrorMap(errorMap);
            }
        } catch (Exception e) {
            // Any exception ends in failInfoUpdate, which gives every order the same message with
            // its own id put in and sets an empty target list.
            log.error(e);
            StringBuilder error = new StringBuilder();
            String kdString = ResManager.loadKDString("下推失败：单据ID【%s】异常信息为：", "DistrPlanReceiveReplace_2", "mmc-pom-business", new Object[0]);
            error.append(kdString);
            error.append(e.getMessage());
            failInfoUpdate(error.toString(), orders, pushOrderResult, errorMap);
        }
        return pushOrderResult;
    }

    /**
     * 下推异常更新
     */
    private void failInfoUpdate(String error, List<Map<String, Object>> orders, PushOrderResult pushOrderResult, Map<Long,String> errorMap) {
        // The %s is replaced only when splitting on it gives exactly two parts, one placeholder
        // with text after it: "ID【%s】 error: boom" for order 101 becomes "ID【101】 error: boom",
        // while another %s inside the exception text leaves the placeholder unreplaced. Each entry
        // is cut to 450 characters.
        for (Map planorder : orders) {
            String errorStr=error;
            // A null error skips every order, yet the map and the empty target list are still set
            // below.
            if (error==null) {
                continue;
            }
            if (error.split("%s").length==2) {
                errorStr = error.replace("%s", String.valueOf(planorder.get("resultid")));
            }
            Long orderId = (Long)planorder.get("resultid");
            if(errorStr.length()>450){
                errorStr=errorStr.substring(0,450);
            }
            errorMap.put(orderId, errorStr);
        }
        pushOrderResult.setErrorMap(errorMap);
        pushOrderResult.setTargetOrders(new ArrayList<>());
    }

}
