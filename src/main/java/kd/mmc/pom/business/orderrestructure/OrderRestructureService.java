/*
 * Implements the restructuring of production orders. Restructure requests are pushed into new
 * production orders. The source orders are pushed into change bills whose quantities are cut by
 * the restructured amount. Issue bills and routing bills are rebuilt from the return, scrap,
 * new-issue and to-operation rows each request carries. Every method is static and the only shared
 * state is the logger, so data moves as DynamicObject bills loaded through
 * BusinessDataServiceHelper and written through SaveServiceHelper or OperationServiceHelper. A
 * request is tied to its source order entry through pborderentryid, and a new order entry carries
 * the request id in sourceentryseq; the matching helpers pair bills by these two keys. Change
 * bills are created and submitted in one call and audited in a later one, and restructOpRollBack
 * undoes the work in the order issue rows, new orders, change bills.
 */
package kd.mmc.pom.business.orderrestructure;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bd.mpdm.business.helper.InvBillBotpHelper;
import kd.bd.mpdm.business.helper.MaterialInvInfoHelper;
import kd.bd.mpdm.business.helper.OrderSplitTechnicsHelper;
import kd.bd.mpdm.business.manuftech.OprUnitHelper;
import kd.bd.mpdm.business.mftorder.OrderSpliteService;
import kd.bd.mpdm.business.mftorder.StockCulUtils;
import kd.bd.mpdm.common.manuftech.utils.ManuftechCreateBillUtil;
import kd.bd.mpdm.common.mftorder.enums.PrecisionAccountEnum;
import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bd.mpdm.common.mftorder.utils.CreateStockByBomUtils;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bd.mpdm.common.query.helper.MaterialPlanQueryHelper;
import kd.bd.mpdm.common.utils.AuxQtyAndUnitHelper;
import kd.bd.mpdm.common.utils.UnitPrecisionUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.UnitConvertHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.mmc.pom.common.mftorder.utils.OrderUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 生产工单改制业务服务
 **/
public class OrderRestructureService {

    private static Log logger = LogFactory.getLog(OrderRestructureService.class);

    /**
     * 改制申请单下推生产工单
     * 	
     * @param orderRestructureBills 改制申请单
     * @return List<DynamicObject> 新生产工单
     */
    public static List<DynamicObject> restructureBillPushOrderBills(List<DynamicObject> orderRestructureBills) {
        // Pushes restructure requests into production orders with a fixed conversion rule and
        // returns the converted bills without saving them; genNewOrderBill numbers and saves them
        // afterwards. Null entries in the input are skipped. An empty selection is only logged, so
        // the push still runs and its result alone decides success or failure.
        List<DynamicObject> newOrderBills = new ArrayList<>(10);
        // 组织单据转换参数
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("pom_restructurbill"); // 源单标识
        pushArgs.setTargetEntityNumber("pom_mftorder");  // 目标单据标识
        pushArgs.setHasRight(false); // 不检验目标单权限
        pushArgs.setRuleId("1475333867341664256"); // 下推生产工单的规则
        pushArgs.setBuildConvReport(true); //生成转换详情

        List<ListSelectedRow> needPushRows = new ArrayList<>(10); //需要下推的改制申请单
        for (DynamicObject orderRestructureBill : orderRestructureBills) {
            if (null != orderRestructureBill) {
                ListSelectedRow srcBill = new ListSelectedRow(orderRestructureBill.getPkValue());
                needPushRows.add(srcBill);
            }
        }
        if (needPushRows.isEmpty()) {
            logger.info("对应的生产工单改制申请单没有需要下推的数据。");
        }
        pushArgs.setSelectedRows(needPushRows);
        //执行数据下推 
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        // Joins the overall message with each source bill's failure message. StringBuilder.append
        // writes a null message as the text "null", so a joined text that is exactly "null" or
        // empty counts as success. Any other text aborts the whole call with a KDBizException that
        // carries it.
        StringBuilder errMessage = new StringBuilder().append(pushResult.getMessage());
        for (SourceBillReport billReport : pushResult.getBillReports()) {
            errMessage.append(billReport.getFailMessage());
        }
        if (null != errMessage && !"null".equals(errMessage.toString()) && !"".equals(errMessage.toString())) {
            logger.info("下推失败:" + errMessage);
            throw new KDBizException(new ErrorCode("restructureBillPushOrderBills",
                    String.format(ResManager.loadKDString("操作失败：改制申请单下推生产工单%1$s", "OrderRestructureService_12", "mmc-pom-business", new Object[0]), errMessage)));
        }
        // 加载目标单据信息
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("pom_mftorder");
        // Loads the converted production orders as full data objects, with reference fields
        // resolved through BusinessDataReader.loadRefence, so callers can read nested references
        // such as org without a further load.
        newOrderBills = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);

        return newOrderBills;

    }

    /**
     * 删除临时工单
     */
    public static void deleteTempOrder(Set<Long> orderIds) {
        // Deletes production orders by id through the delete operation, and does nothing for a
        // null or empty set. The three option variables skip the right check, warnings and
        // interactive confirmation, so the delete can run from service code without a user prompt.
        // A failed result becomes a KDBizException carrying OrderOpUtils' error detail.
        if (CollectionUtils.isNotEmpty(orderIds)) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            option.setVariableValue("ignorewarn", "true");
            option.setVariableValue("ignoreinteraction", "true");
            // 执行删除操作:
            OperationResult deleteResult = OperationServiceHelper.executeOperate("delete",
                    "pom_mftorder", orderIds.toArray(new Long[orderIds.size()]), option);
            if (!deleteResult.isSuccess()) {
                throw new KDBizException(new ErrorCode("OrderRestructureLoadInfoOp", String
                        .format(ResManager.loadKDString("删除临时工单操作失败：%s。", "OrderRestructureService_0",
                                "mmc-pom-business", new Object[0]), OrderOpUtils.getErrDetail(deleteResult))));
            }
        }
    }

    /**
     * First phase of change-bill handling: creates, saves and submits the change bills for the
     * selected source order entries. Repackaging gives each matched change bill the id stored on
     * its request as pbxorderid, so a caller can later pass those ids to xmftorderAfter for the
     * audit.
     */
    public static void xmftorder(List<DynamicObject> srcOrderBills,
                                 List<DynamicObject> orderRestructureOrderBills,
                                 Set<Long> srcOrderEntryIds) {
        genXmftorderBills(srcOrderBills, orderRestructureOrderBills, srcOrderEntryIds);
    }

    /**
     * Second phase, the audit of change bills that were already submitted; it is kept separate so
     * the caller decides when it runs.
     */
    public static void xmftorderAfter(Set<Long> xmftorderBillIds) {
    	genXmftorderBillsAfter(xmftorderBillIds);
    }
    
    
    /**
     * 生成生产工单变更单
     */
    public static void genXmftorderBills(List<DynamicObject> srcOrderBills,
                                          List<DynamicObject> orderRestructureOrderBills,
                                          Set<Long> srcOrderEntryIds) {

        // Pushes the selected order entries into change bills, then rewrites those same objects in
        // place: quantities, reason, number and the id taken from the request. Only after that are
        // they saved and submitted.
        List<DynamicObject> xmftorderBills = orderBillPushXorderBills(srcOrderBills, srcOrderEntryIds);
        repackageXorderBills(xmftorderBills, orderRestructureOrderBills);
        if (CollectionUtils.isNotEmpty(xmftorderBills)) {
            // Saving must come before the submit, because submitXmftorderBills runs the operation
            // on stored bills by id rather than on these in-memory objects.
            SaveServiceHelper.save(xmftorderBills.toArray(new DynamicObject[0]));
            Set<Long> xmftorderBillIds = new HashSet<>(16);
            for (DynamicObject xmftorderBill : xmftorderBills) {
                // Ids are read after the save, so they are the ids the bills were stored with,
                // including any pbxorderid set during repackaging.
                xmftorderBillIds.add(xmftorderBill.getLong("id"));
            }
            submitXmftorderBills(xmftorderBillIds, "submit",
                    ResManager.loadKDString("提交", "OrderRestructureService_8", "mmc-pom-business", new Object[0]));
        }

    }
    
    /**
     * 生成生产工单变更单后续业务（审核）
     */
    public static void genXmftorderBillsAfter(Set<Long> xmftorderBillIds) {

    	// Nothing happens for a null or empty set; otherwise a failed audit throws from
    	// auditXmftorderBills.
    	if (CollectionUtils.isNotEmpty(xmftorderBillIds)) {
    		auditXmftorderBills(xmftorderBillIds);    		
    	}
    	
    	
    }

    /**
     * Runs any named operation on change bills by id, with rights, warnings and interaction
     * suppressed. This class uses it for submit, unsubmit and delete. opName is only used inside
     * the failure message. A null or empty set does nothing, and a failed result throws a
     * KDBizException with the operation's error detail.
     */
    public static void submitXmftorderBills(Set<Long> xmftorderBillIds, String op, String opName) {
        if (CollectionUtils.isNotEmpty(xmftorderBillIds)) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            option.setVariableValue("ignorewarn", "true");
            option.setVariableValue("ignoreinteraction", "true");
            // 执行指定操作:
            OperationResult submitResult = OperationServiceHelper.executeOperate(op,
                    "pom_xmftorder", xmftorderBillIds.toArray(), option);
            if (!submitResult.isSuccess()) {
                throw new KDBizException(
                        new ErrorCode("submitXmftorderBills",
                                String.format(
                                        ResManager.loadKDString("调用变更单%1$s操作失败：%2$s", "OrderRestructureService_9", "mmc-pom-business", new Object[0]),
                                        opName, OrderOpUtils.getErrDetail(submitResult))));

            }
        }
    }

    /**
     * Same pattern as submitXmftorderBills, but fixed to the audit operation. A null or empty set
     * does nothing, and any failure throws with the error detail of the result.
     */
    public static void auditXmftorderBills(Set<Long> xmftorderBillIds) {
        if (CollectionUtils.isNotEmpty(xmftorderBillIds)) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            option.setVariableValue("ignorewarn", "true");
            option.setVariableValue("ignoreinteraction", "true");
            // 执行审核操作:
            OperationResult auditResult = OperationServiceHelper.executeOperate("audit",
                    "pom_xmftorder", xmftorderBillIds.toArray(), option);
            if (!auditResult.isSuccess()) {
                throw new KDBizException(
                        new ErrorCode("submitXmftorderBills",
                                String.format(
                                        ResManager.loadKDString("调用变更单审核操作失败：%s", "OrderRestructureService_3", "mmc-pom-business", new Object[0]),
                                        OrderOpUtils.getErrDetail(auditResult))));

            }
        }
    }


    /**
     * 重打包变更单
     * 	
     * @param xorderBills 工单下推产生的变更单
     * @param orderRestructureOrderBills 改制工单
     * @return List<DynamicObject> 新生产变更单
     */
    public static List<DynamicObject> repackageXorderBills(List<DynamicObject> xorderBills,
                                                            List<DynamicObject> orderRestructureOrderBills) {
        // Rewrites every pushed change bill in place: a new PID, the restructure reason text and a
        // coding-rule number, then a walk over the tree entries in collection order. Main entries
        // of product type C that match a request lose the restructured quantity, and their base
        // quantity before and after is stored by entry id. Other entries whose pid points at such
        // a main entry are scaled by the same ratio. The map is filled during the walk, so a child
        // is scaled only when its main entry comes earlier in the collection.
        List<DynamicObject> newXorderBills = new ArrayList<>(10);
        for (DynamicObject xorderBill : xorderBills) {
            OrderUtils.updatePID(xorderBill);
            xorderBill.set("reason", ResManager.loadKDString("工单改制变更", "OrderRestructureService_4", "mmc-pom-business", new Object[0]));
            genOrderBillNo(xorderBill, "pom_xmftorder");
            DynamicObjectCollection xorderBillEntrys = xorderBill.getDynamicObjectCollection("treeentryentity");
            Map<Long, Map<String, BigDecimal>> xorderEntryMap = new HashMap<>(16);
            for (DynamicObject xorderBillEntry : xorderBillEntrys) {
                //产品类型为C的分录按源单分录匹配改制申请单
                String producttype = xorderBillEntry.getString("producttype");
                if (StringUtils.equals("C", producttype)) {
                    String srcbillentryid = xorderBillEntry.getString("srcbillentryid");
                    // srcbillentryid must hold a numeric id, since Long.parseLong throws on null
                    // or non-numeric text. An entry with no matching request keeps its quantities
                    // and is not put in the map, so its children are not scaled either.
                    DynamicObject orderRestructureOrderBill = matchorderRestructureOrderBill(Long.parseLong(srcbillentryid), orderRestructureOrderBills);
                    if (null != orderRestructureOrderBill) {
                        /* 数量扣减改制数量，并重算基本数量、辅助数量；
                         * 记录改制前后的基本数量，供下级分录按比例缩小
                         */
                        xorderBill.set("id", orderRestructureOrderBill.getLong("pbxorderid"));
                        Map<String, BigDecimal> baseQtys = new HashMap<>(16);
                        // Example: qty 100 with a restructured quantity of 30 leaves 70 in the
                        // quantity unit. The base quantity is converted from the new quantity and
                        // the auxiliary quantity is then recomputed from the new base quantity.
                        BigDecimal afterQty = xorderBillEntry.getBigDecimal("qty").subtract(orderRestructureOrderBill.getBigDecimal("pbrestructurqty"));
                        xorderBillEntry.set("qty", afterQty);
                        DynamicObject material = xorderBillEntry.getDynamicObject("material").getDynamicObject("masterid");
                        DynamicObject unit = xorderBillEntry.getDynamicObject("unit");
                        DynamicObject baseUnit = xorderBillEntry.getDynamicObject("baseunit");
                        DynamicObject auxptyUnit = xorderBillEntry.getDynamicObject("auxptyunit");
                        BigDecimal afterBaseQty = BillUnitAndQtytHelper.getDesQtyConv(material, unit, afterQty, baseUnit);
                        // The old base quantity is captured before it is overwritten, because
                        // children need the ratio of after to before.
                        baseQtys.put("baseqty", xorderBillEntry.getBigDecimal("baseqty"));
                        xorderBillEntry.set("baseqty", afterBaseQty);
                        AuxQtyAndUnitHelper.changeUntAndQty(xorderBillEntry, material, auxptyUnit, "baseqty", "baseunit", "auxptyqty");
                        baseQtys.put("afterBaseQty", afterBaseQty);
                        xorderEntryMap.put(xorderBillEntry.getLong("id"), baseQtys);
                    }
                } else {
                    // Entries that are not type C are only touched through their parent's entry
                    // id. When the parent was not a matched C entry they keep their quantities,
                    // but still get the limits below recomputed.
                    long pid = xorderBillEntry.getLong("pid");
                    Map<String, BigDecimal> mainBaseQtys = xorderEntryMap.get(pid);
                    if (null != mainBaseQtys) {
                        BigDecimal baseqtyMain = mainBaseQtys.get("baseqty");
                        BigDecimal afterBaseQtyMain = mainBaseQtys.get("afterBaseQty");
                        // A parent base quantity of zero or less would make the ratio undefined,
                        // so such children are left unscaled.
                        if (null != afterBaseQtyMain && null != baseqtyMain && baseqtyMain.compareTo(BigDecimal.ZERO) > 0) {
                            DynamicObject material = xorderBillEntry.getDynamicObject("material").getDynamicObject("masterid");
                            DynamicObject unit = xorderBillEntry.getDynamicObject("unit");
                            DynamicObject baseUnit = xorderBillEntry.getDynamicObject("baseunit");
                            DynamicObject auxptyUnit = xorderBillEntry.getDynamicObject("auxptyunit");
                            BigDecimal baseqty = xorderBillEntry.getBigDecimal("baseqty");
                            // A child with no base quantity is set to zero. A child with a base
                            // quantity but no base unit keeps its old base quantity, because the
                            // rounding settings come from that unit.
                            BigDecimal afterBaseQty = null == baseqty ? BigDecimal.ZERO : baseqty;
                            // Example: parent base 100 cut to 70 and child base 50 gives 50 × 70 /
                            // 100 = 35, rounded to the base unit's precision in the mode named by
                            // its precisionaccount. The child's quantity is then converted from
                            // base to quantity unit, the reverse direction of the main entry.
                            if (null != baseqty && null != baseUnit) {
                                // 按照上级分录基本数量变化比例等比缩小
                                afterBaseQty = baseqty.multiply(afterBaseQtyMain).divide(baseqtyMain,
                                        baseUnit.getInt("precision"),
                                        PrecisionAccountEnum.getEnumByVal(Integer.parseInt(baseUnit.getString("precisionaccount"))));
                            }
                            xorderBillEntry.set("baseqty", afterBaseQty);
                            BigDecimal afterQty = BillUnitAndQtytHelper.getDesQtyConv(material, baseUnit, afterBaseQty, unit);
                            xorderBillEntry.set("qty", afterQty);
                            AuxQtyAndUnitHelper.changeUntAndQty(xorderBillEntry, material, auxptyUnit, "baseqty", "baseunit", "auxptyqty");
                        }
                    }
                }

                // 修改主副产品入库上下限、报废数
                DynamicObject org = xorderBill.getDynamicObject("org");//工厂
                DynamicObject unit = xorderBillEntry.getDynamicObject("unit");//数量单位
                DynamicObject baseUnit = xorderBillEntry.getDynamicObject("baseunit");//基本单位
                BigDecimal baseQty = xorderBillEntry.getBigDecimal("baseqty");//基本数量
                BigDecimal qty = xorderBillEntry.getBigDecimal("qty");//分录数量
                //计算预计报废数量
                BigDecimal estscrapqty = OrderSpliteService.calEstscrapqty(xorderBillEntry, org);
                xorderBillEntry.set("estscrapqty", estscrapqty);
                //入库上限
                BigDecimal highlimit = xorderBillEntry.getBigDecimal("rcvinhighlimit");
                BigDecimal inwarmax = null == baseQty ? BigDecimal.ZERO : baseQty;
                // The receipt upper limit is the base quantity raised by rcvinhighlimit percent:
                // base 200 with 5 gives 200 × 105 / 100 = 210, rounded to the base unit's
                // precision. A missing base quantity gives zero, and a missing unit or percentage
                // keeps the plain base quantity.
                if (null != baseQty && null != baseUnit && null != highlimit) {
                    inwarmax = baseQty.multiply(BigDecimal.valueOf(100).add(highlimit)).divide(BigDecimal.valueOf(100), baseUnit.getInt("precision"),
                            UnitPrecisionUtils.getPrecisionDeal(baseUnit.getString("precisionaccount")));
                }
                xorderBillEntry.set("inwarmax", inwarmax);
                //入库下限
                BigDecimal rcvinlowlimit = xorderBillEntry.getBigDecimal("rcvinlowlimit");
                BigDecimal inwarmin = null == baseQty ? BigDecimal.ZERO : baseQty;
                // The lower limit subtracts the percentage instead: base 200 with rcvinlowlimit 5
                // gives 200 × 95 / 100 = 190, with the same fallbacks as the upper limit.
                if (null != baseQty && null != baseUnit && null != rcvinlowlimit) {
                    inwarmin = baseQty.multiply(BigDecimal.valueOf(100).subtract(rcvinlowlimit)).divide(BigDecimal.valueOf(100), baseUnit.getInt("precision"),
                            UnitPrecisionUtils.getPrecisionDeal(baseUnit.getString("precisionaccount")));
                }
                xorderBillEntry.set("inwarmin", inwarmin);
                //报工超额上限数量
                BigDecimal repmaxrate = xorderBillEntry.getBigDecimal("repmaxrate");
                BigDecimal repmaxqty = null == qty ? BigDecimal.ZERO : qty;
                // The report over and under quantities use the entry quantity and the quantity
                // unit's precision rather than the base unit: qty 40 with repmaxrate 10 gives 44,
                // and with repminrate 10 gives 36.
                if (null != qty && null != unit && null != repmaxrate) {
                    repmaxqty = qty.multiply(BigDecimal.valueOf(100).add(repmaxrate)).divide(BigDecimal.valueOf(100), unit.getInt("precision"),
                            UnitPrecisionUtils.getPrecisionDeal(unit.getString("precisionaccount")));
                }
                xorderBillEntry.set("repmaxqty", repmaxqty);
                //报工超额下限数量
                BigDecimal repminrate = xorderBillEntry.getBigDecimal("repminrate");
                BigDecimal repminqty = null == qty ? BigDecimal.ZERO : qty;
                if (null != qty && null != unit && null != repminrate) {
                    repminqty = qty.multiply(BigDecimal.valueOf(100).subtract(repminrate)).divide(BigDecimal.valueOf(100), unit.getInt("precision"),
                            UnitPrecisionUtils.getPrecisionDeal(unit.getString("precisionaccount")));
                }
                xorderBillEntry.set("repminqty", repminqty);
            }
        }

        return newXorderBills;
    }

    /**
     * Linear search for the first request whose pborderentryid reference has the given source
     * order entry id; requests without that reference are skipped and null means no match. The
     * repackaging, issue rebuild and split-quantity update all pair source entries with requests
     * through this method.
     */
    public static DynamicObject matchorderRestructureOrderBill(Long srcOrderEntryId, List<DynamicObject> orderRestructureOrderBills) {
        DynamicObject result = null;
        for (DynamicObject orderRestructureOrderBill : orderRestructureOrderBills) {
            DynamicObject pborderentryObj = orderRestructureOrderBill.getDynamicObject("pborderentryid");
            if (null == pborderentryObj) {
                continue;
            }
            Long pborderentryid = pborderentryObj.getLong("id");
            if (srcOrderEntryId.equals(pborderentryid)) {
                result = orderRestructureOrderBill;
                break;
            }
        }
        return result;

    }
    
    /**
     * Matches on the request's own id, not on its source entry. New order entries carry the
     * request id in sourceentryseq, and callers pass that value here. Returns the first request
     * with that id, or null.
     */
    public static DynamicObject matchorderRestructureOrderBillByPAorderEntryId(Long restructIdInOrderEntry, List<DynamicObject> orderRestructureOrderBills) {
        DynamicObject result = null;
        for (DynamicObject orderRestructureOrderBill : orderRestructureOrderBills) {
        	Long restructBillId = orderRestructureOrderBill.getLong("id");
            if (restructBillId.equals(restructIdInOrderEntry)) {
                result = orderRestructureOrderBill;
                break;
            }
        }
        return result;

    }

    /**
     * 下推生产变更单
     *
     * @param orderBills 生产工单 源单分录id数组
     * @return List<DynamicObject> 生产工单
     */
    public static List<DynamicObject> orderBillPushXorderBills(List<DynamicObject> orderBills,
                                                                Set<Long> srcOrderEntryIds) {
        // Pushes production orders into change bills with a fixed conversion rule, selecting every
        // tree entry whose own id or parent id is in srcOrderEntryIds. Failures are collected and
        // thrown the same way as in restructureBillPushOrderBills, and the converted change bills
        // are returned unsaved for repackaging.
        List<DynamicObject> newOrderBills = new ArrayList<>(10);

        // 组织单据转换参数
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("pom_mftorder"); // 源单标识
        pushArgs.setTargetEntityNumber("pom_xmftorder");  // 目标单据标识
        pushArgs.setHasRight(false); // 不检验目标单权限
        pushArgs.setRuleId("950622056301679616"); // 下推生产变更单的规则
        pushArgs.setBuildConvReport(true); //生成转换详情

        List<ListSelectedRow> needPushRows = new ArrayList<>(10); //需要下推的生产工单的行
        for (DynamicObject mftorderBill : orderBills) {
            if (null != mftorderBill) {
                DynamicObjectCollection entrys = mftorderBill.getDynamicObjectCollection("treeentryentity");
                for (DynamicObject entry : entrys) {
                    long entryId = entry.getLong("id");
                    long entryPId = entry.getLong("pid");
                    // An entry whose parent is selected is pushed even when its own id is not in
                    // the set, which gives repackageXorderBills the direct child rows it scales.
                    // Deeper descendants come along only if their own parent is selected.
                    if (srcOrderEntryIds.contains(entryId) || srcOrderEntryIds.contains(entryPId)) {
                        //生产工单id，分录id
                        ListSelectedRow srcBill = new ListSelectedRow(mftorderBill.getPkValue());
                        srcBill.setEntryEntityKey("treeentryentity");
                        srcBill.setEntryPrimaryKeyValue(entryId);
                        needPushRows.add(srcBill);
                    }
                }
            }
        }
        if (needPushRows.isEmpty()) {
            logger.info("对应的生产工单没有需要下推的数据。");
        }
        pushArgs.setSelectedRows(needPushRows);
        //执行数据下推 
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        StringBuilder errMessage = new StringBuilder().append(pushResult.getMessage());
        for (SourceBillReport billReport : pushResult.getBillReports()) {
            errMessage.append(billReport.getFailMessage());
        }
        if (null != errMessage && !"null".equals(errMessage.toString()) && !"".equals(errMessage.toString())) {
            throw new KDBizException(new ErrorCode("orderBillPushXorderBills",
                    String.format(ResManager.loadKDString("操作失败：生产工单下推变更单%1$s", "OrderRestructureService_5", "mmc-pom-business", new Object[0]), errMessage)));
        }
        // 加载目标单据信息                                                       
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("pom_xmftorder");
        newOrderBills = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);

        return newOrderBills;

    }

    @Deprecated
    public static void addOrderStockEntrys(List<DynamicObject> orderRestructureOrderBills,
                                            Set<Long> srcOrderEntryIds,
                                            Set<Long> stockIds,
                                            Map<Long, Map<Long, DynamicObject>> res) {

    }

    /**
     * @param orderRestructureOrderBills 改制申请单
     * @param srcOrderEntryIds           需要重打包领料单的生产工单分录id
     * @param stockIds                   需要细粒度重打包的领料单id
     */
    public static void addOrderStockEntrysNew(List<DynamicObject> orderRestructureOrderBills,
                                               Set<Long> srcOrderEntryIds,
                                               Set<Long> stockIds,
                                               Map<Long, Map<Long, DynamicObject>> res,
                                               Map<Long, DynamicObject> resEntryIdAndStockEntryMap,
                                               Map<Long, DynamicObject> scrapEntryIdAndStockEntryMap
    ) {

        // Rebuilds issue bills in two groups and saves both at the end. Bills of the source order
        // entries keep their rows and gain return and scrap rows only where no equal row exists.
        // When an equal row exists, the request row's id is mapped to it in
        // resEntryIdAndStockEntryMap or scrapEntryIdAndStockEntryMap. Bills listed in stockIds are
        // emptied and refilled with the new-issue rows of the request found through the order
        // entry's sourceentryseq. res is handed on to MaterialInvInfoHelper.getMaterialByRes for
        // each new row's materielinv value.
        List<Long> allOrderEntryIds = new ArrayList<>(10);
        allOrderEntryIds.addAll(srcOrderEntryIds);
        String stockEntityId = "pom_mftstock";
        DynamicObject[] stockBills = BusinessDataServiceHelper.load(stockEntityId,
                StockCulUtils.selectStockProperties(stockEntityId) + ",stockentry.seq",
                new QFilter[]{new QFilter("orderentryid", "in", allOrderEntryIds)});

        // 查询需要细粒度重打包的领料单
        DynamicObject[] afterStockBills = BusinessDataServiceHelper.load(stockEntityId,
                StockCulUtils.selectStockProperties(stockEntityId) + ",stockentry.seq",
                new QFilter[]{new QFilter("id", "in", stockIds)});

        Date now = new Date();

        //重打包领料单分录Begin
        for (DynamicObject beforeStockBill : stockBills) {

            DynamicObject orderentryDyn = beforeStockBill.getDynamicObject("orderentryid");
            if (null != orderentryDyn) {
                //按源单分录id匹配改制申请单
                Long srcOrderEntryId = orderentryDyn.getLong("id");
                // Source issue bills belong to the original order entry, so the request is matched
                // by pborderentryid. A bill without an order entry or without a matching request
                // keeps its rows but is still saved below.
                DynamicObject orderRestructureOrderBill =
                        matchorderRestructureOrderBill(srcOrderEntryId, orderRestructureOrderBills);
                //重打包改制收回（退料）分录
                repackageReStock(beforeStockBill, orderRestructureOrderBill, res, now, true, resEntryIdAndStockEntryMap);
                //重打包 【改制报废（干耗）】 分录
                repackageScrapStockPage(beforeStockBill, orderRestructureOrderBill, res, now, true, scrapEntryIdAndStockEntryMap);
            }
        }
        //重打包领料单分录End

        //细粒度重打包领料单【改制新领料】分录Begin
        for (DynamicObject afterStockBill : afterStockBills) {
            DynamicObject orderentryDyn = afterStockBill.getDynamicObject("orderentryid");
            if (null != orderentryDyn) {
                //清理旧数据
                DynamicObjectCollection stockentry = afterStockBill.getDynamicObjectCollection("stockentry");
                // Clearing happens before matching, so a bill listed in stockIds loses all its
                // rows even when no request matches and nothing is added back.
                stockentry.clear();
                //按工单分录上记录的改制申请单id匹配改制申请单
                DynamicObject orderRestructureOrderBill =
                        matchorderRestructureOrderBillByPAorderEntryId(orderentryDyn.getLong("sourceentryseq"), orderRestructureOrderBills);
                //重打包 【改制新领料】 分录
                repackageMrqStockPage(afterStockBill, orderRestructureOrderBill, res, now);

            }
        }
        //细粒度重打包领料单【改制新领料】分录End

        SaveServiceHelper.save(stockBills);
        SaveServiceHelper.save(afterStockBills);
    }

    /**
     * 细粒度重打包领料单：
     * 改制收回（退料）、改制新领料、【改制报废（干耗）】分录都重新生成到领料单
     * @param orderRestructureInvBills
     * @param stockIds
     * @param res
     */
    public static void addInvStockEntrys(List<DynamicObject> orderRestructureInvBills,
                                          Set<Long> stockIds,
                                          Map<Long, Map<Long, DynamicObject>> res
    ) {


        //查询出需要细粒度重打包的领料单
        String stockEntityId = "pom_mftstock";
        // Fine-grained variant for the issue bills listed in stockIds. Each bill that has an order
        // entry is emptied and refilled with its request's return, scrap and new-issue rows, in
        // that order. Each step numbers on from the current row count, so with 2 return, 1 scrap
        // and 3 new-issue rows seq runs 1–2, 3, 4–6. The duplicate check is off, which is why null
        // can be passed for the mapping maps. A bill whose request is not found is left empty, and
        // all bills are saved in one call.
        DynamicObject[] stockBills = BusinessDataServiceHelper.load(stockEntityId,
                StockCulUtils.selectStockProperties(stockEntityId) + ",stockentry.seq",
                new QFilter[]{new QFilter("id", "in", stockIds)});


        for (DynamicObject afterStockBill : stockBills) {
            DynamicObject orderentryDyn = afterStockBill.getDynamicObject("orderentryid");
            if (null != orderentryDyn) {
                //按工单分录上记录的改制申请单id匹配改制申请单
                DynamicObject orderRestructureOrderBill =
                        matchorderRestructureOrderBillByPAorderEntryId(orderentryDyn.getLong("sourceentryseq"), orderRestructureInvBills);

                //清理旧数据
                DynamicObjectCollection stockentry = afterStockBill.getDynamicObjectCollection("stockentry");
                
				Date now = new Date();
                stockentry.clear();
                //重打包改制收回（退料）分录
                repackageReStock(afterStockBill, orderRestructureOrderBill, res, now, false, null);
                
                //重打包【改制报废（干耗）】 分录
                repackageScrapStockPage(afterStockBill, orderRestructureOrderBill, res, now, false, null);

                //重打包 【改制新领料】 分录
                repackageMrqStockPage(afterStockBill, orderRestructureOrderBill, res, now);

            }
        }

        SaveServiceHelper.save(stockBills);
    }

    private static void repackageReStock(DynamicObject stockBill,
                                          DynamicObject orderRestructureOrderBill,
                                          Map<Long, Map<Long, DynamicObject>> res,
                                          Date now,
                                          boolean checkExistInStockEntryFlag,
                                          Map<Long, DynamicObject> resEntryIdAndStockEntryMap) {
        // Appends one issue row per return row of the request, numbering from the current row
        // count, and does nothing when the bill or the request is null. With the check flag on, a
        // return row whose material, sequence, operation and configured code already appear in the
        // bill adds nothing and advances no seq. Example: 3 existing rows and 2 new return rows
        // give seq 4 and 5.
        if (null == stockBill || null == orderRestructureOrderBill) {
            return;
        }
        DynamicObjectCollection stockentry = stockBill.getDynamicObjectCollection("stockentry");
        DynamicObject orderentryidDyn = stockBill.getDynamicObject("orderentryid");
        // The bill's order entry must be set; its plan begin and end times feed each new row's
        // demand date.
        Date planbegintime = orderentryidDyn.getDate("planbegintime");
        Date planendtime = orderentryidDyn.getDate("planendtime");
        DynamicObject org = stockBill.getDynamicObject("org");

        DynamicObjectCollection restockpage = orderRestructureOrderBill.getDynamicObjectCollection("retstockentry");
        int seq = stockentry.size();
        for (DynamicObject restock : restockpage) {
            DynamicObject retMftMaterial = restock.getDynamicObject("retmftmaterial");
            String oprparent = restock.getString("retoprparent");
            String oprno = restock.getString("retoprno");
            DynamicObject retconfiguredcode = restock.getDynamicObject("retconfiguredcode");

            if (checkExistInStockEntryFlag) {
                //判断领料单分录是否已存在
                DynamicObject matchStockEntry = checkExistInStockEntry(stockentry, retMftMaterial, oprparent, oprno, retconfiguredcode);
                if (null != matchStockEntry) {
                    //如果分录已经存在，不新增分录，记录退料分录与领料单分录的对应关系

                    resEntryIdAndStockEntryMap.put(restock.getLong("id"), matchStockEntry);
                    continue;
                }
            }

            DynamicObject newStockEntry = stockentry.addNew();
            seq += 1;
            newStockEntry.set("seq", seq);
            restructOrderToStockEntryRE(stockBill, newStockEntry, orderRestructureOrderBill, restock);
            // The inventory value is looked up only when the new row has a material with a master
            // record and a supply org, since both ids are needed for the lookup; otherwise
            // materielinv stays unset.
            DynamicObject material = newStockEntry.getDynamicObject("materialid");
            DynamicObject supply = newStockEntry.getDynamicObject("supplyorgid");
            if (material != null && supply != null && material.getDynamicObject("masterid") != null) {
                DynamicObject masterid = material.getDynamicObject("masterid");
                Long orgId = (Long) supply.getPkValue();
                Long masterId = (Long) masterid.getPkValue();

                //计算物料库存信息，用于获取有效库存
                newStockEntry.set("materielinv", MaterialInvInfoHelper.getMaterialByRes(res, orgId, masterId));
            }
            //前置期
            newStockEntry.set("leadtime", BigDecimal.ZERO);
            //计算最晚投料
            newStockEntry.set("demanddate", CreateStockByBomUtils.getDemandDate(org, planbegintime, newStockEntry, planendtime));
            // Lead time is forced to zero before the demand date is computed from org, plan times
            // and the row itself. Source type B is given to every row the repackage methods
            // create.
            newStockEntry.set("sourcetype", "B");
        }

    }

    /**
     * 重打包工艺
     *
     * @param techBill                   工艺
     * @param orderRestructureOrderBill  改制单
     * @param orderEntry                 生产订单
     * @param processRoute               工艺路线
     */
    private static void repackageTechToEntryEntity(DynamicObject techBill,
                                                    DynamicObject orderRestructureOrderBill,
                                                    DynamicObject orderEntry,
                                                    DynamicObject processRoute) {
        // Replaces all operation rows of a routing bill with the request's to-operation rows whose
        // change type is B or empty, then drops process sequences that no new operation refers to.
        // When the bill has no process sequence at all, a main sequence "1" of type A is first
        // created from the bill's base quantity and plan times. That sequence survives the cleanup
        // only if some new operation has oprparent "1".
        if (null == techBill || null == orderRestructureOrderBill) {
            return;
        }
        DynamicObjectCollection proentryentity = techBill.getDynamicObjectCollection("proentryentity");
        //没有工序序列时新增主序列
        if (proentryentity.size() == 0) {
            DynamicObject newTechOprEntry = proentryentity.addNew();
            newTechOprEntry.set("processseq", "1");
            newTechOprEntry.set("processseqname", ResManager.loadKDString("主序列", "OrderRestructureService_7", "mmc-pom-business", new Object[0]));
            newTechOprEntry.set("processseqtype", "A");
            newTechOprEntry.set("processseqqty", techBill.getBigDecimal("baseqty"));
            newTechOprEntry.set("processplanbegintime", techBill.get("planstarttime"));
            newTechOprEntry.set("processplanendtime", techBill.get("planfinishtime"));
        }
        DynamicObjectCollection techOprEntry = techBill.getDynamicObjectCollection("oprentryentity");
        techOprEntry.clear();
        DynamicObjectCollection toentryentity = orderRestructureOrderBill.getDynamicObjectCollection("toentryentity");
        List<String> oprparentList = new ArrayList<>(16);
        for (DynamicObject techToEntry : toentryentity) {
            String tochangetype = techToEntry.getString("tochangetype");
            // Change type B fills the row via restructTechToEntryEntity with activities from the
            // work center. An empty change type uses restructTechToEntryByRoute with activities
            // from the process route. Rows with any other or a null change type are dropped, and
            // each new row gets seq = current count + 1.
            if (StringUtils.equals("B", tochangetype)) {
                int seq = techOprEntry.size();
                DynamicObject newTechOprEntry = techOprEntry.addNew();
                seq += 1;
                newTechOprEntry.set("seq", seq);
                restructTechToEntryEntity(techBill, newTechOprEntry, orderRestructureOrderBill, techToEntry, orderEntry, processRoute);
                // The sequence ids actually used by new operations are collected so that unused
                // sequences can be removed afterwards.
                oprparentList.add(newTechOprEntry.getString("oprparent"));
            }
            if (StringUtils.equals("", tochangetype)) {
                int seq = techOprEntry.size();
                DynamicObject newTechOprEntry = techOprEntry.addNew();
                seq += 1;
                newTechOprEntry.set("seq", seq);
                restructTechToEntryByRoute(techBill, newTechOprEntry, orderRestructureOrderBill, techToEntry, orderEntry, processRoute);
                oprparentList.add(newTechOprEntry.getString("oprparent"));
            }
        }
        //删除没有工序的工序序列
        List<DynamicObject> emptyProEntrys = new ArrayList<>(16);
        for (DynamicObject entryentity : proentryentity) {
            // Example: sequences 1 and 2, with new operations only under 1, leave just sequence 1
            // on the bill.
            if (!oprparentList.contains(entryentity.getString("processseq"))) {
                emptyProEntrys.add(entryentity);
            }
        }
        if (!emptyProEntrys.isEmpty()) {
            proentryentity.removeAll(emptyProEntrys);
        }
    }


    /**
     * 重打包工艺单据体
     * @param techBill                工艺
     * @param newTechOprEntry         工艺单据体
     * @param orderRestructureOrderBill 改制申请
     * @param techToEntry             新增工序行
     * @param orderEntry              生产订单
     * @param processRouteObj         工艺路线
     */
    private static void restructTechToEntryEntity(DynamicObject techBill,
                                                   DynamicObject newTechOprEntry,
                                                   DynamicObject orderRestructureOrderBill,
                                                   DynamicObject techToEntry,
                                                   DynamicObject orderEntry,
                                                   DynamicObject processRouteObj) {
        /*--------基本属性--------*/
        newTechOprEntry.set("oprno", techToEntry.get("tooprno"));
        // Fills one operation row from a to-operation row of change type B. Basic fields are
        // copied from the to-row. Processing parameters come from the process route entry with the
        // same parent sequence and operation number, or from fixed defaults when there is no route
        // or no match. Quantities are recalculated against the order entry before the work
        // center's activities are added.
        newTechOprEntry.set("oprparent", techToEntry.get("tooprparent"));
        newTechOprEntry.set("oprorg", techToEntry.get("tooprorg"));
        newTechOprEntry.set("oprworkcenter", techToEntry.get("tooprworkcenter"));
        newTechOprEntry.set("oprworkshop", techToEntry.get("tooprworkshop"));
        newTechOprEntry.set("oproperation", techToEntry.get("tooproperation"));
        newTechOprEntry.set("oprdescription", techToEntry.get("tooprdescription"));
        newTechOprEntry.set("oprctrlstrategy", techToEntry.get("tooprctrlstrategy"));
        newTechOprEntry.set("machiningtype", techToEntry.get("tomachiningtype"));
        newTechOprEntry.set("oprunit", techToEntry.get("tooprunit"));
        newTechOprEntry.set("headunit", techBill.get("baseunit"));
        /*--------加工参数-确定下界、上界数--------*/
        DynamicObject entryObj = null;
        if (null != processRouteObj) {
            for (DynamicObject entry : processRouteObj.getDynamicObjectCollection("processentry")) {
                // The first route entry whose parent and operationno equal the to-row's
                // tooprparent and tooprno is used, so each route entry must carry both values.
                if (entry.getString("parent").equals(techToEntry.getString("tooprparent"))
                        && entry.getString("operationno").equals(techToEntry.get("tooprno"))) {
                    entryObj = entry;
                    break;
                }
            }
        }
        if (null != entryObj) {
            newTechOprEntry.set("upperratio", entryObj.getBigDecimal("upperratio"));
            newTechOprEntry.set("floorratio", entryObj.getBigDecimal("floorratio"));

            //上界数 = (1 + 上界比例/100) * 工序数量
            BigDecimal upperRate = entryObj.getBigDecimal("upperratio").divide(new BigDecimal("100"), 10,
                    BigDecimal.ROUND_HALF_UP);
            // Example: upperratio 10 becomes 0.1 (10 decimals, half-up), so with oprqty 200
            // upperqty is 1.1 × 200 = 220. floorratio 5 gives floorqty 0.95 × 200 = 190.
            newTechOprEntry.set("upperqty", upperRate.add(BigDecimal.ONE).multiply(newTechOprEntry.getBigDecimal("oprqty")));

            //下界数 = (1 - 下界比例/100) * 工序数量
            BigDecimal floorRate = entryObj.getBigDecimal("floorratio").divide(new BigDecimal("100"), 10,
                    BigDecimal.ROUND_HALF_UP);
            newTechOprEntry.set("floorqty", BigDecimal.ONE.subtract(floorRate).multiply(newTechOprEntry.getBigDecimal("oprqty")));

            newTechOprEntry.set("basebatchqty", entryObj.getBigDecimal("basebatchqty"));
            newTechOprEntry.set("headqty", entryObj.getBigDecimal("headqty"));
            newTechOprEntry.set("headunit", entryObj.getDynamicObject("headunit"));
            newTechOprEntry.set("operationqty", entryObj.getBigDecimal("operationqty"));
            /////采购组织
            if ("1002".equals(newTechOprEntry.getString("machiningtype"))) {
                // Purchase org is copied only when the machining type equals the literal "1002".
                newTechOprEntry.set("purchaseorg", entryObj.getDynamicObject("purchaseorg"));
            }
            // The other purchasing and pricing fields are copied whatever the machining type. Tax
            // price, price and settlement coefficient are read and written as strings.
            newTechOprEntry.set("purchasegroup", entryObj.getDynamicObject("purchasegroup"));
            newTechOprEntry.set("purchaseperson", entryObj.getDynamicObject("purchaseperson"));
            newTechOprEntry.set("purchaser", entryObj.getDynamicObject("purchaser"));
            newTechOprEntry.set("supplier", entryObj.getDynamicObject("supplier"));
            newTechOprEntry.set("currencyfield", entryObj.getDynamicObject("currencyfield"));
            newTechOprEntry.set("taxrate", entryObj.getDynamicObject("taxrate"));
            newTechOprEntry.set("taxprice", entryObj.getString("taxprice"));
            newTechOprEntry.set("price", entryObj.getString("price"));
            newTechOprEntry.set("settlementunit", entryObj.getDynamicObject("settlementunit"));
            newTechOprEntry.set("settlementcoefficient", entryObj.getString("settlementcoefficient"));
            newTechOprEntry.set("oprsourceentryid", entryObj.getPkValue());
            newTechOprEntry.set("ismilestoneprocess", entryObj.get("ismilestoneprocess"));


        } else {
            //没有从工艺路线里面拉到加工参数数据时，给默认值
            newTechOprEntry.set("upperratio", BigDecimal.ZERO);
            // Without route data the row gets neutral defaults: zero ratios, batch, head and
            // operation quantities of one, a settlement coefficient of one, currency set to 1L,
            // and both bounds equal to the operation quantity.
            newTechOprEntry.set("floorratio", BigDecimal.ZERO);
            newTechOprEntry.set("basebatchqty", BigDecimal.ONE);
            newTechOprEntry.set("headqty", BigDecimal.ONE);
            newTechOprEntry.set("operationqty", BigDecimal.ONE);
            newTechOprEntry.set("settlementcoefficient", BigDecimal.ONE);
            newTechOprEntry.set("currencyfield", 1L);

            newTechOprEntry.set("upperqty", newTechOprEntry.getBigDecimal("oprqty"));
            newTechOprEntry.set("floorqty", newTechOprEntry.getBigDecimal("oprqty"));
        }
        //更新加工参数相关的数量
        ManuftechCreateBillUtil.recalculateEntryQty(newTechOprEntry, orderEntry);
        //获取关联的工作中心对应活动费用资源或设备
        setActSubEntryEntityValue(orderEntry, newTechOprEntry);

        // Plan times come from the order entry, both split totals start at zero, and status is set
        // to A for every row built here.
        newTechOprEntry.set("oprplanbegintime", orderEntry.get("planbegintime"));
        newTechOprEntry.set("oprplanfinishtime", orderEntry.get("planendtime"));
        newTechOprEntry.set("oprtotalsplitqty", BigDecimal.ZERO);
        newTechOprEntry.set("oprtotalsplitbaseqty", BigDecimal.ZERO);
        newTechOprEntry.set("oprstatus", "A");
        // oprsourcetype follows the change type: B stays B and empty becomes A.
        // setActSubEntryValueByRoute only copies route activities for A.
        String oprsourcetype = "";
        String tochangetype = techToEntry.getString("tochangetype");
        if (StringUtils.equals("B", tochangetype)) {
            oprsourcetype = "B";
        }
        if (StringUtils.equals("", tochangetype)) {
            oprsourcetype = "A";
        }
        newTechOprEntry.set("oprsourcetype", oprsourcetype);
        /*--------其他属性--------*/
        newTechOprEntry.set("collaborative", false);
        newTechOprEntry.set("oprinvalid", false);
        newTechOprEntry.set("storagepoint", techToEntry.get("tostoragepoint"));
        newTechOprEntry.set("inspectiontype", techToEntry.get("toinspectiontype"));

    }







    /**
     * Adds activity sub-rows from the operation row's work center, appending to any that exist.
     * Each activity row with a process number yields one sub-row when the work center lists no
     * resources, or one per resource otherwise, each carrying that resource. Example: 2 activities
     * and 3 resources give 6 sub-rows. A missing work center is looked up with id 0, and the
     * method returns when the lookup yields null.
     */
    public static void setActSubEntryEntityValue(DynamicObject orderEntryObj, DynamicObject newTechOprEntry) {
        if (null != newTechOprEntry) {
            //获取关联的工作中心对应活动费用资源或设备
            DynamicObject workCenter = newTechOprEntry.getDynamicObject("oprworkcenter");
            workCenter = BusinessDataServiceHelper.loadSingleFromCache(workCenter == null ? 0L : workCenter.getPkValue(), "mpdm_workcentre",
                    "id,entryresouce,entryresouce.resource,processactivetable,processactivetable.processnumber,"
                            + "processactivetable.processqty,processactivetable.activeformula,processactivetable.reportformula,processactivetable.processunit");
            if (null == workCenter) {
                return;
            }
            DynamicObjectCollection reEntrys = workCenter.getDynamicObjectCollection("entryresouce");
            DynamicObjectCollection acEntrys = workCenter.getDynamicObjectCollection("processactivetable");

            if (acEntrys.size() != 0) {
                for (int x = 0; x < acEntrys.size(); x++) {
                    DynamicObject acEntry = acEntrys.get(x);
                    if (null != acEntry.getDynamicObject("processnumber")) {
                        if (reEntrys.size() == 0) {
                            DynamicObject newSubEntryObj = newTechOprEntry.getDynamicObjectCollection("actsubentryentity").addNew();
                            // 设置活动费用信息
                            setActsubentryentity(acEntry, newSubEntryObj, orderEntryObj);
                        } else {
                            for (int y = 0; y < reEntrys.size(); y++) {
                                DynamicObject reEntry = reEntrys.get(y);
                                DynamicObject newSubEntryObj = newTechOprEntry.getDynamicObjectCollection("actsubentryentity").addNew();
                                // 设置活动费用信息
                                setActsubentryentity(acEntry, newSubEntryObj, orderEntryObj);
                                newSubEntryObj.set("actresources", reEntry.get("resource"));
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Counterpart of restructTechToEntryEntity for to-rows with an empty change type. It also
     * copies the workstation, sets oprsourcetype before loading activities from the order entry's
     * process route, and fills a blank time unit and overlap time unit with A at the end.
     */
    private static void restructTechToEntryByRoute(DynamicObject techBill,
                                                    DynamicObject newTechOprEntry,
                                                    DynamicObject orderRestructureOrderBill,
                                                    DynamicObject techToEntry,
                                                    DynamicObject orderEntry,
                                                    DynamicObject processRouteObj) {
        newTechOprEntry.set("oprno", techToEntry.get("tooprno"));
        newTechOprEntry.set("oprparent", techToEntry.get("tooprparent"));
        newTechOprEntry.set("oprorg", techToEntry.get("tooprorg"));
        newTechOprEntry.set("oprworkcenter", techToEntry.get("tooprworkcenter"));
        newTechOprEntry.set("workstation", techToEntry.get("workstation"));
        newTechOprEntry.set("oprworkshop", techToEntry.get("tooprworkshop"));
        newTechOprEntry.set("oproperation", techToEntry.get("tooproperation"));
        newTechOprEntry.set("oprdescription", techToEntry.get("tooprdescription"));
        newTechOprEntry.set("oprctrlstrategy", techToEntry.get("tooprctrlstrategy"));
        newTechOprEntry.set("machiningtype", techToEntry.get("tomachiningtype"));
        newTechOprEntry.set("oprunit", techToEntry.get("tooprunit"));
        newTechOprEntry.set("headunit", techBill.get("baseunit"));
        DynamicObject entryObj = null;
        if (null != processRouteObj) {
            for (DynamicObject entry : processRouteObj.getDynamicObjectCollection("processentry")) {
                if (entry.getString("parent").equals(techToEntry.getString("tooprparent"))
                        && entry.getString("operationno").equals(techToEntry.get("tooprno"))) {
                    entryObj = entry;
                    break;
                }
            }
        }
        if (null != entryObj) {
            newTechOprEntry.set("upperratio", entryObj.getBigDecimal("upperratio"));
            newTechOprEntry.set("floorratio", entryObj.getBigDecimal("floorratio"));

            //上界数 = (1 + 上界比例/100) * 工序数量
            BigDecimal upperRate = entryObj.getBigDecimal("upperratio").divide(new BigDecimal("100"), 10,
                    BigDecimal.ROUND_HALF_UP);
            newTechOprEntry.set("upperqty", upperRate.add(BigDecimal.ONE).multiply(newTechOprEntry.getBigDecimal("oprqty")));

            //下界数 = (1 - 下界比例/100) * 工序数量
            BigDecimal floorRate = entryObj.getBigDecimal("floorratio").divide(new BigDecimal("100"), 10,
                    BigDecimal.ROUND_HALF_UP);
            newTechOprEntry.set("floorqty", BigDecimal.ONE.subtract(floorRate).multiply(newTechOprEntry.getBigDecimal("oprqty")));

            newTechOprEntry.set("basebatchqty", entryObj.getBigDecimal("basebatchqty"));
            newTechOprEntry.set("headqty", entryObj.getBigDecimal("headqty"));
            newTechOprEntry.set("headunit", entryObj.getDynamicObject("headunit"));
            newTechOprEntry.set("operationqty", entryObj.getBigDecimal("operationqty"));
            if ("1002".equals(newTechOprEntry.getString("machiningtype"))) {
                newTechOprEntry.set("purchaseorg", entryObj.getDynamicObject("purchaseorg"));
            }
            newTechOprEntry.set("purchasegroup", entryObj.getDynamicObject("purchasegroup"));
            newTechOprEntry.set("purchaseperson", entryObj.getDynamicObject("purchaseperson"));
            newTechOprEntry.set("purchaser", entryObj.getDynamicObject("purchaser"));
            newTechOprEntry.set("supplier", entryObj.getDynamicObject("supplier"));
            newTechOprEntry.set("currencyfield", entryObj.getDynamicObject("currencyfield"));
            newTechOprEntry.set("taxrate", entryObj.getDynamicObject("taxrate"));
            newTechOprEntry.set("taxprice", entryObj.getString("taxprice"));
            newTechOprEntry.set("price", entryObj.getString("price"));
            newTechOprEntry.set("settlementunit", entryObj.getDynamicObject("settlementunit"));
            newTechOprEntry.set("settlementcoefficient", entryObj.getString("settlementcoefficient"));
            newTechOprEntry.set("oprsourceentryid", entryObj.getPkValue());
            newTechOprEntry.set("ismilestoneprocess", entryObj.get("ismilestoneprocess"));

        } else {
            //没有从工艺路线里面拉到加工参数数据时，给默认值
            newTechOprEntry.set("upperratio", BigDecimal.ZERO);
            newTechOprEntry.set("floorratio", BigDecimal.ZERO);
            newTechOprEntry.set("basebatchqty", BigDecimal.ONE);
            newTechOprEntry.set("headqty", BigDecimal.ONE);
            newTechOprEntry.set("operationqty", BigDecimal.ONE);
            newTechOprEntry.set("settlementcoefficient", BigDecimal.ONE);
            newTechOprEntry.set("currencyfield", 1L);

            newTechOprEntry.set("upperqty", newTechOprEntry.getBigDecimal("oprqty"));
            newTechOprEntry.set("floorqty", newTechOprEntry.getBigDecimal("oprqty"));
        }
        //更新加工参数相关的数量
        ManuftechCreateBillUtil.recalculateEntryQty(newTechOprEntry, orderEntry);

        String oprsourcetype = "";
        String tochangetype = techToEntry.getString("tochangetype");
        if (StringUtils.equals("B", tochangetype)) {
            oprsourcetype = "B";
        }
        if (StringUtils.equals("", tochangetype)) {
            oprsourcetype = "A";
        }
        // Must stay before the activity call below, which reads oprsourcetype and copies
        // activities only when it is A.
        newTechOprEntry.set("oprsourcetype", oprsourcetype);

        //获取关联的工艺路线对应活动费用资源或设备
        setActSubEntryValueByRoute(orderEntry, newTechOprEntry);

        newTechOprEntry.set("oprplanbegintime", orderEntry.get("planbegintime"));
        newTechOprEntry.set("oprplanfinishtime", orderEntry.get("planendtime"));
        newTechOprEntry.set("oprtotalsplitqty", BigDecimal.ZERO);
        newTechOprEntry.set("oprtotalsplitbaseqty", BigDecimal.ZERO);
        newTechOprEntry.set("oprstatus", "A");
        /*--------其他属性--------*/
        newTechOprEntry.set("collaborative", false);
        newTechOprEntry.set("oprinvalid", false);
        newTechOprEntry.set("storagepoint", techToEntry.get("tostoragepoint"));
        newTechOprEntry.set("inspectiontype", techToEntry.get("toinspectiontype"));

        //使用时间
        if (StringUtils.isBlank(newTechOprEntry.getString("oprtimeunit"))){
            newTechOprEntry.set("oprtimeunit", "A");
        }
        //重叠时间
        if (StringUtils.isBlank(newTechOprEntry.getString("oproverlaptimeunit"))){
            newTechOprEntry.set("oproverlaptimeunit", "A");
        }

    }
    /**
     * Loads the order entry's process route from cache with its activity rows. For each route
     * process entry whose operation number and parent sequence equal the operation row's, it adds
     * one sub-row per route activity row. Nothing is copied unless oprsourcetype is A, so rows
     * built from change type B get no route activities here. The operation row's oprno and
     * oprparent must be non-null.
     */
    public static void setActSubEntryValueByRoute(DynamicObject orderEntryObj, DynamicObject newTechOprEntry) {
        if (null != newTechOprEntry) {
            //获取关联的工艺路线对应活动费用资源或设备
            DynamicObject processRoute = orderEntryObj.getDynamicObject("processroute");
            processRoute = BusinessDataServiceHelper.loadSingleFromCache(processRoute == null ? 0L : processRoute.getPkValue(), "pdm_route",
                    "id,processentry.operationno,actentryentity,actentryentity.activity,actentryentity.baseqty,actentryentity.standardformula,"
                            + "actentryentity.standardformula1,actentryentity.actresource,parent");
            if (null == processRoute) {
                return;
            }
            String oprNo = newTechOprEntry.getString("oprno");
            String oprparent = newTechOprEntry.getString("oprparent");
            String oprSourceType = newTechOprEntry.getString("oprsourcetype");
            DynamicObjectCollection processEntrys = processRoute.getDynamicObjectCollection("processentry");
            for (DynamicObject processEntry : processEntrys) {
                String operationNo = processEntry.getString("operationno");
                String parent = processEntry.getString("parent");
                DynamicObjectCollection acEntrys = processEntry.getDynamicObjectCollection("actentryentity");

                if (acEntrys.size() != 0 && oprNo.equals(operationNo) && oprparent.equals(parent) && "A".equals(oprSourceType)) {
                    for (int x = 0; x < acEntrys.size(); x++) {
                        DynamicObject acEntry = acEntrys.get(x);
                        DynamicObject newSubEntryObj = newTechOprEntry.getDynamicObjectCollection("actsubentryentity").addNew();
                        // 设置活动费用信息
                        setActsubentryentityByRoute(acEntry, newSubEntryObj, orderEntryObj);
                    }
                }
            }

        }
    }
    /**
     * Copies one work-center activity into a sub-row: stage from the process number reference,
     * quantity, unit, both formulas and the order entry's plan times. The formulas are then
     * evaluated for the routing bill entity. processnumber must be non-null, which
     * setActSubEntryEntityValue checks before calling.
     */
    public static void setActsubentryentity(DynamicObject acEntry, DynamicObject newSubEntryObj, DynamicObject orderEntryObj) {
        newSubEntryObj.set("processstage", acEntry.getDynamicObject("processnumber").get("processstage"));
        newSubEntryObj.set("actactivity", acEntry.get("processnumber"));
        newSubEntryObj.set("actqty", acEntry.get("processqty"));
        newSubEntryObj.set("actunit", acEntry.get("processunit"));
        newSubEntryObj.set("actstandardformula", acEntry.get("activeformula"));
        newSubEntryObj.set("actstandardformula1", acEntry.get("reportformula"));
        newSubEntryObj.set("actplanbegintime", orderEntryObj.get("planbegintime"));
        newSubEntryObj.set("actplanfinishtime", orderEntryObj.get("planendtime"));
        ManuftechCreateBillUtil.runFormula(newSubEntryObj, "sfc_manftech");

    }
    /**
     * Route version of setActsubentryentity. Stage and unit come from the activity reference,
     * which must be non-null, the quantity comes from the route row's baseqty, and the route row's
     * resource is copied too before the formulas are evaluated.
     */
    public static void setActsubentryentityByRoute(DynamicObject acEntry, DynamicObject newSubEntryObj, DynamicObject orderEntryObj) {
        newSubEntryObj.set("processstage", acEntry.getDynamicObject("activity").get("processstage"));
        newSubEntryObj.set("actactivity", acEntry.get("activity"));
        newSubEntryObj.set("actqty", acEntry.get("baseqty"));
        newSubEntryObj.set("actunit", acEntry.getDynamicObject("activity").get("unit"));
        newSubEntryObj.set("actstandardformula", acEntry.get("standardformula"));
        newSubEntryObj.set("actstandardformula1", acEntry.get("standardformula1"));//实际参数标准公式2
        newSubEntryObj.set("actresources", acEntry.get("actresource"));//实际资源
        newSubEntryObj.set("actplanbegintime", orderEntryObj.get("planbegintime"));
        newSubEntryObj.set("actplanfinishtime", orderEntryObj.get("planendtime"));
        ManuftechCreateBillUtil.runFormula(newSubEntryObj, "sfc_manftech");

    }

    /**
     * 改制收回退料重打包
     */
    public static void restructOrderToStockEntryRE(DynamicObject stockBill,
                                                    DynamicObject stockEntry,
                                                    DynamicObject orderRestructureOrderBill,
                                                    DynamicObject restock) {
        //单据分录
        stockEntry.set("id", restock.getLong("retstockentryid"));
        //成品物料
        DynamicObject mftmaterial = restock.getDynamicObject("retmftmaterial");
        // Fills one issue row from a return row. The row id is taken from retstockentryid, so the
        // issue row keeps an id recorded on the request, and deleteStockEntrys later finds and
        // removes it by that id. Sequence and operation default to 1 and 10 when empty, and the
        // warehouse falls back to the material's default warehouse.
        stockEntry.set("materialid", mftmaterial);

        //主数据物料
        DynamicObject bdmaterial = mftmaterial.getDynamicObject("masterid");
        stockEntry.set("materielmasterid", bdmaterial);

        //单据类型
        DynamicObject transactiontype = stockBill.getDynamicObject("transactiontypeid");
        //是否考虑物料损耗率
        boolean isconsiderloss = transactiontype.getBoolean("isconsiderloss");

        //工序序列
        String processseq = StringUtils.isEmpty(restock.getString("retoprparent")) ? "1" : restock.getString("retoprparent");
        stockEntry.set("processseq", processseq);
        //工序
        String retoprno = StringUtils.isEmpty(restock.getString("retoprno")) ? "10" : restock.getString("retoprno");
        stockEntry.set("oprno", retoprno);
        //仓库
        DynamicObject warehouse = restock.getDynamicObject("retwarehouseid");
        if (null == warehouse) {
            //取物料主数据上默认仓库
            warehouse = mftmaterial.getDynamicObject("warehouse");
        }
        stockEntry.set("warehouseid", warehouse);
        //领料模式
        String issuemode = restock.getString("retissuemode");
        if (StringUtils.isBlank(issuemode)) {
            //取物料主数据上领料模式
            String mftissuemode = mftmaterial.getString("issuemode");
            // With no issue mode on the return row, the material's code is mapped: 11010 to A,
            // 11050 to B, 11040 to C. Any other code leaves the mode blank.
            if (mftissuemode.equals("11010")) {
                issuemode = "A";
            }
            if (mftissuemode.equals("11050")) {
                issuemode = "B";
            }
            if (mftissuemode.equals("11040")) {
                issuemode = "C";
            }
        }
        stockEntry.set("issuemode", issuemode);

        //损耗计算公式
        String wastagerateformula = "B";
        // The wastage formula stays B unless the bill's transaction type considers loss and a plan
        // record exists for the material and the bill's org, in which case the plan record's
        // formula is used.
        if (isconsiderloss) {
            //取物料计划页签配置
            DynamicObject planInfo = MaterialPlanQueryHelper.getDataCacheByMaterial(bdmaterial,
                    stockBill.getDynamicObject("org"));
            if (null != planInfo) {
                wastagerateformula = planInfo.getString("wastagerateformula");
            }
        }
        stockEntry.set("wastagerateformula", wastagerateformula);

        //允许超用
        boolean iscannegative = true;
        // Return rows allow overuse, so the actual issue quantity below equals the demand
        // quantity. New-issue rows set this to false and leave actual issue at zero.
        stockEntry.set("iscannegative", iscannegative);

        //数量单位
        stockEntry.set("materialunitid", restock.get("retmaterialunitid"));
        //用量类型
        String qtytype = restock.getString("retqtytype");
        stockEntry.set("qtytype", qtytype);
        //使用比例保存为100
        BigDecimal useratio = BigDecimal.valueOf(100);
        // The use ratio is stored as 100 and passed on as 100 / 100 = 1.0000 (4 decimals,
        // half-up). The standard quantity also takes the issue bill's base quantity and the row's
        // numerator and denominator.
        stockEntry.set("useratio", useratio);
        //投料分子
        BigDecimal qtynumerator = restock.getBigDecimal("retqtynumerator");
        stockEntry.set("qtynumerator", qtynumerator);
        //投料分母
        BigDecimal qtydenominator = restock.getBigDecimal("retqtydenominator");
        stockEntry.set("qtydenominator", qtydenominator);
        //固定报废
        BigDecimal fixscrap = BigDecimal.ZERO;
        stockEntry.set("fixscrap", fixscrap);
        //报废率
        BigDecimal scraprate = BigDecimal.ZERO;
        stockEntry.set("scraprate", scraprate);

        //标准用量
        DynamicObject unit = restock.getDynamicObject("retmaterialunitid");
        BigDecimal orderQty = stockBill.getBigDecimal("baseqty");
        BigDecimal standQty = MPDMMftGenStocksUtils.calculateStandQty(unit, qtytype, useratio.divide(BigDecimal.valueOf(100), 4, BigDecimal.ROUND_HALF_UP),
                orderQty, qtynumerator, qtydenominator);
        stockEntry.set("standqty", standQty);
        //需求用量
        BigDecimal demandqty = MPDMMftGenStocksUtils.calculateDemadQty(unit, isconsiderloss, standQty, scraprate, fixscrap, wastagerateformula);
        // Demand quantity is computed from that standard quantity with fixed scrap and scrap rate
        // both zero, plus the loss flag and the wastage formula chosen above.
        stockEntry.set("demandqty", demandqty);
        BigDecimal actissueqty = BigDecimal.ZERO;
        if (iscannegative) {
            actissueqty = demandqty;
        }
        stockEntry.set("actissueqty", actissueqty);

        // Unissued, WIP and sendable quantities are computed from the row itself, so they are
        // placed after the quantity fields they follow have been set.
        stockEntry.set("unissueqty", MPDMMftGenStocksUtils.aculUnSendQty(stockEntry));
        //供应模式
        stockEntry.set("supplymode", restock.get("retsupplymode"));
        //供应商
        stockEntry.set("supplierid", restock.get("retsupplierid"));

        //供货组织
        stockEntry.set("supplyorgid", restock.get("retsupplyorgid"));

        //物料默认货位
        DynamicObject location = mftmaterial.getDynamicObject("location");
        stockEntry.set("location", location);
        //齐套
        boolean isstockallot = mftmaterial.getBoolean("isstockallot");
        stockEntry.set("isstockallot", isstockallot);

        //默认领用组织、默认领用仓库、默认领用库位
        stockEntry.set("outorgunitid", mftmaterial.get("outstorageunit"));
        stockEntry.set("outwarehouseid", mftmaterial.get("outwarehouse"));
        stockEntry.set("outlocation", mftmaterial.get("outwarelocation"));
        //出入库自动倒冲
        String isbackflush = mftmaterial.getString("isbackflush");
        stockEntry.set("isbackflush", isbackflush);
        //散装物料
        stockEntry.set("isbulkmaterial", mftmaterial.get("isbulkmaterial"));
        //倒冲时点,isbackflush=B 取单据类型上的值，反之取默认值:空串
        String backflushtime = "";
        // Backflush time is taken from the transaction type only when the material's backflush
        // setting is B; otherwise it is the empty string.
        if ("B".equals(isbackflush)) {
            backflushtime = transactiontype.getString("backflushtime");
        }
        stockEntry.set("backflushtime", backflushtime);
        //关键物料
        stockEntry.set("iskeypart", mftmaterial.get("iskeypart"));
        //维护投料定额后，是否允许超额领料
        String overissuecontrl = "B";
        // Over-issue control is A for materials without quota control and B for those with it.
        if (!mftmaterial.getBoolean("isquotacontrol")) {
            overissuecontrl = "A";
        }
        stockEntry.set("overissuecontrl", overissuecontrl);
        //投料上限
        stockEntry.set("issinhighlimit", BigDecimal.ZERO);
        //超投上限数量
        stockEntry.set("extraratioqty", demandqty);

        //投料下限
        stockEntry.set("issinlowlimit", BigDecimal.ZERO);
        //少投下限数量
        stockEntry.set("lackraitioqty", demandqty);
        //允许主料替换
        stockEntry.set("ismainreplace", false);
        //WIP数量
        BigDecimal wipqty = MPDMMftGenStocksUtils.aculWIPQty(stockEntry);
        // Both issue limits are zero percent, so the over-issue and short-issue quantities set
        // just above equal the demand quantity.
        stockEntry.set("wipqty", wipqty);

        //子项特征 配置编码
        stockEntry.set("childauxpropertyid", restock.get("retauxpropertyid"));
        stockEntry.set("entryconfiguredcode", restock.get("retconfiguredcode"));
        stockEntry.set("cansendqty", MPDMMftGenStocksUtils.aculCanSendQty(stockEntry));


    }

    /**
     * 改制新领料重打包
     */
    public static void restructOrderToStockEntryMRQ(DynamicObject stockBill,
                                                     DynamicObject stockEntry,
                                                     DynamicObject orderRestructureOrderBill,
                                                     DynamicObject mrqstock) {
        //单据分录
        stockEntry.set("id", mrqstock.getLong("mrqbomentryid"));
        //成品物料
        DynamicObject mftmaterial = mrqstock.getDynamicObject("mrqmftmaterial");
        // Fills one issue row from a new-issue row, with the same layout as the return version and
        // these differences. The id comes from mrqbomentryid. Use ratio, fixed scrap and scrap
        // rate come from the request row. Overuse is off, so actual issue stays zero. Example: a
        // use ratio of 80 is passed on as 0.8000.
        stockEntry.set("materialid", mftmaterial);
        //主数据物料
        DynamicObject bdmaterial = mftmaterial.getDynamicObject("masterid");
        stockEntry.set("materielmasterid", bdmaterial);
        //单据类型
        DynamicObject transactiontype = stockBill.getDynamicObject("transactiontypeid");
        //是否考虑物料损耗率
        boolean isconsiderloss = transactiontype.getBoolean("isconsiderloss");

        //工序序列
        String processseq = StringUtils.isEmpty(mrqstock.getString("mrqprocessseq")) ? "1" : mrqstock.getString("mrqprocessseq");
        stockEntry.set("processseq", processseq);
        //工序
        String retoprno = StringUtils.isEmpty(mrqstock.getString("mrqoprno")) ? "10" : mrqstock.getString("mrqoprno");
        stockEntry.set("oprno", retoprno);
        //仓库
        DynamicObject warehouse = mrqstock.getDynamicObject("mrqwarehouseid");
        if (null == warehouse) {
            //物料主数据上默认仓库
            warehouse = mftmaterial.getDynamicObject("warehouse");
        }
        stockEntry.set("warehouseid", warehouse);
        //领料模式
        String issuemode = mrqstock.getString("mrqissuemode");
        if (StringUtils.isBlank(issuemode)) {
            //取物料主数据上领料模式
            String mftissuemode = mftmaterial.getString("issuemode");
            if (mftissuemode.equals("11010")) {
                issuemode = "A";
            }
            if (mftissuemode.equals("11050")) {
                issuemode = "B";
            }
            if (mftissuemode.equals("11040")) {
                issuemode = "C";
            }
        }
        stockEntry.set("issuemode", issuemode);
        //损耗计算公式
        String wastagerateformula = "B";
        if (isconsiderloss) {
            //取物料计划页签配置
            DynamicObject planInfo = MaterialPlanQueryHelper.getDataCacheByMaterial(bdmaterial,
                    stockBill.getDynamicObject("org"));
            if (null != planInfo) {
                wastagerateformula = planInfo.getString("wastagerateformula");
            }
        }
        stockEntry.set("wastagerateformula", wastagerateformula);
        //允许超用
        boolean iscannegative = false;
        stockEntry.set("iscannegative", iscannegative);
        //数量单位 mrqbaseunitid
        stockEntry.set("materialunitid", mrqstock.get("mrqbaseunitid"));
        //用量类型
        String qtytype = mrqstock.getString("mrqqtytype");
        stockEntry.set("qtytype", qtytype);
        //使用比例
        BigDecimal useratio = mrqstock.getBigDecimal("mrquseratio");
        // The request's use ratio must be non-null, since it is divided below for the
        // standard-quantity calculation.
        stockEntry.set("useratio", useratio);
        //投料分子
        BigDecimal qtynumerator = mrqstock.getBigDecimal("mrqqtynumerator");
        stockEntry.set("qtynumerator", qtynumerator);
        //投料分母
        BigDecimal qtydenominator = mrqstock.getBigDecimal("mrqqtydenominator");
        stockEntry.set("qtydenominator", qtydenominator);
        //固定报废
        BigDecimal fixscrap = mrqstock.getBigDecimal("mrqfixscrap");
        stockEntry.set("fixscrap", fixscrap);
        //报废率
        BigDecimal scraprate = mrqstock.getBigDecimal("mrqscraprate");
        stockEntry.set("scraprate", scraprate);

        //标准用量
        DynamicObject unit = mrqstock.getDynamicObject("mrqbaseunitid");
        BigDecimal orderQty = stockBill.getBigDecimal("baseqty");
        BigDecimal standQty = MPDMMftGenStocksUtils.calculateStandQty(unit, qtytype, useratio.divide(BigDecimal.valueOf(100), 4, BigDecimal.ROUND_HALF_UP),
                orderQty, qtynumerator, qtydenominator);
        stockEntry.set("standqty", standQty);
        //需求用量
        BigDecimal demandqty = MPDMMftGenStocksUtils.calculateDemadQty(unit, isconsiderloss, standQty, scraprate, fixscrap, wastagerateformula);
        stockEntry.set("demandqty", demandqty);
        BigDecimal actissueqty = BigDecimal.ZERO;
        if (iscannegative) {
            actissueqty = demandqty;
        }
        stockEntry.set("actissueqty", actissueqty);
        stockEntry.set("unissueqty", MPDMMftGenStocksUtils.aculUnSendQty(stockEntry));
        //供应模式
        stockEntry.set("supplymode", mrqstock.get("mrqsupplymode"));
        //供应商
        stockEntry.set("supplierid", mrqstock.get("mrqsupplierid"));
        //供货组织
        stockEntry.set("supplyorgid", mrqstock.get("mrqsupplyorgid"));
        //物料默认货位
        DynamicObject location = mftmaterial.getDynamicObject("location");
        stockEntry.set("location", location);
        //齐套
        boolean isstockallot = mftmaterial.getBoolean("isstockallot");
        stockEntry.set("isstockallot", isstockallot);
        //默认领用组织、默认领用仓库、默认领用库位
        stockEntry.set("outorgunitid", mftmaterial.get("outstorageunit"));
        stockEntry.set("outwarehouseid", mftmaterial.get("outwarehouse"));
        stockEntry.set("outlocation", mftmaterial.get("outwarelocation"));
        //出入库自动倒冲
        String isbackflush = mftmaterial.getString("isbackflush");
        stockEntry.set("isbackflush", isbackflush);
        //散装物料
        stockEntry.set("isbulkmaterial", mftmaterial.get("isbulkmaterial"));
        //倒冲时点,isbackflush=B 取单据类型上的值，反之取默认值:空串
        String backflushtime = "";
        if ("B".equals(isbackflush)) {
            backflushtime = transactiontype.getString("backflushtime");
        }
        stockEntry.set("backflushtime", backflushtime);
        //关键物料
        stockEntry.set("iskeypart", mftmaterial.get("iskeypart"));
        //维护投料定额后，是否允许超额领料
        String overissuecontrl = "B";
        if (!mftmaterial.getBoolean("isquotacontrol")) {
            overissuecontrl = "A";
        }
        stockEntry.set("overissuecontrl", overissuecontrl);
        //投料上限
        stockEntry.set("issinhighlimit", BigDecimal.ZERO);
        //超投上限数量
        stockEntry.set("extraratioqty", demandqty);
        //投料下限
        stockEntry.set("issinlowlimit", BigDecimal.ZERO);
        //少投下限数量
        stockEntry.set("lackraitioqty", demandqty);
        //允许主料替换
        stockEntry.set("ismainreplace", false);
        //WIP数量
        BigDecimal wipqty = MPDMMftGenStocksUtils.aculWIPQty(stockEntry);
        stockEntry.set("wipqty", wipqty);

        //子项特征、配置编码
        stockEntry.set("childauxpropertyid", mrqstock.get("mrqauxpropertyid"));
        stockEntry.set("entryconfiguredcode", mrqstock.get("mrqconfiguredcode"));
        stockEntry.set("cansendqty", MPDMMftGenStocksUtils.aculCanSendQty(stockEntry));


    }

    /**
     * Same flow as repackageReStock for the request's scrap rows. That covers the optional
     * duplicate check with its mapping into scrapEntryIdAndStockEntryMap, seq numbering from the
     * current row count, the inventory value, zero lead time, the demand date and source type B.
     */
    private static void repackageScrapStockPage(DynamicObject stockBill,
                                                 DynamicObject orderRestructureOrderBill,
                                                 Map<Long, Map<Long, DynamicObject>> res,
                                                 Date now,
                                                 boolean checkExistInStockEntryFlag,
                                                 Map<Long, DynamicObject> scrapEntryIdAndStockEntryMap
    ) {

        if (null == stockBill || null == orderRestructureOrderBill) {
            return;
        }
        DynamicObjectCollection stockentry = stockBill.getDynamicObjectCollection("stockentry");
        DynamicObject orderentryidDyn = stockBill.getDynamicObject("orderentryid");
        Date planbegintime = orderentryidDyn.getDate("planbegintime");
        Date planendtime = orderentryidDyn.getDate("planendtime");
        DynamicObject org = stockBill.getDynamicObject("org");

        DynamicObjectCollection scrapstockpage = orderRestructureOrderBill.getDynamicObjectCollection("scrapstockentry");
        int seq = stockentry.size();
        for (DynamicObject scrapstock : scrapstockpage) {
            DynamicObject scrapmftmaterial = scrapstock.getDynamicObject("scrapmftmaterial");
            String oprparent = scrapstock.getString("scrapoprparent");
            String oprno = scrapstock.getString("scrapoprno");
            DynamicObject configuredcode = scrapstock.getDynamicObject("scrapconfiguredcode");
            if (checkExistInStockEntryFlag) {
                //判断领料单分录是否已存在
                DynamicObject matchStockEntry = checkExistInStockEntry(stockentry, scrapmftmaterial, oprparent, oprno, configuredcode);
                if (null != matchStockEntry) {
                    //如果分录已经存在，不新增分录，记录改制报废分录与领料单分录的对应关系
                    scrapEntryIdAndStockEntryMap.put(scrapstock.getLong("id"), matchStockEntry);
                    continue;
                }
            }


            DynamicObject newStockEntry = stockentry.addNew();
            seq += 1;
            newStockEntry.set("seq", seq);

            restructOrderToStockEntryScrap(stockBill, newStockEntry, orderRestructureOrderBill, scrapstock);


            DynamicObject material = newStockEntry.getDynamicObject("materialid");
            DynamicObject supply = newStockEntry.getDynamicObject("supplyorgid");
            if (material != null && supply != null && material.getDynamicObject("masterid") != null) {
                DynamicObject masterid = material.getDynamicObject("masterid");
                Long orgId = (Long) supply.getPkValue();
                Long masterId = (Long) masterid.getPkValue();

                //计算物料库存信息，用于获取有效库存
                newStockEntry.set("materielinv", MaterialInvInfoHelper.getMaterialByRes(res, orgId, masterId));
            }
            //前置期
            newStockEntry.set("leadtime", BigDecimal.ZERO);
            //计算最晚投料
            newStockEntry.set("demanddate", CreateStockByBomUtils.getDemandDate(org, planbegintime, newStockEntry, planendtime));
            newStockEntry.set("sourcetype", "B");

        }

    }

    /**
     * Returns the first issue row equal in material id, configured code, sequence and operation,
     * or null; a null row list or material returns null at once. Sequence and operation are
     * compared null-safe against the raw request values, without the 1 and 10 defaults that new
     * rows get.
     */
    private static DynamicObject checkExistInStockEntry(DynamicObjectCollection stockEntrys,
                                                         DynamicObject material,
                                                         String oprparent,
                                                         String oprno,
                                                         DynamicObject configuredcode) {
        DynamicObject result = null;
        if (null == stockEntrys || null == material) {
            return result;
        }

        for (DynamicObject stockEntry : stockEntrys) {
            DynamicObject mftMaterial = stockEntry.getDynamicObject("materialid");
            //比较工序序列、工序、物料、配置编码是否一致，都一致算数据已存在，否则算不存在
            String oprparentInStockEntry = stockEntry.getString("processseq");
            String oprNoInStockEntry = stockEntry.getString("oprno");
            DynamicObject entryconfiguredcode = stockEntry.getDynamicObject("entryconfiguredcode");

            if (null != mftMaterial && material.getString("id").equals(mftMaterial.getString("id"))) {
                // Skips the row when exactly one side has a configured code, or when both have
                // codes with different ids; two null codes count as equal.
                if ((null != entryconfiguredcode || null != configuredcode)
                        && (null == entryconfiguredcode || null == configuredcode
                        || !entryconfiguredcode.getString("id").equals(configuredcode.getString("id")))) {
                    continue;
                }
                if (!StringUtils.equals(oprparent, oprparentInStockEntry)
                        || !StringUtils.equals(oprno, oprNoInStockEntry)) {
                    continue;
                }
                result = stockEntry;
                break;
            }

        }

        return result;
    }

    /**
     * 改制报废重打包
     */
    public static void restructOrderToStockEntryScrap(DynamicObject stockBill,
                                                       DynamicObject stockEntry,
                                                       DynamicObject orderRestructureOrderBill,
                                                       DynamicObject scrapstock) {
        //单据分录
        stockEntry.set("id", scrapstock.getLong("scrapstockentryid"));
        //成品物料
        DynamicObject mftmaterial = scrapstock.getDynamicObject("scrapmftmaterial");
        // Fills one issue row from a scrap row, identical to the return version apart from its
        // source fields. The id comes from scrapstockentryid and the unit from scrapmaterialunit.
        // Overuse is on, so actual issue equals demand.
        stockEntry.set("materialid", mftmaterial);

        //主数据物料
        DynamicObject bdmaterial = mftmaterial.getDynamicObject("masterid");
        stockEntry.set("materielmasterid", bdmaterial);

        //单据类型
        DynamicObject transactiontype = stockBill.getDynamicObject("transactiontypeid");
        //是否考虑物料损耗率
        boolean isconsiderloss = transactiontype.getBoolean("isconsiderloss");

        //工序序列
        String processseq = StringUtils.isEmpty(scrapstock.getString("scrapoprparent")) ? "1" : scrapstock.getString("scrapoprparent");
        stockEntry.set("processseq", processseq);
        //工序
            String retoprno = StringUtils.isEmpty(scrapstock.getString("scrapoprno")) ? "10" : scrapstock.getString("scrapoprno");
            stockEntry.set("oprno", retoprno);
        //仓库
            DynamicObject warehouse = scrapstock.getDynamicObject("scrapwarehouseid");
            if (null == warehouse) {
                //取物料主数据上默认仓库
                warehouse = mftmaterial.getDynamicObject("warehouse");
            }
            stockEntry.set("warehouseid", warehouse);
        //领料模式
            String issuemode = scrapstock.getString("scrapissuemode");
            if (StringUtils.isBlank(issuemode)) {
                //取物料主数据上领料模式
                String mftissuemode = mftmaterial.getString("issuemode");
                if (mftissuemode.equals("11010")) {
                    issuemode = "A";
                }
                if (mftissuemode.equals("11050")) {
                    issuemode = "B";
                }
                if (mftissuemode.equals("11040")) {
                    issuemode = "C";
                }
            }
            stockEntry.set("issuemode", issuemode);

            //损耗计算公式
                    String wastagerateformula = "B";
                    if (isconsiderloss) {
                        //取物料计划页签配置
                        DynamicObject planInfo = MaterialPlanQueryHelper.getDataCacheByMaterial(bdmaterial,
                                stockBill.getDynamicObject("org"));
                        if (null != planInfo) {
                            wastagerateformula = planInfo.getString("wastagerateformula");
                        }
                    }
                    stockEntry.set("wastagerateformula", wastagerateformula);

            //允许超用
                    boolean iscannegative = true;
                    stockEntry.set("iscannegative", iscannegative);

            //数量单位
                    stockEntry.set("materialunitid", scrapstock.get("scrapmaterialunit"));
            //用量类型
                    String qtytype = scrapstock.getString("scrapqtytype");
                    stockEntry.set("qtytype", qtytype);
            //使用比例保存为100
                    BigDecimal useratio = BigDecimal.valueOf(100);
                    stockEntry.set("useratio", useratio);
            //投料分子
                    BigDecimal qtynumerator = scrapstock.getBigDecimal("scrapqtynumerator");
                    stockEntry.set("qtynumerator", qtynumerator);
            //投料分母
                    BigDecimal qtydenominator = scrapstock.getBigDecimal("scrapqtydenominator");
                    stockEntry.set("qtydenominator", qtydenominator);
            //固定报废
                    BigDecimal fixscrap = BigDecimal.ZERO;
                    stockEntry.set("fixscrap", fixscrap);
            //报废率
                    BigDecimal scraprate = BigDecimal.ZERO;
                    stockEntry.set("scraprate", scraprate);

                    //标准用量
                    DynamicObject unit = scrapstock.getDynamicObject("scrapmaterialunit");
                    BigDecimal orderQty = stockBill.getBigDecimal("baseqty");
                    BigDecimal standQty = MPDMMftGenStocksUtils.calculateStandQty(unit, qtytype, useratio.divide(BigDecimal.valueOf(100), 4, BigDecimal.ROUND_HALF_UP),
                            orderQty, qtynumerator, qtydenominator);
                    stockEntry.set("standqty", standQty);
                    //需求用量
                    BigDecimal demandqty = MPDMMftGenStocksUtils.calculateDemadQty(unit, isconsiderloss, standQty, scraprate, fixscrap, wastagerateformula);
                    stockEntry.set("demandqty", demandqty);
                    BigDecimal actissueqty = BigDecimal.ZERO;
                    if (iscannegative) {
                        actissueqty = demandqty;
                    }
                    stockEntry.set("actissueqty", actissueqty);

                    stockEntry.set("unissueqty", MPDMMftGenStocksUtils.aculUnSendQty(stockEntry));
                    //供应模式
                    stockEntry.set("supplymode", scrapstock.get("scrapsupplymode"));
                    //供应商
                    stockEntry.set("supplierid", scrapstock.get("scrapsupplierid"));

                    //供货组织
                    stockEntry.set("supplyorgid", scrapstock.get("scrapsupplyorgid"));

                    //物料默认货位
                    DynamicObject location = mftmaterial.getDynamicObject("location");
                    stockEntry.set("location", location);
                    //齐套
                    boolean isstockallot = mftmaterial.getBoolean("isstockallot");
                    stockEntry.set("isstockallot", isstockallot);

                    //默认领用组织、默认领用仓库、默认领用库位
                    stockEntry.set("outorgunitid", mftmaterial.get("outstorageunit"));
                    stockEntry.set("outwarehouseid", mftmaterial.get("outwarehouse"));
                    stockEntry.set("outlocation", mftmaterial.get("outwarelocation"));
                    //出入库自动倒冲
                    String isbackflush = mftmaterial.getString("isbackflush");
                    stockEntry.set("isbackflush", isbackflush);
                    //散装物料
                    stockEntry.set("isbulkmaterial", mftmaterial.get("isbulkmaterial"));
                    //倒冲时点,isbackflush=B 取单据类型上的值，反之取默认值:空串
                    String backflushtime = "";
                    if ("B".equals(isbackflush)) {
                        backflushtime = transactiontype.getString("backflushtime");
                    }
                    stockEntry.set("backflushtime", backflushtime);
                    //关键物料
                    stockEntry.set("iskeypart", mftmaterial.get("iskeypart"));
                    //维护投料定额后，是否允许超额领料
                    String overissuecontrl = "B";
                    if (!mftmaterial.getBoolean("isquotacontrol")) {
                        overissuecontrl = "A";
                    }
                    stockEntry.set("overissuecontrl", overissuecontrl);
                    //投料上限
                    stockEntry.set("issinhighlimit", BigDecimal.ZERO);
                    //超投上限数量
                    stockEntry.set("extraratioqty", demandqty);

                    //投料下限
                    stockEntry.set("issinlowlimit", BigDecimal.ZERO);
                    //少投下限数量
                    stockEntry.set("lackraitioqty", demandqty);
                    //允许主料替换
                    stockEntry.set("ismainreplace", false);
                    //WIP数量
                    BigDecimal wipqty = MPDMMftGenStocksUtils.aculWIPQty(stockEntry);
                    stockEntry.set("wipqty", wipqty);

                    //子项特征 配置编码
                    stockEntry.set("childauxpropertyid", scrapstock.get("scrapauxpropertyid"));
                    stockEntry.set("entryconfiguredcode", scrapstock.get("scrapconfiguredcode"));
                    stockEntry.set("cansendqty", MPDMMftGenStocksUtils.aculCanSendQty(stockEntry));


    }

    private static void repackageMrqStockPage(DynamicObject stockBill,
                                               DynamicObject orderRestructureOrderBill,
                                               Map<Long, Map<Long, DynamicObject>> res,
                                               Date now) {

        // Appends one issue row per new-issue row of the request with no duplicate check,
        // numbering from the current row count; a null bill or request does nothing. Rows whose
        // mrqsourcetype is D are flagged as rework. Every row gets source type B, zero lead time
        // and a demand date from the order entry's plan times.
        if (null == stockBill || null == orderRestructureOrderBill) {
            return;
        }

        DynamicObjectCollection stockentry = stockBill.getDynamicObjectCollection("stockentry");
        DynamicObject orderentryidDyn = stockBill.getDynamicObject("orderentryid");
        Date planbegintime = orderentryidDyn.getDate("planbegintime");
        Date planendtime = orderentryidDyn.getDate("planendtime");
        DynamicObject org = stockBill.getDynamicObject("org");//工厂
        DynamicObjectCollection mrqstockpage = orderRestructureOrderBill.getDynamicObjectCollection("mrqstockentry");
        int seq = stockentry.size();
        for (DynamicObject scrapstock : mrqstockpage) {
            DynamicObject newStockEntry = stockentry.addNew();
            seq += 1;
            newStockEntry.set("seq", seq);

            restructOrderToStockEntryMRQ(stockBill, newStockEntry, orderRestructureOrderBill, scrapstock);

            DynamicObject material = newStockEntry.getDynamicObject("materialid");
            DynamicObject supply = newStockEntry.getDynamicObject("supplyorgid");
            if (material != null && supply != null && material.getDynamicObject("masterid") != null) {
                DynamicObject masterid = material.getDynamicObject("masterid");
                Long orgId = (Long) supply.getPkValue();
                Long masterId = (Long) masterid.getPkValue();

                //计算物料库存信息，用于获取有效库存
                newStockEntry.set("materielinv", MaterialInvInfoHelper.getMaterialByRes(res, orgId, masterId));
            }
            //前置期
            newStockEntry.set("leadtime", BigDecimal.ZERO);
            //计算最晚投料
            newStockEntry.set("demanddate", CreateStockByBomUtils.getDemandDate(org, planbegintime, newStockEntry, planendtime));
            //来源类型为D时，是否返工设置为是
            if (StringUtils.equals("D", scrapstock.getString("mrqsourcetype"))) {
                newStockEntry.set("rework", true);
            }
            newStockEntry.set("sourcetype", "B");

        }


    }

    public static void addOrderTechEntrys(List<DynamicObject> orderRestructureOrderBills, Set<Long> newOrderEntryIds, Set<Long> techIds) {

        //重打包工序
        String techEntityId = "sfc_manftech";
        // Rebuilds the routing bills listed in techIds. Production orders holding the new order
        // entries are loaded once, and the process routes referenced by the routing bills are
        // loaded from cache in one batch keyed by id. Each routing bill is paired with its order
        // entry through mftentryseq and with its request through that entry's sourceentryseq, then
        // repackaged. Bills without such an entry or request stay unchanged but are saved with the
        // rest.
        DynamicObject[] afterTechBills = BusinessDataServiceHelper.load(
                techEntityId,
                OrderSplitTechnicsHelper.getAllProperties(techEntityId, new String[]{"oprentryentity", "proentryentity", "ressubentryentity",
                        "actsubentryentity", "repsubentryentity"}) + ",oprentryentity.seq",
                new QFilter[] {new QFilter("id", "in", techIds)});
        // All order and tree-entry properties are selected because the order entry is handed on
        // for plan times, quantity recalculation and its process route.
        String selectPro = OrderSpliteService.getBillAllPropers("pom_mftorder", new String[] {"treeentryentity"});
        QFilter qFilter = new QFilter("treeentryentity.id", "in", newOrderEntryIds);
        DynamicObject[] mftorderBillForPks = BusinessDataServiceHelper.load("pom_mftorder", selectPro, new QFilter[]{qFilter});

        Set<Object> processRouteIds = new HashSet<>(afterTechBills.length);
        for (DynamicObject afterTechBill : afterTechBills) {
            if (null != afterTechBill.getDynamicObject("processroute")) {
                processRouteIds.add(afterTechBill.getDynamicObject("processroute").getPkValue());
            }
        }

        // The routes are keyed by their id, so each routing bill's own processroute id picks its
        // loaded route below.
        Map<Object, DynamicObject> processRoutes = BusinessDataServiceHelper.loadFromCache(processRouteIds.toArray(new Object[processRouteIds.size()]), "pdm_route");
        for (DynamicObject afterTechBill : afterTechBills) {

            DynamicObject orderentryDyn = afterTechBill.getDynamicObject("mftentryseq");
            DynamicObject processRouteObj = null;
            if (null != afterTechBill.getDynamicObject("processroute")) {
                processRouteObj = processRoutes.get(afterTechBill.getDynamicObject("processroute").getPkValue());
            }
            if (null != orderentryDyn) {
                //按工艺上的工单分录匹配新工单分录
                Long srcOrderEntryId = orderentryDyn.getLong("id");
                DynamicObject orderEntry = matchOrderEntry(srcOrderEntryId, Arrays.asList(mftorderBillForPks));
                if (null != orderEntry) {
                    DynamicObject orderRestructureOrderBill
                            = matchorderRestructureOrderBillByPAorderEntryId(orderEntry.getLong("sourceentryseq"), orderRestructureOrderBills);
                    repackageTechToEntryEntity(afterTechBill, orderRestructureOrderBill, orderEntry, processRouteObj);
                }
            }


        }

        SaveServiceHelper.save(afterTechBills);

    }

    /**
     * Scans every tree entry of every order for the id and returns the matching entry, or null
     * when none has it.
     */
    public static DynamicObject matchOrderEntry(Long srcOrderEntryId, List<DynamicObject> orderBills) {
        DynamicObject result = null;
        for (DynamicObject orderBill : orderBills) {
            DynamicObjectCollection orderEntrys = orderBill.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject orderEntry : orderEntrys) {
                if (srcOrderEntryId.equals(orderEntry.getLong("id"))) {
                    result = orderEntry;
                    break;
                }
            }

        }
        return result;
    }

    /**
     * Returns the first routing bill whose mftentryseq reference has the given order entry id, or
     * null; every bill in the list must have mftentryseq set.
     */
    public static DynamicObject matchTechBill(Long srcOrderEntryId, List<DynamicObject> techBills) {
        DynamicObject result = null;
        for (DynamicObject techBill : techBills) {
            DynamicObject mftentryseq = techBill.getDynamicObject("mftentryseq");
            if (srcOrderEntryId.equals(mftentryseq.getLong("id"))) {
                result = techBill;
                break;
            }

        }
        return result;
    }

    /**
     * Finds the process sequence row whose processseq equals oprparent, null-safe on both values;
     * a null routing bill or no match yields null.
     */
    public static DynamicObject matchStockProentry(String oprparent, DynamicObject techBill) {
        DynamicObject techEntry = null;
        if (null != techBill) {
            DynamicObjectCollection proentryentity = techBill.getDynamicObjectCollection("proentryentity");
            for (DynamicObject proentry : proentryentity) {
                String processseq = proentry.getString("processseq");
                if (StringUtils.equals(processseq, oprparent)) {
                    techEntry = proentry;
                    break;
                }
            }
        }

        return techEntry;
    }

    /**
     * Pushes the requests into new production orders, gives each a coding-rule number and saves
     * them through the save operation. A failed save is logged and rethrown as a KDBizException
     * with the operation's error detail.
     */
    public static void genNewOrderBill(List<DynamicObject> orderRestructureBills, boolean isTempFlag) {

        List<DynamicObject> pushOrderBills = restructureBillPushOrderBills(orderRestructureBills);


        for (DynamicObject orderBill : pushOrderBills) {
            //设置编号
            genOrderBillNo(orderBill, "pom_mftorder");
        }

        OperateOption orderSaveOperate = OperateOption.create();
        // The planInvokeOrderSave variable set to restructInvokeOrderSave is handed to the save
        // operation along with the bills.
        orderSaveOperate.setVariableValue("planInvokeOrderSave", "restructInvokeOrderSave");

        OperationResult orderSaveOperateResult = SaveServiceHelper.saveOperate("pom_mftorder",
                pushOrderBills.toArray(new DynamicObject[pushOrderBills.size()]), orderSaveOperate);
        if (!orderSaveOperateResult.isSuccess()) {
            logger.info("restructInvokeOrderSave fail:" + OrderOpUtils.getErrDetail(orderSaveOperateResult));
            throw new KDBizException(new ErrorCode("OrderRestructureLoadInfoOp",
                    String.format(ResManager.loadKDString("操作失败：生产工单保存时%1$s", "OrderRestructureService_6", "mmc-pom-business", new Object[0]),
                            OrderOpUtils.getErrDetail(orderSaveOperateResult))));

        }

    }

    /**
     * 根据编码规则设置单据编号
     */
    public static void genOrderBillNo(DynamicObject orderBill, String entityId) {
        if (null != orderBill) {
            // Asks the coding rule of entityId for a number in the bill's org, so org must be set.
            // A blank result falls back to the first 30 characters of a random UUID, so a fallback
            // number is always 30 characters long.
            String billNo = CodeRuleServiceHelper.getNumber(entityId, orderBill, orderBill.getDynamicObject("org").getPkValue().toString());
            orderBill.set("billno", StringUtils.isBlank(billNo) ? UUID.randomUUID().toString().substring(0, 30) : billNo);
        }
    }

    /**
     * 获取主副业务产品可改制数量
     */
    public static BigDecimal getCanrestructurqty(DynamicObject srcOrderEntryDym,
                                                  String restructurtype,
                                                  DynamicObject orderBill,
                                                  DynamicObject techBill) {
        // Computes how much of an order entry can still be restructured, in its quantity unit.
        // Type B with procedure issue on the transaction type: base quantity minus the largest of
        // zero, reported base, stocked base and each active operation's pushed-report and output
        // base quantities, floored at zero and converted. Type B without it: the smaller of
        // quantity minus stocked and quantity minus reported. Type A: qualified plus unqualified
        // receipts. Any other type gives zero.
        BigDecimal pbcanrestructurqty = BigDecimal.valueOf(0);
        if ("B".equals(restructurtype)) {
            boolean isprocedure = false;//报工支持程序发料（默认为否）
            if (null != orderBill) {
                DynamicObject transactiontype = orderBill.getDynamicObject("transactiontype");
                if (null != transactiontype) {
                    isprocedure = transactiontype.getBoolean("isprocedure");
                }
            }
            DynamicObject material = srcOrderEntryDym.getDynamicObject("material").getDynamicObject("masterid");
            DynamicObject unit = srcOrderEntryDym.getDynamicObject("unit");
            DynamicObject baseunit = srcOrderEntryDym.getDynamicObject("baseunit");
            BigDecimal stockBaseQty = srcOrderEntryDym.getBigDecimal("stockqty");
            BigDecimal stockQty = BillUnitAndQtytHelper.getDesQtyConv(srcOrderEntryDym.getDynamicObject("material"),
                    srcOrderEntryDym.getDynamicObject("baseunit"), stockBaseQty, srcOrderEntryDym.getDynamicObject("unit"));
            //汇报数转基本单位
            BigDecimal rptqty = srcOrderEntryDym.getBigDecimal("rptqty");
            BigDecimal rptbaseqty = BillUnitAndQtytHelper.getDesQtyConv(material, unit, rptqty, baseunit);
            if (isprocedure) {
                if (null == techBill) {
                    // With procedure issue the operations decide the result, so without a routing
                    // bill nothing is restructurable.
                    return pbcanrestructurqty;
                }
                BigDecimal baseqtyInOrderEntry = srcOrderEntryDym.getBigDecimal("baseqty");
                // Example: base 100, reported base 20 and stocked base 30, with active operations
                // at pushed-report 25 and output 40, give a maximum of 40 and a separable base of
                // 60. Any maximum above 100 floors the result to zero.
                BigDecimal maxBaseQty = BigDecimal.ZERO.max(rptbaseqty).max(stockBaseQty);
                DynamicObjectCollection oprentrys = techBill.getDynamicObjectCollection("oprentryentity");
                for (DynamicObject oprentry : oprentrys) {
                    if (isNeedTechEntry(oprentry)) {
                        //产出数和报工数都是基础单位
                        BigDecimal pushreportbaseqty = oprentry.getBigDecimal("pushreportbaseqty");
                        BigDecimal oprtotaloutbaseqty = oprentry.getBigDecimal("oprtotaloutbaseqty");
                        maxBaseQty = pushreportbaseqty.max(oprtotaloutbaseqty).max(maxBaseQty);
                    }

                }
                //可拆分数量：源单分录基本数量-（报工基本数量和产出数量这些数中的最大值）
                BigDecimal separablebaseqty = baseqtyInOrderEntry.subtract(maxBaseQty);
                separablebaseqty = separablebaseqty.compareTo(BigDecimal.ZERO) > 0 ? separablebaseqty : BigDecimal.ZERO;


                pbcanrestructurqty = BillUnitAndQtytHelper.getDesQtyConv(material, baseunit, separablebaseqty, unit);
            } else {
                BigDecimal qty = srcOrderEntryDym.getBigDecimal("qty");
                // Example: qty 100, stocked quantity converted to the unit 30 and reported 20 give
                // min(70, 80) = 70. This branch is not floored at zero.
                pbcanrestructurqty = qty.subtract(stockQty).min(qty.subtract(srcOrderEntryDym.getBigDecimal("rptqty")));
            }

        } else if ("A".equals(restructurtype)) {
            //可改制数为合格入库数量与不合格入库数量之和换算到数量单位
            BigDecimal baseQty = srcOrderEntryDym.getBigDecimal("quainwaqty").add(srcOrderEntryDym.getBigDecimal("unquainwaqty"));
            // Example: 50 qualified plus 5 unqualified received gives 55 in the base unit, which
            // is then converted to the quantity unit.
            pbcanrestructurqty = BillUnitAndQtytHelper.getDesQtyConv(srcOrderEntryDym.getDynamicObject("material")
                    , srcOrderEntryDym.getDynamicObject("baseunit"), baseQty, srcOrderEntryDym.getDynamicObject("unit"));

        }

        return pbcanrestructurqty;
    }

    /**
     * 设置工艺路线单据体
     */
    public static void setSrcentryEntity2(DynamicObject restructBill,
                                           DynamicObject srcentry,
                                           DynamicObject techBill,
                                           DynamicObject oprentry,
                                           DynamicObject techOprparentEntry) {
        //根据改制数量与数量是否相等及工序状态确定源工序变更类型
        BigDecimal pbrestructurqty = restructBill.getBigDecimal("pbrestructurqty");
        // Fills a source-operation row of a request from one routing operation. When the request
        // restructures the whole quantity, statuses A to D give change type A and status E gives
        // B. A partial restructure gives B. A restructure above the quantity, or a full one in any
        // other status, leaves the change type unset.
        BigDecimal pbqty = restructBill.getBigDecimal("pbqty");
        if (pbrestructurqty.compareTo(pbqty) == 0) {
            if (Arrays.asList("A", "B", "C", "D").contains(oprentry.getString("oprstatus"))) {
                srcentry.set("srcchangetype", "A");
            } else if ("E".equals(oprentry.getString("oprstatus"))) {
                srcentry.set("srcchangetype", "B");
            }

        } else if (pbrestructurqty.compareTo(pbqty) < 0) {
            srcentry.set("srcchangetype", "B");
        }
        srcentry.set("srcoprno", oprentry.get("oprno"));
        srcentry.set("srcoproperation", oprentry.get("oproperation"));
        srcentry.set("srcoprdescription", oprentry.get("oprdescription"));
        srcentry.set("srcoprunit", oprentry.get("oprunit"));
        srcentry.set("srcoprqty", oprentry.get("oprqty"));
        srcentry.set("srcoprtotalreportqty", oprentry.get("oprtotalreportqty"));
        //改制数量
        DynamicObject unit = restructBill.getDynamicObject("pbunit");//数量单位
        DynamicObject material = restructBill.getDynamicObject("pbmaterial");//物料
        // The change quantity is computed only when the request has both a unit and a material;
        // the operation row must also have an operation unit.
        if (null != unit && null != material) {
            //改制数量换算为工序单位
            BigDecimal restructurOprqty = UnitConvertHelper.calculateNewQty(pbrestructurqty, (Long) oprentry.getDynamicObject("oprunit").getPkValue(),
                    (Long) unit.getPkValue(), (Long) material.getPkValue(), new StringBuilder());
            //变更数量取改制数量与工序未报工数量的较小值
            BigDecimal qty = restructurOprqty.min(oprentry.getBigDecimal("oprqty").subtract(oprentry.getBigDecimal("pushreportqty")));
            // Example: a request quantity of 30 in operation units, with oprqty 100 and
            // pushreportqty 80, gives min(30, 20) = 20.
            srcentry.set("srcchangeqty", qty);
        }
        srcentry.set("srcoprstatus", oprentry.get("oprstatus"));
        srcentry.set("srcorderid", techBill.get("manufactureorderid"));
        // The routing bill must have mftentryseq. The three sequence fields are filled only when a
        // process sequence row was passed in.
        srcentry.set("srcorderentryid", techBill.getDynamicObject("mftentryseq").getPkValue());
        srcentry.set("srcmftechnicsid", techBill.getPkValue());
        srcentry.set("srcmftechnicsentryid", oprentry.getPkValue());
        if (null != techOprparentEntry) {
            srcentry.set("srcoprparent", techOprparentEntry.get("processseq"));
            srcentry.set("srcprocessseqtype", techOprparentEntry.get("processseqtype"));
            srcentry.set("srcprocessseqname", techOprparentEntry.get("processseqname"));
        }

    }

    public static FormShowParameter importBom(String caption, IFormPlugin plugin, String action, String formId) {

        // Builds modal show parameters for formId with a close callback bound to plugin and
        // action, so the calling plugin is called back under that action key when the form closes.
        // The caller is the one that shows the form.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.setCaption(caption);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, action));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        return showParameter;
    }

    /*
     * 改制收回（退料）分录，根据选择的改制单据体重新生成分录
     */
    public static void addRetstockentry(IDataModel model, Map<String, DynamicObject> returnDataMap) {

        // Adds one return row to the request form per BOM row in the map, in the map's iteration
        // order; keys are ignored and a null map adds nothing.
        if (null != returnDataMap) {
            for (Map.Entry<String, DynamicObject> entryMap : returnDataMap.entrySet()) {

                int rowNumber = model.createNewEntryRow("retstockentry"); // 新建分录新行
                setRetStockEntry(model, rowNumber, entryMap.getValue());
            }
        }
    }

    /**
     * Fills a return row from a BOM row: numerator 0, denominator equal to the request's
     * restructure quantity, quantity type A, base unit, sequence and operation. Source type is B
     * here and C in the variant filled from issue rows.
     */
    private static void setRetStockEntry(IDataModel model, int rowNumber, DynamicObject bomEntry) {

        if (null != bomEntry) {

            model.setValue("retmftmaterial", bomEntry.get("entrymaterial"), rowNumber);
            model.setValue("retmaterial", bomEntry.get("entrymaterialid"), rowNumber);
            model.setValue("retqtynumerator", BigDecimal.ZERO, rowNumber);
            model.setValue("retqtydenominator", model.getValue("pbrestructurqty"), rowNumber);
            model.setValue("retqtytype", "A", rowNumber);
            model.setValue("retmaterialunitid", bomEntry.get("baseunit"), rowNumber);
            model.setValue("retoprparent", bomEntry.get("entryprocessseq"), rowNumber);
            model.setValue("retoprno", bomEntry.get("entryoperationnumber"), rowNumber);
            Object mrqsupplymode = bomEntry.get("entryownertype");
            model.setValue("retsupplymode", mrqsupplymode, rowNumber);
            Object mrqsupplyorgid = bomEntry.get("entrysupplyorg");
            model.setValue("retsupplyorgid", mrqsupplyorgid, rowNumber);
            Object mrqsupplierid = bomEntry.get("entryowner");
            // A supplier is derived only when the owner type is bos_org and no owner is given: the
            // accounting org of the supply org, or null when there is no supply org.
            if (null == mrqsupplierid && null != mrqsupplymode && StringUtils.equals("bos_org", mrqsupplymode.toString())) {
                //根据供货组织取核算组织
                mrqsupplierid = queryAccountingByInventory(null == mrqsupplyorgid ? null : (DynamicObject) mrqsupplyorgid);

            }
            model.setValue("retsupplierid", mrqsupplierid, rowNumber);
            model.setValue("retconfiguredcode", bomEntry.get("entryconfiguredcode"), rowNumber);
            model.setValue("retauxpropertyid", bomEntry.get("entryauxproperty"), rowNumber);
            model.setValue("retsourcetype", "B", rowNumber);
        }

    }

    /*
     * 改制报废(干耗)分录，根据选择的改制单据体重新生成分录
     */
    public static void addScrapStockentry(IDataModel model, Map<String, DynamicObject> returnDataMap) {


        // Scrap counterpart of addRetstockentry; here the map must be non-null.
        for (Map.Entry<String, DynamicObject> entryMap : returnDataMap.entrySet()) {

            int rowNumber = model.createNewEntryRow("scrapstockentry"); // 新建分录新行
            setScrapStockEntry(model, rowNumber, entryMap.getValue());
        }

    }

    /**
     * Same mapping as setRetStockEntry into the scrap columns, including the accounting-org
     * fallback for the supplier and source type B.
     */
    private static void setScrapStockEntry(IDataModel model, int rowNumber, DynamicObject bomEntry) {

        if (null != bomEntry) {

            model.setValue("scrapmftmaterial", bomEntry.get("entrymaterial"), rowNumber);
            model.setValue("scrapmaterial", bomEntry.get("entrymaterialid"), rowNumber);
            model.setValue("scrapqtynumerator", BigDecimal.ZERO, rowNumber);
            model.setValue("scrapqtydenominator", model.getValue("pbrestructurqty"), rowNumber);
            model.setValue("scrapqtytype", "A", rowNumber);
            model.setValue("scrapmaterialunit", bomEntry.get("baseunit"), rowNumber);
            model.setValue("scrapoprparent", bomEntry.get("entryprocessseq"), rowNumber);
            model.setValue("scrapoprno", bomEntry.get("entryoperationnumber"), rowNumber);
            Object mrqsupplymode = bomEntry.get("entryownertype");

            model.setValue("scrapsupplymode", mrqsupplymode, rowNumber);
            Object mrqsupplyorgid = bomEntry.get("entrysupplyorg");
            model.setValue("scrapsupplyorgid", mrqsupplyorgid, rowNumber);
            Object mrqsupplierid = bomEntry.get("entryowner");
            if (null == mrqsupplierid && null != mrqsupplymode && StringUtils.equals("bos_org", mrqsupplymode.toString())) {
                //根据供货组织取核算组织
                mrqsupplierid = queryAccountingByInventory(null == mrqsupplyorgid ? null : (DynamicObject) mrqsupplyorgid);

            }
            model.setValue("scrapsupplierid", mrqsupplierid, rowNumber);
            model.setValue("scrapconfiguredcode", bomEntry.get("entryconfiguredcode"), rowNumber);
            model.setValue("scrapauxpropertyid", bomEntry.get("entryauxproperty"), rowNumber);
            model.setValue("scrapsourcetype", "B", rowNumber);
        }
    }

    /**
     * 改制新领料分录，根据选择的改制单据体重新生成分录
     */
    public static void addMrpStockentry(IDataModel model, Map<String, DynamicObject> returnDataMap) {

        // Adds one new-issue row per BOM row; the map must be non-null.
        for (Map.Entry<String, DynamicObject> entryMap : returnDataMap.entrySet()) {
            int rowNumber = model.createNewEntryRow("mrqstockentry"); // 新建分录新行
            setMrqStockEntry(model, rowNumber, entryMap.getValue());
        }

    }

    /**
     * Unlike return and scrap rows, new-issue rows keep the BOM's numerator, denominator, fixed
     * scrap and scrap rate, which restructOrderToStockEntryMRQ later uses for the issue
     * quantities.
     */
    private static void setMrqStockEntry(IDataModel model, int rowNumber, DynamicObject bomEntry) {

        if (null != bomEntry) {
            model.setValue("mrqmftmaterial", bomEntry.get("entrymaterial"), rowNumber);
            model.setValue("mrqmaterial", bomEntry.get("entrymaterialid"), rowNumber);
            model.setValue("mrqqtynumerator", bomEntry.get("entryqtynumerator"), rowNumber);
            model.setValue("mrqqtydenominator", bomEntry.get("entryqtydenominator"), rowNumber);
            model.setValue("mrqqtytype", "A", rowNumber);
            model.setValue("mrqbaseunitid", bomEntry.get("baseunit"), rowNumber);
            model.setValue("mrqfixscrap", bomEntry.get("entryfixscrap"), rowNumber);
            model.setValue("mrqscraprate", bomEntry.get("entryscraprate"), rowNumber);
            model.setValue("mrqprocessseq", bomEntry.get("entryprocessseq"), rowNumber);
            model.setValue("mrqoprno", bomEntry.get("entryoperationnumber"), rowNumber);
            Object mrqsupplymode = bomEntry.get("entryownertype");
            model.setValue("mrqsupplymode", mrqsupplymode, rowNumber);
            Object mrqsupplyorgid = bomEntry.get("entrysupplyorg");
            model.setValue("mrqsupplyorgid", mrqsupplyorgid, rowNumber);
            Object mrqsupplierid = bomEntry.get("entryowner");
            if (null == mrqsupplierid && null != mrqsupplymode && StringUtils.equals("bos_org", mrqsupplymode.toString())) {
                //根据供货组织取核算组织
                mrqsupplierid = queryAccountingByInventory(null == mrqsupplyorgid ? null : (DynamicObject) mrqsupplyorgid);

            }
            model.setValue("mrqsupplierid", mrqsupplierid, rowNumber);
            model.setValue("mrqconfiguredcode", bomEntry.get("entryconfiguredcode"), rowNumber);
            model.setValue("mrqauxpropertyid", bomEntry.get("entryauxproperty"), rowNumber);
            model.setValue("mrqsourcetype", "B", rowNumber);
        }

    }

    /**
     * Fills return rows from existing issue rows instead of BOM rows; a null map adds nothing.
     */
    public static void addRetstockentryFromStock(IDataModel model, Map<String, DynamicObject> stockEntryMap) {

        if (null != stockEntryMap) {
            for (Map.Entry<String, DynamicObject> entryMap : stockEntryMap.entrySet()) {
                //根据领料单信息填充改制申请单退料分录
                int rowNumber = model.createNewEntryRow("retstockentry"); // 新建分录新行
                setRetStockEntryFromStock(model, rowNumber, entryMap.getValue());
            }
        }
    }

    /**
     * Copies the issue row's material, unit, quantity type, sequence, operation, supply data,
     * configured code and auxiliary property. Numerator is 0, denominator is the restructure
     * quantity, and source type is C.
     */
    private static void setRetStockEntryFromStock(IDataModel model, int rowNumber, DynamicObject stockEntry) {

        if (null != stockEntry) {

            model.setValue("retmftmaterial", stockEntry.get("materialid"), rowNumber);
            model.setValue("retmaterial", stockEntry.get("materielmasterid"), rowNumber);
            model.setValue("retqtynumerator", BigDecimal.ZERO, rowNumber);
            model.setValue("retqtydenominator", model.getValue("pbrestructurqty"), rowNumber);
            model.setValue("retqtytype", stockEntry.get("qtytype"), rowNumber);
            model.setValue("retmaterialunitid", stockEntry.get("materialunitid"), rowNumber);
            model.setValue("retoprparent", stockEntry.get("processseq"), rowNumber);
            model.setValue("retoprno", stockEntry.get("oprno"), rowNumber);
            model.setValue("retsupplymode", stockEntry.get("supplymode"), rowNumber);
            model.setValue("retsupplierid", stockEntry.get("supplierid"), rowNumber);
            model.setValue("retsupplyorgid", stockEntry.get("supplyorgid"), rowNumber);
            model.setValue("retconfiguredcode", stockEntry.get("entryconfiguredcode"), rowNumber);
            model.setValue("retauxpropertyid", stockEntry.get("childauxpropertyid"), rowNumber);
            model.setValue("retsourcetype", "C", rowNumber);

            // The received base quantity is actual issue − rejected + feeding: 50 issued, 5
            // rejected and 2 fed give 47. All three values must be non-null.
            BigDecimal actissueqty = stockEntry.getBigDecimal("actissueqty");
            //退回数
            BigDecimal rejectedqty = stockEntry.getBigDecimal("rejectedqty");
            //补料数
            BigDecimal feedingqty = stockEntry.getBigDecimal("feedingqty");
            //实收基本数量
            model.setValue("retreceivedbaseqty", actissueqty.subtract(rejectedqty).add(feedingqty), rowNumber);

        }

    }

    /**
     * Scrap counterpart of addRetstockentryFromStock; the map must be non-null.
     */
    public static void addScrapStockentryFromStock(IDataModel model, Map<String, DynamicObject> stockEntryMap) {

        for (Map.Entry<String, DynamicObject> entryMap : stockEntryMap.entrySet()) {
            //根据领料单信息填充改制申请单改制报废分录
            int rowNumber = model.createNewEntryRow("scrapstockentry"); // 新建分录新行
            setScrapStockEntryFromStock(model, rowNumber, entryMap.getValue());
        }

    }

    /**
     * Same mapping as setRetStockEntryFromStock into the scrap columns, including the received
     * base quantity formula and source type C.
     */
    private static void setScrapStockEntryFromStock(IDataModel model, int rowNumber, DynamicObject stockEntry) {

        if (null != stockEntry) {

            model.setValue("scrapmftmaterial", stockEntry.get("materialid"), rowNumber);
            model.setValue("scrapmaterial", stockEntry.get("materielmasterid"), rowNumber);
            model.setValue("scrapqtynumerator", BigDecimal.ZERO, rowNumber);
            model.setValue("scrapqtydenominator", model.getValue("pbrestructurqty"), rowNumber);
            model.setValue("scrapqtytype", stockEntry.get("qtytype"), rowNumber);
            model.setValue("scrapmaterialunit", stockEntry.get("materialunitid"), rowNumber);
            model.setValue("scrapoprparent", stockEntry.get("processseq"), rowNumber);
            model.setValue("scrapoprno", stockEntry.get("oprno"), rowNumber);
            model.setValue("scrapsupplymode", stockEntry.get("supplymode"), rowNumber);
            model.setValue("scrapsupplierid", stockEntry.get("supplierid"), rowNumber);
            model.setValue("scrapsupplyorgid", stockEntry.get("supplyorgid"), rowNumber);
            model.setValue("scrapconfiguredcode", stockEntry.get("entryconfiguredcode"), rowNumber);
            model.setValue("scrapauxpropertyid", stockEntry.get("childauxpropertyid"), rowNumber);
            model.setValue("scrapsourcetype", "C", rowNumber);

            BigDecimal actissueqty = stockEntry.getBigDecimal("actissueqty");
            //退回数
            BigDecimal rejectedqty = stockEntry.getBigDecimal("rejectedqty");
            //补料数
            BigDecimal feedingqty = stockEntry.getBigDecimal("feedingqty");
            //实收基本数量
            model.setValue("scrapreceivedbaseqty", actissueqty.subtract(rejectedqty).add(feedingqty), rowNumber);

        }

    }

    /**
     * 返回实体上所有属性
     */
    public static Set<String> getAllProperties(String entityKey) {
        // Returns a new HashSet holding every field name of the entity, so callers can change it
        // without touching the set getAllFields returns.
        Set<String> properties = new HashSet<>(16);
        Set<String> fields = getAllFields(entityKey);
        for (String field : fields) {
            properties.add(field);
        }
        return properties;
    }
    /**
     * 返回实体上所有字段
     */
    public static Set<String> getAllFields(String entityKey) {

        // Reads the field map of the entity's metadata from EntityMetadataCache and returns its
        // key set directly.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityKey);
        return mainType.getFields().keySet();

    }

    /**
     * Books the restructured quantity on the source side. Each order entry matched by a request
     * gets the request quantity added to totalsplitqty and its base conversion added to
     * totalsplitbaseqty, and every entry is indexed by id. Then each operation of the routing
     * bills of srcOrderEntryIds gets the base quantity added, its split quantity recomputed in the
     * operation unit and its status refreshed. Both sets of bills are saved at the end, and the
     * first loop must run before the second because the second reads the index.
     */
    public static void updateSrcOrder(List<DynamicObject> orderBills, List<DynamicObject> orderRestructureOrderBills, Set<Long> srcOrderEntryIds) {
        //orderBills 生产工单
        //orderRestructureOrderBills 改制申请单
        Map<Long, DynamicObject> orderEntryMap = new HashMap<>(16);
        //更新生产工单分录上拆分数量
        for (DynamicObject orderBill : orderBills) {
            DynamicObjectCollection orderEntrys = orderBill.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject orderEntry : orderEntrys) {
                Long orderEntryId = orderEntry.getLong("id");
                orderEntryMap.put(orderEntryId, orderEntry);
                DynamicObject orderRestructureOrderBill
                        = matchorderRestructureOrderBill(orderEntryId, orderRestructureOrderBills);
                if (null != orderRestructureOrderBill) {
                    DynamicObject material = orderEntry.getDynamicObject("material");
                    if (null != material) {
                        material = material.getDynamicObject("masterid");
                    }
                    DynamicObject unit = orderEntry.getDynamicObject("unit");
                    DynamicObject baseUnit = orderEntry.getDynamicObject("baseunit");


                    // 更新分录上拆分数量
                    BigDecimal pbrestructurqty = orderRestructureOrderBill.getBigDecimal("pbrestructurqty");
                    BigDecimal pbrestructurBaseqty = BillUnitAndQtytHelper.getDesQtyConv(material, unit, pbrestructurqty, baseUnit);

                    // Example: totalsplitqty 10 plus a request of 5 gives 15. The amounts are
                    // added, not set, so running this twice for the same request adds them twice.
                    orderEntry.set("totalsplitqty", orderEntry.getBigDecimal("totalsplitqty").add(pbrestructurqty));

                    orderEntry.set("totalsplitbaseqty", orderEntry.getBigDecimal("totalsplitbaseqty").add(pbrestructurBaseqty));

                }
            }
        }

        //更新生产工单工艺路线上拆分数量
        String entityId = "sfc_manftech";
        QFilter filter = new QFilter("mftentryseq", "in", srcOrderEntryIds);
        String selectPro = OrderSplitTechnicsHelper.getAllProperties(entityId, new String[]{"oprentryentity", "proentryentity", "ressubentryentity",
                "actsubentryentity", "repsubentryentity"});
        DynamicObject[] manftechs = BusinessDataServiceHelper.load(entityId, selectPro, new QFilter[]{filter});

        for (DynamicObject manftech : manftechs) {
            DynamicObject mftentryseq = manftech.getDynamicObject("mftentryseq");
            if (null != mftentryseq) {
                Long orderEntryId = mftentryseq.getLong("id");
                DynamicObject orderRestructureOrderBill
                        = matchorderRestructureOrderBill(orderEntryId, orderRestructureOrderBills);
                // A routing bill is skipped when its order entry is not among orderBills, even if
                // a request matches it.
                DynamicObject orderEntry = orderEntryMap.get(orderEntryId);
                if (null == orderRestructureOrderBill || null == orderEntry) {
                    continue;
                }

                DynamicObjectCollection oprentrys = manftech.getDynamicObjectCollection("oprentryentity");
                for (DynamicObject oprentry : oprentrys) {
                    BigDecimal totalsplitbaseqty = oprentry.getBigDecimal("oprtotalsplitbaseqty");
                    DynamicObject material = orderEntry.getDynamicObject("material");
                    if (null != material) {
                        material = material.getDynamicObject("masterid");
                    }
                    DynamicObject unit = orderEntry.getDynamicObject("unit");
                    DynamicObject baseUnit = orderEntry.getDynamicObject("baseunit");

                    BigDecimal pbrestructurqty = orderRestructureOrderBill.getBigDecimal("pbrestructurqty");
                    BigDecimal pbrestructurBaseqty = BillUnitAndQtytHelper.getDesQtyConv(material, unit, pbrestructurqty, baseUnit);

                    totalsplitbaseqty = totalsplitbaseqty.add(pbrestructurBaseqty);
                    oprentry.set("oprtotalsplitbaseqty", totalsplitbaseqty);

                    Map<String, Object> manftechMap = OprUnitHelper.getManftechMap(manftech, oprentry);
                    // The split quantity in the operation unit is derived from the new base total
                    // through the routing bill's unit settings for this operation.
                    oprentry.set("oprtotalsplitqty", OprUnitHelper.getOprQty(manftechMap, totalsplitbaseqty));
                    // The status is overwritten only when setOprstatus returns a value; otherwise
                    // the current status stays.
                    String status = setOprstatus(oprentry);
                    if (StringUtils.isNotBlank(status)) {
                        oprentry.set("oprstatus", status);
                    }
                }
            }

        }
        SaveServiceHelper.save(orderBills.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(manftechs);
    }

    /**
     * Example: oprqty 100 with 100 reported gives F, oprqty 80 with 100 reported gives E, and
     * fewer reported than oprqty gives the empty string. Both quantities must be non-null.
     */
    private static String setOprstatus(DynamicObject oprentry) {
        /*
         * 工序状态：
         *     工序数量 = 已报工数 时为 F
         *     工序数量 < 已报工数 且已报工数大于0 时为 E
         *     其他情况返回空串
         * */
        String oprstatus = "";
        if (null != oprentry) {
            BigDecimal oprqty = oprentry.getBigDecimal("oprqty");
            BigDecimal oprtotalreportqty = oprentry.getBigDecimal("oprtotalreportqty");
            if (oprqty.compareTo(oprtotalreportqty) == 0) {
                oprstatus = "F";
            } else if (oprqty.compareTo(oprtotalreportqty) < 0 && oprtotalreportqty.compareTo(BigDecimal.ZERO) > 0) {
                oprstatus = "E";
            }
        }
        return oprstatus;
    }

    /**
     * Returns the order that holds a tree entry with the given id, or null; the search runs
     * through every order in the list.
     */
    public static DynamicObject matchOrderByOrderEntryId(Long srcOrderEntryId, List<DynamicObject> orderList) {
        DynamicObject result = null;
        for (DynamicObject order : orderList) {
            DynamicObjectCollection orderEntrys = order.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject orderEntry : orderEntrys) {
                if (srcOrderEntryId.equals(orderEntry.getLong("id"))) {
                    result = order;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * 判断工序是否需要参与计算：工序状态不为F、G且工序未失效
     */
    public static boolean isNeedTechEntry(DynamicObject oprentry) {
        // A null operation counts as not needed. getCanrestructurqty only counts the operations
        // this accepts when it looks for the largest reported or output quantity.
        boolean result = false;
        if (null != oprentry) {
            result = !Arrays.asList("F", "G").contains(oprentry.getString("oprstatus"))
                    && !oprentry.getBoolean("oprinvalid");
        }
        return result;
    }

    public static DynamicObject queryMftStockForReceivedBaseQty(Long orderEntryId) {
        // Loads from cache the issue bill of one order entry, with just the row fields
        // calReceivedBaseQty reads; a null id returns null.
        DynamicObject stockBill = null;
        if (null != orderEntryId) {

            String stockEntityId = "pom_mftstock";
            String selectProperties = "stockentry.materialid,stockentry.processseq,stockentry.oprno,stockentry.actissueqty,stockentry.rejectedqty,stockentry.entryconfiguredcode,stockentry.feedingqty";
            stockBill = BusinessDataServiceHelper.loadSingleFromCache(
                    stockEntityId, selectProperties,
                    new QFilter[]{new QFilter("orderentryid", "=", orderEntryId)});
        }

        return stockBill;
    }

    /**
     * 预留方法，当前固定返回0
     */
    public static BigDecimal calPickedBaseQty(DynamicObject material, DynamicObject stockBill) {
        return BigDecimal.ZERO;
    }

    /**
     * 统计实收基本数量
     */
    public static BigDecimal calReceivedBaseQty(Long mftMaterialId,
                                                 String oprparent,
                                                 String oprno,
                                                 DynamicObject configureCode,
                                                 DynamicObject stockBill) {

        // Sums actual issue − rejected + feeding over every issue row with the same material id,
        // sequence, operation and configured code, where two null codes also match. Any missing or
        // blank input gives zero. Example: matching rows 50/5/0 and 20/0/3 give 45 + 23 = 68.
        BigDecimal receivedBaseQty = BigDecimal.ZERO;
        if (null != mftMaterialId && StringUtils.isNotBlank(oprparent) && StringUtils.isNotBlank(oprno) && null != stockBill) {

            DynamicObjectCollection stockBillEntrys = stockBill.getDynamicObjectCollection("stockentry");
            for (DynamicObject stockBillEntry : stockBillEntrys) {
                DynamicObject mftMaterialInStockEntry = stockBillEntry.getDynamicObject("materialid");
                String oprparentInStockEntry = stockBillEntry.getString("processseq");
                String oprnoInStockEntry = stockBillEntry.getString("oprno");
                //实发数量、退回数、补料数
                BigDecimal actissueqty = stockBillEntry.getBigDecimal("actissueqty");
                BigDecimal rejectedqty = stockBillEntry.getBigDecimal("rejectedqty");
                BigDecimal feedingqty = stockBillEntry.getBigDecimal("feedingqty");
                DynamicObject entryconfiguredcode = stockBillEntry.getDynamicObject("entryconfiguredcode");

                if (null != mftMaterialInStockEntry && mftMaterialId.equals(mftMaterialInStockEntry.getLong("id"))
                        && StringUtils.equals(oprparent, oprparentInStockEntry)
                        && StringUtils.equals(oprno, oprnoInStockEntry)
                        && (null == entryconfiguredcode && null == configureCode
                        || null != entryconfiguredcode && null != configureCode
                        && StringUtils.equals(entryconfiguredcode.getString("id"), configureCode.getString("id")))) {

                    receivedBaseQty = receivedBaseQty.add(actissueqty).subtract(rejectedqty).add(feedingqty);
                }
            }
        }
        return receivedBaseQty;
    }
    /**
     * 检查改制申请单是否已加载数据
     */
	public static boolean checkIsLoaded(DynamicObject restructBill) {
		
		// A request counts as loaded when any new-issue row has source type E or any to-operation
		// row has source type B; a null request is not loaded.
		boolean isLoadedFlag = false;
		if (null == restructBill) {
			return isLoadedFlag;
		}
		
		DynamicObjectCollection mrqStockEntrys = restructBill.getDynamicObjectCollection("mrqstockentry");
		for (DynamicObject mrqStockEntry : mrqStockEntrys) {
			if (StringUtils.equals("E", mrqStockEntry.getString("mrqsourcetype"))) {
				isLoadedFlag = true;
				break;
			}
		}
		DynamicObjectCollection toTechEntrys = restructBill.getDynamicObjectCollection("toentryentity");
		for (DynamicObject toTechEntry : toTechEntrys) {
			if (StringUtils.equals("B", toTechEntry.getString("tosourcetype"))) {
				isLoadedFlag = true;
				break;
			}
		}			
		
		return isLoadedFlag;
	}
    
    
	/**
	 * 根据改制申请单id列表获取工单列表
	 * @param restructIds id列表
	 * @return 订单列表
	 */
	public static List<DynamicObject> queryOrderBillsByRestructIds(
			Set<String> restructIds) {
		// Finds production orders whose tree entries carry one of the request ids in
		// sourceentryseq, with all order and entry properties. A null or empty set returns an
		// empty ArrayList; otherwise the result is a fixed-size list backed by the loaded array.
		List<DynamicObject> orderBills = new ArrayList<>(16);
		if (null != restructIds && restructIds.size() > 0) {
			String entityId = "pom_mftorder";
			String selectPro = OrderSpliteService.getBillAllPropers(entityId,
					new String[] { "treeentryentity" });
			QFilter qFilter = new QFilter("treeentryentity.sourceentryseq", "in",restructIds);
			DynamicObject[] mftorderBillForPks = BusinessDataServiceHelper
					.load(entityId, selectPro, new QFilter[] { qFilter });
			orderBills = Arrays.asList(mftorderBillForPks);
		}

		return orderBills;
	}

	/**
	 * 订单列表彻底删除改制关联信息
	 * @param orderBills 订单列表
	 */
	public static void clearOrderRestructInfo(List<DynamicObject> orderBills) {
		// Blanks source bill type, number and sourceentryseq on every entry, which removes the
		// link queryOrderBillsByRestructIds searches on, and writes the bills with
		// SaveServiceHelper.update. Null or empty input does nothing.
		if (null != orderBills && orderBills.size() > 0) {
			for (DynamicObject orderBill : orderBills) {
				DynamicObjectCollection orderEntrys = orderBill
						.getDynamicObjectCollection("treeentryentity");
				for (DynamicObject orderEntry : orderEntrys) {
					orderEntry.set("sourcebilltype", null);
					orderEntry.set("sourcebillnumber", null);
					orderEntry.set("sourceentryseq", null);

				}
			}

			SaveServiceHelper.update(orderBills
					.toArray(new DynamicObject[orderBills.size()]));
		}
	}
	
	
	/**
	 * 获取指定个数的长整型ID
	 * @param entityId 实体ID
	 * @param size 个数
	 * @return ID列表
	 */
	public static List<Long> genLongIds(String entityId, int size) {
		// Asks the ORM for size new long ids of the entity; a blank entity id or a size of zero or
		// less returns an empty list.
		List<Long> result = new ArrayList<>(10);
		if (StringUtils.isNotBlank(entityId) && size > 0) {
			ORM orm = ORM.create();
			long[] genLongIds = orm.genLongIds(entityId, size);
			for (long id : genLongIds) {
				result.add(id);
			}
		}

		return result;
	}
	
	
	/**
	 * 删除已经生成的生产订单
     * @param restructBills 改制申请单
	 */
	public static void deleteOrderPre(List<DynamicObject> restructBills) {
		// Removes the production orders created for the requests. They are found through
		// sourceentryseq, their link fields are cleared and written, and then they are deleted by
		// id.
		Set<String> restructIds = new HashSet<>(16);
		
		for (DynamicObject orderRestructureBill : restructBills) {
			restructIds.add(orderRestructureBill.getString("id"));
		}

		// The lookup must come before the clearing, because afterwards sourceentryseq no longer
		// holds the request ids.
		List<DynamicObject> orderBills = queryOrderBillsByRestructIds(restructIds);
		// 订单列表彻底删除改制关联信息
		clearOrderRestructInfo(orderBills);

		// 删除临时工单
		Set<Long> orderIds = new HashSet<>(16);
		for (DynamicObject orderBill : orderBills) {
			orderIds.add(orderBill.getLong("id"));
		}
		deleteTempOrder(orderIds);
	}

	
	
	/**
	 * 删除生产变更单
	 * @param restructBills 改制申请列表
	 */
	public static void deleteXOrder(List<DynamicObject> restructBills){

		// Removes the change bills recorded as pbxorderid on the requests. Bills in status B are
		// unsubmitted first and then deleted together with those in status A; bills in any other
		// status are left alone.
		Set<Long> xOrderIds = new HashSet<>(16);
		Set<Long> deleteOrderIds = new HashSet<>(16);
		Set<Long> unSubmitOrderIds = new HashSet<>(16);
		for (DynamicObject orderRestructureBill : restructBills) {
			xOrderIds.add(orderRestructureBill.getLong("pbxorderid"));
		}
		//删除已生成的生产变更单 先撤销再删除
		QFilter qf = new QFilter("id", "in", xOrderIds);
        // Only id and status are queried, and the DataSet is closed once its rows are read.
        DataSet dataSet = QueryServiceHelper.queryDataSet("queryPomXorder",
                "pom_xmftorder", "id,billstatus",
                qf.toArray(), "");
        for (Row row : dataSet) {
            if (StringUtils.equals("B", row.getString("billstatus"))) {
                unSubmitOrderIds.add(row.getLong("id"));
            }
        	if (StringUtils.equals("A", row.getString("billstatus"))) {
                deleteOrderIds.add(row.getLong("id"));
            }
        }
        dataSet.close();
        if (unSubmitOrderIds.size() > 0 ) {
        	// The unsubmit must succeed before the delete runs; a failure throws, and nothing is
        	// deleted.
        	submitXmftorderBills(unSubmitOrderIds, "unsubmit", ResManager.loadKDString("撤销", "OrderRestructureService_10", "mmc-pom-business", new Object[0]));
        	deleteOrderIds.addAll(unSubmitOrderIds);
        }
        if (deleteOrderIds.size() > 0) {
        	submitXmftorderBills(deleteOrderIds, "delete", ResManager.loadKDString("删除", "OrderRestructureService_11", "mmc-pom-business", new Object[0]));
        }
	}
	
	/**
	 * 删除重打包或细粒度重打包生成的明细数据
	 * @param orderRestructureBills 改制申请列表
	 */
	public static void deleteStockEntrys(List<DynamicObject> orderRestructureBills) {
		// Deletes the issue rows created for the requests. Their ids are taken from
		// retstockentryid, scrapstockentryid and mrqbomentryid, which the repackage methods used
		// as row ids. Only the issue bills of the requests' source order entries are searched;
		// matching rows are removed and the bills written with SaveServiceHelper.update.
		Set<Long> srcOrderEntryIds = new HashSet<>(16);
		Set<Long> needDeleteStockEntryIds = new HashSet<>(16);
		for (DynamicObject orderRestructureBill : orderRestructureBills) {
			DynamicObject pborderentryid = orderRestructureBill
					.getDynamicObject("pborderentryid");
			if (null != pborderentryid) {
				srcOrderEntryIds.add(pborderentryid.getLong("id"));
			}

			DynamicObjectCollection retstockentrys = orderRestructureBill
					.getDynamicObjectCollection("retstockentry");
			for (DynamicObject stockEntry : retstockentrys) {
				needDeleteStockEntryIds
						.add(stockEntry.getLong("retstockentryid"));
			}
			DynamicObjectCollection scrapstockentrys = orderRestructureBill
					.getDynamicObjectCollection("scrapstockentry");
			for (DynamicObject stockEntry : scrapstockentrys) {
				needDeleteStockEntryIds
						.add(stockEntry.getLong("scrapstockentryid"));
			}
			DynamicObjectCollection mrqstockentrys = orderRestructureBill
					.getDynamicObjectCollection("mrqstockentry");
			for (DynamicObject stockEntry : mrqstockentrys) {
				needDeleteStockEntryIds
						.add(stockEntry.getLong("mrqbomentryid"));
			}
		}

		if (srcOrderEntryIds.size() > 0) {
			String stockEntityId = "pom_mftstock";
			DynamicObject[] stockBills = BusinessDataServiceHelper.load(
					stockEntityId,
					StockCulUtils.selectStockProperties(stockEntityId),
					new QFilter[] { new QFilter("orderentryid", "in",
							srcOrderEntryIds) });
			for (DynamicObject stockBill : stockBills) {
				List<DynamicObject> needDeleteEntrys = new ArrayList<>(10);
				DynamicObjectCollection stockentrys = stockBill
						.getDynamicObjectCollection("stockentry");
				for (DynamicObject stockentry : stockentrys) {
					if (needDeleteStockEntryIds.contains(stockentry
							.getLong("id"))) {
						needDeleteEntrys.add(stockentry);
					}
				}
				stockentrys.removeAll(needDeleteEntrys);
			}
			SaveServiceHelper.update(stockBills);
		}
	}
	
	/**
	 * 改制回滚
	 * 
	 */
	public static void restructOpRollBack(List<DynamicObject> restructBills) {
		// Rollback runs in a fixed order: issue rows, then generated production orders, then
		// change bills. A failure in one step throws and skips the later steps, and null or empty
		// input does nothing.
		if (null != restructBills && restructBills.size() > 0) {
			// 删除已生成的明细数据
			deleteStockEntrys(restructBills);
			// 删除已经生成的生产订单
			deleteOrderPre(restructBills);
			// 删除生产变更单
			deleteXOrder(restructBills);

		}
	}
	
	/**
	 * 根据工艺路线生成改制工序
	 */
	public static void createRestructToEntity(List<DynamicObject> restructBills) {

		// Appends to-operation rows from each request's process route. Routes are loaded from
		// cache in one query, and every route process entry yields one new row filled by
		// ManuftechCreateBillUtil. Seq continues after the existing rows, those rows are kept, and
		// nothing is saved here.
		if (CollectionUtils.isNotEmpty(restructBills)) {
			Set<Long> processRouteIds = new HashSet<>(16);
			for (DynamicObject restructBill : restructBills) {
				DynamicObject paprocessroute = restructBill.getDynamicObject("paprocessroute");
				if (null != paprocessroute) {
					processRouteIds.add(paprocessroute.getLong("id"));
				}
			}

			if (CollectionUtils.isNotEmpty(processRouteIds)) {
				QFilter filter = new QFilter("id", "in", processRouteIds);
				Map<Object, DynamicObject> processRoutes = BusinessDataServiceHelper.loadFromCache("pdm_route",
						new QFilter[] { filter });
				for (DynamicObject restructureBill : restructBills) {
					DynamicObject paprocessroute = restructureBill.getDynamicObject("paprocessroute");
					if (null != paprocessroute) {
						// The route loaded for the request's id must be in the cache result, since
						// its entries are read right away.
						paprocessroute = processRoutes.get(paprocessroute.getPkValue());
						int seq = restructureBill.getDynamicObjectCollection("toentryentity").size();
						for (int i = 0; i < paprocessroute.getDynamicObjectCollection("processentry").size(); i++) {
							DynamicObject processRouteEntryObj = paprocessroute
									.getDynamicObjectCollection("processentry").get(i);
							// The sequence row is the route's entryentity row whose processseq
							// equals the process entry's parent; when none matches, null is passed
							// on.
							DynamicObject pdmRouteEntry = null;
							DynamicObjectCollection pdmRouteEntrys = paprocessroute
									.getDynamicObjectCollection("entryentity");
							for (DynamicObject routeEntry : pdmRouteEntrys) {
								if (StringUtils.equals(processRouteEntryObj.getString("parent"),
										routeEntry.getString("processseq"))) {
									pdmRouteEntry = routeEntry;
									break;
								}
							}
							DynamicObject newEntryObj = restructureBill.getDynamicObjectCollection("toentryentity")
									.addNew();
							ManuftechCreateBillUtil.setRestructureOprEntryEntityValue(processRouteEntryObj, pdmRouteEntry,
									newEntryObj);
							seq += 1;
							newEntryObj.set("seq", seq);
						}
					}
				}
			}
		}

	}

	/**
	 * 根据供货组织获取核算组织
	 * 
	 * @param orgObj 供货组织对象
	 * @return 核算组织对象
	 */
	public static DynamicObject queryAccountingByInventory(DynamicObject orgObj) {

		// Returns the accounting org for a supply org. It first uses the one
		// InvBillBotpHelper.getAccountByOrg finds with the fixed argument "05". When that finds
		// none, it returns the org itself if its fisaccounting property is true, and null
		// otherwise. A null org returns null.
		DynamicObject accountingOrg = null;
		if (null != orgObj) {
			Long orgId = orgObj.getLong("id");
			// 先根据库存组织ID查找其核算组织
			accountingOrg = InvBillBotpHelper.getAccountByOrg(orgId, "05");
			// 如果没有找到，且库存组织本身是核算组织，则以其作为核算组织
			if (null == accountingOrg) {
				List<String> propertyNameList = new ArrayList<>();
				propertyNameList.add("fisaccounting");
				Map<String, Object> orgProperty = OrgUnitServiceHelper.getOrgProperty(orgId, propertyNameList);
				Boolean fIsAccounting = (Boolean) orgProperty.get("fisaccounting");
				if (fIsAccounting) {
					accountingOrg = orgObj;
				}
			}

		}
		return accountingOrg;
	}

}
