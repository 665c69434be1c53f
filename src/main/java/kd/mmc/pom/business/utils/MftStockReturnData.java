/*
 * Validates the stock entry rows of a bill held in an IDataModel and collects the results as
 * localized text. invoke walks the first rowcount rows and files each failed rule's 1-based row
 * numbers into its own list. It then turns every non-empty list into a sentence appended to err.
 * Demand dates are clamped into the order entry's planned window, written back to the model and
 * checked against the organization's work calendar, and any doubts are appended to confirmstr for
 * a confirmation prompt. Two helpers scan the entry collection of the model field for cross-row
 * rules: substitution ratio sums and components equal to the product.
 */
package kd.mmc.pom.business.utils;

import com.google.common.base.Joiner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.mftorder.utils.CalendarUtils;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.common.stockchange.utils.EntityNameUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.mmc.pom.common.mftorder.utils.PomDyObjUtil;

public class MftStockReturnData {

    /**
     * 返回的消息
     */
    private StringBuilder err;
    /**
     * Number of rows the per-row loops in invoke check; the helper methods instead scan the whole
     * stockentry collection whatever this value is.
     */
    private int rowcount;

    /**
     * 模型
     */
    private IDataModel model;

    /**
     * Leaves rowcount at zero and the model field null, while invoke still calls helpers that read
     * the model field; the two-argument constructor is the one that prepares both.
     */
    public MftStockReturnData() {
    }

    /**
     * The model stored here feeds getReplaceList and getEqualsMainList, whereas invoke reads its
     * own parameter for the per-row checks, so passing a different model to invoke mixes data from
     * two models.
     */
    public MftStockReturnData(int rowcount, IDataModel model) {
        this.rowcount = rowcount;
        this.model = model;
    }

    /** 确认提示信息 */
    private StringBuilder confirmstr = new StringBuilder();

    /**
     * Null until invoke has run; each invoke replaces it with a new builder holding only that
     * run's messages.
     */
    public StringBuilder getErr() {
        return err;
    }

    /**
     * Created once per instance and never cleared, so repeated invoke calls on one instance keep
     * appending confirmation lines.
     */
    public StringBuilder getConfirmstr() {
        return confirmstr;
    }

    /**
     * Runs every check and returns this. Header-level checks come first, then one pass over the
     * rows fills the per-rule lists and adjusts demand dates, and finally the lists are formatted
     * into err in a fixed order, each message listing its rows joined by commas, e.g. rows 2 and 5
     * give "2,5". An empty err after the call means no rule failed.
     */
    public MftStockReturnData invoke(IDataModel model) {
        List<Integer> materialList = new ArrayList<>();
        List<Integer> warehouseList = new ArrayList<>();
        List<Integer> locationList = new ArrayList<>();
        List<Integer> backflushtimeList = new ArrayList<>();
        List<Integer> overissuecontrlList = new ArrayList<>();
        List<Integer> outorgunit = new ArrayList<>();
        List<Integer> wastagerateList = new ArrayList<>();
        List<Integer> supplierList = new ArrayList<>();
        List<Integer> supplyorgList = new ArrayList<>();
        List<Integer> isbackflushList = new ArrayList<>();
        List<Integer> issuemodeList = new ArrayList<>();
        List<Integer> replaceList = new ArrayList<>();
        List<Integer> equalsMainList = new ArrayList<>();
        String stockName = model.getDataEntityType().getName();

        // The substitution ratio rule is skipped for stock change entities, leaving replaceList
        // empty.
        if (!EntityNameUtils.getAllStockChangeName().contains(stockName)) {
            // 校验替代料分录使用比例之和是否为100%
            replaceList = getReplaceList();
        }
        // 校验组件编码和产品编码是否相同
        DynamicObject transactionType = (DynamicObject) model.getValue("transactiontypeid");
        String bizBomType = "";
        boolean checkMain = false;
        // checkMain decides whether components equal to the product are reported: for an
        // mpdm_transactout type it is off when feedtype is E, for mpdm_transactproduct it is off
        // when stockmaterials is B or the type is a rework type, and for any other or missing type
        // it stays false.
        if (transactionType != null) {
            if ("mpdm_transactout".equals(transactionType.getDataEntityType().getName())) {

                bizBomType = transactionType.getString("feedtype");
                checkMain = !"E".equals(bizBomType);

            } else if ("mpdm_transactproduct".equals(transactionType.getDataEntityType().getName())) {

                bizBomType = transactionType.getString("stockmaterials");
                checkMain = !"B".equals(bizBomType);

                if (TransactionTypeQueryHelper.isReworkTransType(transactionType)) {
                    checkMain = false;
                }
            }
        }
        if (checkMain) {
            equalsMainList = getEqualsMainList(model.getDataEntityType().getName());
        }

        // 基础资料缓存 <仓库, 是否启用仓位>
        List<Object> wareHouseList = new ArrayList<>(16);
        // Gathers the non-empty warehouse ids of all rows so the warehouses are loaded with one
        // query rather than one per row.
        for (int index = 0; index < rowcount; index++) {
            Object warehouse = model.getValue("warehouseid", index);
            Long wareHouseId = PomDyObjUtil.getDyObjId(warehouse);
            if (PomDyObjUtil.isNotEmptyId(wareHouseId)) {
                wareHouseList.add(wareHouseId);
            }
        }
        // Keyed by the Long from getLong, matching the Long that PomDyObjUtil.getDyObjId returns
        // in the row loop; a row whose warehouse is empty or was not loaded looks up null.
        Map<Object, DynamicObject> wareHouseAndDynMap = new HashMap<>(16);
        QFilter wareHouseFilter = new QFilter("id", "in", wareHouseList);
        DynamicObject[] warehouses = BusinessDataServiceHelper.load("bd_warehouse", "id,isopenlocation",
                new QFilter[] { wareHouseFilter });
        for (DynamicObject warehouse : warehouses) {
            wareHouseAndDynMap.put(warehouse.getLong("id"), warehouse);
        }
        // Passed to every CalendarUtils call in this run, so whatever that method stores in it is
        // kept across rows.
        Map<String, Date> calendarInfoMap = new HashMap<>(16);
        for (int index = 0; index < rowcount; index++) {
            // Every row rule records index + 1 so the messages show 1-based row numbers.
            DynamicObject materialMft = (DynamicObject) model.getValue("materialid", index);
            if (materialMft == null) {
                materialList.add(index + 1);
            }
            String isbackflush = (String) model.getValue("isbackflush", index);
            // isbackflush must be one of A, B or C; an empty or other code is reported.
            if (!"A".equals(isbackflush) && !"B".equals(isbackflush) && !"C".equals(isbackflush)) {
                isbackflushList.add(index + 1);
            }

            String issuemode = (String) model.getValue("issuemode", index);
            Object warehouseObj = model.getValue("warehouseid", index);
            DynamicObject warehouse = wareHouseAndDynMap.get(PomDyObjUtil.getDyObjId(warehouseObj));
            // A missing warehouse is an error only for rows with isbackflush B and issuemode A or
            // B; most later rules are likewise limited to issuemode A or B, so issuemode C rows
            // skip them.
            if (warehouse == null) {
                if ("B".equals(isbackflush)) {
                    if ("A".equals(issuemode) || "B".equals(issuemode)) {
                        warehouseList.add(index + 1);
                    }
                }
            }
            // Under the same condition the backflush timing must be A or B.
            if ("B".equals(isbackflush) && ("A".equals(issuemode) || "B".equals(issuemode))) {
                String backflushtime = (String) model.getValue("backflushtime", index);
                if (!"A".equals(backflushtime) && !"B".equals(backflushtime)) {
                    backflushtimeList.add(index + 1);
                }
            }
            String overissuecontrl = (String) model.getValue("overissuecontrl", index);
            // overissuecontrl must be A or B, but only rows with issuemode A or B are reported.
            if (!"A".equals(overissuecontrl) && !"B".equals(overissuecontrl)) {
                if ("A".equals(issuemode) || "B".equals(issuemode)) {
                    overissuecontrlList.add(index + 1);
                }
            }
            // 供货仓库启用仓位时需填写仓位
            if (warehouse != null) {
                // A location is required only when the warehouse was found, issuemode is A or B,
                // isbackflush is B and the warehouse has isopenlocation set.
                if ("A".equals(issuemode) || "B".equals(issuemode)) {
                    Boolean isopenlocation = warehouse.getBoolean("isopenlocation");
                    if ("B".equals(isbackflush) && isopenlocation) {
                        if (model.getValue("location", index) == null) {
                            locationList.add(index + 1);
                        }
                    }
                }
            }
            Boolean isstockallot = (Boolean) model.getValue("isstockallot", index);

            // The outbound organization is required only on om_mftstock bills, for rows flagged
            // isstockallot with issuemode A or B.
            if (isstockallot && StringUtils.equals("om_mftstock", stockName)) {
                Object outorg = model.getValue("outorgunitid", index);
                if (outorg == null) {
                    if ("A".equals(issuemode) || "B".equals(issuemode)) {
                        outorgunit.add(index + 1);
                    }
                }
            }
            // The transaction type is a header value, so isConsiderLoss is the same for every row;
            // when it is set, each row needs wastagerateformula A or B.
            DynamicObject tran = (DynamicObject) model.getValue("transactiontypeid");
            boolean isConsiderLoss = tran != null && tran.getBoolean("isconsiderloss");
            if (isConsiderLoss) {
                String wastagerate = (String) model.getValue("wastagerateformula", index);
                if (!"A".equals(wastagerate) && !"B".equals(wastagerate)) {
                    wastagerateList.add(index + 1);
                }
            }
            // A supplier is required only when supplymode holds bos_org and issuemode is A or B.
            String supplyfield = (String) model.getValue("supplymode", index);
            DynamicObject supply = (DynamicObject) model.getValue("supplierid", index);
            if ("bos_org".equals(supplyfield)) {
                if (supply == null) {
                    if ("A".equals(issuemode) || "B".equals(issuemode)) {
                        supplierList.add(index + 1);
                    }
                }
            }
            DynamicObject supplyorg = (DynamicObject) model.getValue("supplyorgid", index);
            // Every row with issuemode A or B needs a supply organization.
            if (supplyorg == null) {
                if ("A".equals(issuemode) || "B".equals(issuemode)) {
                    supplyorgList.add(index + 1);
                }
            }
            // issuemode itself must be A, B or C.
            if (!"A".equals(issuemode) && !"B".equals(issuemode) && !"C".equals(issuemode)) {
                issuemodeList.add(index + 1);
            }
            // demanddate starts as the row's own date; orderdym is reassigned below before it is
            // used.
            Date demanddate = (Date) model.getValue("demanddate", index);
            DynamicObject orderdym = (DynamicObject) model.getValue("orderentryid");

            // Component list bills (om_componentlist, om_xxcomponentlist) skip the demand date
            // handling entirely.
            if (!StringUtils.equals(model.getDataEntityType().getName(), "om_componentlist")
                    && !StringUtils.equals(model.getDataEntityType().getName(), "om_xxcomponentlist")) {
                // 装拆单从分录取工单分录，其他单据取表头工单分录
                if (EntityNameUtils.getAllStockChangeName().contains(model.getDataEntityType().getName())) {
                    orderdym = (DynamicObject) model.getValue("entryorderentryid", index);
                } else {
                    orderdym = (DynamicObject) model.getValue("orderentryid");
                }

                // Without an order entry the row's demand date is left as it is and no
                // confirmation is added.
                if (orderdym != null) {
                    Date planendtime = orderdym.getDate("planendtime");
                    Date planbeginime = orderdym.getDate("planbegintime");
                    // Clamps the date into the planned window: a null or early date becomes the
                    // planned begin time, then a date past the planned end becomes the end.
                    // Example: begin day 10, end day 20, demand day 25 gives day 20; a null demand
                    // gives day 10.
                    if (demanddate == null || demanddate.before(planbeginime)) {
                        demanddate = planbeginime;
                    }
                    if (demanddate.after(planendtime)) {
                        demanddate = planendtime;
                    }
                    DynamicObject org = (DynamicObject) model.getValue("org");
                    // A null result leads to the message about no production calendar being found
                    // or the date lying outside the calendar's valid range.
                    Date workDate = CalendarUtils.getRecentleWorkDateNew(org, demanddate, calendarInfoMap);
                    // Created fresh for each row, so each row adds at most one confirmation line.
                    List<String> infoList = new ArrayList<>(10);
                    if (null == workDate) {
                        // In all three branches the clamped date is written back to the row, so
                        // the model holds a date inside the plan window even when the user is only
                        // asked to confirm.
                        model.setValue("demanddate", demanddate, index);
                        infoList.add(String.format(
                                ResManager.loadKDString(
                                        "第%1$s行分录未找到生产组织设置的生产日历或需求日期（%2$s）不在日历设置中日历的有效期范围内",
                                        "MftStockReturnData_29", "mmc-pom-business", new Object[0]),
                                index + 1, demanddate));
                    } else {
                        // When the returned work date does not match the demand date according to
                        // compateDateAccurateDay, the row is reported with the not-on-a-work-day
                        // message.
                        if (!CalendarUtils.compateDateAccurateDay(demanddate, workDate)) {
                            model.setValue("demanddate", demanddate, index);
                            infoList.add(String.format(ResManager
                                    .loadKDString("第%1$s行分录需求日期（%2$s）不在工作日内", "MftStockReturnData_30",
                                            "mmc-pom-business", new Object[0])
                                    , index + 1, demanddate));
                        } else {
                            model.setValue("demanddate", demanddate, index);
                            // Only a date the calendar accepts refreshes the header display field.
                            updateDemandDateView(model);
                        }
                    }
                    // 需求日期移到开工完工之间，最终对于错误的需求日期，还是要让变更日期变为开工完工时间之间的日期
                    if (CollectionUtils.isNotEmpty(infoList)) {
                        // Joins the row's messages with a full-width comma and appends the
                        // question whether to continue submitting, ending in a newline so lines
                        // from several rows stay apart.
                        String info = String.format(ResManager.loadKDString("%1$s，是否继续提交？\n",
                                "MftStockReturnData_31", "mmc-pom-business", new Object[0]),
                                Joiner.on("，").join(infoList));
                        confirmstr.append(info);
                    }
                }

            }
        }
        // Rebuilt on each call; messages follow the fixed order below, grouped by rule rather than
        // by row.
        err = new StringBuilder();
        if (!equalsMainList.isEmpty()) {
            err.append(String.format(
                    ResManager.loadKDString("第%1$s行分录的组件编码同工单分录产品编码相同。", "MftStockReturnData_15",
                            "mmc-pom-business", new Object[0]),
                    equalsMainList.stream().map(String::valueOf).collect(Collectors.joining(","))));
        }
        if (!replaceList.isEmpty()) {
            // The doubled percent sign in the format yields a single literal percent sign.
            err.append(String.format(ResManager.loadKDString("第%1$s行分录对应的替代关系使用比例之和不等于100%%。",
                    "MftStockReturnData_16", "mmc-pom-business", new Object[0]),
                    replaceList.stream().map(String::valueOf).collect(Collectors.joining(","))));
        }
        if (!materialList.isEmpty()) {
            err.append(String.format(ResManager.loadKDString("第%1$s行分录，请填写“组件编码”。",
                    "MftStockReturnData_17", "mmc-pom-business", new Object[0]),
                    materialList.stream().map(String::valueOf).collect(Collectors.joining(","))));
        }
        if (!warehouseList.isEmpty()) {
            err.append(String.format(
                    ResManager.loadKDString("第%1$s行分录的“倒冲”为“始终倒冲”，请填写“供货仓库”。", "MftStockReturnData_18",
                            "mmc-pom-business", new Object[0]),
                    warehouseList.stream().map(String::valueOf).collect(Collectors.joining(","))));
        }

        if (!locationList.isEmpty()) {
            err.append(String.format(
                    ResManager.loadKDString("第%1$s行分录的“倒冲”为“始终倒冲”，且供货仓库启用了仓位管理，请填写“供货仓位”。",
                            "MftStockReturnData_19", "mmc-pom-business", new Object[0]),
                    locationList.stream().map(String::valueOf).collect(Collectors.joining(","))));
        }

        if (!backflushtimeList.isEmpty()) {
            err.append(String.format(
                    ResManager.loadKDString("第%1$s行分录的“倒冲”为“始终倒冲”，请填写“倒冲时机”。", "MftStockReturnData_20",
                            "mmc-pom-business", new Object[0]),
                    backflushtimeList.stream().map(String::valueOf).collect(Collectors.joining(","))));
        }
        if (!overissuecontrlList.isEmpty()) {
            err.append(String.format(ResManager.loadKDString("第%1$s行分录，请填写“超发控制”。",
                    "MftStockReturnData_21", "mmc-pom-business", new Object[0]),
                    overissuecontrlList.stream().map(String::valueOf).collect(Collectors.joining(","))));
        }
        if (!outorgunit.isEmpty()) {
            err.append(String.format(
                    ResManager.loadKDString("第%1$s行分录的物料启用备料调拨，请填写“调出组织”。", "MftStockReturnData_22",
                            "mmc-pom-business", new Object[0]),
                    outorgunit.stream().map(String::valueOf).collect(Collectors.joining(","))));
        }
        if (!wastagerateList.isEmpty()) {
            err.append(String.format(ResManager.loadKDString("第%1$s行分录，请填写“损耗计算公式”。",
                    "MftStockReturnData_23", "mmc-pom-business", new Object[0]),
                    wastagerateList.stream().map(String::valueOf).collect(Collectors.joining(","))));
        }
        if (!supplierList.isEmpty()) {
            err.append(String.format(
                    ResManager.loadKDString("第%1$s行分录的“货主类型”为“业务单元”，请填写“货主”。",
                            "MftStockReturnData_24", "mmc-pom-business", new Object[0]),
                    supplierList.stream().map(String::valueOf).collect(Collectors.joining(","))));
        }
        if (!supplyorgList.isEmpty()) {
            err.append(String.format(ResManager.loadKDString("第%1$s行分录，请填写“供货组织”。",
                    "MftStockReturnData_25", "mmc-pom-business", new Object[0]),
                    supplyorgList.stream().map(String::valueOf).collect(Collectors.joining(","))));
        }
        if (!isbackflushList.isEmpty()) {
            err.append(String.format(ResManager.loadKDString("第%1$s行分录，请填写“倒冲”。",
                    "MftStockReturnData_26", "mmc-pom-business", new Object[0]),
                    isbackflushList.stream().map(String::valueOf).collect(Collectors.joining(","))));
        }
        if (!issuemodeList.isEmpty()) {
            err.append(String.format(ResManager.loadKDString("第%1$s行分录，请填写“领送料方式”。",
                    "MftStockReturnData_27", "mmc-pom-business", new Object[0]),
                    issuemodeList.stream().map(String::valueOf).collect(Collectors.joining(","))));
        }
        // Returning this lets callers read getErr and getConfirmstr straight after the call.
        return this;
    }

    private void updateDemandDateView(IDataModel model) {
        // seqfield holds a 1-based row number, hence i - 1; that row's demand date is copied into
        // the header field demanddatefield, and nothing happens when seqfield is empty.
        Object seqf = model.getValue("seqfield");
        if (seqf != null) {
            int i = (Integer) seqf;
            Date demand = (Date) model.getValue("demanddate", i - 1);
            model.setValue("demanddatefield", demand);
        }
    }

    /**
     * 替代关系使用比例之和校验
     */
    private List<Integer> getReplaceList() {
        // Reads the model field, not invoke's parameter. The first pass collects each distinct
        // substitution plan id as a string, in order of first appearance, using a linear duplicate
        // check.
        List<Integer> replaceList = new ArrayList<>();
        List<String> replaceIdList = new ArrayList<>();

        // 筛选出不同的替代方案
        DynamicObjectCollection entryEntity = model.getEntryEntity("stockentry");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
            if (replacePlan != null) {
                boolean isUsed = false;
                for (int j = 0; j < replaceIdList.size(); j++) {
                    if (replaceIdList.get(j).equals(replacePlan.getPkValue().toString())) {
                        isUsed = true;
                    }
                }
                if (!isUsed) {
                    replaceIdList.add(replacePlan.getPkValue().toString());
                }
            }
        }

        // 逐条对比
        // 遍历不同的替代方案ID
        for (int m = 0; m < replaceIdList.size(); m++) {
            // 主替代料行的下标
            int parentIndex = -1;
            // 已计入比例的子替代料优先级
            List<Integer> childList = new ArrayList<>(16);
            // 主替代料与子替代料的比例之和
            BigDecimal childUseratio = BigDecimal.ZERO;
            // 遍历所有的物料行
            for (int i = 0; i < entryEntity.size(); i++) {
                // For plan m, a main row (pid "0" with ismainreplace set) adds its useratio and
                // records its index, and child rows (any other pid) add useratio once per distinct
                // priority.
                DynamicObject entry = entryEntity.get(i);
                DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
                if (replacePlan != null) {
                    // 判断主替代料是否激活替代关系
                    if (replacePlan.getPkValue().toString().equals(replaceIdList.get(m)) && "0".equals(entry.getString("pid"))
                            && entry.getBoolean("ismainreplace")) {
                        // 记录主替代料的使用比例
                        parentIndex = i;
                        // If several rows qualify as main, each adds its ratio and only the last
                        // one's index is kept.
                        childUseratio = childUseratio.add(entry.getBigDecimal("useratio"));
                    }
                    // 判断子替代料是否激活替代关系
                    if (replacePlan.getPkValue().toString().equals(replaceIdList.get(m))
                            && !"0".equals(entry.getString("pid"))) {
                        // 判断该优先级之前是否使用过，同一优先级比例只加一次
                        boolean isUsed = false;
                        // 记录子替代料的优先级
                        Integer childPriority = entry.getInt("priority");
                        // Rows sharing a priority count once, the first one seen. Example: a main
                        // of 60 with two priority-1 children of 40 sums to 100 and passes;
                        // children of 40 at priorities 1 and 2 give 140 and fail.
                        for (int j = 0; j < childList.size(); j++) {
                            if (childPriority.equals(childList.get(j))) {
                                isUsed = true;
                            }
                        }
                        if (!isUsed) {
                            childUseratio = childUseratio.add(entry.getBigDecimal("useratio"));
                            childList.add(childPriority);
                        }
                    }
                }
            }

            // compareTo ignores scale, so 100.00 counts as 100. A plan with no main row is never
            // reported whatever its sum, and the reported number is the main row's 1-based
            // position.
            if (childUseratio.compareTo(new BigDecimal(100)) != 0 && parentIndex != -1) {
                replaceList.add(parentIndex + 1);
            }
        }

        return replaceList;
    }

    /**
     * 组件编码同产品编码相同的分录行号
     */
    private List<Integer> getEqualsMainList(String entityName) {
        // Returns 1-based positions in the stockentry collection of rows whose component matches
        // the product; how ids are compared depends on the entity.
        List<Integer> equalsMainList = new ArrayList<>();
        DynamicObjectCollection entryEntity = model.getEntryEntity("stockentry");
        // Stock change bills compare per row: only rows with entrychangetype A are checked, each
        // against that row's own productno.
        if (EntityNameUtils.getAllStockChangeName().contains(entityName)) {

            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject entry = entryEntity.get(i);
                String changeType = entry.getString("entrychangetype");
                if ("A".equals(changeType)) {
                    String productId = "";
                    DynamicObject productDym = entry.getDynamicObject("productno");
                    if (productDym != null) {
                        productId = productDym.getPkValue().toString();
                    }
                    DynamicObject material = entry.getDynamicObject("materialid");
                    String materialId = "";
                    if (material != null) {
                        materialId = material.getPkValue().toString();
                    }
                    if (productId.equals(materialId)) {
                        equalsMainList.add(i + 1);
                    }
                }
            }
        } else if (entityName.equals("om_componentlist")) {
            // For om_componentlist both sides are compared through their masterid, so different
            // records sharing one master still match.
            String productId = "";
            DynamicObject productDym = (DynamicObject) model.getValue("productid");
            if (productDym != null) {
                productId = productDym.getDynamicObject("masterid").getPkValue().toString();
            }

            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject entry = entryEntity.get(i);
                DynamicObject material = entry.getDynamicObject("materialid");
                String materialId = "";
                if (material != null) {
                    materialId = material.getDynamicObject("masterid").getPkValue().toString();
                }
                if (productId.equals(materialId)) {
                    equalsMainList.add(i + 1);
                }
            }
        } else {
            // Any other entity compares the header product and each row material by their own
            // primary keys.
            String productId = "";
            DynamicObject productDym = (DynamicObject) model.getValue("productid");
            if (productDym != null) {
                productId = productDym.getPkValue().toString();
            }

            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject entry = entryEntity.get(i);
                DynamicObject material = entry.getDynamicObject("materialid");
                String materialId = "";
                if (material != null) {
                    materialId = material.getPkValue().toString();
                }
                if (productId.equals(materialId)) {
                    equalsMainList.add(i + 1);
                }
            }
        }
        // Empty when no row matches; invoke then adds no message for this rule.
        return equalsMainList;
    }
}
