/*
 * Pushes the chosen stock component entries (source pom_mftstock, entry stockentry) through a
 * fixed conversion rule into im_mdc_mftreturnorder return orders, then sets each generated entry's
 * quantities from the caller's map and saves the orders. autoPush builds the push arguments and
 * stops with a message if the push fails or any source bill report fails. It then rewrites the
 * base, unit and second-unit quantities on every target entry and saves with the relaxed options
 * from getOperateOption. If fewer bills save than were generated, it deletes the saved ones again.
 * Push and save failures are reported in the returned map under success and message.
 */
package kd.mmc.pom.business.autopush;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.botp.runtime.SourceRowReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 组件下推退料改制
 */
public class StockAutoPushReturnOder {
    private static final Log logger = LogFactory.getLog(StockAutoPushReturnOder.class);
    /**
     * 将组件分录下推生成退料单并保存
     * @param param key:组件单据id val<key:组件分录id,value:组件转下推申报的本次数量>
     * @param flag 标识，如果为"scrap"则将下推出的退料单分录退料类型设为C，并设置出库库存状态
     * @return 执行结果，success为是否成功，message为失败信息
     */
    public static Map<String,Object> autoPush(Map<Long, Set<Map<Long, BigDecimal>>> param, String flag){
        logger.info("组件下推退料改制参数"+param.toString());
        // The result starts as success and each failing branch sets it to false; message is only
        // put on failure.
        Map<String,Object> result = new HashMap<>(16);
        result.put("success", Boolean.TRUE);
        // A null or empty map fails at once with no message, and nothing is pushed.
        if(MapUtils.isEmpty(param)){
            result.put("success", Boolean.FALSE);
            return result;
        }
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("pom_mftstock");
        pushArgs.setTargetEntityNumber("im_mdc_mftreturnorder");
        // 是否验证下推权限
        pushArgs.setHasRight(false);
        // 指定转换规则
        pushArgs.setRuleId("1013697181581874176");
        // Asks for the conversion report, which supplies the per-bill reports read below.
        pushArgs.setBuildConvReport(true);
        //下推选中的源单行
        List<ListSelectedRow> needPushRows = new ArrayList<>();
        // Builds one selected row per component entry: each key of every inner map becomes a
        // stockentry row of bill k. The quantities are not used here and are applied after the
        // push. For example, {100:[{1:5},{2:3}]} gives two rows of bill 100, with entry ids 1 and
        // 2.
        param.forEach((k,v)->{
            for (Map<Long, BigDecimal> map : v) {
                for (Map.Entry<Long, BigDecimal> entry : map.entrySet()) {
                    ListSelectedRow srcBill = new ListSelectedRow(k);
                    srcBill.setEntryEntityKey("stockentry");
                    srcBill.setEntryPrimaryKeyValue(entry.getKey());
                    needPushRows.add(srcBill);
                }
            }
        });
        pushArgs.setSelectedRows(needPushRows);
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        // When the whole push fails, the error is the overall message followed by the text of each
        // failed bill report.
        if (!pushResult.isSuccess()) {
            StringBuilder errMessage = new StringBuilder().append(pushResult.getMessage());
            for (SourceBillReport billReport : pushResult.getBillReports()) {
                if (!billReport.isSuccess()) {
                    errMessage.append(billReport);
                }
            }
            result.put("success", Boolean.FALSE);
            result.put("message",String.format(ResManager.loadKDString("下推失败：%s", "StockAutoPushReturnOder_0", "mmc-pom-business", new Object[0]), errMessage));
            return result;
        }

        // A push that succeeds can still carry failed bill reports. Their bill number, the
        // sequence of each linked entry row and the fail message are collected, and any collected
        // text aborts before anything is saved.
        StringBuilder errMessage = new StringBuilder();
        for (SourceBillReport billReport : pushResult.getBillReports()) {
            if (!billReport.isSuccess()) {
                errMessage.append(billReport.getBillNo());
                List<SourceRowReport> linkEntityRowReports = billReport.getLinkEntityRowReports();
                for (SourceRowReport report : linkEntityRowReports) {
                    errMessage.append(String.format(ResManager.loadKDString("分录行：%1$s", "StockAutoPushReturnOder_3",
                            "mmc-pom-business", new Object[0]), report.getEntrySeq()));
                }
                errMessage.append(billReport.getFailMessage());
            }
        }
        if (StringUtils.isNotBlank(errMessage)) {
            result.put("success", Boolean.FALSE);
            result.put("message", String.format(ResManager.loadKDString("下推失败：%s", "StockAutoPushReturnOder_0",
                    "mmc-pom-business", new Object[0]), errMessage));
            return result;
        }
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("im_mdc_mftreturnorder");
        // Loads the generated target bills into memory only; they are not stored until the save
        // below.
        List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
        for (DynamicObject targetBill : targetBillObjs) {
            DynamicObjectCollection billEntry = targetBill.getDynamicObjectCollection("billentry");
            for (DynamicObject entryObj : billEntry) {
                // The constant comes first in the comparison, so a null flag just skips the scrap
                // settings.
                if("scrap".equals(flag)){
                    entryObj.set("returnmaterialtype", "C");
                    // In the scrap case the outbound inventory status is a fixed bd_invstatus
                    // record loaded through the cache.
                    entryObj.set("outinvstatus",
                            BusinessDataServiceHelper.loadSingleFromCache(691928796160567296L, "bd_invstatus", "id"));
                }
                //设置本次数量，只取对应组件单据数量集合中的第一条
                Long mainbillentryid = entryObj.getLong("mainbillentryid");
                Long mainbillid = entryObj.getLong("mainbillid");
                BigDecimal dealQty = BigDecimal.ZERO;
                // Finds the caller's entry for this bill's source id and takes the first inner map
                // that holds this entry id. remove takes the quantity out of the caller's param,
                // so a second target entry linked to the same source entry finds nothing and keeps
                // zero. An entry with no quantity given also stays at zero.
                for (Map.Entry<Long, Set<Map<Long, BigDecimal>>> stockQtyEntry : param.entrySet()) {
                    Long stockId = stockQtyEntry.getKey();
                    if(!mainbillid.equals(stockId))
                        continue;
                    Set<Map<Long, BigDecimal>> innerSet = stockQtyEntry.getValue();
                    if(null == innerSet)
                        continue;
                    Iterator<Map<Long, BigDecimal>> iterator = innerSet.iterator();
                    while(iterator.hasNext()){
                    Map<Long, BigDecimal> entryQtyMap = iterator.next();
                    if(null != entryQtyMap && null != entryQtyMap.get(mainbillentryid)){
                        dealQty = entryQtyMap.remove(mainbillentryid);
                        break;
                    }
                    }
                }
                // baseqty gets the raw requested quantity; qty and qtyunit2nd are derived from it
                // below.
                entryObj.set("baseqty", dealQty);
                //按计量单位换算数量
                DynamicObject unit = entryObj.getDynamicObject("unit");
                DynamicObject baseUnit = entryObj.getDynamicObject("baseunit");
                DynamicObject unit2ndUnit = entryObj.getDynamicObject("unit2nd");
                DynamicObject material = entryObj.getDynamicObject("material");
                // The conversion uses the material's masterid record; a missing material is passed
                // on as null.
                if(null != material){
                    material = material.getDynamicObject("masterid");
                }
                // Derives qty from dealQty, with the base unit as source and the entry's unit as
                // target, according to the material.
                BigDecimal qty = BillUnitAndQtytHelper.getDesQtyConv(material, baseUnit, dealQty, unit);
                entryObj.set("qty", qty);
                //按辅助单位换算数量
                BigDecimal qtyunit2nd = BillUnitAndQtytHelper.getDesQtyConv(material, baseUnit, dealQty, unit2ndUnit);
                entryObj.set("qtyunit2nd", qtyunit2nd);
            }
        }

        // The same relaxed options are used for the save and for the rollback delete.
        OperateOption saveOption = getOperateOption();
        try {
            OperationResult saveResult = OperationServiceHelper.executeOperate("save",
                    "im_mdc_mftreturnorder",
                    targetBillObjs.toArray(new DynamicObject[0]),
                    saveOption);
            List<Object> saveSuccessPkIds = saveResult.getSuccessPkIds();
            //判断保存成功数量
            if(saveSuccessPkIds.size() < targetBillObjs.size()){
                //部分保存失败，删除已保存成功的单据
                String resStr = String.format(
                        ResManager.loadKDString("保存失败：%1$s", "StockAutoPushReturnOder_2", "mmc-pom-business",
                                new Object[0]),
                        OrderOpUtils.getErrDetail(saveResult));
                result.put("success", Boolean.FALSE);
                result.put("message",resStr);
                // Rolls back the bills that did save; if the delete also fails, its error detail
                // is appended to the save message.
                OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", "im_mdc_mftreturnorder",
                        saveSuccessPkIds.toArray(), saveOption);
                if (!deleteResult.isSuccess()) {
                    result.put("message", resStr + "; " + OrderOpUtils.getErrDetail(deleteResult));
                }
            }
        } catch (Exception e) {
            // An exception from the save or the rollback is reported as failure with the
            // exception's message instead of propagating.
            result.put("success", Boolean.FALSE);
            result.put("message",e.getMessage());
        }
        return result;
    }

    /**
     * Builds options that ignore warnings and interactive prompts and turn validation off
     * (ignoreValidation true, strictvalidation false), with WF set to false. Both the save and the
     * delete above use them.
     */
    public static OperateOption getOperateOption() {
        OperateOption saveOption = OperateOption.create();
        saveOption.setVariableValue("ignorewarn", String.valueOf(true));
        saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        saveOption.setVariableValue("strictvalidation", String.valueOf(false));
        saveOption.setVariableValue("ignoreValidation", String.valueOf(true));
        saveOption.setVariableValue("WF", "false");
        return saveOption;
    }

}
