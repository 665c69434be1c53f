/*
 * Turns caller-supplied material issue rows for one production work order into a saved production
 * material requisition bill, by pushing matching component-list entries through a conversion rule.
 * createMftProOrderBill checks its input in stages, then pushes, then edits each generated entry
 * with the caller's quantity, warehouse and location before saving. Rows are matched to component
 * entries by a composite key built by getObjKeys from material, operation number, process sequence
 * and configuration ID. The same key fields are matched again by getMftProOrderEntry to find each
 * generated entry. Input errors before the push come back as a failure map; errors from the push
 * onward throw KDBizException.
 */
package kd.mmc.pom.business.mftorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.mftcommon.impl.MftCommonBusinessImpl;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @package: kd.mmc.pom.business.mftorder
 * @className: MftStockCreateMftProorderBusiness
 * @description: 根据组件清单生成生产领料单服务类
 */
public class MftStockCreateMftProorderBusiness extends MftCommonBusinessImpl {

    /**
     * Used only for info traces of the order number and rule ID, and of push failures.
     */
    private static final Log logger = LogFactory.getLog(MftStockCreateMftProorderBusiness.class);

    /**
     * 根据生产订单、工序序列号、工序号、配置号、物料、出库数量生成生产领料单
     *
     * @param orderBillno 生产订单
     * @param paramList   传入的参数列表
     * @param botpID      转换规则
     * @return 处理结果
     */
    public Map<String, Object> createMftProOrderBill(String orderBillno, List<Map<String, Object>> paramList, String botpID) {

        //校验传入的订单编号是否为空
        if (StringUtils.isEmpty(orderBillno)) {
            String errorString = ResManager.loadKDString("传入的生产工单编号不能为空。", "MftStockCreateMftProorderBusiness_01", "mmc-pom-business");
            String errorCode = "pom.100001";
            // Each check before the push returns its message, a false flag and a pom.1000xx code
            // through genReturnMap rather than throwing.
            return genReturnMap(errorString, false, errorCode);
        }

        //校验订单编号是否找到数据
        Set<Long> orderIDSet = getOrderID(orderBillno);
        // Both an unknown order number (no IDs) and an ambiguous one (more than one ID) are
        // rejected, so exactly one order must match.
        if (orderIDSet.isEmpty()) {
            String errorString = String.format(ResManager.loadKDString("传入的生产工单（编号：%1$s）在系统中无法找到对应的单据。", "MftStockCreateMftProorderBusiness_02", "mmc-pom-business"), orderBillno);
            String errorCode = "pom.100002";
            return genReturnMap(errorString, false, errorCode);
        }
        //订单编号系统中是否存在多条
        if (orderIDSet.size() > 1) {
            String errorString = String.format(ResManager.loadKDString("传入的生产工单（编号：%1$s）在系统中存在多张单据。", "MftStockCreateMftProorderBusiness_03", "mmc-pom-business"), orderBillno);
            String errorCode = "pom.100003";
            return genReturnMap(errorString, false, errorCode);
        }

        // An empty list is rejected here, so every later loop runs at least once.
        if(isEmptyList(paramList)) {
            String errorString = String.format(ResManager.loadKDString("传入的物料出库集合数据为空。", "MftStockCreateMftProorderBusiness_16", "mmc-pom-business"), orderBillno);
            String errorCode = "pom.100016";
            return genReturnMap(errorString, false, errorCode);
        }
        logger.info("组件清单生成生产领料单:" + orderBillno + "-" + botpID);
        //获取生产组件清单数据
        Map<String, List<Map<String, Object>>> stockDataMap = getStockData(orderBillno);
        // The map is keyed by the same composite key that the second loop builds from each input
        // row, so a missing or empty map means nothing can match.
        if (stockDataMap == null || stockDataMap.isEmpty()) {
            String errorString = String.format(ResManager.loadKDString("生产工单（编号：%1$s）不存在已审核的组件清单。", "MftStockCreateMftProorderBusiness_13", "mmc-pom-business"), orderBillno);
            String errorCode = "pom.100013";
            return genReturnMap(errorString, false, errorCode);
        }
        List<ListSelectedRow> needPushRows = new ArrayList<>(16);
        //校验数据准确性
        //物料编码
        Set<String> materialNumberSet = new HashSet<>(paramList.size());
        //组件表行标记汇集，判断重复项
        Set<String> materialNumberSeqSet = new HashSet<>(paramList.size());
        // The first pass only validates fields and collects keys; nothing is looked up against the
        // component list yet.
        for (int i = 0; i < paramList.size(); i++) {
            //循环读取入参集合数据
            Map<String, Object> listMap = paramList.get(i);

            //物料编码
            String materialNumber = getMaterialNumber(listMap);
            if ("".equals(materialNumber)) {
                String errorString = String.format(ResManager.loadKDString("传入的物料（%1$s）为空。", "MftStockCreateMftProorderBusiness_04", "mmc-pom-business"), materialNumber);
                String errorCode = "pom.100004";
                return genReturnMap(errorString, false, errorCode);
            }
            //出库数量
            BigDecimal outQty = getOutQty(listMap);
            // Zero and negative quantities are both rejected, e.g. an outQty of 0 or -5 stops the
            // whole request.
            if (outQty.compareTo(ZERO) <= 0) {
                String errorString = String.format(ResManager.loadKDString("传入物料（%1$s）的出库数量（%2$s）小于等于0。", "MftStockCreateMftProorderBusiness_05", "mmc-pom-business"), materialNumber, outQty);
                String errorCode = "pom.100005";
                return genReturnMap(errorString, false, errorCode);
            }
            //工序号
            String oprNo = getOprNo(listMap);
            //工序序列
            String processSeq = getProcessSeq(listMap);
            //配置号
            DynamicObject configuredCode = getConfiguredCode(listMap);
            // A configuration code given as text but not resolved is an error; a null or blank
            // code instead means no configuration and leaves the ID at 0.
            if (configuredCode == null && listMap.get("configuredcode") != null
                && !"".equals(listMap.get("configuredcode").toString())) {
                String errorString = String.format(ResManager.loadKDString("传入的配置号（%1$s）在基础资料中不存在。", "MftStockCreateMftProorderBusiness_17", "mmc-pom-business"), listMap.get("configuredcode"));
                String errorCode = "pom.100017";
                return genReturnMap(errorString, false, errorCode);
            }
            // 0L stands for "no configuration", the same value getMftProOrderEntry uses when an
            // entry has no configuredcode.
            Long configuredCodeID = 0L;
            if (configuredCode != null) {
                configuredCodeID = configuredCode.getLong("id");
            }

            //将关键字段（物料+工序号+工序序列+配置号）保存到指定Set中，用于判断是否存在重复。
            materialNumberSet.add(materialNumber);
            // This key uses the material number, not its ID, because IDs are only resolved after
            // this loop.
            materialNumberSeqSet.add(getObjKeys(materialNumber, oprNo, processSeq, configuredCodeID));

        }
        //判断重复性
        if (materialNumberSeqSet.size() != paramList.size()) {
            String errorString = ResManager.loadKDString("传入的物料可能存在重复项，请检查：同一物料、生产工单编号、工序序列、工序号、配置号，只允许出现一次。", "MftStockCreateMftProorderBusiness_06", "mmc-pom-business");
            String errorCode = "pom.100006";
            return genReturnMap(errorString, false, errorCode);
        }
        // Material numbers are resolved in one batch; a number with no match shows up in the next
        // loop as a null or 0 ID.
        Map<String, Long> materialMap = getMaterialID(materialNumberSet);

        for (int i = 0; i < paramList.size(); i++) {

            //循环读取入参集合数据
            Map<String, Object> listMap = paramList.get(i);

            String materialNumber = getMaterialNumber(listMap);
            String oprNo = getOprNo(listMap);
            String processSeq = getProcessSeq(listMap);

            Long materalID = materialMap.get(materialNumber);
            if (materalID == null || materalID.equals(0L)) {
                String errorString = String.format(ResManager.loadKDString("传入的物料编码（%1$s）在系统中不存在。", "MftStockCreateMftProorderBusiness_07", "mmc-pom-business"), materialNumber);
                String errorCode = "pom.100007";
                return genReturnMap(errorString, false, errorCode);
            }
            Long configuredCodeID = getConfiguredCodeID(listMap);
            // Unlike the duplicate key above, this key uses the material ID so it matches the keys
            // of stockDataMap.
            String keyString = getObjKeys(materalID,oprNo,processSeq,configuredCodeID);
            List<Map<String, Object>> stockList = stockDataMap.get(keyString);
            if (isEmptyList(stockList)) {
                String configuredCodeNumber = listMap.get("configuredcode") == null ? "" : listMap.get("configuredcode").toString();
                String errorString = String.format(ResManager.loadKDString("传入的组件明细信息（物料编码：%1$s；工序序列：%3$s；工序号：%2$s；配置号：%4$s）在生产工单（%5$s）的组件清单中，找不到对应的组件明细。", "MftStockCreateMftProorderBusiness_14", "mmc-pom-business"), materialNumber, oprNo, processSeq,configuredCodeNumber, orderBillno);
                String errorCode = "pom.100014";
                return genReturnMap(errorString, false, errorCode);
            }
            // The key must select exactly one component entry, because each input row is pushed
            // from one entry and matched back to one generated entry.
            if (stockList.size() > 1) {
                String configuredCodeNumber = listMap.get("configuredcode") == null ? "" : listMap.get("configuredcode").toString();
                String errorString = String.format(ResManager.loadKDString("生产工单（%5$s）的组件清单中存在重复数据（物料编码：%1$s；工序序列：%3$s；工序号：%2$s；配置号：%4$s）。", "MftStockCreateMftProorderBusiness_15", "mmc-pom-business"), materialNumber, oprNo, processSeq, configuredCodeNumber,orderBillno);
                String errorCode = "pom.100015";
                return genReturnMap(errorString, false, errorCode);
            }

            Map<String, Object> stockMap = stockList.get(0);
            // Both values are parsed from their string form, so a missing or non-numeric value
            // throws instead of returning an error map.
            Long stockEntryID = Long.parseLong(stockMap.get("entryid").toString());
            Long stockID = Long.parseLong(stockMap.get("id").toString());
            ListSelectedRow srcBil = new ListSelectedRow(stockID);

            // Marks the selection as one stockentry row of the component list with ID stockID, so
            // only the chosen entries are pushed, not whole bills.
            srcBil.setEntryEntityKey("stockentry");
            srcBil.setEntryPrimaryKeyValue(stockEntryID);
            needPushRows.add(srcBil);
        }
        if (needPushRows.isEmpty()) {
            return genReturnMap("no push datas", true, "0");
        }

        String targetBillNoStr;
        //下推生产领料单
        PushArgs pushArgs = genPushArgs("pom_mftstock", "im_mdc_mftproorder", botpID);
        pushArgs.setSelectedRows(needPushRows);
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("im_mdc_mftproorder");
        if (!pushResult.isSuccess()) {
            String errMessage = getErrByRes(pushResult);
            logger.info(String.format(ResManager.loadKDString("组件清单生成生产领料单失败:%1$s", "MftStockCreateMftProorderBusiness_18", "mmc-pom-business"), errMessage));
            // From here on failures throw, so the caller's error handling must cover both the
            // returned map and the exception.
            throw new KDBizException(new ErrorCode("createMftProOrderBill", getErrByRes(pushResult)));
        }
        // The generated bills are held here and only saved after the loop below edits them; if the
        // rule yields no bill, the request fails.
        List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
        if (targetBillObjs.isEmpty()) {
            String errorString = ResManager.loadKDString("生产领料单未生成，请检查生产组件清单生成生产领料单的转换规则。", "MftStockCreateMftProorderBusiness_09", "mmc-pom-business");
            throw new KDBizException(new ErrorCode("createMftProOrderBill", errorString));
        }
        //更新生成的领料单
        for (int i = 0; i < paramList.size(); i++) {
            Map<String, Object> listMap = paramList.get(i);
            String materialNumber = getMaterialNumber(listMap);
            Long materalID = materialMap.get(materialNumber);

            String oprNo = getOprNo(listMap);
            String processSeq = getProcessSeq(listMap);
            Long configuredCodeID = getConfiguredCodeID(listMap);
            // Each input row is found again in the generated entries by material, operation,
            // sequence and configuration, because the push does not link them directly.
            DynamicObject mftProOrderEntryDy = getMftProOrderEntry(targetBillObjs, materalID, oprNo, processSeq,configuredCodeID);
            if(mftProOrderEntryDy == null){
                String errorString = String.format(ResManager.loadKDString("生成的领料出库单不存在物料（%1$s）、工序号（%2$s）、顺序号（%3$s）、配置号（%4$s）。","MftStockCreateMftProorderBusiness_10", "mmc-pom-business"),  materialNumber, oprNo, processSeq,configuredCodeID);
                throw new KDBizException(new ErrorCode("createMftProOrderBill", errorString));
            }
            BigDecimal outQtyNew = getOutQty(listMap);
            DynamicObject masterid = mftProOrderEntryDy.getDynamicObject("material").getDynamicObject("masterid");
            DynamicObject unit = mftProOrderEntryDy.getDynamicObject("unit");
            DynamicObject baseunit = mftProOrderEntryDy.getDynamicObject("baseunit");
            DynamicObject unit2nd = mftProOrderEntryDy.getDynamicObject("unit2nd");
            //实发数量
            mftProOrderEntryDy.set("qty", getQtyByUnit(masterid,baseunit, unit, outQtyNew));
            //基本实发
            mftProOrderEntryDy.set("baseqty", processPrecision(outQtyNew, baseunit));
            //实发(单位2)
            mftProOrderEntryDy.set("qtyunit2nd",getQtyByUnit(masterid,baseunit, unit2nd, outQtyNew));
            //更新仓库
            DynamicObject warehouse = getWarehouse(listMap);
            if(warehouse != null){
                // A new warehouse clears the old location, so a location from the previous
                // warehouse is not kept.
                mftProOrderEntryDy.set("warehouse",warehouse);
                mftProOrderEntryDy.set("location",null);
            }
            //更新仓位
            DynamicObject location = getLocation(listMap);
            // This runs after the warehouse step, so a given location survives that clearing;
            // swapping the two blocks would drop it.
            if(location != null){
                mftProOrderEntryDy.set("location",location);
            }

        }
        OperateOption create = OperateOption.create();
        // Warnings and interactive prompts are switched off so the save can finish without a user.
        create.setVariableValue("ignorewarn", "true");
        create.setVariableValue("ignoreinteraction", "true");
        // All generated bills are saved in one call, so the whole batch either passes or throws
        // here.
        OperationResult saveOperate = SaveServiceHelper.saveOperate("im_mdc_mftproorder", targetBillObjs.toArray(new DynamicObject[targetBillObjs.size()]), create);
        if (!saveOperate.isSuccess()) {
            throw new KDBizException(new ErrorCode("createMftProOrderBill", String.format(ResManager.loadKDString("操作失败，保存生产领料单出现异常：%1$s", "MftStockCreateMftProorderBusiness_12", "mmc-pom-business"), getErrDetail(saveOperate))));
        }
        //生成的领料单单号
        targetBillNoStr = getTargetBillNoString(targetBillObjs);

        // On success the message slot carries the generated bill numbers, with code "0".
        return genReturnMap(targetBillNoStr, true, "0");
    }

    /**
     * Scans every entry of every generated bill and returns the first that matches all four
     * fields, or null when none does. The material is compared through the entry's material
     * masterid, and an entry with no configuredcode counts as ID 0L, so a row sent without a
     * configuration matches it.
     */
    private DynamicObject getMftProOrderEntry(List<DynamicObject> targetBillObjs, Long materalID, String oprNo, String processSeq,Long configuredcodeid) {
        for(DynamicObject targetBillObj : targetBillObjs){
            DynamicObjectCollection coll = targetBillObj.getDynamicObjectCollection("billentry");
            for(int i=0;i<coll.size();i++){
                DynamicObject dy = coll.get(i);
                Long entryMaterialID = dy.getDynamicObject("material").getDynamicObject("masterid").getLong("id");
                // All four conditions must hold; a match on material alone, with a different
                // operation number or sequence, is skipped.
                if(isLongEquals(materalID,entryMaterialID) && isStrEquals(oprNo,dy.getString("oprno")) && isStrEquals(processSeq,dy.getString("processseq"))
                    && isLongEquals(configuredcodeid,dy.getDynamicObject("configuredcode") == null ? 0L : dy.getDynamicObject("configuredcode").getLong("id"))){
                    return dy;
                }
            }
        }
        // Null here makes the caller throw, naming the material, operation, sequence and
        // configuration that were not found.
        return null;
    }

}
