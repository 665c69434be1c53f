/*
 * Creates a finished-goods receipt bill from one production order, identified by its bill number,
 * and returns a map with the outcome. Input problems, such as a blank, unknown or ambiguous order
 * number or bad material lines, return a failure map with a specific error code. The order is then
 * pushed through the given conversion rule, and any parameter lines adjust quantity, warehouse and
 * location on the matching receipt entries. Push and save failures throw KDBizException instead of
 * returning a map. The material ID map built while validating the parameters is reused when those
 * target entries are adjusted.
 */
package kd.mmc.pom.business.mftorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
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
import kd.bos.servicehelper.UnitConvertHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @description
 * 根据生产工单生成完工入库单
 */
public class MftOrderCreateManuInBusiness extends MftCommonBusinessImpl {
    /**
     * Shared by all instances and used only to trace the order number, rule ID and push failures.
     */
    private static final Log logger = LogFactory.getLog(MftOrderCreateManuInBusiness.class);
    /**
     * 根据工单编号生成完工入库单
     * @param orderBillno 工单编号
     * @param paramList 参数：生成的完工入库单分录物料（可传多个，生成包含多个分录的完工入库单）,入库数量，仓库，仓位
     * @param botpID  生产工单推完工入库单转换规则id
     * @return
     *        正常：success为true，message为生成的完工入库单号，errorcode为0
     *        异常：success为false，message为异常信息，errorcode为错误码
     */
    public Map<String, Object> createManuInBill(String orderBillno, List<Map<String, Object>> paramList, String botpID){

        // A missing order number stops the call at once and returns code pom.100001 with no
        // lookup.
        if(StringUtils.isEmpty(orderBillno)) {
            String errorString = ResManager.loadKDString("传入的生产工单编号不能为空。",
                    "MftOrderCreateManuInBusiness_01", "mmc-pom-business", new Object[0]);
            String errorCode = "pom.100001";
            return  genReturnMap(errorString, Boolean.FALSE, errorCode);
        }
        // Several bills may share one number, so the lookup yields a set and both zero and several
        // matches are checked below.
        Set<Long> orderIDSet = getOrderID(orderBillno);// 根据生产工单编号查询工单ID
        if(orderIDSet.isEmpty()) {
            String errorString = String.format(ResManager.loadKDString("传入的生产工单（编号：%1$s）在系统中无法找到对应的单据。",
                    "MftOrderCreateManuInBusiness_02", "mmc-pom-business", new Object[0]), orderBillno);
            String errorCode = "pom.100002";
            return genReturnMap(errorString, Boolean.FALSE, errorCode);
        }

        // With more than one match the source bill cannot be chosen, so this is rejected as
        // pom.100003 instead of picking one.
        if(orderIDSet.size()>1) {
            String errorString = String.format(ResManager.loadKDString("传入的生产工单（编号：%1$s）在系统中存在多张单据。",
                    "MftOrderCreateManuInBusiness_03", "mmc-pom-business", new Object[0]), orderBillno);
            String errorCode = "pom.100003";
            return genReturnMap(errorString, Boolean.FALSE, errorCode);
        }
        logger.info(String.format(ResManager.loadKDString("工单生成入库单:%1$s-%2$s", "MftOrderCreateManuInBusiness_14", "mmc-pom-business", new Object[0]),orderBillno,botpID));
        // The set holds exactly one ID at this point.
        Long orderID= orderIDSet.iterator().next();

        List<ListSelectedRow> needPushRows =new ArrayList<ListSelectedRow>(16);
        // Stays empty when no parameter lines are given, and it is only read again under that same
        // condition after the push.
        Map<String, Long> materialMap = new HashMap<String, Long>(16);
        if(!isEmptyList(paramList)) {
            // Order entries keyed by material ID, so each parameter material can be traced to the
            // order entry it should push.
            Map<Long,  Map<String,Object>> orderEntryMap = getOrderEntryData(orderID);
            // 判断参数正确性
            Set<String> materialNumberSet = new HashSet<String>(paramList.size());
            for (int i = 0; i < paramList.size(); i++) {
                Map<String, Object> listMap = paramList.get(i);
                String materialNumber = getMaterialNumber(listMap);
                // A blank material number fails the whole call on the first bad line, before its
                // quantity is read.
                if ("".equals(materialNumber)) {
                    String errorString = String.format(ResManager.loadKDString("传入的物料（%1$s）为空。",
                            "MftOrderCreateManuInBusiness_04", "mmc-pom-business", new Object[0]), materialNumber);
                    String errorCode = "pom.100004";
                    return genReturnMap(errorString, Boolean.FALSE, errorCode);
                }
                BigDecimal compQty = getInQty(listMap);// 完工入库数量
                // Zero and negative quantities are both rejected; for example a quantity of 0
                // returns pom.100005.
                if (compQty.compareTo(ZERO)<=0) {
                    String errorString = String.format(ResManager.loadKDString("传入物料（%1$s）的完工入库数量（%2$s）小于等于0。",
                            "MftOrderCreateManuInBusiness_05", "mmc-pom-business", new Object[0]), materialNumber, compQty);
                    String errorCode = "pom.100005";
                    return genReturnMap(errorString, Boolean.FALSE, errorCode);
                }
                materialNumberSet.add(materialNumber);
            }

            // A smaller set than list means a material was repeated; for example two lines for the
            // same material give a set size of 1 against a list size of 2.
            if(materialNumberSet.size() != paramList.size()) {
                String errorString = ResManager.loadKDString("传入的物料可能存在重复项，请检查。",
                        "MftOrderCreateManuInBusiness_06", "mmc-pom-business", new Object[0]);
                String errorCode = "pom.100006";
                return genReturnMap(errorString, Boolean.FALSE, errorCode);
            }


            // 物料ID
            materialMap = getMaterialID(materialNumberSet);
            for (String materialNumber : materialNumberSet) {
                Long materalID = materialMap.get(materialNumber);
                // A missing ID and an ID of 0 are both treated as "material not found".
                if (materalID==null || materalID.equals(0L)) {
                    String errorString = String.format(ResManager.loadKDString("传入的物料编码（%1$s）在系统中无法找到。",
                            "MftOrderCreateManuInBusiness_07", "mmc-pom-business", new Object[0]), materialNumber);
                    String errorCode = "pom.100007";
                    return genReturnMap(errorString, Boolean.FALSE, errorCode);
                }
                Map<String, Object> orderdataMap = orderEntryMap.get(materalID);
                // The material exists but is not among this order's entries, so there is no source
                // entry to push.
                if (orderdataMap==null) {
                    String errorString = String.format(ResManager.loadKDString("传入的物料编码（%1$s）在工单（%2$s）的分录中不存在。",
                            "MftOrderCreateManuInBusiness_08", "mmc-pom-business", new Object[0]), materialNumber,orderBillno);
                    String errorCode = "pom.100008";
                    return genReturnMap(errorString, Boolean.FALSE, errorCode);
                }
                // The value is read through toString, so it parses whether the entry ID is held as
                // a number or as text.
                Long entryID = Long.parseLong(orderdataMap.get("entryid").toString());
                // Each selected row names the order plus one entry of treeentryentity, so only the
                // requested materials are pushed.
                ListSelectedRow srcBil = new ListSelectedRow(orderID);
                srcBil.setEntryEntityKey("treeentryentity");
                srcBil.setEntryPrimaryKeyValue(entryID);
                needPushRows.add(srcBil);
            }
        }else {
            // With no parameter lines the row has no entry key, and the whole order is pushed with
            // the rule's own quantities.
            ListSelectedRow srcBil = new ListSelectedRow(orderID);
            needPushRows.add(srcBil);
        }
        if (needPushRows.isEmpty()) {
            return genReturnMap("no push datas", Boolean.TRUE, "0");
        }
        // The source entity, target entity and rule ID decide how order entries map onto receipt
        // entries.
        PushArgs pushArgs = genPushArgs("pom_mftorder", "im_mdc_mftmanuinbill", botpID);
        pushArgs.setSelectedRows(needPushRows);
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);

        final MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("im_mdc_mftmanuinbill");
        String targetBillNoStr="";
        if (pushResult.isSuccess()) {// 下推成功，开始调用保存服务
            // The target bills built by the rule are loaded into memory here; nothing is stored
            // until the save below.
            List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
            // A successful push can still yield no bills, for example when the rule filters out
            // every row, so this is raised as an error.
            if(targetBillObjs.isEmpty()) {
                String errorString = String.format(ResManager.loadKDString("完工入库单未生成，请检查生产工单生成完工入库单的转换规则（%1$s）。",
                        "MftOrderCreateManuInBusiness_13", "mmc-pom-business", new Object[0]), botpID);
                throw new KDBizException(new ErrorCode("createManuInBill", errorString));
            }

            if(!isEmptyList(paramList)) {
            // 根据参数设置完工入库单的入库数量，仓库，仓位数据：按物料定位目标单分录

            for (int i = 0; i < paramList.size(); i++) {
                Map<String, Object> listMap = paramList.get(i);
                String materialNumber = getMaterialNumber(listMap);
                Long materalID = materialMap.get(materialNumber);
                // materialMap is filled for every parameter line on this path, because validation
                // returned early otherwise.
                DynamicObject manuInEntryDy =getManuInEntry(targetBillObjs, materalID);
                if(manuInEntryDy == null) {
                    String errorString =String.format(ResManager.loadKDString("生成的完工入库单，物料（%1$s）不存在。",
                            "MftOrderCreateManuInBusiness_10", "mmc-pom-business", new Object[0]), materialNumber);
                    throw new KDBizException(new ErrorCode("createManuInBill", errorString),new Object[0]);
                }

                BigDecimal compQty = getInQty(listMap);// 完工入库数量
                BigDecimal inQty =manuInEntryDy.getBigDecimal("qty");// 完工入库单可入库数量
                // The rule's quantity caps the request: with 10 available, 12 requested throws,
                // while 6 requested rewrites the entry to 6.
                if(inQty.compareTo(compQty)<0){
                    String errorString =String.format(ResManager.loadKDString("生成完工入库单（物料：%1$s）的可入库数量（%2$s）小于本次待入库数量（%3$s）。",
                            "MftOrderCreateManuInBusiness_11", "mmc-pom-business", new Object[0]), materialNumber,inQty,compQty);
                    throw new KDBizException(new ErrorCode("createManuInBill", errorString),new Object[0]);
                }
                if(inQty.compareTo(compQty)>0) {// 重置数量及换算数量
                    // All three quantities are first set to the requested value and stay that way
                    // if unit, base unit or material is missing.
                    manuInEntryDy.set("qty", compQty);
                    manuInEntryDy.set("baseqty", compQty);
                    manuInEntryDy.set("receivalqty", compQty);
                    DynamicObject baseunit = manuInEntryDy.getDynamicObject("baseunit");
                    DynamicObject	material = manuInEntryDy.getDynamicObject("material");
                    DynamicObject	unit = manuInEntryDy.getDynamicObject("unit");
                    if(unit !=null && baseunit !=null && material !=null) {
                        DynamicObject	masterid = material.getDynamicObject("masterid");
                        StringBuilder errMsg = new StringBuilder();
                        // Converts the requested quantity between the entry unit and base unit for
                        // the material's master record; errMsg receives any conversion error.
                        BigDecimal baseqty = UnitConvertHelper.calculateNewQty(compQty, (Long) baseunit.getPkValue(),(Long) unit.getPkValue(), (Long) masterid.getPkValue(), errMsg);
                        // A non-empty message marks a failed conversion, and the half-updated bill
                        // is abandoned by throwing.
                        if (errMsg.length() > 0) {
                            throw new KDBizException(new ErrorCode("createManuInBill", errMsg.toString()));
                        }
                        manuInEntryDy.set("baseqty", baseqty);
                        manuInEntryDy.set("receivalqty", baseqty);

                    }

                }

                DynamicObject warehouse = getWarehouse(listMap);// 仓库，如果为空，则保留完工入库单的仓库
                if(warehouse !=null) {
                    manuInEntryDy.set("warehouse", warehouse);
                    // The old location belongs to the previous warehouse, so it is cleared before
                    // an optional new location is applied.
                    manuInEntryDy.set("location",null);// 如果更换仓库，则重置仓位为空
                }
                DynamicObject location = getLocation(listMap);
                // A location may be applied without a warehouse, in which case it is set against
                // the warehouse the rule chose.
                if (location !=null ) {// 仓位不为空
                    manuInEntryDy.set("location",location);
                }

            }
            }
            OperateOption create = OperateOption.create();
            // Both flags let the save run without a user, so warnings and confirmation prompts do
            // not stop it.
            create.setVariableValue("ignorewarn", "true");
            create.setVariableValue("ignoreinteraction", "true");
            // All generated bills are saved in one operation, so one result decides success for
            // the batch.
            OperationResult saveOperate = SaveServiceHelper.saveOperate("im_mdc_mftmanuinbill", targetBillObjs.toArray(new DynamicObject[targetBillObjs.size()]), create);
            if (saveOperate.isSuccess()) {
                // The success message carries the generated bill numbers instead of a fixed text.
                targetBillNoStr=getTargetBillNoString( targetBillObjs);
            } else {
                throw new KDBizException(new ErrorCode("createManuInBill", String.format(ResManager.loadKDString("操作失败，保存完工入库单出现异常：%1$s", "MftOrderCreateManuInBusiness_12", "mmc-pom-business", new Object[0]), getErrDetail(saveOperate))));
            }

        } else {// 下推失败，处理失败的逻辑
            logger.info("工单生成完工入库单失败:" + getErrByRes(pushResult));
            // The error is logged and then rethrown so callers get the push failure detail.
            throw new KDBizException(new ErrorCode("createManuInBill", getErrByRes(pushResult)));
        }

        // The success map uses code "0", the same code the early "no push datas" return uses.
        return genReturnMap(targetBillNoStr, Boolean.TRUE, "0");
    }

    /**
     * Searches every generated bill's billentry rows and returns the first whose material master
     * ID equals the given ID, or null when none match.
     */
    private DynamicObject getManuInEntry(List<DynamicObject> targetBillObjs, Long materalID) {
        for (DynamicObject targetBillObj : targetBillObjs) {
            DynamicObjectCollection coll = targetBillObj.getDynamicObjectCollection("billentry");
            // 获取目标单据中物料主档ID等于入参物料ID的分录
            for (int i = 0; i < coll.size(); i++) {
                DynamicObject dy = coll.get(i);
                // Entries are matched on the material's master record ID, the same kind of ID that
                // materialMap holds.
                Long entryMaterialID = dy.getDynamicObject("material").getDynamicObject("masterid").getLong("id");
                if (entryMaterialID.equals(materalID)) {
                    return dy;
                }
            }

        }
        return null;
    }

}
