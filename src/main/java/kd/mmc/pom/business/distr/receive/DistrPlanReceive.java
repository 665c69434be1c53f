/*
 * Receives deliveries against distribution plans. receiveVerify loads the request rows into a
 * dataset, merges rows that share plan, supplier, batch and delivery keys, and handles each group
 * under a distributed lock on its plan. Groups flagged as replacements go to
 * DistrPlanReceiveReplace; the rest go to doReceive. doReceive spreads the quantity over the
 * plan's entries with calcEntryEntity, pushes those component-list entries to production orders
 * through push, fills fields and unit quantities on the orders, then submits and audits them. The
 * plan is saved only after both operations succeed, and every request resultid is mapped to a
 * success flag and a message.
 */
package kd.mmc.pom.business.distr.receive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.MainEntityType;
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
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pom.business.distr.botp.PushOrderResult;

public class DistrPlanReceive {

    protected static final Log log = LogFactory.getLog(DistrPlanReceive.class );


    /**
     * Returns a map keyed by each request resultid, whose value holds "success" and "msg". All
     * resultids merged into one group share that group's outcome. Failure messages from either
     * receive path are reported here; exceptions close the dataset and propagate.
     */
    public Map<String,Object> receiveVerify(List<Map<String,Object>> params){
        DistrPlanReceiveReplace receiveReplace = new DistrPlanReceiveReplace();
        Map<String,Object> result = new HashMap<>(16);
        //校验第二阶段不产生具体错误，错误信息返回至第三阶段，处理组件清单和物料替代逻辑
        DataSet dataSet = buildDataSet(params);
        // Rows with identical keys collapse into one: their qty values are summed and their
        // resultids joined. For example, two rows of qty 3 and 5 for the same plan, batch and
        // delivery are received once as 8.
        dataSet = dataSet.groupBy(new String[]{"distrplanid", "isvmi","batchno","supplierid",
                "outinvstatus","deliverybillno","isreplace","materialreplace","deliveryno"}).sum("qty").groupConcat("resultid").finish();
        for (Row row : dataSet) {
            Long distrplanid = row.getLong("distrplanid");
            Boolean isvmi = row.getBoolean("isvmi");
            String batchno = row.getString("batchno");
            Long supplierid = row.getLong("supplierid");
            BigDecimal qty = row.getBigDecimal("qty");
            String resultidStr = row.getString("resultid");
            Long outinvstatus = row.getLong("outinvstatus");
            String deliverybillno = row.getString("deliverybillno");
            Boolean isreplace = row.getBoolean("isreplace");
            String materialreplace = row.getString("materialreplace");
            String deliveryno = row.getString("deliveryno");

            // 加锁
            String lockKey = "DistrPlanReceive-receiveVerify:" + distrplanid;
            String lockMsg = ResManager.loadKDString("配送接收分布式锁。","DistrPlanReceive_6","mmc-pom-business");
            // The key holds only the plan id, so concurrent receipts of the same plan wait for
            // each other while different plans run in parallel. The finally block releases the
            // lock on every path.
            DLock lock = DLock.create(lockKey, lockMsg);
            lock.lock();
            try{
                // 处理组件替代和物料替代
                String msg = "";
                if(isreplace){
                    // The replace path also receives the concatenated resultid string of the
                    // group.
                    msg = receiveReplace.doReceive(resultidStr,distrplanid, isvmi,batchno, supplierid,outinvstatus,deliverybillno,qty,
                            isreplace,materialreplace,deliveryno);
                }else{
                    msg = doReceive(distrplanid, isvmi,batchno, supplierid,outinvstatus,deliverybillno,qty,deliveryno);
                }
                // The joined ids are split on commas, so every original request row gets its own
                // result entry.
                String[] resultIdArr = resultidStr.split(",");
                for(String resultId : resultIdArr){
                    Map<String,Object> resultDetail = new HashMap<>(16);
                    // A null or empty message counts as success; doReceive returns null both on
                    // success and when the quantity is zero or negative.
                    if(StringUtils.isNotEmpty(msg)){
                        resultDetail.put("success",false);
                        resultDetail.put("msg", msg);
                    }else{
                        resultDetail.put("success",true);
                        resultDetail.put("msg","");
                    }
                    result.put(resultId,resultDetail);
                }
            }catch(Exception e){
                dataSet.close();
                throw e;
            }finally{
                lock.unlock();
            }
        }
        return result;
    }

    /**
     * 第二阶段处理
     * @param distrplanid     计划流水id
     * @param isvmi           是否vmi计划
     * @param batchno         入库批次
     * @param supplierid      供应商
     * @param outinvstatus    库存状态
     * @param deliverybillno  送货单号
     * @param deliveryQty     送货单数量
     * @param deliveryno      送货编号
     * @return 错误信息，成功时为null
     */
    private String doReceive(Long distrplanid,Boolean isvmi,String batchno, Long supplierid,
                           Long outinvstatus,String deliverybillno,BigDecimal deliveryQty,String deliveryno) {
        // A missing or non-positive quantity does nothing and is reported as success by the
        // caller.
        if(deliveryQty==null || deliveryQty.compareTo(BigDecimal.ZERO)<=0){
            return null;
        }
        // Inventory status and supplier are loaded once and reused on every target order and
        // entry.
        DynamicObject bd_invstatus = BusinessDataServiceHelper.loadSingleFromCache(outinvstatus, "bd_invstatus");
        DynamicObject bd_supplier = BusinessDataServiceHelper.loadSingleFromCache(supplierid, "bd_supplier");
        //1.累加已配送流水累计转制令单数量
        DynamicObject pomDistribplan = BusinessDataServiceHelper.loadSingle(distrplanid, "pom_distribplan",
                "warehouse,stocklocat,reqqty,mtfdeliveryqty,unsendqty,entryentity.mftstockid,entryentity.mftstockentryid,entryentity.entrymtfdeliveryqty,entryentity.rqty,logid");
        DynamicObjectCollection entryentity = pomDistribplan.getDynamicObjectCollection("entryentity");
        // Each row is (component-list id, component-list entry id, quantity to issue), as filled
        // by calcEntryEntity and later used as the push selection.
        RowMeta rowMeta = new RowMeta(new Field[]{
                new Field("mftstockid", DataType.LongType),
                new Field("mftstockentryid", DataType.LongType),
                new Field("outstockqty", DataType.BigDecimalType),
        });
        DataSetBuilder builder = Algo.create("kd.mmc.pom.business.distr.receive.DistrPlanReceive:outstockqty").createDataSetBuilder(rowMeta);
        pomDistribplan.getBigDecimal("reqqty");

        BigDecimal mtfdeliveryqty = pomDistribplan.getBigDecimal("mtfdeliveryqty");
        DynamicObject warehouse = pomDistribplan.getDynamicObject("warehouse");
        DynamicObject stocklocat = pomDistribplan.getDynamicObject("stocklocat");
        // Warehouse and location are reloaded from cache by primary key before being copied onto
        // target entries. When the plan has none, the target entries keep whatever the conversion
        // gave them.
        if (warehouse != null) {
            warehouse = BusinessDataServiceHelper.loadSingleFromCache(warehouse.getPkValue(), "bd_warehouse");
        }
        if (stocklocat != null) {
            stocklocat = BusinessDataServiceHelper.loadSingleFromCache(stocklocat.getPkValue(), "bd_location");
        }
        // The accumulated quantity changes only in memory here; it reaches the database through
        // the update at the end.
        mtfdeliveryqty = deliveryQty.add(mtfdeliveryqty);
        pomDistribplan.set("mtfdeliveryqty", mtfdeliveryqty);
        //2.各工单数量累计
        calcEntryEntity(deliveryQty, entryentity, builder);
        DataSet outStockDataSet = builder.build();
        // Grouping sums repeated order and entry pairs, so each component-list entry is pushed
        // once with its total.
        outStockDataSet = outStockDataSet.groupBy(new String[]{"mftstockid","mftstockentryid"}).sum("outstockqty").finish();
        RowMeta outStockRowMeta = outStockDataSet.getRowMeta();
        List<Map<String, Object>> orders = new LinkedList<>();
        // Keyed by component-list entry id; below, each target entry looks up its quantity through
        // its srcbillentryid.
        Map<Long,BigDecimal> mftstockEntryIdRelQtyMap = new HashMap<>(16);
        for (Row row:outStockDataSet) {
            orders.add(outStockRowMeta.toMap(row));
            mftstockEntryIdRelQtyMap.put(row.getLong("mftstockentryid"),row.getBigDecimal("outstockqty"));
        }
        //3.组件清单下推创建投料单-保存-审核
        String ruleId = this.getConvertRuleId(isvmi);
        PushOrderResult pushOrderResult = push("pom_mftstock", "im_mdc_mftproorder", orders, ruleId);

        Map<Long, String> errorMap = pushOrderResult.getErrorMap();
        // A non-null error map aborts before anything is saved or submitted. The returned text
        // joins "id:error" pairs with ";", for example "101:msgA;102:msgB".
        if (errorMap != null) {
            String error = errorMap.entrySet().stream().map(o1 -> o1.getKey() + ":" + o1.getValue()).collect(Collectors.joining(";"));
            log.error(error);
            return error;
        }
        List<DynamicObject> targetOrders = pushOrderResult.getTargetOrders();
        for(DynamicObject mftProOrder : targetOrders){
            DynamicObjectCollection billentry = mftProOrder.getDynamicObjectCollection("billentry");
            // Each zhny field is set only when the target order type declares it, so the code
            // works whether or not those fields exist.
            DynamicProperty zhnyDeliverynoProperty = mftProOrder.getDynamicObjectType().getProperty("zhny_deliveryno");
            DynamicProperty zhnyDelbillnoProperty = mftProOrder.getDynamicObjectType().getProperty("zhny_delbillno");
            DynamicProperty zhnyMulcaculateProperty = mftProOrder.getDynamicObjectType().getProperty("zhny_mulcaculate");
            if(zhnyDeliverynoProperty!=null){
                mftProOrder.set("zhny_deliveryno",deliveryno);
            }
            if(zhnyDelbillnoProperty!=null){
                mftProOrder.set("zhny_delbillno",deliverybillno);
            }
            // 初始化多个交付计划回写的多选基础资料 并插入指挥中心来源ID
            if(zhnyMulcaculateProperty!=null){
                // A new row is appended to the multi-select field, pointing at the plan's logid.
                DynamicObjectCollection mulcaculates = mftProOrder.getDynamicObjectCollection("zhny_mulcaculate");
                DynamicObject mulcaculate =  mulcaculates.addNew();
                mulcaculate.set("fbasedataid", pomDistribplan.get("logid.id"));
            }
            //是VMI给供应商外协单VMI供应商赋值
            if(isvmi==true){
                mftProOrder.set("supplyowner",bd_supplier);
            }
            for(DynamicObject entry : billentry){
                Long  srcbillentryid = entry.getLong("srcbillentryid");
                DynamicObjectType entryDynamicObjectType = entry.getDynamicObjectType();
                if(entryDynamicObjectType.getProperty("zhny_supplier")!=null){
                    entry.set("zhny_supplier",bd_supplier);
                }
                // The quantity comes from the allocation map via the source entry id; writeQty
                // then derives base and second-unit quantities from it.
                BigDecimal entryQty = mftstockEntryIdRelQtyMap.get(srcbillentryid);
                writeQty(entry, entryQty);
                entry.set("lotnumber", batchno);
                entry.set("outinvstatus",bd_invstatus);
                if(warehouse!=null){
                    entry.set("warehouse", warehouse);
                }
                if(stocklocat!=null){
                    entry.set("location", stocklocat);
                }
                //是VMI给供应商外协单VMI供应商赋值
                if(isvmi==true){
                    entry.set("outowner",bd_supplier);
                }
            }
        }
        // Submit runs before audit. If submit fails, nothing else runs and the plan stays unsaved.
        String opResult = saveDataOperation(targetOrders,"submit");
        if( StringUtils.isNotEmpty( opResult ) ){
            return opResult;
        }
        opResult = saveDataOperation(targetOrders,"audit");
        // If audit fails, the orders are unsubmitted and then deleted, so the created orders are
        // removed, and the audit error is returned.
        if( StringUtils.isNotEmpty( opResult ) ){
            saveDataOperation(targetOrders,"unsubmit");
            saveDataOperation(targetOrders,"delete");
            return opResult;
        }
        // Saving the plan last keeps its accumulated quantities matched to orders that were both
        // submitted and audited.
        SaveServiceHelper.update(pomDistribplan);
        return null;
    }

    /**
     * 计算基本数量、计算第二数量
     * @param entry    投料单分录
     * @param entryQty 分录数量
     */
    private static void writeQty(DynamicObject entry, BigDecimal entryQty){
        // Both conversions start from the entry's material and unit. entryQty is converted once
        // into the base unit and once into the second unit, while qty itself is stored as given.
        DynamicObject unit = entry.getDynamicObject("unit");
        DynamicObject baseunit = entry.getDynamicObject("baseunit");
        DynamicObject unit2nd = entry.getDynamicObject("unit2nd");
        DynamicObject material = entry.getDynamicObject("material");
        //基本数量
        BigDecimal baseQty = BillUnitAndQtytHelper.getDesQtyConv(material, unit, entryQty, baseunit);
        //第二数量
        BigDecimal qtyunit2nd = BillUnitAndQtytHelper.getDesQtyConv(material, unit, entryQty, unit2nd);

        entry.set("qty", entryQty);
        entry.set("baseqty", baseQty);
        entry.set("qtyunit2nd", qtyunit2nd);
    }

    /**
     * 配送流水累计转制令单数量
     * @param qty         待分配数量
     * @param entryentity 配送计划分录
     * @param builder     出库数量数据集构建器
     */
    private static void calcEntryEntity(BigDecimal qty, DynamicObjectCollection entryentity, DataSetBuilder builder) {
        // Fills entries in order up to each entry's remaining requirement (rqty minus
        // entrymtfdeliveryqty). The last entry takes the whole remainder, even beyond its
        // requirement. Example: qty 10, first entry rqty 6 with 2 delivered, so 4 is issued and 6
        // carries on. A full middle entry is skipped. The last entry then gets all 6.
        Iterator<DynamicObject> iterator = entryentity.iterator();
        BigDecimal outstockqty;
        while (iterator.hasNext()) {
            DynamicObject row = iterator.next();
            // Read before the row is processed, because it decides whether this row absorbs the
            // remainder unconditionally.
            boolean isLast = ! iterator.hasNext();
            //工单行
            BigDecimal rqty = row.getBigDecimal("rqty");
            long mftstockid = row.getLong("mftstockid");
            long mftstockentryid = row.getLong("mftstockentryid");
            //配送累计工单行
            BigDecimal entrymtfdeliveryqty = row.getBigDecimal("entrymtfdeliveryqty");

            //计算可接收数量
            BigDecimal canReceivedqty = rqty.subtract(entrymtfdeliveryqty);
            outstockqty = BigDecimal.ZERO;
            if (isLast) {
                outstockqty = qty;
                qty = BigDecimal.ZERO;
            } else if (canReceivedqty.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            } else {
                if (qty.compareTo(canReceivedqty) > 0) {
                    outstockqty = canReceivedqty;
                    qty = qty.subtract(outstockqty);
                } else {
                    outstockqty = qty;
                    qty = BigDecimal.ZERO;
                }
            }
            // The entry's delivered total grows in memory and the issued amount is recorded for
            // the push.
            row.set("entrymtfdeliveryqty", entrymtfdeliveryqty.add(outstockqty));
            builder.append(new Object[]{mftstockid, mftstockentryid, outstockqty});

            // Stops once nothing remains, so later entries get no rows. An empty collection
            // appends nothing at all.
            if(BigDecimal.ZERO.compareTo(qty)>=0){
                // 跳出循环
                break;
            }
        }
    }

    /**
     * Runs the named operation on all target orders as one batch and returns null on success. On
     * failure it builds a message from the operation message, or the interaction context's simple
     * message when that is empty, then appends every validation error, logs it and returns it.
     */
    private String saveDataOperation(List<DynamicObject> targetOrders, String opKey) {
        OperationResult saveOperate = OperationServiceHelper.executeOperate(opKey, "im_mdc_mftproorder",
                targetOrders.toArray(new DynamicObject[0]), OperateOption.create());
        if (!saveOperate.isSuccess()) {
            StringBuilder errormsg = new StringBuilder();
            errormsg.append(ResManager.loadKDString("操作失败：","DistrPlanReceive_7", "mmc-pom-business"));
            ValidateResultCollection validateResultCollection = saveOperate.getValidateResult();
            List<ValidateResult> validateErrors = validateResultCollection.getValidateErrors();
            String message = saveOperate.getMessage();
            if(StringUtils.isNotEmpty(message)){
                errormsg.append(message);
            }else if (saveOperate.getInteractionContext() != null) {
                message = saveOperate.getInteractionContext().getSimpleMessage();
                errormsg.append(message);
            }
            for(ValidateResult validateResult : validateErrors){
                List<OperateErrorInfo> allErrorInfo = validateResult.getAllErrorInfo();
                for(OperateErrorInfo operateErrorInfo : allErrorInfo){
                    errormsg.append(operateErrorInfo.getMessage());
                }
            }
            log.error(errormsg.toString());
            return errormsg.toString();
        }
        return null;
    }

    /**
     * Picks between two fixed conversion rule ids by isvmi.
     */
    private String getConvertRuleId(Boolean isvmi) {
        //配送计划-组件清单-内部制令单-投料单的转换规则
        String ruleId = "919547717489881088";
        //配送计划-组件清单-内部VMI制令单-VMI投料单转换规则
        if(isvmi==true){
            ruleId = "1366636890060607488";
        }
        return ruleId;
    }

    /**
     * Copies each request map into an in-memory dataset. isreplace falls back to false unless a
     * Boolean is given, and materialreplace falls back to an empty string unless a String is
     * given, so those grouping keys are never null. resultid is stored as text through
     * String.valueOf; the other values are appended as given.
     */
    private DataSet buildDataSet(List<Map<String, Object>> params) {
        RowMeta rowMeta = new RowMeta(new Field[]{
                new Field("resultid", DataType.StringType),
                new Field("distrplanid", DataType.LongType),
                new Field("isvmi", DataType.BooleanType),
                new Field("batchno", DataType.StringType),
                new Field("qty", DataType.BigDecimalType) ,
                new Field("outinvstatus", DataType.LongType),
                new Field("supplierid", DataType.LongType),
                new Field("deliverybillno", DataType.StringType) ,
                new Field("isreplace", DataType.BooleanType),
                new Field("materialreplace", DataType.StringType),
                new Field("deliveryno", DataType.StringType)
        });
        DataSetBuilder builder = Algo.create("kd.mmc.pom.business.distr.receive.DistrPlanReceive:receiveVerify").createDataSetBuilder(rowMeta);
        for(Map<String, Object> row : params){
            Object isreplaceObj = row.get("isreplace");
            Object materialreplaceObj = row.get("materialreplace");
            boolean isreplace = false;
            if(isreplaceObj instanceof Boolean){
                isreplace = (Boolean) isreplaceObj;
            }
            String materialreplace = "";
            if(materialreplaceObj instanceof String){
                materialreplace = (String) materialreplaceObj;
            }
            builder.append(new Object[]{
                    String.valueOf(row.get("resultid")),
                    row.get("distrplanid"),
                    row.get("isvmi"),
                    row.get("batchno"),
                    row.get("qty"),
                    row.get("outinvstatus"),
                    row.get("supplierid"),
                    row.get("deliverybillno"),
                    isreplace,
                    materialreplace,
                    row.get("deliveryno")
            });
        }
        return builder.build();
    }

    /**
     * Pushes the selected component-list entries to the target entity with the given rule and
     * collects errors keyed by component-list id. Errors come from three places: bill reports that
     * are not fully successful, the convert message when there are no reports, and any exception,
     * which marks every order failed through failInfoUpdate.
     */
    private PushOrderResult push(String sourceEntity, String targetEntity, List<Map<String, Object>> orders, String ruleId) {
        PushOrderResult pushOrderResult = new PushOrderResult();
        Map<Long, String> errorMap = new HashMap<>(orders.size());
        try {
            // A blank rule id fails every order without calling the convert service.
            if (StringUtils.isBlank(ruleId)) {
                StringBuilder error = new StringBuilder();
                error.append(ResManager.loadKDString("组件清单下推失败：组件清单ID【%s】不存在匹配的转换规则,或者原始转换规则被禁用。","DistrPlanReceive_2", "mmc-pom-business"));
                failInfoUpdate(error.toString(), orders, pushOrderResult, errorMap);
                return pushOrderResult;
            }
            // Each order becomes one selected row on the stockentry entry, identified by its order
            // id and entry id.
            List<ListSelectedRow> selectedRows = new ArrayList<>(orders.size());
            for (Map<String, Object> order : orders) {
                ListSelectedRow row = new ListSelectedRow();
                row.setPrimaryKeyValue(order.get("mftstockid"));
                row.setEntryPrimaryKeyValue(order.get("mftstockentryid"));
                row.setEntryEntityKey("stockentry");
                selectedRows.add(row);
            }

            PushArgs args = new PushArgs();
            args.setSourceEntityNumber(sourceEntity);
            args.setTargetEntityNumber(targetEntity);
            args.setRuleId(ruleId);
            args.setSelectedRows(selectedRows);
            ConvertOperationResult result = ConvertServiceHelper.push(args);

            // Fully successful bills are ignored. Each failing bill id maps to the convert message
            // followed by that bill's row info and summary.
            if (result.getBillReports().size() > 0) {
                for (SourceBillReport billReport : result.getBillReports()) {
                    if (billReport.isFullSuccess()) {
                        continue;
                    }
                    StringBuilder error = new StringBuilder();
                    String kdString = ResManager.loadKDString("组件清单下推单据失败。","DistrPlanReceive_3", "mmc-pom-business");
                    error.append(kdString);
                    error.append(':');
                    error.append(result.getMessage()).append('.').append("\r\n");
                    error.append(billReport.getRowInfo());
                    error.append(':');
                    error.append(billReport.buildSummary()).append('.').append("\r\n");
                    Object billId = billReport.getBillId();
                    Long orderId = Long.valueOf(billId.toString());
                    errorMap.put(orderId, error.toString());
                }
            } else if (result.getBillReports().size() == 0) {
                String message = result.getMessage();
                // With no reports, a message such as "[101, 102]&&text" is split into ids and
                // text. The brackets are dropped, the ids are split on commas and trimmed, and
                // each id maps to the same error.
                String[] messages = message.split("&&");
                if (messages.length == 2) {
                    messages[0] = messages[0].replace("[", "");
                    messages[0] = messages[0].replace("]", "");
                    String[] ids = messages[0].split(",");
                    String errormessage = messages[1];
                    if (ids != null && ids.length > 0) {
                        StringBuilder error = new StringBuilder();
                        String kdString = ResManager.loadKDString("组件清单下推单据失败。","DistrPlanReceive_3", "mmc-pom-business");
                        error.append(kdString);
                        error.append(':');
                        error.append(errormessage).append('.');
                        for (String id : ids) {
                            errorMap.put(Long.valueOf(id.trim()), error.toString());
                        }
                        log.error(error.toString(), error);
                    }
                } else {
                    // Any other message is cut to 450 characters and assigned to every order's
                    // mftstockid.
                    if (message.length() > 450) {
                        message = message.substring(0, 450);
                    }
                    for (Map planorder: orders) {
                        Long orderId = (Long)planorder.get("mftstockid");
                        errorMap.put(orderId, message);
                    }
                    pushOrderResult.setErrorMap(errorMap);
                }
            }

            // Target objects are loaded even when errors were recorded; doReceive checks the error
            // map before using them.
            IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
                @Override
                public void fillReferenceData(Object[] dynamicObjects, IDataEntityType dType) {
                    BusinessDataServiceHelper.loadRefence(dynamicObjects, dType);
                }
            };
            MainEntityType mainType = MetadataServiceHelper.getDataEntityType(targetEntity);
            List<DynamicObject> targetDataObjects = result.loadTargetDataObjects(refDataProvider, mainType);
            pushOrderResult.setTargetOrders(targetDataObjects);
            // The map is attached only when it has entries, so callers can treat its presence as
            // failure.
            if (errorMap.size() > 0) {
                pushOrderResult.setErrorMap(errorMap);
            }
            return pushOrderResult;
        } catch (Exception e) {
            StringBuilder error = new StringBuilder();
            String kdString = ResManager.loadKDString("组件清单下推失败：组件清单ID【%s】异常信息为：","DistrPlanReceive_4", "mmc-pom-business");
            error.append(kdString);
            error.append(e.getMessage());
            failInfoUpdate(error.toString(), orders, pushOrderResult, errorMap);
            return pushOrderResult;
        }
    }

    /**
     * Records one error per order keyed by mftstockid and sets an empty target list, so nothing is
     * processed downstream. The id is filled in only when splitting on "%s" yields exactly two
     * parts: for order 101, "ID【%s】missing" becomes "ID【101】missing". Each message is cut to 450
     * characters, and a null error records nothing.
     */
    private void failInfoUpdate(String error, List<Map<String, Object>> orders, PushOrderResult pushOrderResult, Map<Long, String> errorMap) {
        for (Map planorder : orders) {
            String errorStr = error;
            if (error == null) {
                continue;
            }
            if(error.split("%s").length == 2){
                errorStr = error.replace("%s", String.valueOf(planorder.get("mftstockid")));
            }
            Long orderId = (Long)planorder.get("mftstockid");
            if (errorStr.length() > 450) {
                errorStr = errorStr.substring(0, 450);
            }
            errorMap.put(orderId, errorStr);
        }
        pushOrderResult.setErrorMap(errorMap);
        pushOrderResult.setTargetOrders(new ArrayList<>());
    }
}
