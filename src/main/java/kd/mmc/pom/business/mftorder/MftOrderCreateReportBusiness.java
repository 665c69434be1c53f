/*
 * Creates a production order report bill ("pom_mftorderreport") by pushing one production order
 * ("pom_mftorder") through the conversion rule named by botpID. It then overwrites the generated
 * bill's summary entries and adds staff and activity child rows from caller-supplied lists, then
 * saves it. Checks made before the push return an error map built by genReturnMap with a code;
 * failures after the push throw KDBizException instead. The materialMap filled while checking the
 * summary list is read by the later loops, which find each target summary entry through
 * getReportSumEntry by material id. On success the result map carries the generated bill numbers.
 */
package kd.mmc.pom.business.mftorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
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
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Helpers called here but not declared here, such as genReturnMap, getOrderID, getMaterialID,
 * genPushArgs and the parameter getters, are inherited from MftCommonBusinessImpl.
 */
public class MftOrderCreateReportBusiness extends MftCommonBusinessImpl {

    /**
     * Logs the order number with botpID before the push, and the conversion error text when the
     * push fails.
     */
    private final static Log logger = LogFactory.getLog(MftOrderCreateReportBusiness.class);

    // 参数示例
    // orderbillno（生产工单编码）:"MO0001",   staffreport（汇报类型）: "qty",
    // sumparam（物料编码，完工数量，合格数量，工废数量，料废数量，让步数量，返工数量，返修数量）
    // personparam（物料编码，操作人员，人员数量，人员比例）
    // actparam（物料编码，活动，活动公式，资源，基数，实际值，实际开始，实际完工）

    public Map<String, Object> createReportBill(String orderBillno, String staffreport,
        List<Map<String, Object>> sumParamList, List<Map<String, Object>> personParamList,
        List<Map<String, Object>> activeParamList, String botpID) {

        // Every check before the push returns errorString and errorCode through genReturnMap;
        // checks after the push wrap errorString in a KDBizException and leave errorCode unused.
        String errorString;
        String errorCode;

        // 校验生产工单编码
        if (StringUtils.isEmpty(orderBillno)) {
            // An empty order number stops the call before any lookup, with code pom.100001.
            errorString = ResManager.loadKDString("传入的生产工单编号不能为空。", "MftOrderCreateReportBusiness_01",
                "mmc-pom-business", new Object[0]);
            errorCode = "pom.100001";
            return genReturnMap(errorString, false, errorCode);
        }
        // The order number must resolve to exactly one order id: no match gives pom.100002 and
        // several matches give pom.100003.
        Set<Long> orderIDSet = getOrderID(orderBillno);
        if (orderIDSet.isEmpty()) {
            errorString = String.format(ResManager
                .loadKDString("传入的生产工单（编号：%1$s）在系统中无法找到对应的单据。", "MftOrderCreateReportBusiness_02",
                    "mmc-pom-business", new Object[0]),
                orderBillno);
            errorCode = "pom.100002";
            return genReturnMap(errorString, false, errorCode);
        } else if (orderIDSet.size() > 1) {
            errorString = String.format(
                ResManager.loadKDString("传入的生产工单（编号：%1$s）在系统中存在多张单据。",
                    "MftOrderCreateReportBusiness_03", "mmc-pom-business", new Object[0]),
                orderBillno);
            errorCode = "pom.100003";
            return genReturnMap(errorString, false, errorCode);
        }
        logger.info("工单生成工单汇报单:" + orderBillno + "-" + botpID);
        // The checks above guarantee the set holds exactly one id here.
        Long orderID = orderIDSet.iterator().next();

        // needPushRows collects the source rows to convert. materialMap maps material number to
        // material id and stays empty when no summary list is given, so the staff and activity
        // loops then look each material up on their own.
        List<ListSelectedRow> needPushRows = new ArrayList<>(16);
        Map<String, Long> materialMap = new HashMap<>(16);

        // 汇总分录
        if (!isEmptyList(sumParamList)) {
            // Order entry data keyed by material id, read further down to get the entry id for
            // each requested material.
            Map<Long, Map<String, Object>> orderentryMap = getOrderEntryData(orderID);
            // 校验物料是否存在重复的
            Set<String> materialNumberSet = new HashSet<>(sumParamList.size());
            for (int i = 0; i < sumParamList.size(); i++) {
                Map<String, Object> listMap = sumParamList.get(i);
                String materialNumber = getMaterialNumber(listMap);
                // A row with an empty material number is rejected with pom.100004 before its
                // quantities are read.
                if ("".equals(materialNumber)) {
                    errorString = String.format(ResManager.loadKDString("传入的物料（%1$s）为空。",
                        "MftOrderCreateReportBusiness_04", "mmc-pom-business",
                        new Object[0]), materialNumber);
                    errorCode = "pom.100004";
                    return genReturnMap(errorString, false, errorCode);
                }

                // 校验完工数量
                BigDecimal compQty = getCompletQty(listMap);
                // The completion quantity must be strictly positive, so 0 is rejected with
                // pom.100005. The six quantities checked next only have to be non-negative, so 0
                // is allowed for them.
                if (compQty.compareTo(ZERO) <= 0) {
                    errorString = String.format(ResManager.loadKDString(
                        "传入物料（%1$s）的汇报数量（%2$s）小于等于0。", "MftOrderCreateReportBusiness_05",
                        "mmc-pom-business", new Object[0]), materialNumber, compQty);
                    errorCode = "pom.100005";
                    return genReturnMap(errorString, false, errorCode);
                }

                BigDecimal qualifyQty = getQualifyQty(listMap);// 合格数量
                BigDecimal workWasteqty = getWorkWasteqty(listMap);// 工废数量
                BigDecimal scrapQty = getScrapQty(listMap);// 料废数量
                BigDecimal concesionQty = getConcesionQty(listMap);// 让步数量
                BigDecimal reworkQty = getReworkQty(listMap);// 返工数量
                BigDecimal repairQty = getRepairQty(listMap);// 返修数量

                if (qualifyQty.compareTo(ZERO) < 0
                    || workWasteqty.compareTo(ZERO) < 0
                    || scrapQty.compareTo(ZERO) < 0
                    || concesionQty.compareTo(ZERO) < 0
                    || reworkQty.compareTo(ZERO) < 0
                    || repairQty.compareTo(ZERO) < 0) {
                    errorString = String.format(ResManager.loadKDString(
                        "请检查传入物料（%1$s）的合格、工废、料废、让步、返工、返修数量是否小于0。",
                        "MftOrderCreateReportBusiness_51", "mmc-pom-business",
                        new Object[0]), materialNumber);
                    errorCode = "pom.100006";
                    return genReturnMap(errorString, false, errorCode);
                }

                // A number is added only after all checks on its row pass; any failing row returns
                // before this line.
                materialNumberSet.add(materialNumber);
            }
            // Only reached when every row passed its own checks, so a size mismatch can only come
            // from repeated material numbers.
            if (materialNumberSet.size() != sumParamList.size()) {
                errorString = ResManager.loadKDString("传入的物料可能存在重复项，请检查。",
                    "MftOrderCreateReportBusiness_06", "mmc-pom-business",
                    new Object[0]);
                errorCode = "pom.100007";
                return genReturnMap(errorString, false, errorCode);
            }

            // 判断工单的分录中是否存在该物料编码以及是否存在该物料
            materialMap = getMaterialID(materialNumberSet);
            for (String materialNumber : materialNumberSet) {
                Long materalID = materialMap.get(materialNumber);
                // A missing id and an id of 0 are both treated as a material that does not exist.
                if (materalID == null || materalID.equals(0L)) {
                    errorString = String.format(
                        ResManager.loadKDString("传入的物料编码（%1$s）在系统中不存在。",
                            "MftOrderCreateReportBusiness_07", "mmc-pom-business",
                            new Object[0]),
                        materialNumber);
                    errorCode = "pom.100008";
                    return genReturnMap(errorString, false, errorCode);
                }
                // The material exists but is not on this order's entries, so it cannot be pushed;
                // the error is pom.100009.
                Map<String, Object> orderdataMap = orderentryMap.get(materalID);
                if (orderdataMap == null) {
                    errorString = String.format(ResManager.loadKDString(
                        "传入的物料编码（%1$s）在工单（%2$s）的分录中不存在。",
                        "MftOrderCreateReportBusiness_08", "mmc-pom-business",
                        new Object[0]), materialNumber, orderBillno);
                    errorCode = "pom.100009";
                    return genReturnMap(errorString, false, errorCode);
                }
                // The order entry's id limits the conversion to that one entry, so exactly one
                // push row is added per requested material.
                Long entryID = Long.parseLong(orderdataMap.get("entryid").toString());
                ListSelectedRow srcBil = new ListSelectedRow(orderID);
                // "treeentryentity" is the order's entry table that these selected rows refer to.
                srcBil.setEntryEntityKey("treeentryentity");
                srcBil.setEntryPrimaryKeyValue(entryID);
                needPushRows.add(srcBil);
            }
        } else {// 若没有汇总分录信息，则直接下推单据
            // Without summary rows the whole order is pushed with no entry restriction, and the
            // target keeps whatever quantities the conversion rule produced.
            ListSelectedRow srcBil = new ListSelectedRow(orderID);
            needPushRows.add(srcBil);
        }

        if (needPushRows.isEmpty()) {
            return genReturnMap("no push datas", true, "0");
        }

        // Builds push arguments from the order entity to the report entity using the rule id
        // passed in as botpID.
        PushArgs pushArgs = genPushArgs("pom_mftorder", "pom_mftorderreport", botpID);
        pushArgs.setSelectedRows(needPushRows);
        // The converted target objects are saved explicitly further down through
        // SaveServiceHelper.saveOperate.
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        MainEntityType targetMainType =
            EntityMetadataCache.getDataEntityType("pom_mftorderreport");
        String targetBillNoStr = "";
        // A failed conversion throws with the error text from getErrByRes instead of returning an
        // error map.
        if (!pushResult.isSuccess()) {
            logger.info("工单生成工单汇报单失败:" + getErrByRes(pushResult));
            throw new KDBizException(new ErrorCode("createReportBill", getErrByRes(pushResult)));
        } else {
            // Loads the converted target bills as DynamicObjects of the report entity type, read
            // through BusinessDataReader::loadRefence.
            List<DynamicObject> targetBillObjs =
                pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
            // A successful push that yields no target bill means the rule produced nothing; the
            // exception names botpID.
            if (targetBillObjs.isEmpty()) {
                errorString = String.format(ResManager.loadKDString(
                    "工单汇报单未生成，请检查生产工单生成工单汇报单的转换规则（%1$s）。",
                    "MftOrderCreateReportBusiness_09", "mmc-pom-business",
                    new Object[0]), botpID);
                throw new KDBizException(new ErrorCode("createReportBill", errorString));
            }
            // staffreportNew ends up holding the value from the last target bill. When the
            // staffreport parameter is empty, it keeps whatever value the conversion set. It later
            // decides whether staff rows get a quantity or a proportion.
            String staffreportNew = "";
            for (DynamicObject targetBill : targetBillObjs) {
                if (!StringUtils.isEmpty(staffreport)) {
                    targetBill.set("staffreport", staffreport);
                }
                staffreportNew = targetBill.getString("staffreport");
            }

            // 若存在汇总分录信息，则按传入数量更新汇总分录
            if (!isEmptyList(sumParamList)) {
                for (int i = 0; i < sumParamList.size(); i++) {
                    Map<String, Object> listMap = sumParamList.get(i);
                    String materialNumber = getMaterialNumber(listMap);
                    Long materalID = materialMap.get(materialNumber);
                    // Searches the summary entries of all target bills; null means the conversion
                    // did not produce an entry for this material.
                    DynamicObject reportSumEntryDy = getReportSumEntry(targetBillObjs, materalID);
                    if (reportSumEntryDy == null) {
                        errorString = String.format(ResManager.loadKDString(
                            "生成的工单汇报单，物料（%1$s）不存在。", "MftOrderCreateReportBusiness_10",
                            "mmc-pom-business", new Object[0]), materialNumber);
                        throw new KDBizException(new ErrorCode("createReportBill", errorString));
                    }
                    // 校验完工数量
                    BigDecimal completqtyNew = getCompletQty(listMap);
                    BigDecimal completqty = reportSumEntryDy.getBigDecimal("completqty");
                    // The requested completion quantity may not exceed what the pushed entry
                    // allows. With an entry of 100, a request of 120 throws, 80 overwrites the
                    // entry with 80, and 100 leaves it unchanged.
                    if (completqty.compareTo(completqtyNew) < 0) {
                        errorString = String.format(
                            ResManager.loadKDString(
                                "生成工单汇报单（物料：%1$s）的可汇报数量（%2$s）小于本次待汇报数量（%3$s）。",
                                "MftOrderCreateReportBusiness_11", "mmc-pom-business",
                                new Object[0]),
                            materialNumber, completqty, completqtyNew);
                        throw new KDBizException(new ErrorCode("createReportBill", errorString));
                    }
                    if (completqty.compareTo(completqtyNew) > 0) {
                        reportSumEntryDy.set("completqty", completqtyNew);
                    }
                    BigDecimal qualifyQty = getQualifyQty(listMap);// 合格数量
                    BigDecimal workWasteqty = getWorkWasteqty(listMap);// 工废数量
                    BigDecimal scrapQty = getScrapQty(listMap);// 料废数量
                    BigDecimal concesionQty = getConcesionQty(listMap);// 让步数量
                    BigDecimal reworkQty = getReworkQty(listMap);// 返工数量
                    BigDecimal repairQty = getRepairQty(listMap);// 返修数量

                    // Each quality quantity is first set from the input and then capped at the
                    // requested completion quantity; with completqtyNew 50, a qualified quantity
                    // of 60 is stored as 50 and 40 stays 40.
                    reportSumEntryDy.set("qualifyqty", qualifyQty);
                    if (qualifyQty.compareTo(completqtyNew) > 0) {
                        reportSumEntryDy.set("qualifyqty", completqtyNew);
                    }
                    reportSumEntryDy.set("concesionqty", concesionQty);
                    if (concesionQty.compareTo(completqtyNew) > 0) {
                        reportSumEntryDy.set("concesionqty", completqtyNew);
                    }
                    reportSumEntryDy.set("workwasteqty", workWasteqty);
                    if (workWasteqty.compareTo(completqtyNew) > 0) {
                        reportSumEntryDy.set("workwasteqty", completqtyNew);
                    }
                    reportSumEntryDy.set("scrapqty", scrapQty);
                    if (scrapQty.compareTo(completqtyNew) > 0) {
                        reportSumEntryDy.set("scrapqty", completqtyNew);
                    }
                    reportSumEntryDy.set("reworkqty", reworkQty);
                    if (reworkQty.compareTo(completqtyNew) > 0) {
                        reportSumEntryDy.set("reworkqty", completqtyNew);
                    }
                    // 返修数量不超过本次待汇报数量
                    reportSumEntryDy.set("repairqty", repairQty);
                    if (repairQty.compareTo(completqtyNew) > 0) {
                        reportSumEntryDy.set("repairqty", completqtyNew);
                    }
                    // 报废数量（=料废+工废数量）不超过本次待汇报数量
                    reportSumEntryDy.set("scrappedqty", scrapQty.add(workWasteqty));
                    if (scrapQty.add(workWasteqty).compareTo(completqtyNew) > 0) {
                        reportSumEntryDy.set("scrappedqty", completqtyNew);
                    }
                }
            }

            // 汇报人员列表如果存在，则传值
            if (!isEmptyList(personParamList)) {
                // Each staff row must name a material that has a summary entry in the generated
                // bills.
                for (int i = 0; i < personParamList.size(); i++) {
                    Map<String, Object> listMap = personParamList.get(i);
                    String materialNumber = getMaterialNumber(listMap);
                    Long materalID = materialMap.get(materialNumber);
                    // The material is missing from materialMap when no summary list was given or
                    // the material was not in it, so it is looked up on its own. If that lookup
                    // also finds nothing, the null id matches no entry and the error below is
                    // thrown.
                    if (materalID == null) {
                        materalID = getMaterialID(Collections.singleton(materialNumber)).get(materialNumber);
                    }
                    DynamicObject reportSumEntryDy = getReportSumEntry(targetBillObjs, materalID);
                    if (reportSumEntryDy == null) {
                        errorString = String.format(
                            ResManager.loadKDString(
                                "汇报人员列表中传入的物料（%1$s）在汇总分录信息中不存在。",
                                "MftOrderCreateReportBusiness_13", "mmc-pom-business",
                                new Object[0]),
                            materialNumber);
                        throw new KDBizException(new ErrorCode("createReportBill", errorString));
                    }
                    // 根据入参物料编码找到对应汇总分录，为其人员汇报分录添加人员，人员信息存在则取出为其赋值

                    DynamicObject manuPerson = getManuPerson(listMap);
                    if (manuPerson == null) {
                        errorString = String.format(
                            ResManager.loadKDString(
                                "汇报人员列表中传入的操作人员工号（%1$s）在人员制造属性维护信息中不存在。",
                                "MftOrderCreateReportBusiness_14", "mmc-pom-business",
                                new Object[0]),
                            listMap.get("userno"));
                        throw new KDBizException(new ErrorCode("createReportBill", errorString));
                    }
                    BigDecimal qtyfield = getPersonQtyField(listMap);
                    BigDecimal proption = getPersonProption(listMap);

                    // Adds a new row under the matching summary entry's "childreportentity";
                    // repeated staff rows for one material each add a separate row.
                    DynamicObject personReportDy = reportSumEntryDy
                        .getDynamicObjectCollection("childreportentity").addNew();
                    personReportDy.set("userno", manuPerson);
                    // Only one of the two values is written: the quantity when the report type is
                    // "qty", otherwise the proportion.
                    if ("qty".equals(staffreportNew)) {
                        personReportDy.set("qtyfield", qtyfield);
                    } else {
                        personReportDy.set("proportion", proption);
                    }
                }
            }

            // 活动分录列表如果存在，则传值
            if (!isEmptyList(activeParamList)) {
                // Each activity row is attached the same way, to the summary entry of its
                // material, with the same fallback lookup when materialMap lacks the number.
                for (int i = 0; i < activeParamList.size(); i++) {
                    Map<String, Object> listMap = activeParamList.get(i);
                    String materialNumber = getMaterialNumber(listMap);
                    Long materalID = materialMap.get(materialNumber);
                    if (materalID == null) {
                        materalID = getMaterialID(Collections.singleton(materialNumber)).get(materialNumber);
                    }
                    DynamicObject reportSumEntryDy = getReportSumEntry(targetBillObjs, materalID);

                    if (reportSumEntryDy == null) {
                        errorString = String.format(
                            ResManager.loadKDString(
                                "活动分录列表中传入的物料（%1$s）在汇总分录信息中不存在。",
                                "MftOrderCreateReportBusiness_15", "mmc-pom-business",
                                new Object[0]),
                            materialNumber);
                        throw new KDBizException(new ErrorCode("createReportBill", errorString));
                    }

                    // 先根据入参物料编码判断对应汇总分录是否存在该物料
                    // 如果不存在，则抛异常，如果存在
                    // 则为活动子分录添加该条记录

                    DynamicObject repactivity = getRepactivity(listMap);
                    // The activity is required: if it cannot be resolved the call throws, showing
                    // the raw "repactivity" input.
                    if (repactivity == null) {
                        errorString = String.format(
                            ResManager.loadKDString(
                                "活动分录列表中传入的活动（%1$s）在工序活动定义中不存在。",
                                "MftOrderCreateReportBusiness_16", "mmc-pom-business",
                                new Object[0]),
                            listMap.get("repactivity"));
                        throw new KDBizException(new ErrorCode("createReportBill", errorString));
                    }
                    DynamicObject represources = getRepresources(listMap);// 活动分录标准资源
                    // The resource is optional: a failed lookup is an error only when a non-empty
                    // value was passed; a null or empty input just leaves the field unset.
                    if (represources == null && (listMap.get("represources") != null
                        && !"".equals(listMap.get("represources")))) {
                        errorString = String.format(
                            ResManager.loadKDString(
                                "活动分录列表中传入的资源（%1$s）在资源维护中不存在。",
                                "MftOrderCreateReportBusiness_17", "mmc-pom-business",
                                new Object[0]),
                            listMap.get("represources"));
                        throw new KDBizException(new ErrorCode("createReportBill", errorString));
                    }
                    DynamicObject actstandardformula = getActstandardformula(listMap);// 活动公式
                    // Same rule for the activity formula: it is only rejected when a non-empty
                    // value was given but could not be resolved.
                    if (actstandardformula == null && (listMap.get("actstandardformula") != null
                        && !"".equals(listMap.get("actstandardformula")))) {
                        errorString = String.format(
                            ResManager.loadKDString(
                                "活动分录列表中传入的活动公式（%1$s）在工序活动公式中不存在。",
                                "MftOrderCreateReportBusiness_18", "mmc-pom-business",
                                new Object[0]),
                            listMap.get("actstandardformula"));
                        throw new KDBizException(new ErrorCode("createReportBill", errorString));
                    }

                    BigDecimal repbaseqty = getRepbaseqty(listMap);// 基数
                    BigDecimal repactualqty = getRepactualqty(listMap);// 实际值
                    Date repActualBegintime = getActualBeginTime(listMap);
                    Date repActualEndtime = getActualEndTime(listMap);

                    // Each activity row adds one row to "subentryentity". Base and actual values
                    // are always written, and the optional formula, resource and actual times only
                    // when present.
                    DynamicObject activeReportDy = reportSumEntryDy
                        .getDynamicObjectCollection("subentryentity").addNew();
                    activeReportDy.set("repbaseqty", repbaseqty);
                    activeReportDy.set("repactualqty", repactualqty);
                    if (actstandardformula != null) {
                        activeReportDy.set("actstandardformula", actstandardformula);
                    }
                    if (represources != null) {
                        activeReportDy.set("represources", represources);
                    }
                    activeReportDy.set("repactivity", repactivity);
                    if (repActualBegintime != null) {
                        activeReportDy.set("repactualbegintime", repActualBegintime);
                    }
                    if (repActualEndtime != null) {
                        activeReportDy.set("repactualfinishtime", repActualEndtime);
                    }

                }
            }
            // Sets the "ignorewarn" and "ignoreinteraction" variables on the save option before
            // saving the bills.
            OperateOption create = OperateOption.create();
            // 忽略提示性错误
            create.setVariableValue("ignorewarn", "true");
            create.setVariableValue("ignoreinteraction", "true");
            // All target bills are saved in one call; any failure throws with the detail from
            // getErrDetail, after all rows have been filled.
            OperationResult saveOperate = SaveServiceHelper.saveOperate("pom_mftorderreport",
                targetBillObjs.toArray(new DynamicObject[targetBillObjs.size()]), create);
            if (!saveOperate.isSuccess()) {
                throw new KDBizException(new ErrorCode("createReportBill",
                    String.format(
                        ResManager.loadKDString("操作失败，保存工单汇报单出现异常：%1$s",
                            "MftOrderCreateReportBusiness_12", "mmc-pom-business",
                            new Object[0]),
                        getErrDetail(saveOperate))));
            }
            // Collects the numbers of the saved bills to put in the success map.
            targetBillNoStr = getTargetBillNoString(targetBillObjs);
        }
        // On success the message slot carries the bill numbers (empty only if the else branch was
        // never taken) and the code is "0".
        return genReturnMap(targetBillNoStr, true, "0");
    }

    /**
     * Scans each target bill's "sumentry" rows in order and returns the first whose material
     * master id equals materalID. It returns null when nothing matches, including when materalID
     * is null, since Long.equals(null) is false.
     */
    private DynamicObject getReportSumEntry(List<DynamicObject> targetBillObjs, Long materalID) {
        for (DynamicObject targetBillObj : targetBillObjs) {
            DynamicObjectCollection coll = targetBillObj.getDynamicObjectCollection("sumentry");
            for (int i = 0; i < coll.size(); i++) {
                DynamicObject dy = coll.get(i);
                Long entryMaterialID =
                    dy.getDynamicObject("material").getDynamicObject("masterid").getLong("id");
                if (entryMaterialID.equals(materalID)) {
                    return dy;
                }
            }
        }
        return null;
    }
}
