/*
 * Builds the rows of the resource-readiness detail report for one organisation. It reads the POM
 * application parameters and loads the configured readiness check plan. It then queries the demand
 * and supply source bills through their field-mapping configurations and stamps each row with a
 * random UUID and the key of the bill it came from. Demand rows are enriched with maintenance work
 * order, project task, production group and specialty data. Plan detail entries then run in sorted
 * order: each entry matches demand rows to supply rows on mapped fields and runs a formula or
 * plugin rule that grades the row A, B, C or D, and the grades are then rolled up per resource
 * type, work order and project task. The instance holds per-call caches (source rows, model rows,
 * loaded bills, material column info and the two register keys) that readyQueryData and
 * queryResSourceData fill and that later steps read, so the steps in getReportData must keep their
 * order.
 */
package kd.mmc.pom.business.resready;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRValByCondition;
import kd.bos.entity.botp.CRValByConditions;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.MasterBasedataProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.ExprParser;
import kd.bos.formula.excel.MapExecuteContext;
import kd.bos.formula.excel.VerifyVisitor;
import kd.bos.formula.platform.engine.FormulaEngine;
import kd.bos.formula.platform.engine.RunFormulaException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.mmc.pom.business.resready.mro.IResReadyRule;
import kd.mmc.pom.common.resready.CustomMethodStruct;
import kd.mmc.pom.common.resready.FetchDataQueryModule;
import kd.mmc.pom.common.resready.ReportException;
import kd.mmc.pom.common.resready.consts.ResReadyReportField;
import kd.mmc.pom.common.resready.entity.SrcBillDataParamBean;
import kd.mmc.pom.common.resready.util.CustomMethodUtils;
import kd.mmc.pom.common.resready.util.DataSetListTransUtil;
import kd.mmc.pom.common.resready.util.POMCustFormulaFuntions;
import kd.mmc.pom.common.resready.util.ResReadyBussinessUtil;

/**
 * 资源就绪明细表查询
 */
public class ResReadySearchBussiness {

    private final static Log logger = LogFactory.getLog(ResReadySearchBussiness.class);

    /**
     * Map key holding the random UUID that addDataSetUUID gives every source row. Demand model
     * rows, source rows and their copies are matched to one another only by this value, so a
     * copied row must always get a new UUID together with its source row.
     */
    private final static String DATA_UNIQUE_FLAG = "datauniqueflag";

    /**
     * Map key holding the source bill key (paramBean.getSrcBill()) of each row. arrangeData groups
     * demand rows by it, writeBackRegisterModelData uses it to find the source list, and the
     * formula step uses its value as the variable name for the loaded bill.
     */
    private final static String BILL_UNIQUE_FLAG = "billuniqueflag";

    /**
     * Select list for pom_mroorder. Because it reaches into treeentryentity and a multi-select
     * task field, one order can come back as several rows, which queryCheckBillMap collects into a
     * task list per order.
     */
    private final static String CHECKBILL_FILED = "id,billno," +
            "treeentryentity.workcard.id," +
            "treeentryentity.workcard.name," +
            "treeentryentity.workcard.majorflag," +
            "treeentryentity.multprojecttask.fbasedataid_id," +
            "treeentryentity.multprojecttask.fbasedataid.number," +
            "treeentryentity.multprojecttask.fbasedataid.name," +
            "treeentryentity.area," +
            "treeentryentity.ataid," +
            "treeentryentity.zone," +
            "treeentryentity.materielmtc," +
            "treeentryentity.execondition," +
            "remark";

    /**
     * Report columns that every source DataSet must carry. addCustomField adds any missing ones as
     * null columns, and addResourceField appends them to the model select list unless an alias
     * already supplies them.
     */
    private static String[] customField = ResReadyReportField.getCustomField();

    /**
     * Field of a readiness-rule entry that holds the formula text run by FormulaEngine when the
     * entry's rule type is "A".
     */
    private static final String ENTRY_CALCULATE_EXC_TAG = "entrycalculateexc_tag";

    /**
     * Prefix used by demand-model keys. Some values exist in both forms: after enrichment,
     * "entryentity.checkebill" keeps the raw id or number used for lookups, while bare
     * "checkebill" holds the work order bill number shown in the report.
     */
    private static final String PREFIX = "entryentity.";

    /**
     * Entity keys used below: field-mapping definitions, data source configurations, readiness
     * rules, work orders, work order process routes, the parameter holding the plan, and the plan
     * entity itself.
     */
    private final static String MRP_BILLFILED_TRANSFER = "mrp_billfieldtransfer";

    private final static String MRP_RESOURCE_DATACONFIG = "mrp_resource_dataconfig";

    private final static String FMM_READYRULE = "fmm_readyrule";

    private final static String POM_MROORDER = "pom_mroorder";

    private final static String SFC_MROMANUFTECH = "sfc_mromanuftech";

    private final static String RESREADYPLAN = "resreadyplan";

    private final static String FMM_READYPLAN = "fmm_readyplan";

    //需求资源缓存数据
    private HashMap<String, List<Map<String, Object>>> deSourceDataMap = new HashMap<>();

    //供应资源缓存数据
    private HashMap<String, List<Map<String, Object>>> supSourceDataMap = new HashMap<>();

    // 资源包含类型 资源就绪对象关系
    private HashMap<Long, List<Map<String, Object>>> resourceDataMap = new HashMap<>();

    //公式计算用的单据数据缓存
    private Map<Object, DynamicObject> calcDOMap = new HashMap<>(128);

    //需求主实体内码
    private Long resRegisterDemandPK = 0L;

    //供应主实体内码
    private Long resRegisterSupPK = 0L;


    /**
     * Formula variable names for the zero-based row index of the source row and of the matched
     * target row. execCheckRule stores the entry sequence minus one, so a row whose sequence
     * cannot be read (-1) is passed as -2.
     */
    private final static String ONE_ENTITY_ROWIDEX = "one_entity_rowindex";

    private final static String TWO_ENTITY_ROWIDEX = "two_entity_rowindex";

    //默认展现维度
    private final static String[] ORDERY_MROORDER = new String[]{
            "projectnumber",
            "checkebill",
            "readystatusrestype",
            "billnumber"
    };
    //按照项目任务维度
    private final static String[] ORDERY_TASK = new String[]{
            "projectnumber",
            "projecttask",
            "checkebill",
            "restype",
            "billnumber"
    };

    /**
     * Resource type treated as equipment. Rows synthesised for this type lose work order, task,
     * group and specialty values, and the type is also passed to excludeNullCheckBill.
     */
    private final static String EQUIPMENT_RESTYPE = "1";

    /**
     * Status written to synthesised rows for plan resource types that have no demand under a work
     * order. These rows are added after the roll-ups have run, so they keep "D" rather than being
     * normalised to "A".
     */
    private final static String NO_ADVANCE = "D";

    //物料属性信息
    private Map<String, Map<String, String>> propResInfo = new HashMap<>();


    /**
     * Keys of the inner map stored in propResInfo per source entity: the material entity flag and
     * the column that carries the material. handleResourceInfo passes both to writeResourceInfo.
     */
    private static final String MATE_FLAG = "mateflag";

    private static final String FIELD = "field";


    //补充未预占额外字段
    private static String[] noAdvanceField = new String[]{
            "billtype","billentryseq","billnumber", "material","billdate","demandqty","baseunit",
            "estimatereadydate",
            "actualreadydate",
            "resourcenumber",
            "resourcename",
            "materialname",
            "readystatusmroorder",
            "readystatusprotask",
            "remark",
            "atachapterno",
            "functionlocation",
            "area"
    };


    /**
     * 资源就绪责任自定义报表
     *
     * @param orgId       组织ID
     * @param qFilters    过滤字段
     * @param businessAngle  业务战役
     * @param viewDimen      视图维度
     * @return
     */
    public DataSet getReportData(long orgId, QFilter[] qFilters, String businessAngle, String viewDimen) {
        // Any Exception raised below leaves the method as a KDBizException. ReportException
        // messages are passed through, and everything else gets the generic failure text.
        DataSet retDataSet = null;
        try {
            //查询系统参数中的字段信息
            Map<String, Object> pomSystemParam = getPomSystemParam(orgId);

            // The plan comes from the "resreadyplan" parameter. A missing plan, or one whose
            // status is anything other than "C", stops the report with a ReportException that
            // carries a readable message.
            DynamicObject resReadyPlanDO = getSysParamResReadyPlan(pomSystemParam);
            if(resReadyPlanDO == null){
                throw new ReportException(
                        ResManager.loadKDString(
                                "未设置资源就绪检查方案",
                                "ResReadySearchBussiness_0",
                                "mmc-pom-business", new Object[0]));
            }
            if(!"C".equals(resReadyPlanDO.getString("status"))){
                String number = resReadyPlanDO.getString("number");
                throw new ReportException(String.format(
                        ResManager.loadKDString(
                                "编码%1$s,资源就绪检查方案未审核",
                                "ResReadySearchBussiness_1",
                                "mmc-pom-business", new Object[0]),number));
            }

            // mulmroorderrestype is a comma-separated list of resource types; empty pieces are
            // skipped, so "1,,3" gives {1, 3}. supplementNoAdvanceData uses it to decide which
            // missing types get placeholder rows.
            Set<String> sysMroOrderTypeSet = new HashSet<>(8);
            Object mulMroOrderTypeObj = pomSystemParam.get("mulmroorderrestype");
            if(mulMroOrderTypeObj != null){
                String sysParmValue = String.valueOf(mulMroOrderTypeObj);
                String[] splits = sysParmValue.split(",");
                for(int i = 0;i<splits.length;i++){
                    if(StringUtils.isEmpty(splits[i])){
                        continue;
                    }
                    sysMroOrderTypeSet.add(splits[i]);
                }
            }

            // businessAngle "1" selects the execution entries (entryentityexe) and enables the
            // second grading pass. Any other value, null included, keeps the plan entries.
            boolean isPlan = true;
            String entryEntity = "entryentity";

            if("1".equals(businessAngle)){
                isPlan = false;
                entryEntity = "entryentityexe";
            }

            long startTime = System.currentTimeMillis();
            // readyQueryData also sets resRegisterDemandPK and resRegisterSupPK.
            // queryResSourceData reads them to route rows into the demand or supply cache, so this
            // call must come first.
            List<SrcBillDataParamBean>  srcBillDataParamBeans = readyQueryData(resReadyPlanDO,isPlan);
            long endTime = System.currentTimeMillis();
            logger.info("参数准备完成。时长：" + (endTime - startTime));

            startTime = System.currentTimeMillis();

            //查询资源就绪原始数据
            resourceDataMap = queryResSourceData(srcBillDataParamBeans);

            endTime = System.currentTimeMillis();
            logger.info("原始数据与需求数据查询完成。时长：" + (endTime - startTime));

            // The demand register's model rows are the report's base rows. If this is null,
            // handleCheckBillData returns at once and getQFilterData returns null or an empty
            // list, which leads to the empty-report return below.
            List<Map<String, Object>> resModelOriginalDataList = resourceDataMap.get(resRegisterDemandPK);

            startTime = System.currentTimeMillis();

            // Enrichment runs before filtering and, in task view, appends one row per extra
            // project task. Filters on projecttask, progroup and mulbasedatafield therefore see
            // the enriched values.
            handleCheckBillData(resModelOriginalDataList,viewDimen);

            endTime = System.currentTimeMillis();
            logger.info("查询检修工单相关数据。时长：" + (endTime - startTime));

            startTime = System.currentTimeMillis();
            //按查询条件过滤需求数据
            List<Map<String, Object>> resRegisterModelDataMap = getQFilterData(qFilters,resModelOriginalDataList,viewDimen);

            endTime = System.currentTimeMillis();
            logger.info("按查询条件过滤需求数据。时长：" + (endTime - startTime));
            //过滤后为空直接返回空DataSet
            if (resRegisterModelDataMap == null || resRegisterModelDataMap.isEmpty()) {
                retDataSet = DataSetListTransUtil.parseToReportDataSet(this, resRegisterModelDataMap);
                return retDataSet;
            }

            // This runs after handleCheckBillData, so for rows with a Long project id, the
            // materielmtc value taken from the project's devices replaces any value the task view
            // copied from the work order.
            handleProjectDevices(resRegisterModelDataMap);

            startTime = System.currentTimeMillis();

            // The demand source cache is narrowed to rows whose UUID survived filtering.
            // arrangeData reads this field, so it must be reassigned before that call.
            deSourceDataMap = getQFilterSrcData(resRegisterModelDataMap,deSourceDataMap);

            endTime = System.currentTimeMillis();
            // propResInfo was filled while resolveFilterContent built the queries; entries apply
            // only where the source-bill key used here equals the entity name used there.
            handleResourceInfo(deSourceDataMap);

            startTime = System.currentTimeMillis();
            //方案详情
            DynamicObjectCollection resReadyPlanDetailDOC = resReadyPlanDO.getDynamicObjectCollection(entryEntity);
            // 资源类型 源单单据编号对应 资源数据集合 过滤后
            Map<String, HashMap<String, List<Map<String, Object>>>> srcBillDataGroup = arrangeData(resReadyPlanDetailDOC, resRegisterModelDataMap, isPlan);
            //排除校验单为空的需求数据
            resRegisterModelDataMap = ResReadyBussinessUtil.excludeNullCheckBill(resRegisterModelDataMap,EQUIPMENT_RESTYPE);
            endTime = System.currentTimeMillis();
            logger.info("按资源类型分组，包括原始数据。时长：" + (endTime - startTime));
            logger.info("按需求数据过滤原始数据。时长：" + (endTime - startTime));

            // The plan-side pass always uses isPlan=true and so reads the entryentity rules, even
            // for the execution angle. srcBillDataGroup, however, was built from the entry set
            // chosen by businessAngle.
            getPlanAngle(srcBillDataGroup,resRegisterModelDataMap,resReadyPlanDO,businessAngle,viewDimen,true);

            if(!isPlan){
                // 作业执行过程数据
                List<Map<String, Object>> exeCalcResModelData = getExeCalcData(resRegisterModelDataMap);
                getPlanAngle(srcBillDataGroup,exeCalcResModelData,resReadyPlanDO,businessAngle,viewDimen,false);
            }

            // Roll-ups must run in this order because each one reads the previous result: resource
            // type from material status, work order from resource type, and project task from work
            // order.
            DynamicObject planReadyLevel = resReadyPlanDO.getDynamicObject("readylevel");
            logger.info("计算就绪状态-资源类型。");
            startTime = System.currentTimeMillis();
            calcResReadyStatus(resRegisterModelDataMap,viewDimen,planReadyLevel,"readystatusrestype");
            endTime = System.currentTimeMillis();
            logger.info("计算就绪状态-资源类型。时长："+ (endTime - startTime));
            logger.info("计算就绪状态-检修工单。");
            startTime = System.currentTimeMillis();
            calcResReadyStatus(resRegisterModelDataMap,viewDimen,planReadyLevel,"readystatusmroorder");
            endTime = System.currentTimeMillis();
            logger.info("计算就绪状态-检修工单时长："+ (endTime - startTime));
            // The project-task status exists only in task-oriented views. getQFilterSql likewise
            // drops a readystatusprotask filter unless viewDimen is "1".
            if(!StringUtils.equals(viewDimen,"0")){
                logger.info("计算就绪状态-项目任务  只有当项目任务视角。");
                calcResReadyStatus(resRegisterModelDataMap,viewDimen,planReadyLevel,"readystatusprotask");
            }
            // Placeholder rows are added after the roll-ups, so they do not affect the group
            // statuses computed above.
            resRegisterModelDataMap = supplementNoAdvanceData(sysMroOrderTypeSet,resReadyPlanDetailDOC, resRegisterModelDataMap,isPlan,viewDimen);
            //获取Dataset的过滤条件
            String sqlFilter = getQFilterSql(qFilters, viewDimen);
            startTime = System.currentTimeMillis();
            //List转DataSet
            retDataSet = DataSetListTransUtil.parseToReportDataSet(this, resRegisterModelDataMap);
            endTime = System.currentTimeMillis();
            logger.info("List转DataSet。时长："+ (endTime - startTime));
            //过滤条件
            retDataSet = retDataSet.where(sqlFilter);
            String[] orderByField;
            // View "0" sorts by project, work order, resource-type status and bill number. Every
            // other view sorts by project, task, work order, resource type and bill number.
            if(StringUtils.equals(viewDimen,"0")){
                orderByField = ORDERY_MROORDER;
            }else {
                orderByField = ORDERY_TASK;
            }
            startTime = System.currentTimeMillis();
            retDataSet = retDataSet.orderBy(orderByField);
            endTime = System.currentTimeMillis();
            logger.info("DataSet最终排序。时长："+ (endTime - startTime));
        } catch (ReportException rex) {
            throw new KDBizException(rex, new ErrorCode("report-error", rex.getMessage()));
        } catch (Exception e) {
            throw new KDBizException(e, new ErrorCode("report-error", ResManager.loadKDString("资源就绪明细表查询失败，请联系系统管理员",
                    "ResReadySearchBussiness_11", "mmc-pom-business", new Object[0])));
        }
        return retDataSet;
    }

    /**
     * Replaces each row's specialty id with its name and sets materielmtc to the devices value of
     * the row's project, using one query for projects and one for specialties.
     */
    private void handleProjectDevices(List<Map<String, Object>> resRegisterModelDataMap) {
        if(resRegisterModelDataMap == null || resRegisterModelDataMap.isEmpty()){
            return;
        }
        Set<Long> projectSet = new HashSet<>(8);
        Set<Long> materialGroupSet = new HashSet<>(8);
        // Only values that are already Long are collected. Rows holding ids in another type keep
        // them unchanged by the lookups below, except that a non-Long group value is blanked in
        // the final loop.
        for(int i = 0;i<resRegisterModelDataMap.size();i++){
            Map<String, Object> modelDataMap = resRegisterModelDataMap.get(i);
            Object projectNumbeID = modelDataMap.get("entryentity.projectnumber");
            if(projectNumbeID instanceof Long){
                projectSet.add(Long.valueOf(projectNumbeID.toString()));
            }
            Object materialGroup = modelDataMap.get("entryentity.materialcontrolgroup");
            if(materialGroup instanceof Long){
                materialGroupSet.add(Long.valueOf(materialGroup.toString()));
            }
        }
        DynamicObjectCollection projectDOC = QueryServiceHelper.query("pmpd_project",
                "id,devices",
                new QFilter[]{
                        new QFilter("id",QCP.in,projectSet)
                }
        );
        // Returning here (or at the specialty check below) leaves every row with its raw specialty
        // id and no materielmtc value.
        if(projectDOC == null || projectDOC.isEmpty()){
            return;
        }
        Map<Long,Long> projectMap = new HashMap<>(8);
        for(DynamicObject projectDO : projectDOC){
            Long pkValue = projectDO.getLong("id");
            Long devices = projectDO.getLong("devices");
            projectMap.put(pkValue,devices);
        }
        DynamicObjectCollection professionaDOC = QueryServiceHelper.query("mpdm_professiona",
                "id,number,name",
                new QFilter[]{
                        new QFilter("id",QCP.in,materialGroupSet)
                }
        );

        if(professionaDOC == null || professionaDOC.isEmpty()){
            return;
        }
        Map<Long,String> professionaMap = new HashMap<>(8);
        for(DynamicObject professionaDO : professionaDOC){
            Long pkValue = professionaDO.getLong("id");
            String name = professionaDO.getString("name");
            professionaMap.put(pkValue,name);
        }
        // A project that was not found gives a null materielmtc. A group id of 0, or a non-Long
        // group value, becomes "", and an id with no matching specialty becomes null.
        resRegisterModelDataMap.stream().forEach(dataMap -> {
            Object projectObj = dataMap.get("entryentity.projectnumber");
            Object materialGroupObj = dataMap.get("entryentity.materialcontrolgroup");

            if(projectObj instanceof Long){
                Long project = Long.valueOf(projectObj.toString());
                dataMap.put("materielmtc",projectMap.get(project));
            }
            if(materialGroupObj instanceof Long){
                Long materialGroup = Long.valueOf(materialGroupObj.toString());
                if(materialGroup == 0){
                    dataMap.put("entryentity.materialcontrolgroup","");
                }else {
                    dataMap.put("entryentity.materialcontrolgroup",professionaMap.get(materialGroup));
                }
            }else {
                dataMap.put("entryentity.materialcontrolgroup","");
            }
        });
    }

    /**
     * For each source-bill key that has material column info, lets
     * ResReadyBussinessUtil.writeResourceInfo fill resource details on that bill's rows in place.
     * Keys with no entry in propResInfo are skipped.
     */
    private void handleResourceInfo(HashMap<String, List<Map<String, Object>>> deSourceDataMap) {
        if(deSourceDataMap == null){
            return;
        }

        for(Map.Entry<String,List<Map<String,Object>>> entry : deSourceDataMap.entrySet()){
            String entryKey = entry.getKey();
            Map<String, String> mateFieldMap = propResInfo.get(entryKey);
            if(mateFieldMap == null){
                continue;
            }
            String mateFlag = mateFieldMap.get(MATE_FLAG);
            String field = mateFieldMap.get(FIELD);
            List<Map<String, Object>> value = entry.getValue();
            ResReadyBussinessUtil.writeResourceInfo(mateFlag,field,value);
        }
    }

    /**
     * @param sysMroOrderTypeSet  系统参数配置的资源类型
     * @param resModelDataList 资源模型
     * @param resReadyPlanDetailDOC 就绪方案详情
     * @return
     */
    private List<Map<String, Object>> supplementNoAdvanceData(Set<String> sysMroOrderTypeSet, DynamicObjectCollection resReadyPlanDetailDOC, List<Map<String, Object>> resModelDataList,boolean isPlan,String viewDimen) {
        // Adds one placeholder row per work order for each resource type that is both in the plan
        // and in the system parameter but has no demand row under that work order.
        if(sysMroOrderTypeSet == null ||
                resReadyPlanDetailDOC == null ||
                resModelDataList == null
        ){
            return resModelDataList;
        }
        //方案和实际计划对应的计划资源类型是不一样，统一一下
        String entryResType = "entryentity";
        // The plan and execution entries store the resource type in differently named fields.
        if(isPlan){
            entryResType = "entryplanrestype";
        }else {
            entryResType = "entryexerestype";
        }

        //方案详情和系统参数资源类型对应 按方案资源类型
        Set<String> supplementResTypeSet = new HashSet<>(resReadyPlanDetailDOC.size());
        for(DynamicObject resReadyPlanDetailDO : resReadyPlanDetailDOC){
            String planResType = resReadyPlanDetailDO.getString(entryResType);
            if(sysMroOrderTypeSet.contains(planResType)){
                supplementResTypeSet.add(planResType);
            }
        }
        //方案资源和检修工单匹配
        //校验单相同的为一组
        Map<String, Set<String>> checkBillTypeMap = new HashMap<>(resModelDataList.size());
        Map<String, Map<String,Object>> checkBillMap = new HashMap<>(resModelDataList.size());
        for(Map<String,Object> resModeDataMap : resModelDataList){
            Object checkBillObj = resModeDataMap.get("checkebill");
            String checkBill = checkBillObj == null ?"":checkBillObj.toString();
            Object resTypeObj = resModeDataMap.get("restype");
            String resType = resTypeObj == null ?"":resTypeObj.toString();
            Set<String> checkBillTypeSet = checkBillTypeMap.getOrDefault(checkBill,new HashSet<>());
            checkBillTypeSet.add(resType);
            checkBillMap.put(checkBill,resModeDataMap);
            checkBillTypeMap.put(checkBill,checkBillTypeSet);
        }

        //将缺少的补充
        List<Map<String, Object>> noAdvanceDataList = new ArrayList<>(checkBillTypeMap.size());
        // Worked example: a work order whose rows have types {2}, with a supplement set of {1, 3},
        // gets two new rows, for type 1 and for type 3. A work order that already has type 1 gets
        // only the type 3 row.
        for(Map.Entry<String,Set<String>> checkBillEntry : checkBillTypeMap.entrySet()){
            String entryKey = checkBillEntry.getKey();
            Set<String> checkBillSet = checkBillEntry.getValue();
            if(checkBillSet == null || checkBillSet.isEmpty()){
                continue;
            }
            for(String resType : supplementResTypeSet){
                if(checkBillSet.contains(resType)){
                    continue;
                }
                //重新生成一条数据
                Map<String, Object> checkBill = checkBillMap.get(entryKey);
                Map<String, Object> generateCheckBill = generateNoAdvanceData(resType,checkBill);
                noAdvanceDataList.add(generateCheckBill);
            }
        }
        // New rows are gathered first and appended after the loop, so the list is not changed
        // while it is being read.
        resModelDataList.addAll(noAdvanceDataList);
        return resModelDataList;
    }

    /**
     * Builds a placeholder from a template row. The copy keeps the project and work order context
     * but clears per-bill values, material status and every column in noAdvanceField, including
     * the work order and task statuses. A prefixed column is cleared only if the template already
     * had it.
     */
    private Map<String, Object> generateNoAdvanceData(String resType, Map<String, Object> checkBill) {
        if(StringUtils.isEmpty(resType) || checkBill == null || checkBill.isEmpty()){
            return null;
        }
        Map<String, Object> advanceMap = new HashMap<>(64);
        advanceMap.putAll(checkBill);
        //是设备资源类型
        if(StringUtils.equals(resType,EQUIPMENT_RESTYPE)){
            if(checkBill.containsKey("entryentity.checkebill")){
                advanceMap.put("entryentity.checkebill",null);
            }
            advanceMap.put("checkebill",null);
            advanceMap.put("projecttask",null);
            advanceMap.put("progroup",null);
            advanceMap.put("mulbasedatafield",null);
        }
        advanceMap.put("restype",resType);
        for(int i = 0;i<noAdvanceField.length;i++){
            advanceMap.put(noAdvanceField[i],null);
            if(advanceMap.containsKey(PREFIX + noAdvanceField[i])){
                advanceMap.put(PREFIX + noAdvanceField[i],null);
            }
        }
        advanceMap.put("readystatusmaterial",null);
        //就绪状态
        advanceMap.put("readystatusrestype",NO_ADVANCE);
        return advanceMap;
    }

    /**
     * 根据业务战役视图维度对数据进行处理
     * @param srcBillDataGroup
     * @param resRegisterModelDataMap
     * @param resReadyPlanDO
     * @param businessAngle
     * @param viewDimen
     * @param isPlan
     */
    public void  getPlanAngle(Map<String, HashMap<String, List<Map<String, Object>>>> srcBillDataGroup,
                             List<Map<String, Object>> resRegisterModelDataMap,
                             DynamicObject resReadyPlanDO,
                             String businessAngle,
                             String viewDimen,
                             boolean isPlan
    ){
        // Runs one grading pass: loads the full field mappings and rules used by the entries,
        // sorts the entries, grades the source rows, then copies the results into the demand rows.
        if(resRegisterModelDataMap == null || resReadyPlanDO == null){
            return;
        }

        DynamicObject planReadyLevel = resReadyPlanDO.getDynamicObject("readylevel");
        String entryEntity = "entryentity";
        if(!isPlan){
            entryEntity = "entryentityexe";
        }

        DynamicObjectCollection resReadyPlanDetailDOC = resReadyPlanDO.getDynamicObjectCollection(entryEntity);

        Map<Long, DynamicObject> fieldTransferMap = new HashMap<>();
        Map<Long, DynamicObject> checkRuleMap = new HashMap<>();

        logger.info("从资源就绪检查方案数据。");
        // Entries are loaded as full objects keyed by id, because the rule and mapping entry
        // collections are read later.
        getfromCheckPlanToData(resReadyPlanDetailDOC, fieldTransferMap, checkRuleMap,isPlan);

        logger.info("对资源就绪检查方案分录排序。");
        //对资源就绪检查方案排序
        resDetailDOCSort(resReadyPlanDetailDOC,isPlan);

        logger.info("开始计算状态。");
        long startTime = System.currentTimeMillis();
        //按方案详情逐行计算源单数据的物料状态
        calcMaterialStatus(resReadyPlanDetailDOC, fieldTransferMap, checkRuleMap, srcBillDataGroup,resRegisterModelDataMap, planReadyLevel,isPlan);

        long endTime = System.currentTimeMillis();
        logger.info("计算状态。时长：" + (endTime - startTime));
        logger.info("将计算完的数据从源数据中写入到模型数据。");
        startTime = System.currentTimeMillis();
        //将计算后的物料数据填充到资源对象模型中，按照uuid进行匹配
        writeBackRegisterModelData(resRegisterModelDataMap, srcBillDataGroup,businessAngle);
        endTime = System.currentTimeMillis();
        logger.info("将计算完的数据从源数据中写入到模型数据。时长：" + (endTime - startTime));
    }

    /**
     * 对源单进行分组并查询检修工单和项目任务相关信息
     * @param resModelOriginalDataList
     * @param viewDimen
     */
    private void handleCheckBillData(List<Map<String, Object>> resModelOriginalDataList, String viewDimen) {
        // Work order references come in two forms: Long values are ids and anything else is
        // treated as a bill number. queryCheckBillMap looks up both at once and keys its results
        // by whichever form the row used.
        if(resModelOriginalDataList == null){
            return;
        }
        List<String> checkeBillStrList = new ArrayList<>(64);
        List<Long> checkeBillLongList = new ArrayList<>(64);
        for(Map<String,Object> resMap : resModelOriginalDataList){
            Object checkBillObj = resMap.get("entryentity.checkebill");
            if(checkBillObj instanceof Long){
                checkeBillLongList.add((Long)checkBillObj);
            }else {
                if(checkBillObj != null){
                    checkeBillStrList.add(String.valueOf(checkBillObj));
                }
            }
        }
        Map<Object,List<Map<String,Object>>> procjectTaskMap = new HashMap<>(32);
        Map<String,Set<String>> checkGroupMap = new HashMap<>(32);
        Map<String,Set<String>> checkfessionaMap = new HashMap<>(32);
        Map<Object, DynamicObject> checkBillMap = queryCheckBillMap(checkeBillStrList,checkeBillLongList,procjectTaskMap,checkGroupMap,checkfessionaMap);

        //填充检修工单和项目任务信息
        writeCheckBillInfo(resModelOriginalDataList, checkBillMap,procjectTaskMap,
                checkGroupMap,checkfessionaMap,viewDimen);
    }

    /**
     * 在作业计划情况下，拿到只有作业相关计算完的数据
     * @param resModelDataMap
     * @return
     */
    private List<Map<String, Object>> getExeCalcData(List<Map<String, Object>> resModelDataMap) {
        // Returns the rows for the execution pass. A row whose status is null becomes the string
        // "null", not "A", so it is included.
        List<Map<String, Object>> resultData = new ArrayList<>(64);
        if(resModelDataMap == null){
            return resultData;
        }
        for(Map<String,Object> modelData : resModelDataMap) {
            String materialStatus = String.valueOf(modelData.get("readystatusmaterial"));
            //物料状态为未就绪的数据跳过
            if(StringUtils.equals("A",materialStatus)){
                continue;
            }
            resultData.add(modelData);
        }
        return resultData;
    }

    /**
     * 资源就绪检测方案详情排序
     * @param resDetailDOC
     * @param isPlan
     */
    private void resDetailDOCSort(DynamicObjectCollection resDetailDOC,boolean isPlan) {
        // Sorts entries by resource type, then by bill number (null treated as ""), then
        // numerically by order. Within one type and bill, order 3 therefore comes before order 10,
        // which a text compare would reverse.
        String resTypeField = "entryplanrestype";
        String orderField = "entryplanorder";
        String resBillNumberField = "entryplanresbill.number";
        if(!isPlan){
            resTypeField = "entryexerestype";
            orderField = "entryexeorder";
            resBillNumberField = "entryexeresbill.number";
        }
        String finalResTypeField = resTypeField;
        String finalResBillNumberField = resBillNumberField;
        String finalOrderField = orderField;
        resDetailDOC.sort((o1, o2) -> {
            String o1PlanResType = o1.getString(finalResTypeField);
            String o2PlanResType = o2.getString(finalResTypeField);
            String o1Order = o1.getString(finalOrderField);
            String o2Order = o2.getString(finalOrderField);
            String o1Resbill = Objects.toString(o1.getString(finalResBillNumberField), "");
            String o2Resbill = Objects.toString(o2.getString(finalResBillNumberField), "");
            int i = o1PlanResType.compareTo(o2PlanResType);
            if (i == 0) {
                i = o1Resbill.compareTo(o2Resbill);
            }
            if (i == 0) {
                i = Integer.compare(Integer.parseInt(o1Order), Integer.parseInt(o2Order));
            }
            return i;
        });
    }

    /**
     * 执行计算物料状态
     * @param resPlanDetailDOC 方案详情集合
     * @param fieldTransferMap 方案对应字段取值映射
     * @param checkRuleMap 方案对应状态赋值规则
     * @param srcBillDataGroup 源单数据根据资源类型分组
     * @param resModelDataMap 需求数据模型
     * @param planReadyLevel 方案层面的就绪状态等级
     * @param isPlan 是否是计划方案
     */
    private void calcMaterialStatus(DynamicObjectCollection resPlanDetailDOC, Map<Long, DynamicObject> fieldTransferMap,
                                      Map<Long, DynamicObject> checkRuleMap,
                                      Map<String, HashMap<String, List<Map<String, Object>>>> srcBillDataGroup,
                                      List<Map<String, Object>> resModelDataMap, DynamicObject planReadyLevel,boolean isPlan) {
        // Walks the sorted plan entries and grades the source rows of each entry's resource type
        // and bill. An entry whose field mapping, rule or source data is missing is skipped and
        // does not update the follow-on tracker.
        if(resPlanDetailDOC == null ||
                srcBillDataGroup == null
        ){
            return;
        }
        String resTypeField = "entryplanrestype";
        String resbillField = "entryplanresbill";
        String orderField = "entryplanorder";
        String fieldTransField = "entryplanfieldtransfer";
        String readyRuleField = "entryplanreadyrule";
        String entryField = "entryentity";
        if(!isPlan){
            resTypeField = "entryexerestype";
            resbillField = "entryexeresbill";
            orderField = "entryexeorder";
            fieldTransField = "entryexefieldtransfer";
            readyRuleField = "entryexereadyrule";
            entryField = "entryentityexe";
        }

        // These hold the type, bill and order of the last entry that was actually processed, and
        // are used to tell whether the current entry follows on from it.
        Integer entryPlanOrder = -1;
        String entryPlanResType = "";
        String entryPlanResbill = "";

        for(DynamicObject resReadyPlanDetailDO : resPlanDetailDOC){
            String restype = resReadyPlanDetailDO.getString(resTypeField);
            DynamicObject planResbillDO = resReadyPlanDetailDO.getDynamicObject(resbillField);
            String sbillNumber = "";
            if(planResbillDO != null){
                // The entry's bill is keyed by its primary key value, which matches the keys
                // arrangeData used to group source rows.
                sbillNumber = String.valueOf(planResbillDO.getPkValue());
            }

            int order = Integer.parseInt(resReadyPlanDetailDO.getString(orderField));

            DynamicObject fieldTransDO = resReadyPlanDetailDO.getDynamicObject(fieldTransField);
            DynamicObject fieldTransCompleteDO = null;
            if(fieldTransDO != null){
                fieldTransCompleteDO = fieldTransferMap.get(Long.parseLong(String.valueOf(fieldTransDO.getPkValue())));
            }
            if(fieldTransCompleteDO == null){
                continue;
            }

            DynamicObject readyRuleDO = resReadyPlanDetailDO.getDynamicObject(readyRuleField);
            DynamicObject readyRuleCompleteDO = null;
            if(readyRuleDO != null){
                readyRuleCompleteDO = checkRuleMap.get(Long.parseLong(String.valueOf(readyRuleDO.getPkValue())));
            }
            if(readyRuleCompleteDO == null){
                continue;
            }
            HashMap<String, List<Map<String, Object>>> srcBillDataList = srcBillDataGroup.get(restype);
            if(srcBillDataList == null || srcBillDataList.isEmpty()){
                continue;
            }
            // A follow-on entry (same type and bill as the previous one, with a higher order)
            // grades only the rows still without a status. For example, entries with orders 1 and
            // 2 for the same type and bill: order 1 grades every row it can match, and order 2
            // acts as a fallback for the rest. An equal order counts as a fresh start.
            if(StringUtils.equals(entryPlanResType,restype) &&
                    StringUtils.equals(entryPlanResbill,sbillNumber) &&
                    order > entryPlanOrder
            ){
                checkResReadyStatus(resModelDataMap, srcBillDataList, sbillNumber,  fieldTransCompleteDO,
                        readyRuleCompleteDO,  planReadyLevel,restype,true);
            }else {
                checkResReadyStatus(resModelDataMap, srcBillDataList, sbillNumber,  fieldTransCompleteDO,
                        readyRuleCompleteDO,  planReadyLevel,restype,false);
            }

            //更新最新状态
            entryPlanOrder = order;
            entryPlanResType = restype;
            entryPlanResbill = sbillNumber;
        }
    }

    /**
     * 根据 restype 过滤源单数据和需求数据
     * @param resModelDataMap 需求数据
     * @param srcBillDataList 源单据数据
     * @param restype 方案中的资源类型
     * @param srcBillResultData 过滤后的数据
     * @return
     */
    private List<Map<String, Object>> filterResTypeData(List<Map<String, Object>> resModelDataMap, List<Map<String, Object>> srcBillDataList,String restype,List<Map<String, Object>> srcBillResultData){
        // Returns the demand rows of the given resource type that have a UUID, and adds to
        // srcBillResultData the source rows whose UUID belongs to one of those demand rows. A null
        // result list gets only the first part.
        List<Map<String, Object>> resultList = new ArrayList<>(64);
        if(resModelDataMap == null || srcBillDataList == null || StringUtils.isEmpty(restype)){
            return resultList;
        }

        Set<String> uniqueFlagSet = new HashSet<>(resModelDataMap.size());
        for(Map<String,Object> modelDataMap : resModelDataMap){
            Object restypeObj = modelDataMap.get("restype");
            if (restypeObj == null || !StringUtils.equals(restypeObj.toString(), restype)) {
                continue;
            }
            Object uniqueObj = modelDataMap.get(DATA_UNIQUE_FLAG);
            if (uniqueObj == null) {
                continue;
            }
            uniqueFlagSet.add(uniqueObj.toString());
            resultList.add(modelDataMap);
        }
        if(srcBillResultData == null){
            return resultList;
        }

        for(Map<String,Object> srcBillMap : srcBillDataList){
            Object uniqueObj = srcBillMap.get(DATA_UNIQUE_FLAG);
            if(uniqueObj == null || !uniqueFlagSet.contains(uniqueObj.toString())){
                continue;
            }
            srcBillResultData.add(srcBillMap);
        }

        return resultList;
    }

    /**
     * 将计算后的物料数据填充到资源对象模型中，按照uuid进行匹配
     * @param resRegisterModelDataMap
     * @param srcBillDataGroup
     * @param businessAngle
     */
    private void writeBackRegisterModelData(List<Map<String, Object>> resRegisterModelDataMap,
                                            Map<String, HashMap<String, List<Map<String, Object>>>> srcBillDataGroup,
                                            String businessAngle) {
        // Copies the graded values from each demand row's own source row, found by resource type,
        // then bill key, then UUID, into the row. Rows with no graded material status afterwards
        // are set to "A".
        if (resRegisterModelDataMap == null) {
            return;
        }

        for (Map<String, Object> resMap : resRegisterModelDataMap) {
            // String.valueOf turns a missing key into "null". Such rows find no group and are
            // skipped before the default status is applied.
            String uniqueKey = String.valueOf(resMap.get(DATA_UNIQUE_FLAG));
            String billFlagKey = String.valueOf(resMap.get(BILL_UNIQUE_FLAG));
            String resTypeKey = String.valueOf(resMap.get("restype"));
            HashMap<String, List<Map<String, Object>>> srcBillModelDataList = srcBillDataGroup.get(resTypeKey);
            if(srcBillModelDataList == null || srcBillModelDataList.isEmpty()){
                continue;
            }
            List<Map<String, Object>> srcDataList = srcBillModelDataList.get(billFlagKey);
            if(srcDataList == null || srcDataList.isEmpty()){
                continue;
            }
            for(Map<String,Object> srcDataMap : srcDataList){
                 String srcUniqueKey = String.valueOf(srcDataMap.get(DATA_UNIQUE_FLAG));
                 if(StringUtils.equals(uniqueKey,srcUniqueKey)){
                     //设置资源模型数据
                     setResRegisterData(resMap, srcDataMap,businessAngle);
                 }
            }
            //物料状态未计算时填写A，代表未就绪
            Object statusMaterialObj = resMap.get("readystatusmaterial");
            if(statusMaterialObj == null || StringUtils.isEmpty(String.valueOf(statusMaterialObj))){
                resMap.put("readystatusmaterial","A");
            }
        }
    }

    /**
     * 按资源类型分组，包括原始数据
     * @param resReadyDetailDOC
     * @param resModelDataMap
     * @param isPlan
     * @return
     */
    private Map<String, HashMap<String, List<Map<String, Object>>>> arrangeData(DynamicObjectCollection resReadyDetailDOC,
                                                                                List<Map<String, Object>> resModelDataMap, boolean isPlan) {
        // Builds resource type → bill key → source rows from the plan entries, and tags each
        // demand row with the type of the first entry that uses its bill. When a later entry uses
        // the same bill under another type, the demand rows are duplicated for that type, so one
        // bill can be graded once per resource type.
        Map<String, HashMap<String, List<Map<String, Object>>>> resultData = new HashMap<>(128);
        if(resReadyDetailDOC == null || resModelDataMap == null){
            return resultData;
        }
        String resTypeName = "";
        String resbillName = "";
        if(isPlan){
            resTypeName = "entryplanrestype";
            resbillName = "entryplanresbill";
        }else {
            resTypeName = "entryexerestype";
            resbillName = "entryexeresbill";
        }
        Map<String, List<Map<String, Object>>> billExsitDataMap = new HashMap<>(16);
        Set<String> billExsitSet = new HashSet<>(16);
        for(int i = 0;i<resReadyDetailDOC.size();i++){
            DynamicObject resReadyDetailDO = resReadyDetailDOC.get(i);
            String resType = resReadyDetailDO.getString(resTypeName);
            DynamicObject resBillDO = resReadyDetailDO.getDynamicObject(resbillName);
            if (resBillDO != null){
                Object resBillVObj = resBillDO.getPkValue();
                if (resBillDO != null) {
                    String resBillV = resBillVObj.toString();
                    HashMap<String, List<Map<String, Object>>> resTypeBillDataMap = resultData.getOrDefault(resType, new HashMap<>());
                    // The same source list object is registered for every type that uses the bill.
                    // Copies made below are appended into it and are told apart only by their new
                    // UUIDs.
                    List<Map<String, Object>> billSrcDataList = deSourceDataMap.get(resBillV);

                    resTypeBillDataMap.put(resBillV,billSrcDataList);
                    resultData.put(resType,resTypeBillDataMap);

                    // Only String bill keys can match. Demand rows from other bills, or with no
                    // key, are not regrouped by this entry.
                    List<Map<String, Object>> billModelData = resModelDataMap.stream().filter(dataMap -> {
                        boolean flag = false;
                        Object billUniqueObj = dataMap.get(BILL_UNIQUE_FLAG);
                        if (billUniqueObj instanceof String) {
                            flag = StringUtils.equals(billUniqueObj.toString(), resBillV);
                        }
                        return flag;
                    }).collect(Collectors.toList());
                    if(billModelData == null || billModelData.isEmpty()){
                        continue;
                    }
                    String flagKey = resType + ":" +  resBillV;
                    //如果当前 key 不在集合中，并且之前加入过，则复制需求明细
                    if (!billExsitSet.contains(flagKey) && billExsitDataMap.containsKey(resBillV)) {
                        List<Map<String, Object>> billExsitList = billExsitDataMap.get(resBillV);
                        if (billExsitList == null || billExsitList.isEmpty()) {
                            continue;
                        }
                        List<Map<String, Object>> copyList = new ArrayList<>(billExsitList.size());
                        for (Map<String, Object> dataModelMap : billExsitList) {
                            if (dataModelMap == null) {
                                continue;
                            }
                            Map<String, Object> copyMap = new HashMap<>(dataModelMap.size());
                            copyMap.putAll(dataModelMap);
                            copyMap.put("restype", resType);
                            Object uniqueFlag = dataModelMap.get(DATA_UNIQUE_FLAG);
                            String uniqueFlagStr = "";

                            if(uniqueFlag != null){
                                uniqueFlagStr = uniqueFlag.toString();
                            }

                            UUID dataUuid = UUID.randomUUID();
                            copyMap.put(DATA_UNIQUE_FLAG, dataUuid);
                            //复制源单数据，不同方案之间不会公用源单数据
                            copySrcData(resBillV,uniqueFlagStr,billSrcDataList,dataUuid);
                            copyList.add(copyMap);
                        }
                        if (!copyList.isEmpty()) {
                            // Copies are appended to the demand list itself, so they take part in
                            // later filters, grading and roll-ups like any other row.
                            resModelDataMap.addAll(copyList);
                            billExsitSet.add(flagKey);
                        }
                    } else if (!billExsitSet.contains(flagKey)) {
                        for (Map<String, Object> dataModelMap : billModelData) {
                            dataModelMap.put("restype", resType);
                        }
                        billExsitDataMap.put(resBillV, billModelData);
                        billExsitSet.add(flagKey);
                    }
                }
            }
        }
        return resultData;
    }

    /**
     * Appends one copy of the source row that carries the old UUID, re-keyed with the new UUID.
     * Only the first match is copied, and nothing happens if no source row carries the old UUID.
     */
    private void copySrcData(String resBillV, String uniqueFlagStr,List<Map<String, Object>> srcDataList,UUID dataUuid) {
        if(srcDataList == null || StringUtils.isEmpty(uniqueFlagStr)  || dataUuid == null){
            return;
        }
        List<Map<String, Object>> copyData = new ArrayList<>(srcDataList.size());

        for(Map<String,Object> dataMap : srcDataList){
            Object dataUnique = dataMap.get(DATA_UNIQUE_FLAG);
            String dataUniqueStr = "";
            if(dataUnique == null){
                continue;
            }else {
                dataUniqueStr = dataUnique.toString();
            }
            //复制源数据中Dataset 模型信息
            if(StringUtils.isNotEmpty(dataUniqueStr) && StringUtils.equals(uniqueFlagStr,dataUniqueStr)){
                Map<String, Object> copyDataMap = new HashMap<>(dataMap.size());
                copyDataMap.putAll(dataMap);
                copyDataMap.put(DATA_UNIQUE_FLAG,dataUuid);
                copyData.add(copyDataMap);
                break;
            }
        }

        srcDataList.addAll(copyData);
    }

    /**
     * 资源实时数据与需求模型数据按DATA_UNIQUE_FLAG 进行过滤出
     * @param resRegisterModelDataMap 需求数据模型
     * @param deSrcDataMap  需求源单数据
     * @return
     */
    private HashMap<String, List<Map<String, Object>>> getQFilterSrcData(List<Map<String, Object>> resRegisterModelDataMap, HashMap<String, List<Map<String, Object>>> deSrcDataMap) {
        // Keeps, for each bill key, only the source rows whose UUID is still present among the
        // filtered demand rows. Bills with a null or empty list are left out of the result.
        if(resRegisterModelDataMap == null){
            return null;
        }

        HashMap<String,List<Map<String,Object>>> srcDataMap = new HashMap<>(64);

        if(deSrcDataMap == null){
            return srcDataMap;
        }

        Set<String> dataUniqueFlagSet = new HashSet<>(64);

        for(Map<String,Object> resDataMap : resRegisterModelDataMap){
            String  dataUniqueFlag = String.valueOf(resDataMap.get(DATA_UNIQUE_FLAG));
            dataUniqueFlagSet.add(dataUniqueFlag);
        }

        for(Map.Entry<String,List<Map<String,Object>>> entry : deSrcDataMap.entrySet()){
            String deSourceKey = entry.getKey();
            List<Map<String, Object>> deSourceDataList = entry.getValue();

            List<Map<String, Object>> srcDataList = srcDataMap.getOrDefault(deSourceKey,new ArrayList<>());
            if (deSourceDataList == null || deSourceDataList.isEmpty()){
                continue;
            }
            for(Map<String,Object>  deSourceDataListMap : deSourceDataList){
                String deDataUniqueFlag = String.valueOf(deSourceDataListMap.get(DATA_UNIQUE_FLAG));
                if(dataUniqueFlagSet.contains(deDataUniqueFlag)){
                    srcDataList.add(deSourceDataListMap);
                }
            }
            srcDataMap.put(deSourceKey,srcDataList);
        }
        return srcDataMap;
    }

    /**
     * 查询查询数据模型数据
     * @param qFilters 查询条件
     * @param resModelOriginalDataList 模型数据
     * @param viewDimen 视图维度
     * @return
     */
    private List<Map<String, Object>>  getQFilterData(QFilter[] qFilters, List<Map<String, Object>> resModelOriginalDataList,String viewDimen) {
        // A row is kept only if no filter rejects it. Filters on restype and the status columns
        // are skipped here, because those values are computed later and applied through the
        // DataSet condition instead.
        List<Map<String, Object>> filterData = new ArrayList<>(64);
        if (qFilters != null && qFilters.length > 0 && resModelOriginalDataList != null) {
            filterData = resModelOriginalDataList.stream().filter(dataMp -> {
                boolean flag = false;
                int len = qFilters.length;
                for (int i = 0; i < len; i++) {
                    QFilter qFilter = qFilters[i];
                    String property = qFilter.getProperty();
                    String propStr = getFilterPropFiled(property);
                    Object dataValue = dataMp.get(propStr);
                    Object filterValue = qFilter.getValue();
                    if(StringUtils.equals("restype",propStr) ||
                            StringUtils.equals("readystatusmroorder",propStr) ||
                            StringUtils.equals("readystatusprotask",propStr) ||
                            StringUtils.equals("readystatusmaterial",propStr)){
                        flag = true;
                        continue;
                    }
                    // In views other than "1", the project task is a "；"-joined list of names and
                    // is checked with isExistValue. In view "1", each row holds one task and must
                    // be in the filter list. A non-list filter in view "1" falls through to the
                    // generic equality check.
                    if(StringUtils.equals("projecttask",propStr)){
                        String dataValueStr = dataValue == null ? "":dataValue.toString();
                        if(!StringUtils.equals("1",viewDimen)){
                            flag = isExistValue(dataValueStr, filterValue);
                            if(!flag){
                                return false;
                            }
                            continue;
                        }else if(filterValue instanceof List){
                            List<String> fileterList = (List<String>)filterValue;
                            if(!fileterList.contains(dataValueStr)){
                                return false;
                            }
                            flag = true;
                            continue;
                        }
                    }
                    if(StringUtils.equals("progroup",propStr) || StringUtils.equals("mulbasedatafield",propStr)){
                        String dataValueStr = dataValue == null ? "":dataValue.toString();
                        flag = isExistValue(dataValueStr,filterValue);
                        if(!flag){
                            return false;
                        }
                    }else if(StringUtils.equals("remark",propStr)){
                        if(dataValue instanceof String && filterValue instanceof String){
                            String filterRplaceV = String.valueOf(filterValue).replace("%", "");
                            if(!String.valueOf(dataValue).contains(filterRplaceV)){
                                return false;
                            }else {
                                flag = true;
                            }
                        }else {
                            return false;
                        }
                    }else {
                        // Generic rule: a null filter value passes; a list filter needs the raw
                        // value to be in the list (so a Long must equal a Long); any other filter
                        // compares string forms.
                        if(filterValue == null){
                            flag = true;
                        }else {
                            if(dataValue != null && filterValue instanceof List){
                                List filterValueList = (List)filterValue;
                                flag  = filterValueList.contains(dataValue);
                                if(!flag){
                                    return false;
                                }
                            }else if(dataValue != null && StringUtils.equals(dataValue.toString(),filterValue.toString())){
                                flag = true;
                            }else {
                                return false;
                            }
                        }
                    }
                }
                return flag;
            }).collect(Collectors.toList());
        } else {
            // With no filters, the original list is returned as is, null included.
            filterData = resModelOriginalDataList;
        }
        return filterData;
    }

    /**
     * For list filters on joined values, the number of "；"-separated parts must equal the number
     * of filter values, and each filter value must appear somewhere in the text. For example,
     * "A；B" passes [A, B] but fails [A]. A non-list filter always passes, and an empty value
     * always fails.
     */
    private boolean isExistValue(String dataValueStr,Object filterValue) {
        boolean result = true;
        if(!(filterValue instanceof List)){
            return result;
        }
        if(StringUtils.isNotEmpty(dataValueStr)){
            List<String> filterVList = (List<String>)filterValue;
            String[] split = dataValueStr.split("；");
            if(split == null){
                split = dataValueStr.split(";");
            }
            if(split!= null && split.length != ((List<?>) filterValue).size()){
                result = false;
                return result;
            }
            for(int i=0;i<filterVList.size();i++){
                String filterVStr = filterVList.get(i);
                if(!dataValueStr.contains(filterVStr)){
                    result = false;
                    return result;
                }
            }
        }else {
            result = false;
            return result;
        }
        return result;
    }


    /**
     * 将dataset的映射字段转换为源数据字段
     * @param property dataset的映射字段
     * @return
     */
    private String getFilterPropFiled(String property){
        // Maps report column names to demand-model keys. Only these three columns are stored with
        // the entry prefix; all others are used as they are.
        String result = "";
        switch (property){
            case "projectnumber":
            case "checkebill":
            case "materialcontrolgroup":
                result = PREFIX + property;
                break;
            default:
                result = property;
        }
        return result;
    }

    /**
     * 计算资源就绪各状态
     * @param modelDataMap
     * @param viewDimen
     * @param levelDO
     * @param type
     */
    private void calcResReadyStatus(List<Map<String, Object>> modelDataMap, String viewDimen, DynamicObject levelDO,String type) {
        // Groups rows by project plus the dimensions of the chosen level, and gives every row in a
        // group the group's combined status. For example, in view "0" the resource-type key for
        // project 7, order M1 and type 2 is "7:M1:2:", and all rows with that key share one
        // status.
        Map<String, String> resTypeStatusMap = new HashMap<>(64);
        List<String> keyFieldList = new ArrayList<>();
        keyFieldList.add(PREFIX + "projectnumber");
        String srcStatus = "";
        String destStatus = "";
        switch (type){
            case "readystatusrestype":
                srcStatus = "readystatusmaterial";
                destStatus = "readystatusrestype";
                if(StringUtils.equals(viewDimen,"0")){
                    keyFieldList.add("checkebill");
                    keyFieldList.add("restype");
                }else {
                    keyFieldList.add("projecttask");
                    keyFieldList.add("checkebill");
                    keyFieldList.add("restype");
                }
                break;
            case "readystatusmroorder":
                srcStatus = "readystatusrestype";
                destStatus = "readystatusmroorder";
                if(StringUtils.equals(viewDimen,"0")){
                    keyFieldList.add("checkebill");
                }else {
                    keyFieldList.add("projecttask");
                    keyFieldList.add("checkebill");
                }
                break;
            case "readystatusprotask":
                srcStatus = "readystatusmroorder";
                destStatus = "readystatusprotask";
                if(!StringUtils.equals(viewDimen,"0")){
                    keyFieldList.add("projecttask");
                }
                break;
            default:
                break;
        }
        Map<String,List<Map<String,Object>>> restypeMap = new HashMap<>(8);
        Map<String, Integer> levelMap = ResReadyBussinessUtil.getLeveLRelationMap(levelDO);
        for(Map<String,Object> dataMap : modelDataMap){
            StringBuilder resStatusKey = new StringBuilder();
            for(String keyField : keyFieldList){
                String value = dataMap.get(keyField) == null ? "" : dataMap.get(keyField).toString();
                resStatusKey.append(value).append(":");
            }
            String resStatus =resTypeStatusMap.get(resStatusKey.toString());
            // A missing source status becomes "null" and is given level -1 by getLevelToStatus.
            String materialStatus = String.valueOf(dataMap.get(srcStatus));
            String finalStatus =  getLevelToStatus(resStatus,materialStatus,levelMap);
            resTypeStatusMap.put(resStatusKey.toString(),finalStatus);
            List<Map<String, Object>> statusGroupList = restypeMap.getOrDefault(resStatusKey.toString(), new ArrayList<>());
            statusGroupList.add(dataMap);
            restypeMap.put(resStatusKey.toString(),statusGroupList);
        }

        //将计算结果赋值
        for(Map.Entry<String,List<Map<String,Object>>> resTypeEntry : restypeMap.entrySet()){
            String statusKey = resTypeEntry.getKey();
            List<Map<String, Object>> value = resTypeEntry.getValue();
            String resultStatus = resTypeStatusMap.get(statusKey);
            for(Map<String,Object> dataMap : value){
                dataMap.put(destStatus,resultStatus);
            }
        }
    }

    /**
     *
     * @param finalStatus 累计状态
     * @param processStatus 当前单子状态
     * @param levelMap 状态层级
     * @return
     */
    private String getLevelToStatus(String finalStatus, String processStatus,Map<String, Integer> levelMap){
        // Combines a running status with the next row's status using the level map: the row's
        // status wins when its level is equal or higher, and unknown statuses count as -1. The
        // result is limited to A, B or C, so D or anything else becomes "A".
        Integer preLevel = levelMap.get(finalStatus) == null ? -1 : levelMap.get(finalStatus);
        Integer curLevel = levelMap.get(processStatus) == null ? -1 : levelMap.get(processStatus);
        String status = "";
        if(curLevel >= preLevel){
            status = processStatus;
        }else {
            status = finalStatus;
        }
        //规范就绪状态
        switch (status){
            case "A":
            case "B":
            case "C":
                return status;
            default:return "A";
        }
    }

    /**
     * 填充工单信息：检修工单，项目任务，专业，生产小组，工卡，区域，功能位置，章节号，说明，实现条件
     * @param resRegisterModelDataMap
     * @param checkBillMap
     * @param projectTaskMap
     * @param viewDimen
     */
    private void writeCheckBillInfo(List<Map<String, Object>> resRegisterModelDataMap,
                                    Map<Object, DynamicObject> checkBillMap,
                                    Map<Object, List<Map<String, Object>>> projectTaskMap,
                                    Map<String,Set<String>> checkGroupMap,
                                    Map<String,Set<String>> checkfessionaMap,
                                    String viewDimen) {
        // Writes the work order bill number and id onto each row that has a known reference. It
        // then spreads the order's project tasks onto the row: joined into one row in views other
        // than "1", or as one row per task in view "1".
        if (resRegisterModelDataMap == null || resRegisterModelDataMap.isEmpty()) {
            return ;
        }

        if (checkBillMap == null || checkBillMap.isEmpty()) {
            return ;
        }
        List<Map<String, Object>> addRowDataList = new ArrayList<>(4);

        for(Map<String, Object> dataMap : resRegisterModelDataMap){
            Object checkBillObj = dataMap.get(PREFIX + "checkebill");
            if (checkBillObj != null) {
                DynamicObject checkBillDO = checkBillMap.get(checkBillObj);
                if (checkBillDO == null) {
                    continue;
                }
                Long pkValue = checkBillDO.getLong("id");
                String billno = checkBillDO.getString("billno");
                dataMap.put("checkebill", billno);

                //检修工单ID
                dataMap.put("checkebillid", pkValue);

                if(projectTaskMap == null){
                    continue;
                }
                List<Map<String, Object>> projectTaskList = projectTaskMap.get(checkBillObj);
                if(projectTaskList == null || projectTaskList.isEmpty()){
                    continue ;
                }
                //处理项目任务和工卡 写入逻辑
                //如果是工单视角，将不同的项目任务和名称使用；分割
                if(!StringUtils.equals(viewDimen,"1")){
                    writeCheckBillDemensionInfo(dataMap,projectTaskList);
                    writeRelationGroupFession(dataMap,checkGroupMap,checkfessionaMap,pkValue);
                }else {//如果是任务视角，一个项目任务插入一条数据
                    writeTaskDemensionInfo(dataMap,projectTaskList,addRowDataList,checkGroupMap,checkfessionaMap,pkValue);
                }
            }
        }
        // Extra task rows are appended only after the loop, because adding to the list while it is
        // being iterated would throw ConcurrentModificationException.
        resRegisterModelDataMap.addAll(addRowDataList);
    }

    /**
     * @param dataMap
     * @param projectTaskList                  任务视角，一个项目任务
     * @param addRowDataList
     * @param checkGroupMap
     * @param checkfessionaMap
     * @param pkValue
     */
    private void writeTaskDemensionInfo(Map<String, Object> dataMap,
                                        List<Map<String, Object>> projectTaskList,
                                        List<Map<String, Object>> addRowDataList,
                                        Map<String,Set<String>> checkGroupMap,
                                        Map<String,Set<String>> checkfessionaMap, Long pkValue) {
        // The first task fills the original row. Each later task with a new id produces a copy of
        // that row with only the task name and id replaced, so the copies keep the first task's
        // area, remark and other values. For example, tasks [T1, T2, T1] give the original row
        // with T1 and one copy with T2.
        if(dataMap == null || projectTaskList == null || addRowDataList == null){
            return;
        }
        //去重检修工单明细行存在多条相同的项目任务
        Set<Object> idSet =  new HashSet<>();
        for(int i=0;i<projectTaskList.size();i++){
            Map<String, Object> chickBillInfoMap = projectTaskList.get(i);
            String taskName = chickBillInfoMap.get("taskname") == null ? "" :  String.valueOf(chickBillInfoMap.get("taskname"));
            Object taskId = chickBillInfoMap.get("id");
            long area = ResReadyBussinessUtil.getLongToMapValue(chickBillInfoMap,"area");
            long functionlocation =  ResReadyBussinessUtil.getLongToMapValue(chickBillInfoMap,"functionlocation");
            long atachapterNo =  ResReadyBussinessUtil.getLongToMapValue(chickBillInfoMap,"atachapterno");
            String remark = ResReadyBussinessUtil.getStringToMapValue(chickBillInfoMap,"remark");
            String materielmtc =  ResReadyBussinessUtil.getStringToMapValue(chickBillInfoMap,"materielmtc");
            String execondition =  ResReadyBussinessUtil.getStringToMapValue(chickBillInfoMap,"execondition");
            String majorflag =  ResReadyBussinessUtil.getStringToMapValue(chickBillInfoMap,"majorflag");

            Object workcardname = chickBillInfoMap.get("workcardname");
            //写入复制原始数据
            if(i == 0){
                dataMap.put("projecttask",taskName);
                dataMap.put("projecttaskid",taskId);
                //写入工卡
                dataMap.put("mrocard",workcardname);

                dataMap.put("area",area);
                dataMap.put("functionlocation",functionlocation);
                dataMap.put("atachapterno",atachapterNo);
                dataMap.put("remark",remark);
                dataMap.put("materielmtc",materielmtc);
                dataMap.put("execondition",execondition);
                dataMap.put("majorflag",majorflag);
                //写入工单合并专业和生产小组
                writeRelationGroupFession(dataMap,checkGroupMap,checkfessionaMap,pkValue);
                idSet.add(taskId);
                continue;
            }
            if(idSet.add(taskId)){
                HashMap<String, Object> rowDataMap = new HashMap<>(dataMap.size());
                rowDataMap.putAll(dataMap);
                rowDataMap.put("projecttask",taskName);
                rowDataMap.put("projecttaskid",taskId);

                //写入工单合并专业和生产小组
                writeRelationGroupFession(rowDataMap,checkGroupMap,checkfessionaMap,pkValue);

                addRowDataList.add(rowDataMap);
            }
        }
    }

    /**
     * 获取检修工单对应专业包含 生产小组
     * @param dataMap
     * @param checkGroupMap
     * @param checkfessionaMap
     * @param pkValue
     */
    private void writeRelationGroupFession(Map<String, Object> dataMap,
                                           Map<String,Set<String>> checkGroupMap,
                                           Map<String,Set<String>> checkfessionaMap, Long pkValue) {
        // Group and specialty names are keyed by the work order id in string form, matching the
        // manufactureorderid values read in queryCheckBillMap. Nothing is written when the order
        // has no process-route data.
        if(dataMap == null){
            return;
        }
        String pkValueStr = pkValue == null ? "":pkValue.toString();
        if(checkGroupMap != null && checkGroupMap.get(pkValueStr) != null){
            String groupStr = getListToString(checkGroupMap.get(pkValueStr));
            dataMap.put("progroup",groupStr);
        }
        if(checkfessionaMap != null && checkfessionaMap.get(pkValueStr) != null){
            String fessionaIDS = getListToString(checkfessionaMap.get(pkValueStr));
            dataMap.put("mulbasedatafield",fessionaIDS);
        }
    }

    /**
     * 检修单视角处理项目任务信息
     * @param dataMap
     * @param projectTaskList
     */
    private void writeCheckBillDemensionInfo(Map<String, Object> dataMap, List<Map<String, Object>> projectTaskList) {
        // Joins the distinct task names, task ids and work card names of a work order with "；".
        // Area, location, chapter, remark, condition and major flag are taken from the last task
        // in the list.
        if(dataMap == null ||
                projectTaskList == null
        ){
            return;
        }
        StringBuilder nameBuild = new StringBuilder();
        StringBuilder idBuild = new StringBuilder();
        //去重检修工单明细行存在多条相同的项目任务
        Set<Object> idSet =  new HashSet<>(64);
        Set<Object> taskIdSet =  new HashSet<>(64);

        StringBuilder workCardnameBuild = new StringBuilder();
        Set<Object> workCardidSet =  new HashSet<>(64);

        long area = 0L;
        long functionlocation = 0L;
        long atachapterNo = 0L;
        String remark =  "";

        long materielmtc = 0L;
        long execondition =  0L;
        String majorflag = "";

        for(int i=0;i<projectTaskList.size();i++){
            Map<String, Object> chickBillInfoMap = projectTaskList.get(i);
            //处理项目任务
            appendValue(chickBillInfoMap,idSet,nameBuild,"id","taskname",i,projectTaskList.size());
            appendValue(chickBillInfoMap,taskIdSet,idBuild,"id","id",i,projectTaskList.size());
            //处理工卡
            appendValue(chickBillInfoMap,workCardidSet,workCardnameBuild,"workcardid","workcardname",i,projectTaskList.size());

            //区域 功能位置 章节号 备注 实现条件 专业
            area  = ResReadyBussinessUtil.getLongToMapValue(chickBillInfoMap,"area");
            functionlocation  = ResReadyBussinessUtil.getLongToMapValue(chickBillInfoMap,"functionlocation");
            atachapterNo =  ResReadyBussinessUtil.getLongToMapValue(chickBillInfoMap,"atachapterno");
            remark = ResReadyBussinessUtil.getStringToMapValue(chickBillInfoMap,"remark");
            execondition =  ResReadyBussinessUtil.getLongToMapValue(chickBillInfoMap,"execondition");
            majorflag =  ResReadyBussinessUtil.getStringToMapValue(chickBillInfoMap,"majorflag");
        }

        String showStr = nameBuild.toString();
        if(StringUtils.equals("；",showStr.trim())){
            showStr = "";
        }

        String taskIDStr = idBuild.toString();
        if(StringUtils.equals("；",taskIDStr.trim())){
            taskIDStr = "";
        }
        String workCardShowStr = workCardnameBuild.toString();
        if(StringUtils.equals("；",workCardShowStr.trim())){
            workCardShowStr = "";
        }

        dataMap.put("projecttask",showStr);
        dataMap.put("projecttaskid",taskIDStr);
        //写入工卡
        dataMap.put("mrocard",workCardShowStr);

        dataMap.put("area",area);
        dataMap.put("functionlocation",functionlocation);
        dataMap.put("atachapterno",atachapterNo);
        dataMap.put("remark",remark);

        dataMap.put("execondition",execondition);
        dataMap.put("majorflag",majorflag);
    }

    /**
     * Appends the named value only the first time its id is seen, with a "；" before every value
     * except the first. For example, ids 1, 2, 1 with names a, b, a give "a；b". Null ids count as
     * one id.
     */
    private void appendValue(Map<String, Object> chickBillInfoMap,
                             Set<Object> idSet,
                             StringBuilder nameBuild,
                             String fieldId, String fieldName, int i,int size) {
        if(chickBillInfoMap == null || idSet == null || nameBuild == null){
            return ;
        }
        String taskName = chickBillInfoMap.get(fieldName) == null ? "" : String.valueOf(chickBillInfoMap.get(fieldName));
        Object taskid = chickBillInfoMap.get(fieldId);
        if(!idSet.contains(taskid)){
            nameBuild.append(nameBuild.length() > 0 ? "；" : "").append(taskName);
            idSet.add(taskid);
        }
    }

    /**
     * Set集合转字符串以；分割
     * @param strSet
     * @return
     */
    private String getListToString(Set<String> strSet) {
        // Joins a set with "；", skipping empty entries. The order follows the set's iteration
        // order, and separators depend on each element's position in the array.
        StringBuilder str = new StringBuilder();
        if(strSet != null){
            String[] objects = strSet.toArray(new String[strSet.size()]);
            for(int i = 0;i<objects.length;i++){
                String object = objects[i];
                if(StringUtils.isEmpty(object)){
                    continue;
                }
                str.append(object);
                if(strSet.size()> 1){
                    if(i!=objects.length -1){
                        str.append("；");
                    }
                }
            }
        }
        return str.toString();
    }

    /**
     * 查询检修工单信息
     * @param checkeBillStrList  检修单编号集合
     * @param checkeBillLongList 检修单内码集合
     * @param procjectTaskMap 检修工单对应任务映射
     * @return
     */
    private Map<Object, DynamicObject> queryCheckBillMap(List<String> checkeBillStrList, List<Long> checkeBillLongList,
                                                         Map<Object, List<Map<String,Object>>> procjectTaskMap,
                                                         Map<String,Set<String>> checkGroupMap,
                                                         Map<String,Set<String>> checkfessionaMap) {
        // Loads the work orders matching either the ids or the bill numbers, using one OR filter.
        // Each order is keyed by id, by number, or by both, depending on which lookup forms were
        // requested. The method also fills the task map and the group and specialty name sets by
        // work order id.
        Map<Object, DynamicObject> checkBillMap = new HashMap<>(64);
        if((checkeBillStrList == null || checkeBillStrList.isEmpty())
                &&
                (checkeBillLongList == null || checkeBillLongList.isEmpty())
        ){
            return checkBillMap;
        }
        try {
            List<QFilter> qFilterList = new ArrayList<>(2);
            QFilter qFilter = null;
            boolean pkType = false;
            boolean billNoType = false;
            if (checkeBillLongList != null && !checkeBillLongList.isEmpty()) {
                qFilter = new QFilter("id", QCP.in, checkeBillLongList);
                pkType = true;
            }
            if (checkeBillStrList != null && !checkeBillStrList.isEmpty()) {
                if(qFilter == null){
                    qFilter = new QFilter("billno", QCP.in, checkeBillStrList);
                }else {
                    qFilter.or(new QFilter("billno", QCP.in, checkeBillStrList));
                }

                billNoType = true;
            }
            DynamicObjectCollection checkBillDOC = QueryServiceHelper.query(POM_MROORDER, CHECKBILL_FILED, new QFilter[]{qFilter});
            List<String>  mroManuFilterList = new ArrayList<>(64);
            if (checkBillDOC != null) {
                for(DynamicObject checkBillRow : checkBillDOC){
                    if(checkBillRow == null){
                        continue;
                    }
                    Long pkValue = checkBillRow.getLong("id");
                    mroManuFilterList.add(pkValue.toString());

                    String billNo = checkBillRow.getString("billno");
                    // The task list is keyed by id whenever any ids were requested, and it is also
                    // stored under the bill number when numbers were requested, so both lookups
                    // reach the same list.
                    Object projectTaskKey = pkType ? pkValue : billNo;
                    if(pkType) {
                        checkBillMap.put(pkValue, checkBillRow);
                    }
                    if(billNoType) {
                        checkBillMap.put(billNo, checkBillRow);
                    }
                    //在同一个数据集中查询检修单对应的项目任务
                    if(procjectTaskMap != null){
                        List<Map<String, Object>> taskInfoList = procjectTaskMap.getOrDefault(projectTaskKey, new ArrayList<>());
                        Map<String, Object> taskMap = ResReadyBussinessUtil.setCheckBillInfoMap(checkBillRow);
                        taskInfoList.add(taskMap);
                        procjectTaskMap.put(projectTaskKey,taskInfoList);
                        if(billNoType) {
                            procjectTaskMap.put(billNo,taskInfoList);
                        }
                    }
                }
            }

            //查询检修工单和工序对应的生产小组专业，
            QFilter mroQFilter = new QFilter("manufactureorderid",QCP.in,mroManuFilterList);
            // Process routes are matched by manufactureorderid, using the order ids as strings.
            // Every route row adds its group name and specialty name to that order's sets, which
            // removes duplicates.
            DynamicObjectCollection mroManuftechDOC = QueryServiceHelper.query(SFC_MROMANUFTECH,
                    "id,manufactureorderid,oprentryentity.oprprocessgroup.number,oprentryentity.oprprocessgroup.name,oprentryentity.oprprofessiona.number,oprentryentity.oprprofessiona.name",
                    new QFilter[]{mroQFilter}
                    );

            if(mroManuftechDOC != null){
                for(DynamicObject manuftechRow : mroManuftechDOC){
                    if(manuftechRow == null){
                        continue;
                    }
                    String manufactureOrderID = manuftechRow.getString("manufactureorderid");
                    Set<String> groupIDS = checkGroupMap.getOrDefault(manufactureOrderID,new HashSet<>());
                    Set<String> proFessionaIDS = checkfessionaMap.getOrDefault(manufactureOrderID,new HashSet<>());

                    groupIDS.add(manuftechRow.getString("oprentryentity.oprprocessgroup.name"));
                    proFessionaIDS.add(manuftechRow.getString("oprentryentity.oprprofessiona.name"));

                    checkGroupMap.put(manufactureOrderID,groupIDS);
                    checkfessionaMap.put(manufactureOrderID,proFessionaIDS);
                }
            }

            return checkBillMap;
        } catch (Exception e) {
            throw new ReportException(e, new ErrorCode("querymrooder-error", ResManager.loadKDString("检修工单信息查询失败，请查看日志",
                    "ResReadySearchBussiness_10", "mmc-pom-business", new Object[0])));
        }
    }

    /**
     * 自定义DataSet 自定义的查询条件
     * @param qFilters
     * @return
     */
    private String getQFilterSql(QFilter[] qFilters,String viewDimen) {
        //生产小组、专业、项目任务已在内存中过滤
        StringBuilder sql = new StringBuilder();
        // Starts with "1=1", so every kept condition is appended with " AND ". Null or
        // empty-string values are skipped, and the text of each condition comes from
        // QFilter.toString.
        sql.append(" 1=1 ");
        if (qFilters != null) {
            for (int i = 0; i < qFilters.length; i++) {
                if (StringUtils.equals("progroup",qFilters[i].getProperty()) ||
                        StringUtils.equals("mulbasedatafield",qFilters[i].getProperty()) ||
                        StringUtils.equals("projecttask",qFilters[i].getProperty())
                ) {
                    continue;
                }
                if(!StringUtils.equals("1",viewDimen) && StringUtils.equals("readystatusprotask",qFilters[i].getProperty()) ){
                    continue;
                }
                Object value = qFilters[i].getValue();
                if (value == null || (value instanceof String && StringUtils.isEmpty(value.toString()))) {
                    continue;
                }
                if (StringUtils.isEmpty(sql.toString())) {
                    sql.append(qFilters[i].toString());
                } else {
                    sql.append(" AND " + qFilters[i].toString());
                }
            }
        }
        return sql.toString();
    }

    /**
     * 设置资源需求结果
     * @param resMap
     * @param srcDataMap
     * @param businessAngle
     */
    private void setResRegisterData(Map<String, Object> resMap, Map<String, Object> srcDataMap,String businessAngle) {
        // Copies every report column from the matched source row except those owned by the demand
        // model or the work order enrichment, so those values are not overwritten. It then sets
        // the business angle.
        String[] showFields = ResReadyReportField.getCustomField();
        if (showFields != null) {
            for (int i = 0; i < showFields.length; i++) {
                if("progroup".equals(showFields[i]) ||
                        "mulbasedatafield".equals(showFields[i]) ||
                        "checkebill".equals(showFields[i]) ||
                        "checkebillid".equals(showFields[i]) ||
                        "restype".equals(showFields[i]) ||
                        "projecttask".equals(showFields[i]) ||
                        "projecttaskid".equals(showFields[i]) ||
                        "area".equals(showFields[i]) ||
                        "functionlocation".equals(showFields[i]) ||
                        "atachapterno".equals(showFields[i]) ||
                        "remark".equals(showFields[i]) ||
                        "materielmtc".equals(showFields[i]) ||
                        "execondition".equals(showFields[i]) ||
                        "majorflag".equals(showFields[i]) ||
                        "materialcontrolgroup".equals(showFields[i]) ||
                        "baseunit".equals(showFields[i]) ||
                        "materialname".equals(showFields[i])){
                    continue;
                }

                resMap.put(showFields[i], srcDataMap.get(showFields[i]));
            }
            resMap.put("businessangle",businessAngle);
        }
    }

    /**
     * 按规则计算资源各状态
     *
     * @param resModelDataMap   按资源和源单分组的模型数据
     * @param srcBillDataTypeMap 按资源和源单分组的源单数据
     * @param sbillNumber
     * @param fieldTransCompleteDO
     * @param readyRuleCompleteDO
     * @param planReadyLevel
     * @param restype
     * @param isHandle 是否只计算物料状态未计算的源单数据
     */
    private void checkResReadyStatus(List<Map<String, Object>> resModelDataMap,
                                     HashMap<String, List<Map<String, Object>>> srcBillDataTypeMap,
                                     String sbillNumber,DynamicObject fieldTransCompleteDO,
                                     DynamicObject readyRuleCompleteDO,
                                     DynamicObject planReadyLevel,
                                     String restype,boolean isHandle) {
        // Grades the source rows of one bill for one plan entry. It picks the demand rows of the
        // resource type and their source rows, finds matching target rows in the supply cache, and
        // then runs the entry's rule on the matched rows.
        if(srcBillDataTypeMap == null){
            return ;
        }
        List<Map<String, Object>> srcBillDataList = srcBillDataTypeMap.get(sbillNumber);
        // For a follow-on entry, rows that already have a status are removed first, so they keep
        // the result of the earlier entry.
        if (isHandle) {
            srcBillDataList = filterOrderSrcBill(srcBillDataList);
        }

        List<Map<String, Object>> srcBillDataFilterList = new ArrayList<>(64);
        List<Map<String, Object>> resModelFilterDataMap = filterResTypeData(resModelDataMap,srcBillDataList,restype, srcBillDataFilterList);
        if(resModelFilterDataMap == null || resModelFilterDataMap.isEmpty()){
            return;
        }


        writeLoggerListData("matching pre source data list: ",srcBillDataList);
        DynamicObject destBillDO = fieldTransCompleteDO.getDynamicObject("destbill");
        List<Map<String, Object>> destBillDataList = null;
        String fieldDestBill = "";
        if (destBillDO == null) {
            return ;
        }
        fieldDestBill = String.valueOf(destBillDO.getPkValue());
        //获取目标单据数据
        destBillDataList = supSourceDataMap.get(fieldDestBill);

        writeLoggerListData("matching pre dset data list: ",destBillDataList);

        String fieldSrcBill = "";
        DynamicObject srcBillDO = fieldTransCompleteDO.getDynamicObject("srcbill");
        if (srcBillDO == null) {
            return;
        }
        fieldSrcBill = String.valueOf(srcBillDO.getPkValue());

        boolean isCheck = true;
        boolean isAllMatch = false;
        // When the mapping's source and target bills are the same, each source row is its own
        // target and no field matching is done.
        if(StringUtils.equals(fieldSrcBill,fieldDestBill)){
            isAllMatch = true;
        }

        List<Map<String, Object>> srcBillDataCheckList = new ArrayList<>();
        Map<String, List<Map<String, Object>>> matchDataUnique = new HashMap<>(32);

        //源单和目标单的数据实体
        MainEntityType srcType = MetadataServiceHelper.getDataEntityType(fieldSrcBill);
        MainEntityType destType = MetadataServiceHelper.getDataEntityType(fieldDestBill);

        Map<String, IDataEntityProperty> allSrcFields = getAllEntityProp(srcType);
        Map<String, IDataEntityProperty> allDestFields = getAllEntityProp(destType);
        if (!isAllMatch) {
            //分录行 计算变量集合集合
            DynamicObjectCollection fieldMappingAll = fieldTransCompleteDO.getDynamicObjectCollection("entryentity");
            Map<String, String> fieldRelationMap = new HashMap<>();
            for (DynamicObject mapping : fieldMappingAll) {
                String destField = mapping.getString("destfieldflag");
                String srcField = mapping.getString("sourcefieldflag");
                IDataEntityProperty srcProp = allSrcFields.get(srcField);
                // Material columns are reduced to the property path that holds the material, with
                // ".masterid" added for non-bd_material bases, so both sides compare material
                // master ids.
                if (StringUtils.equals("entryentity.material", srcField) || srcProp instanceof MaterielProp) {
                    srcField = transMaterial(null, null, allSrcFields, srcField);
                }
                IDataEntityProperty destProp = allDestFields.get(destField);
                if (StringUtils.equals("entryentity.material", destField) || destProp instanceof MaterielProp) {
                    destField = transMaterial(null, null, allDestFields, destField);
                }
                // A mapping entry with no target field stops this plan entry, and none of its rows
                // are graded.
                if(StringUtils.isEmpty(destField)){
                    isCheck = false;
                    return;
                }
                fieldRelationMap.put(srcField, destField);
            }
            List<Map<String, Object>> finalDestBillDataList = destBillDataList;

            // A source row is kept if at least one target row equals it on every mapped field. All
            // matching target rows are collected under the source UUID. An empty field map matches
            // nothing.
            srcBillDataCheckList = srcBillDataFilterList.stream().filter(srcBillDataMap -> {
                boolean result = false;
                if(finalDestBillDataList == null){
                    return result;
                }
                for(Map<String,Object> destBillDataMap : finalDestBillDataList){
                    boolean isMaching = false;
                    for(Map.Entry entry : fieldRelationMap.entrySet()){
                        Object srcBillFieldValue = srcBillDataMap.get(entry.getKey());
                        Object destBillFieldValue = destBillDataMap.get(entry.getValue());
                        if(!isFieldEqual(srcBillFieldValue,destBillFieldValue)){
                            isMaching = false;
                            break;
                        }else {
                            isMaching = true;
                        }
                    }
                    //处理多条满足的情况
                    if(isMaching){
                        String srcUnique = String.valueOf(srcBillDataMap.get(DATA_UNIQUE_FLAG));
                        List<Map<String, Object>> matchedList = matchDataUnique.getOrDefault(srcUnique, new ArrayList<>());
                        matchedList.add(destBillDataMap);
                        matchDataUnique.put(srcUnique,matchedList);
                        result = true;
                    }
                }
                return result;
            }).collect(Collectors.toList());

            writeLogMapListInfo("matching data list: ",matchDataUnique);

            if (srcBillDataCheckList != null && !srcBillDataCheckList.isEmpty()) {
                execCheckRule(resModelFilterDataMap, srcBillDataCheckList, matchDataUnique, readyRuleCompleteDO, planReadyLevel,allSrcFields,allDestFields,isHandle);
            }
        } else {
            //源单和目标单为同一张单据时不需要进行字段取值的映射，源数据即为目标数据
            srcBillDataCheckList = srcBillDataFilterList;
            for (Map<String, Object> dataMap : srcBillDataCheckList) {
                String srcUnique = String.valueOf(dataMap.get(DATA_UNIQUE_FLAG));
                List<Map<String, Object>> matchedList = matchDataUnique.getOrDefault(srcUnique, new ArrayList<>());
                matchedList.add(dataMap);
                matchDataUnique.put(srcUnique,matchedList);
            }

            writeLoggerListData("dest = src data list: ",destBillDataList);

            if (srcBillDataCheckList != null && !srcBillDataCheckList.isEmpty()) {
                execCheckRule(resModelFilterDataMap, srcBillDataCheckList, matchDataUnique, readyRuleCompleteDO, planReadyLevel,allSrcFields,allDestFields,isHandle);
            }
        }
    }

    /**
     * 根据 字段取值过滤源数据，去除物料状态已计算好的
     * @param srcBillDataList  源单据数据
     * @return
     */
    private List<Map<String, Object>> filterOrderSrcBill(List<Map<String, Object>> srcBillDataList){
        List<Map<String, Object>> resultList = new ArrayList<>(64);
        if(srcBillDataList == null){
            return resultList;
        }

        for(Map<String, Object> dataMap : srcBillDataList){
            Object materialStatus = dataMap.get("readystatusmaterial");
            if(materialStatus == null){
                resultList.add(dataMap);
            }
        }
        return resultList;
    }

    /**
     * 根据 校验规则  重新计算源单据行状态
     * @param resModelDataMap  按资源类型和源单分组的模型数据
     * @param srcBillDataList 源单数据
     * @param matchDataUnique 目标源单数据
     * @param readyRuleCompleteDO 方案详情中字段就绪规则
     * @param planReadyLevel 方案层面就绪状态层级
     * @param allSrcFields
     * @param allDestFields
     * @param isHandle 是否只计算物料状态未计算的源单数据
     */
    private void execCheckRule(List<Map<String, Object>> resModelDataMap, List<Map<String, Object>> srcBillDataList, Map<String, List<Map<String, Object>>> matchDataUnique, DynamicObject readyRuleCompleteDO, DynamicObject planReadyLevel, Map<String, IDataEntityProperty> allSrcFields, Map<String, IDataEntityProperty> allDestFields,boolean isHandle) {
        // Runs the rule entries in entrycalcorder order over the matched source rows. Each entry
        // produces a status and date per row, which are merged into the row so that a higher-level
        // status replaces a lower one.
        if(readyRuleCompleteDO == null || srcBillDataList == null){
            return ;
        }
        DynamicObjectCollection ruleEntryDOC = readyRuleCompleteDO.getDynamicObjectCollection("entryentity");
        ruleEntryDOC.sort((o1, o2) -> {
            int calcOrder1 = o1.getInt("entrycalcorder");
            int calcOrder2 = o2.getInt("entrycalcorder");
            return calcOrder1 - calcOrder2;
        });
        //规则启用就绪状态
        DynamicObject readylevel = readyRuleCompleteDO.getDynamicObject("readylevel");
        //规则未设置就绪状态时使用方案的就绪状态
        if(readylevel == null){
            // The rule's own ready level is used if it has one; otherwise the plan's level decides
            // how statuses are ranked.
            readylevel = planReadyLevel;
        }

        Map<String, Integer> levelMap = ResReadyBussinessUtil.getLeveLRelationMap(readylevel);

        DynamicObject ruleBillFieldTransDO = readyRuleCompleteDO.getDynamicObject("billfieldtransfer");

        //循环执行取值和更改状态
        for (DynamicObject ruleDO : ruleEntryDOC) {
            if(ruleDO == null){
                continue;
            }
            String srcField = ruleDO.getString("entrysourcefiledflag");
            String relationField = ruleDO.getString("entryrelationfiledflag");
            IDataEntityProperty srcProp = allSrcFields.get(srcField);
            if (StringUtils.equals("entryentity.material", srcField) || srcProp instanceof MaterielProp) {
                srcField = transMaterial(null, null, allSrcFields, srcField);
            }
            IDataEntityProperty destProp = allDestFields.get(relationField);
            if (StringUtils.equals("entryentity.material", relationField) || destProp instanceof MaterielProp) {
                relationField = transMaterial(null, null, allDestFields, relationField);
            }

            //规则类型：A 动态公式，其他为插件
            String ruleType = ruleDO.getString("entryruletype");
            DynamicObject algoImpDO = ruleDO.getDynamicObject("entryalgoregister");
            String algoimpletcalss = "";

            if(algoImpDO != null){
                algoimpletcalss = algoImpDO.getString("algoimpletcalss");
            }

            Map<String, Map<String, Object>> resDataStatus = new HashMap<>();
            if(StringUtils.equals(ruleType,"A")){
                // The bills referenced by the rows and their matches are loaded into calcDOMap
                // before the formula runs, because the formula variables are these loaded bills.
                queryCalcDynamicObject(ruleBillFieldTransDO,srcBillDataList,matchDataUnique);
            }

            if(StringUtils.equals(ruleType,"A")){//动态公式
                String formulaStr = ruleDO.getString(ENTRY_CALCULATE_EXC_TAG);
                for (Map<String, Object> srcBillDataMap : srcBillDataList) {
                     String  uniqueKey = String.valueOf(srcBillDataMap.get(DATA_UNIQUE_FLAG));
                    if (matchDataUnique != null) {
                        Object srcBillID = srcBillDataMap.get("id");
                        //源单据单据编码
                        String srcBillFlag = srcBillDataMap.get(BILL_UNIQUE_FLAG) != null ? String.valueOf(srcBillDataMap.get(BILL_UNIQUE_FLAG)) : null;
                        //源单据行号
                        int srcRowIndex = getModeRowIndex(uniqueKey, resModelDataMap);
                        List<Map<String, Object>> destList = matchDataUnique.get(uniqueKey);
                        Object destBillID = null;
                        String destBillFlag = null;
                        int destRowIndex = -1;
                        if ( destList != null && !destList.isEmpty()) {
                            Map<String, Object> relationMap = destList.get(0);
                            destBillID = relationMap.get("id");
                            Object destBillDataUnique = relationMap.get(DATA_UNIQUE_FLAG);
                            destBillFlag = relationMap.get(BILL_UNIQUE_FLAG) != null ? String.valueOf(relationMap.get(BILL_UNIQUE_FLAG)) : null;

                            List<Map<String, Object>> destModelList = resourceDataMap.get(resRegisterSupPK);
                            //目标单行号
                            if(StringUtils.equals(srcBillFlag,destBillFlag)){
                                destRowIndex = srcRowIndex;
                            }else {
                                destRowIndex = getModeRowIndex(destBillDataUnique, destModelList);
                            }
                        }
                        Map<String, Object> varValues = new HashMap<>();
                        // Variable names are the two bill keys. When both keys are equal, the
                        // second put replaces the first, so the formula sees the target's bill
                        // under that name.
                        varValues.put(srcBillFlag, calcDOMap.get(srcBillID));
                        varValues.put(destBillFlag, calcDOMap.get(destBillID));
                        //行号
                        varValues.put(ONE_ENTITY_ROWIDEX, srcRowIndex - 1);
                        varValues.put(TWO_ENTITY_ROWIDEX, destRowIndex - 1);

                        try {
                            FormulaEngine.registerFunctions(new POMCustFormulaFuntions());
                            Object result = FormulaEngine.runFormula(formulaStr, varValues);
                            Map<String, Object> statusMap = handleCalcResult(result);
                            resDataStatus.put(uniqueKey, statusMap);
                        } catch (RunFormulaException exp) {
                            throw new ReportException(exp, new ErrorCode("plugin-error",
                                    ResManager.loadKDString("公式执行失败,请检查公式语法是否正确",
                                    "ResReadySearchBussiness_4", "mmc-pom-business", new Object[0])));
                        } catch (NullPointerException poexp) {
                            throw new ReportException(poexp, new ErrorCode("plugin-error", ResManager.loadKDString("公式执行失败,请检查公式语法是否正确",
                                    "ResReadySearchBussiness_4", "mmc-pom-business", new Object[0])));
                        } catch (Exception e) {
                            throw new ReportException(e, new ErrorCode("plugin-error", ResManager.loadKDString("公式执行失败,请检查公式语法是否正确",
                                    "ResReadySearchBussiness_4", "mmc-pom-business", new Object[0])));
                        }
                    }
                }
            } else {//插件
                try {
                    // The plugin is created once per rule entry. For each row it receives the
                    // source field value, the relation values of all matched targets, and the
                    // ready level. A class that does not implement IResReadyRule gives null, and
                    // the entry is skipped.
                    IResReadyRule impl = getIResReadyRule(algoimpletcalss);
                    if(impl != null){
                        String srcmsg = "exec custom plugin status: ";

                        for (Map<String, Object> srcBillDataMap : srcBillDataList) {
                            String  uniqueKey = String.valueOf(srcBillDataMap.get(DATA_UNIQUE_FLAG));
                            if (matchDataUnique != null) {
                                Object srcValueObj = srcBillDataMap.get(srcField);

                                //根据dataUnique 来进行 list 查找
                                List<Map<String, Object>> destList = matchDataUnique.get(uniqueKey);
                                List<Object> destValueList = parseParamList(destList, relationField);
                                Map<String, Object> resReadyStatus = impl.getResReadyStatus(srcValueObj, destValueList, readylevel);
                                resDataStatus.put(uniqueKey, resReadyStatus);
                            }
                        }

                        writeLogMapInfo(srcmsg,resDataStatus);
                    }
                } catch (ClassNotFoundException e) {
                    throw new ReportException(e, new ErrorCode("plugin-error",
                            String.format(ResManager.loadKDString("找不到插件%1$s,请检查资源就绪检查规则配置",
                                    "ResReadySearchBussiness_5", "mmc-pom-business", new Object[0]), algoimpletcalss)));
                } catch (IllegalAccessException e) {
                    throw new ReportException(e, new ErrorCode("plugin-error",
                            String.format(ResManager.loadKDString("无插件%1$s中方法的访问权限,请检查资源就绪检查规则配置",
                                    "ResReadySearchBussiness_6", "mmc-pom-business", new Object[0]), algoimpletcalss)));

                } catch (InvocationTargetException e) {
                    throw new ReportException(e, new ErrorCode("plugin-error",
                            String.format(ResManager.loadKDString("插件%1$s执行异常,请检查插件",
                                    "ResReadySearchBussiness_7", "mmc-pom-business", new Object[0]), algoimpletcalss)));

                } catch (InstantiationException e) {
                    throw new ReportException(e, new ErrorCode("plugin-error",
                            String.format(ResManager.loadKDString("插件%1$s无法实例化,请检查插件",
                                    "ResReadySearchBussiness_8", "mmc-pom-business", new Object[0]), algoimpletcalss)));

                } catch (NoSuchMethodException e) {
                    throw new ReportException(e, new ErrorCode("plugin-error",
                            String.format(ResManager.loadKDString("插件%1$s找不到目标方法,请检查插件",
                                    "ResReadySearchBussiness_9", "mmc-pom-business", new Object[0]), algoimpletcalss)));
                }
            }

            //将结果更新到原单据数据中
            for (Map<String, Object> srcBillMap : srcBillDataList) {
                String  uniqueKey = String.valueOf(srcBillMap.get(DATA_UNIQUE_FLAG));
                String statusKey = String.valueOf(srcBillMap.get("readystatusmaterial"));
                Map<String, Object> curResDataStatusMap = resDataStatus.get(uniqueKey);
                if(curResDataStatusMap == null){
                    continue;
                }
                String curStatus = String.valueOf(curResDataStatusMap.get("resReadyStatus"));
                //预计就绪时间-实际就绪时间
                Object resReadyDateObj = curResDataStatusMap.get("resReadyDateTime");
                Date resReadyDate = null;
                if(resReadyDateObj instanceof Date){
                    resReadyDate = (Date)resReadyDateObj;
                }else if(resReadyDateObj instanceof Long){
                    resReadyDate = new Date(Long.parseLong(String.valueOf(resReadyDateObj)));
                }
                writeSrcBillStatus(srcBillMap, "readystatusmaterial", curStatus, resReadyDate,levelMap,isHandle);
            }
        }

        writeLoggerListData("calc result status:",srcBillDataList);
    }

    /**
     * 复杂公式计算结果标准化
     * @param calcResult
     * @return
     */
    private Map<String, Object> handleCalcResult(Object calcResult) {
        // Turns a formula result into a status and an optional date. A String is read as
        // "status,date", where the separator is, in order of preference, a full-width comma, ";",
        // a full-width semicolon, or ",". Chinese labels and the letters A–D are both accepted,
        // and any other value becomes "A". A non-String result also gives "A" with no date.
        Map<String, Object> statusMap = new HashMap<>(2);
        if(calcResult == null){
            statusMap.put("resReadyStatus","A");
            statusMap.put("resReadyDateTime",null);
            return statusMap;
        }
        String status = "A";
        Date resDate = null;
        //结果格式：状态,日期
        if(calcResult instanceof String){
            String calcResultStr = calcResult.toString();
            String[] split = null;
            if(calcResultStr.contains("，")){
                split = calcResultStr.split("，");
            }else if(calcResultStr.contains(";")){
                split = calcResultStr.split(";");
            }else if(calcResultStr.contains("；")){
                split = calcResultStr.split("；");
            }else {
                split = calcResultStr.split(",");
            }
            switch (split[0].trim()){
                case "未就绪":
                case "A":
                    status = "A";
                    break;
                case "预计就绪":
                case "B":
                    status = "B";
                    break;
                case "实际就绪":
                case "C":
                    status = "C";
                    break;
                case "未提出需求":
                case "D":
                    status = "D";
                    break;
                default:status = "A";
                    break;
            }


            if(split.length > 1){
                String dateStr = split[1];
                SimpleDateFormat sdf = null;
                // The date pattern is chosen from the separator in the date part ("-", "/" or ".")
                // and from whether it contains ":". If no separator matches, or parsing fails, the
                // date stays null and the failure is only logged.
                if(dateStr.contains("-")){
                    if(dateStr.contains(":")){
                        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    }else {
                        sdf = new SimpleDateFormat("yyyy-MM-dd");
                    }
                }else if(dateStr.contains("/")){
                    if(dateStr.contains(":")){
                        sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    }else {
                        sdf = new SimpleDateFormat("yyyy/MM/dd");
                    }
                }else if(dateStr.contains(".")){
                    if(dateStr.contains(":")){
                        sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
                    }else {
                        sdf = new SimpleDateFormat("yyyy.MM.dd");
                    }
                }

                Date parse = null;
                try {
                    if(sdf != null)
                        parse = sdf.parse(dateStr);
                } catch (ParseException e) {
                    logger.info("日期转换错误："+e.toString());
                }
                if(parse != null){
                    resDate = parse;
                }
            }else {
                resDate = null;
            }
        }

        statusMap.put("resReadyStatus",status);
        statusMap.put("resReadyDateTime",resDate);

        return statusMap;
    }

    /**
     * 根据源单据取得模型数据行号
     * @param srcBillID   源单据ID
     * @param resModelDataMap 资源模型数据
     * @return
     */
    private int getModeRowIndex(Object srcBillID, List<Map<String, Object>> resModelDataMap) {
        // Finds the model row with the given UUID and returns its entry sequence: an Integer as it
        // is, a digits-only String parsed (so "12" gives 12), and anything else -1.
        int result = -1;
        if(resModelDataMap == null){
            return result;
        }
        if(srcBillID == null){
            return result;
        }
        Object entrySeq = null;
        for (Map<String, Object> modelDataMap : resModelDataMap) {
            Object modelDataID = modelDataMap.get(DATA_UNIQUE_FLAG);
            if (modelDataID != null && StringUtils.equals(String.valueOf(modelDataID), String.valueOf(srcBillID))) {
                entrySeq = modelDataMap.get("entryentity.billentryseq");
                break;
            }
        }

        String partern = "^[0-9][0-9]*$";

        if(entrySeq instanceof Integer){
            result = (Integer)entrySeq;
        }else if(entrySeq instanceof String && Pattern.matches(partern,String.valueOf(entrySeq))){
            result = Integer.parseInt(String.valueOf(entrySeq));
        }

        return result;
    }

    /**
     * 在计算公式前获取两张源单据单据
     * @param ruleBillFieldTransDO 审核对象主实体
     * @param srcBillDataList 原始单据
     * @param matchDataUnique 目标单据
     */
    private void queryCalcDynamicObject(DynamicObject ruleBillFieldTransDO,
                                        List<Map<String, Object>> srcBillDataList,
                                        Map<String, List<Map<String, Object>>> matchDataUnique
    ) {
        // Loads the source and target bills referenced by the given rows through the cache and
        // merges them into calcDOMap, keyed by primary key. The formula step reads them from there
        // by each row's "id". calcDOMap is only ever added to, so bills accumulate for the whole
        // report call.
        if(ruleBillFieldTransDO == null){
            return;
        }
        String srcBillFlag = "";
        String destBillFlag = "";

        DynamicObject srcBill = ruleBillFieldTransDO.getDynamicObject("srcbill");
        if(srcBill != null){
            srcBillFlag = srcBill.getString("number");
        }

        Set<Object> srcBillIDList = new HashSet<>(64);
        Set<Object> destBillIDList = new HashSet<>(64);

        if(srcBillDataList != null){
            for(Map<String,Object> srcBillMap : srcBillDataList){
                if(srcBillMap == null){
                    continue;
                }
                srcBillIDList.add(srcBillMap.get("id"));
                Object dataUnique = srcBillMap.get(DATA_UNIQUE_FLAG);
                if(dataUnique != null  && dataUnique != null){
                    List<Map<String, Object>> destDataList = matchDataUnique.get(String.valueOf(dataUnique));
                    if(destDataList == null){
                        continue;
                    }
                    for(Map<String, Object> resource : destDataList){
                        destBillIDList.add(resource.get("id"));
                    }
                }
            }
        }

        Map<Object, DynamicObject>  srcDataMapDO = null;

        if(StringUtils.isNotEmpty(srcBillFlag))
           srcDataMapDO =  BusinessDataServiceHelper.loadFromCache(srcBillIDList.toArray(new Object[srcBillIDList.size()]), srcBillFlag);

        if(srcDataMapDO != null){
            calcDOMap.putAll(srcDataMapDO);
        }

        DynamicObject destBill = ruleBillFieldTransDO.getDynamicObject("destbill");
        if(destBill != null){
            destBillFlag = destBill.getString("number");
        }
        Map<Object, DynamicObject>  destDataMapDO = null;

        if(StringUtils.isNotEmpty(destBillFlag))
            destDataMapDO = BusinessDataServiceHelper.loadFromCache(destBillIDList.toArray(new Object[destBillIDList.size()]), destBillFlag);

        if(destDataMapDO != null){
            calcDOMap.putAll(destDataMapDO);
        }
    }

    /**
     * 将计算日期和状态写入到原都据中
     * @param srcBillMap
     * @param statusField
     * @param curStatus
     * @param curDate
     * @param levelMap
     * @param isPlan
     */
    private void writeSrcBillStatus(Map<String, Object> srcBillMap,
                                    String statusField,
                                    String curStatus,
                                    Date curDate,
                                    Map<String, Integer> levelMap,boolean isPlan
    ) {
        // Merges a new status and date into a source row. The new status is kept only if its level
        // is equal to or above the current one. A and D clear both dates, B sets only the
        // estimate, and C sets only the actual date. For example, a row at B with an estimate that
        // is then graded C keeps its estimate and gains an actual date.
        if(srcBillMap == null){
            return;
        }
        String preStatus = String.valueOf(srcBillMap.get(statusField));
        Date preEstimateDate = (Date)srcBillMap.get("estimatereadydate");
        Date preActualDate = (Date)srcBillMap.get("actualreadydate");

        Integer preLevel = levelMap.get(preStatus) == null ? -1 : levelMap.get(preStatus);
        Integer curLevel = levelMap.get(curStatus) == null ? -1 : levelMap.get(curStatus);
        String status = "";

        Date actualDate = null;
        Date estimateDate = null;

        if(curLevel >= preLevel){
            status = curStatus;
        }else {
            status = preStatus;
        }

        // A null new date keeps the earlier dates, so a later rule without a date does not erase
        // them.
        if(curDate != null){
            actualDate = curDate;
        }else {
            actualDate = preActualDate;
        }
        if(curDate != null){
            estimateDate = curDate;
        }else {
            estimateDate = preEstimateDate;
        }

        Timestamp actualTime = null;
        Timestamp estimateTime = null;
        if(actualDate != null){
            actualTime = new Timestamp(actualDate.getTime());
        }
        if(estimateDate != null){
            estimateTime = new Timestamp(estimateDate.getTime());
        }

        switch (status) {
            case "A":
                srcBillMap.put("readystatusmaterial", status);
                srcBillMap.put("estimatereadydate", null);
                srcBillMap.put("actualreadydate", null);
                break;
            case "B":
                srcBillMap.put("readystatusmaterial", status);
                srcBillMap.put("estimatereadydate", estimateTime);
                break;
            case "C":
                srcBillMap.put("readystatusmaterial", status);
                srcBillMap.put("actualreadydate", actualTime);
                break;
            case "D":
                srcBillMap.put("readystatusmaterial", "D");
                srcBillMap.put("estimatereadydate", null);
                srcBillMap.put("actualreadydate", null);
                break;
            default:
                break;
        }
    }

    /**
     * 将结果转成规范的状态值
     * @param curStatus
     * @return
     */
    private String getStatus(String curStatus) {
        // Normalises a status to A, B or C; D and any other value become "A".
        String status = "";

        switch (curStatus){
            case "A":
            case "B":
            case "C":
                status = curStatus;
                break;
            default :
                status = "A";
                break;
        }

        return status;
    }

    /**
     * 取出目标单数据中关联字段的值
     *
     * @param destList
     * @param relationField
     * @return
     */
    private List<Object> parseParamList(List<Map<String, Object>> destList, String relationField) {
        // Collects the relation field of every matched target row, in match order. Null values are
        // kept, and no match gives an empty list.
        List<Object> resultList = new ArrayList<>(4);
        if(destList != null && !destList.isEmpty()){
            for (Map<String, Object> map : destList) {
                Object relationObj = map.get(relationField);
                resultList.add(relationObj);
            }
            return resultList;
        }
        return resultList;
    }

    /**
     * 创建插件实体
     *
     * @param implClassName 插件名
     * @return
     * @throws ClassNotFoundException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     * @throws InstantiationException
     * @throws NoSuchMethodException
     */
    private IResReadyRule getIResReadyRule(String implClassName) throws ClassNotFoundException, IllegalAccessException, InvocationTargetException, InstantiationException, NoSuchMethodException {
        // Loads the class by name and accepts it only if one of its directly declared interfaces
        // has a name containing "IResReadyRule"; interfaces inherited from a superclass are not
        // examined. Otherwise it returns null. A no-argument constructor is required.
        Class c = Class.forName(implClassName);
        Class[] interfaces = c.getInterfaces();
        boolean flag = false;
        for (int i = 0; i < interfaces.length; i++) {
            Class anInterface = interfaces[i];
            String rootClassName = anInterface == null ? "" : anInterface.getName();
            if (rootClassName.contains("IResReadyRule")) {
                flag = true;
                break;
            }
        }
        if (!flag) {
            return null;
        }
        return (IResReadyRule) c.newInstance();
    }

    /**
     * 比较两个字段是否相等
     * @param srcBillFieldValue
     * @param destBillFieldValue
     * @return
     */
    private boolean isFieldEqual(Object srcBillFieldValue, Object destBillFieldValue) {
        // Two values are equal only when both are null, or when both have the same runtime class
        // and equal text (Dates by epoch millis). For example, Long 5 and Integer 5 differ, as do
        // BigDecimal 1.0 and 1.00.
        boolean fieldValueEqual = true;
        if(srcBillFieldValue == null && destBillFieldValue == null){
            return fieldValueEqual;
        }
        if ((srcBillFieldValue != null && destBillFieldValue == null) || (srcBillFieldValue == null && destBillFieldValue != null)) {
            return false;
        }
        String srcBillTypeName = srcBillFieldValue.getClass().getTypeName();
        String destBillTypeName = destBillFieldValue.getClass().getTypeName();
        if (!StringUtils.equals(srcBillTypeName, destBillTypeName)) {
            fieldValueEqual = false;
        } else {
            String sbillValue = "";
            String dbillValue = "";
            if(srcBillFieldValue instanceof Date && destBillFieldValue instanceof Date){
                sbillValue = "" + ((Date)srcBillFieldValue).getTime();
                dbillValue = "" + ((Date)destBillFieldValue).getTime();
            }else {
                sbillValue = "" + String.valueOf(srcBillFieldValue);
                dbillValue = "" + String.valueOf(destBillFieldValue);
            }
            if (StringUtils.equals(sbillValue, dbillValue)) {
                fieldValueEqual = true;
            } else {
                fieldValueEqual = false;
            }
        }
        return fieldValueEqual;
    }

    /**
     * 查询出资源就绪数据和用于比较的原始数据
     *
     * @param srcBillDataParamBeans
     * @return
     */
    private HashMap<Long, List<Map<String, Object>>> queryResSourceData(List<SrcBillDataParamBean> srcBillDataParamBeans) {
        // For each data source, builds the query from its mapping and filter, stamps every row
        // with a UUID and bill key, and caches the full rows in the demand or supply map. It also
        // projects the rows into report model rows, grouped by register key. Both DataSets are
        // closed even if a step fails.
        if (srcBillDataParamBeans == null || srcBillDataParamBeans.isEmpty()) {
            return new HashMap<>(16);
        }
        HashMap<Long, List<Map<String, Object>>> rawDataMap = new HashMap<>(16);
        ORM orm = ORM.create();
        for (SrcBillDataParamBean paramBean : srcBillDataParamBeans) {
            DynamicObject billFieldTransferDO = paramBean.getBillFieldTransfer();
            DynamicObject sourceDataDO = paramBean.getSourceData();
            String filterContent = sourceDataDO.getString("filter_tag");
            // A null id set and a null filter mean that transMaterial adds no material restriction
            // to the query.
            FetchDataQueryModule dataQueryModule = resolveFilterContent(filterContent, billFieldTransferDO,null,null);
            if (dataQueryModule == null) {
                continue;
            }
            String mt = dataQueryModule.getMt();
            String oql = dataQueryModule.getOql();
            String className = this.getClass().getName();
            QFilter[] qFilters = dataQueryModule.getqFilters();
            DataSet ds = null;
            DataSet modelDs = null;
            try {
                ds = loadRealTimeDatas(orm, mt, qFilters, sourceDataDO, className, oql);
                if (ds == null) {
                    continue;
                }
                ds = addDataSetUUID(ds, paramBean.getSrcBill());
                if (ds == null) {
                    continue;
                }

                // A copy is taken before ds is turned into a list, so the model projection reads
                // its own DataSet.
                modelDs = ds.copy();
                List<Map<String, Object>> mapList = DataSetListTransUtil.parseToList(ds);

                writeLoggerListData("query data list: ",mapList);

                Long cgnumber = paramBean.getCgnumber();
                HashMap<String, List<Map<String, Object>>> dataMap =null;
                // Rows of the demand register go to the demand cache; every other register key,
                // including a missing one, goes to the supply cache.
                if(resRegisterDemandPK.equals(cgnumber)){
                    dataMap = deSourceDataMap;
                }else {
                    dataMap = supSourceDataMap;
                }
                List<Map<String, Object>>  billDataList = dataMap.getOrDefault(paramBean.getSrcBill(), new ArrayList<Map<String, Object>>(64));
                billDataList.addAll(mapList);
                dataMap.put(paramBean.getSrcBill(),billDataList);
                //按资源编号，构建资源模型对应表
                modelDs = getDataSetByModel(dataQueryModule, modelDs);
                List<Map<String, Object>> resOrsupList = DataSetListTransUtil.parseToList(modelDs);
                List<Map<String, Object>> rawDataDefaultList = rawDataMap.getOrDefault(cgnumber, new ArrayList<>(64));
                rawDataDefaultList.addAll(resOrsupList);
                rawDataMap.put(cgnumber, rawDataDefaultList);
            } finally {
                if (ds != null) {
                    ds.close();
                }
                if (modelDs != null) {
                    modelDs.close();
                }
            }
        }
        return rawDataMap;
    }

    /**
     * Adds any missing custom columns, then reads the whole DataSet into maps. Every row gets a
     * new UUID and the bill key, and the rows are rebuilt into a DataSet with the row metadata
     * taken after the columns were added.
     */
    private DataSet addDataSetUUID(DataSet ds, String billName) {
        if (ds == null) {
            return ds;
        }
        //源单据数据集增加自定义字段，防止源单据没有字段，与需求数据字段取值结果比较时使用

        ds = addCustomField(ds);

        //自定义字段跟随原始数据
        RowMeta rowMeta = ds.getRowMeta();
        List<Map<String, Object>> dataList = DataSetListTransUtil.parseToList(ds);
        if (dataList == null) {
            return ds;
        }
        for(Map<String,Object> dataMap : dataList){
            UUID dataUuid = UUID.randomUUID();
            dataMap.put(DATA_UNIQUE_FLAG,dataUuid);
            dataMap.put(BILL_UNIQUE_FLAG,billName);
        }

        ds = DataSetListTransUtil.parseToDataSet(this, dataList, rowMeta);
        return ds;
    }

    /**
     * 动态增加自定义的 字段源单数据
     *
     * @param ds
     * @return
     */
    private DataSet addCustomField(DataSet ds) {
        // Adds each custom column that the DataSet lacks as a null field, so that later selects
        // and comparisons can refer to it in every source.
        if (ds != null) {
            Field[] fields = ds.getRowMeta().getFields();
            List<String> list = Arrays.asList(customField);
            //字段对应字典
            Set<String> fieldSet = new HashSet<>(fields.length);
            for (Field field : fields) {
                fieldSet.add(field.getName());
            }
            for (int i = 0; i < list.size(); i++) {
                if (!fieldSet.contains(list.get(i))) {
                    ds = ds.addNullField(list.get(i));
                }
            }
        }
        return ds;
    }

    /**
     * 将资源就绪自定义数据 设置到方案详情查询字段中
     * @param allField
     * @return
     */
    private List<String> addResourceField(List<String> allField){
        // Reads the alias after the last "AS" of each select expression and appends every custom
        // column that is not already supplied under its bare or prefixed name. For example, "(x)
        // AS entryentity.material" stops "material" from being added again. Exact duplicates are
        // then removed.
        if(allField != null){
            Set<String> strSet = new HashSet<>(16);
            for (String str : allField) {
                String[] strs = str.split("AS");
                if (strs.length > 1) {
                    strSet.add(strs[strs.length - 1].trim());
                }
            }
            for(int i =0;i<customField.length;i++){
                if(!strSet.contains(customField[i]) &&
                        !strSet.contains(PREFIX + customField[i])
                ){
                    allField.add(customField[i]);
                }
            }
            allField = allField.stream().distinct().collect(Collectors.toList());
        }
        return allField;
    }

    /**
     * 实时查询数据源单据
     *
     * @param orm
     * @param mt
     * @param filters
     * @param sourceDataDO
     * @param className
     * @param oql
     * @return
     */
    private DataSet loadRealTimeDatas(ORM orm, String mt, QFilter[] filters, DynamicObject sourceDataDO, String className, String oql) {
        // "id" is added to the select list if missing, because the formula and row-number steps
        // read each row's "id". For a runtime failure, the message shown is taken from its cause
        // when there is one.
        if (StringUtils.isNotEmpty(oql)) {
            String[] split = oql.split(",");
            boolean flag = false;
            for (int i = 0; i < split.length; i++) {
                if (StringUtils.equals(split[i].trim(), "id")) {
                    flag = true;
                }
            }
            if (!flag) {
                oql += ",id";
            }
        }
        try {
            return orm.queryDataSet(className, mt, oql, filters, null);
        } catch (RuntimeException e) {
            String message = (e.getCause() == null ? e : e.getCause()).getMessage();
            throw new ReportException(e, new ErrorCode("query-data-error",
                    String.format(ResManager.loadKDString("数据查询失败，请检查数据源配置，%1$s",
                    "ResReadySearchBussiness_12", "mmc-pom-business", new Object[0]), message)));
        } catch (Exception e) {
            throw new ReportException(e, new ErrorCode("query-data-error",
                    ResManager.loadKDString("数据查询失败，请检查数据源配置",
                    "ResReadySearchBussiness_2", "mmc-pom-business", new Object[0])));
        }
    }

    /**
     * 将过滤条件中的字段补充到查询字段中并去重
     *
     * @param oql
     * @param algoStr
     */
    public static String getFieldsSet(String oql, String algoStr) {
        // Appends each field named in the condition text that the select list lacks. For example,
        // select "a, b" with condition "c = 1 and a is null" gives "a, b,c".
        StringBuilder fieldsbuilder = new StringBuilder();
        fieldsbuilder.append(oql);
        String[] fields = oql.split("[,]");
        Set<String> fieldSet = new HashSet<>(fields.length);
        for (String field : fields) {
            fieldSet.add(field.trim());
        }
        Set<String> fieldList = getFields(algoStr);
        for (String field : fieldList) {
            if (!fieldSet.contains(field)) {
                fieldsbuilder.append(',').append(field);
            }
        }
        return fieldsbuilder.toString();
    }

    /**
     * 查询过滤条件的字段
     *
     * @param value
     * @return
     */
    public static Set<String> getFields(String value) {
        // Extracts field names from condition text. A name starts with a letter and may continue
        // with letters, digits, "." or "_". Names followed by "(" or a quote are dropped, so
        // function names and quoted text are lost, and the lower-case words and, or, in, is and
        // null are ignored. For example, "name = 'x' and qty > 0" gives {name, qty}.
        Set<String> keyWordset = new HashSet<>(4);
        keyWordset.add("and");
        keyWordset.add("or");
        keyWordset.add("in");
        keyWordset.add("is");
        keyWordset.add("null");
        Set<String> fieldList = new HashSet<>(16);
        char[] fields = value.toCharArray();
        StringBuilder fieldName = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            char field = fields[i];
            if (fieldName.length() > 0 && ((field >= 'a' && field <= 'z') || (field >= 'A' && field <= 'Z') || (field >= '0' && field <= '9') || field == '.' || field == '_')) {
                fieldName.append(field);
            } else if ((field >= 'a' && field <= 'z') || (field >= 'A' && field <= 'Z')) {
                fieldName.append(field);
            } else if (fieldName.length() > 0 && (field == '(' || field == '\'' || field == '"')) {
                fieldName.setLength(0);
            } else if (fieldName.length() > 0 && !keyWordset.contains(fieldName.toString())) {
                fieldList.add(fieldName.toString());
                fieldName.setLength(0);
            } else if (keyWordset.contains(fieldName.toString())) {
                fieldName.setLength(0);
            }
        }
        if (fieldName.length() > 0 && !keyWordset.contains(fieldName.toString())) {
            fieldList.add(fieldName.toString());
            fieldName.setLength(0);
        }
        return fieldList;
    }

    /**
     * 解析数据源过滤条件和字段取值设置，生成查询模型
     *
     * @param filterContent
     * @param billFieldTransferDO
     * @param masterIdSet
     * @param filter
     * @return
     */
    private FetchDataQueryModule resolveFilterContent(String filterContent,
                                                      DynamicObject billFieldTransferDO,
                                                      Set<Long> masterIdSet, QFilter filter) {
        // Builds one data source query. The filter comes from the stored FilterCondition JSON, or
        // is always true when there is none. Each target column becomes a "(expression) AS column"
        // select, a CASE expression for conditional mappings, a custom method handled later, or
        // "null column" when nothing maps to it. Every source field the expressions reference is
        // collected into the base select list.
        if (billFieldTransferDO == null) {
            return null;
        }
        DynamicObjectCollection fieldMappingAll = billFieldTransferDO.getDynamicObjectCollection("entryentity");
        DynamicObject srcBillEntity = billFieldTransferDO.getDynamicObject("srcbill");
        MainEntityType srcType = MetadataServiceHelper.getDataEntityType(srcBillEntity.getString("id"));

        String srcTypeName = srcType.getName();
        String algoStr = "";

        Map<String, CustomMethodStruct> customMethodStructMap = new HashMap<>(16);

        // A filter passed in by the caller is used as given and the stored filter text is not
        // parsed.
        if (filter == null && !StringUtils.isEmpty(filterContent)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filterContent, FilterCondition.class);
            FilterBuilder fb = new FilterBuilder(srcType, filterCondition);
            UserService userService = new UserService();
            fb.setUserService(userService);
            fb.buildFilter(false);
            filter = fb.getQFilter();
        }
        if (filter == null) {
            filter = new QFilter("1", "=", "1", true);
        }

        Map<String, IDataEntityProperty> allFields = getAllEntityProp(srcType);
        Set<String> formulaSrcFields = new HashSet<>(8);
        Map<String, String> formulaDestToSrcMap = new HashMap<>(8);
        for (DynamicObject mapping : fieldMappingAll) {
            String destField = mapping.getString("destfieldflag");
            String srcField = mapping.getString("sourcefieldflag");
            String formula = mapping.getString("calculateexc_tag");
            String type = mapping.getString("converttype");

            if (StringUtils.isEmpty(srcField)) {
                if (Objects.equals(type, "2")) {
                    // Conditional mapping (type "2"): each condition becomes a WHEN clause with
                    // its value formula. Field names are expanded to full entry paths, and date
                    // functions are cast to Timestamp so the CASE result has a date type.
                    CRValByConditions valByConditions = SerializationUtils.fromJsonString(formula, CRValByConditions.class);
                    MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(srcTypeName);
                    StringBuilder sb = new StringBuilder(128);
                    sb.append("CASE");

                    for (CRValByCondition item : valByConditions.getItems()) {
                        FilterCondition filterCondition = item.getCondition().getFilterCondition();
                        FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterCondition);
                        String conditionFormula = filterBuilder.buildFilterScript()[0];

                        String valFormula = item.getFormula().getExpression();
                        // The entity name prefix is removed so expressions refer to fields
                        // relative to the queried entity.
                        valFormula = valFormula.replace(srcTypeName + ".", "");
                        IDataEntityProperty prop = allFields.get(valFormula);
                        if (StringUtils.equals("entryentity.material", destField) || prop instanceof MaterielProp) {
                            valFormula = transMaterial(masterIdSet, filter, allFields, valFormula);
                        }
                        String upperCase = valFormula.toUpperCase(Locale.ENGLISH);
                        if (upperCase.startsWith("NOW(") || upperCase.startsWith("DATE(") || upperCase.startsWith("TO_DATE(") || upperCase.startsWith("DATEADD(")) {
                            valFormula = "cast(" + valFormula + " AS Timestamp)";
                        }
                        valFormula = getConditionFormulaVariable(valFormula, formulaSrcFields, mainEntityType);
                        conditionFormula = getConditionFormulaVariable(conditionFormula, formulaSrcFields, mainEntityType);
                        sb.append(" WHEN ").append(conditionFormula).append(" THEN ").append(valFormula);
                    }
                    String formulaStr = sb.append(" END").toString();
                    formulaDestToSrcMap.put(destField, formulaStr);

                    if (StringUtils.equals("entryentity.material", destField)) {
                        String mateflag = ResReadyBussinessUtil.getMetaFlagFromEntityType(srcType, formulaStr);
                    }

                    continue;
                }

                // A computed mapping with no formula expression stops the report with a message
                // naming the mapping and the target field.
                boolean isUnSet = StringUtils.isEmpty(formula);
                JSONObject jo = isUnSet ? null : JSON.parseObject(formula);
                String formulaStr = jo == null ? null : jo.getString("expression");
                if (formulaStr == null || StringUtils.isEmpty(formulaStr)) {
                    throw new ReportException(String.format(ResManager.loadKDString(
                            "数据源【%1$s, id: %2$s】的取数设置【%3$s, id: %4$s】字段【%5$s】未设置。",
                            "ResReadySearchBussiness_3",
                            "mmc-pom-business", new Object[0]),
                            billFieldTransferDO.getString("name"),
                            billFieldTransferDO.getString("id"),
                            billFieldTransferDO.getString("name"),
                            billFieldTransferDO.getString("id"),
                            destField
                    ));
                }
                formulaStr = formulaStr.replace(srcTypeName + ".", "");
                IDataEntityProperty prop = allFields.get(formulaStr);
                if (StringUtils.equals("entryentity.material", destField) || prop instanceof MaterielProp) {
                    formulaStr = transMaterial(masterIdSet, filter, allFields, formulaStr);
                }

                formulaStr = getFormulaVariable(formulaStr, formulaSrcFields);
                formulaDestToSrcMap.put(destField, formulaStr);

                //更新物料映射关系
                if (StringUtils.equals("entryentity.material", destField)) {
                    String mateflag = ResReadyBussinessUtil.getMetaFlagFromEntityType(srcType, formulaStr);
                    Map<String, String> mateFieldMap = new HashMap<>(2);
                    if (StringUtils.isNotEmpty(mateflag)) {
                        mateFieldMap.put(MATE_FLAG, mateflag);
                        mateFieldMap.put(FIELD, formulaStr);
                        propResInfo.put(srcTypeName, mateFieldMap);
                    }
                }
            } else {
                String formulaStr = srcField;
                IDataEntityProperty prop = allFields.get(formulaStr);
                if (StringUtils.equals("entryentity.material", destField) || prop instanceof MaterielProp) {
                    formulaStr = transMaterial(masterIdSet, filter, allFields, formulaStr);
                    Map<String, String> mateFieldMap = new HashMap<>(2);
                    mateFieldMap.put(MATE_FLAG, "bd_material");
                    mateFieldMap.put(FIELD, formulaStr);
                    propResInfo.put(srcTypeName, mateFieldMap);
                }
                formulaStr = getFormulaVariable(formulaStr, formulaSrcFields);
                formulaDestToSrcMap.put(destField, formulaStr);
            }
        }

        List<String> selFields = new ArrayList<>(16);
        StringBuilder queryField = new StringBuilder();
        for (String src : formulaSrcFields) {
            queryField.append(src).append(", ");
        }

        for (DynamicObject mapping : fieldMappingAll) {
            String col = mapping.getString("destfieldflag");
            String formulaSrcField = formulaDestToSrcMap.get(col);
            if (formulaSrcField == null) {
                selFields.add("null " + col);
                continue;
            }
            CustomMethodStruct customMethod = CustomMethodUtils.getCustomMethodStructByCalFields(formulaSrcField);
            if (customMethod != null) {
                customMethodStructMap.put(col, customMethod);
                continue;
            }
            selFields.add(String.format("(%s) AS %s", formulaSrcField, col));
        }
        // Removes the trailing ", "; for example, "a, b, " becomes "a, b". An empty field set
        // gives an empty string.
        queryField.setLength(Math.max(queryField.length() - 2, 0));
        String oql = queryField.toString();
        oql = getFieldsSet(oql, algoStr);
        return new FetchDataQueryModule(srcTypeName, oql, new QFilter[]{filter}, selFields, algoStr, customMethodStructMap);

    }

    /**
     * 解析出公式中的字段
     *
     * @param formula
     * @param vars
     * @return
     */
    public static String getFormulaVariable(String formula, Set<String> vars) {
        // Parses the formula with an empty variable context, so every symbol the verifier cannot
        // resolve is treated as a field name. These names are lower-cased into vars, and the
        // formula is returned unchanged.
        Expr expr = ExprParser.parse(formula);
        VerifyVisitor visitor = new VerifyVisitor(new MapExecuteContext());
        expr.accept(visitor);
        List<String> invalidSymboList = visitor.getInvalidSymboList();
        for (String s : invalidSymboList) {
            vars.add(s.toLowerCase());
        }
        return formula;
    }

    /**
     * 查询物料相关字段
     *
     * @param masterIdSet
     * @param filter
     * @param allFields
     * @param formulaStr
     * @return
     */
    public static String transMaterial(Set<Long> masterIdSet, QFilter filter, Map<String, IDataEntityProperty> allFields, String formulaStr) {
        // Shortens the expression to the nearest known property by removing trailing ".segment"
        // parts; for example, "entryentity.material.number" becomes "entryentity.material". A
        // material field whose base is not bd_material gets ".masterid" added. When an id set is
        // given, the filter is limited to those master ids, or made false if the column is not a
        // material field.
        boolean hasMtField = false;
        if (StringUtils.isNotEmpty(formulaStr)) {
            formulaStr = formulaStr.trim();
        }
        IDataEntityProperty prop = allFields.get(formulaStr);
        if (prop == null) {
            int indexOf;
            while ((indexOf = formulaStr.lastIndexOf('.')) > -1) {
                formulaStr = formulaStr.substring(0, indexOf);
                prop = allFields.get(formulaStr);
                if (prop != null) {
                    break;
                }
            }
        }
        if (prop instanceof MaterielProp) {
            String baseEntityId = ((MaterielProp) prop).getBaseEntityId();
            if (!"bd_material".equalsIgnoreCase(baseEntityId)) {
                formulaStr += ".masterid";
            }
            hasMtField = true;
        } else if (prop instanceof MasterBasedataProp) {
            hasMtField = true;
        }
        //当前公式列是否属于物料字段
        boolean hasMaterialFilter = masterIdSet != null;
        if (hasMaterialFilter) {
            if (hasMtField) {
                filter.and(new QFilter(formulaStr, "in", masterIdSet));
            } else {
                filter.and(new QFilter("1", "!=", "1", true));
            }
        }
        return formulaStr;
    }

    /**
     * 准备查询源单参数
     *
     * @param resReadyPlanDO 就绪方案
     */
    private List<SrcBillDataParamBean> readyQueryData(DynamicObject resReadyPlanDO,boolean isPlan) {
        // Collects the bills used by the plan entries, records the demand and supply register
        // keys, and creates one parameter bean per data source configuration of those registers
        // whose source bill is in use. Each bean is then given its full field-mapping object.
        List<SrcBillDataParamBean> srcBillDataParamBeans = new ArrayList<>(8);
        if(resReadyPlanDO == null){
            return srcBillDataParamBeans;
        }
        //就绪方案的主实体和方案详情,并返回源单
        String entityName = "entryentity";
        if(!isPlan){
            entityName = "entryentityexe";
        }
        DynamicObjectCollection resReadyPlanDetailDOC = resReadyPlanDO.getDynamicObjectCollection(entityName);
        Set<String> billSet = getQueryBill(resReadyPlanDetailDOC,isPlan);

        Long[] resRegisterPK = new Long[2];

        DynamicObject resregisterDemandDO = resReadyPlanDO.getDynamicObject("resregisterdemand");
        if (resregisterDemandDO != null) {
            Long resregisterDemandPK = Long.parseLong(String.valueOf(resregisterDemandDO.getPkValue()));
            resRegisterDemandPK = resregisterDemandPK;
            resRegisterPK[0] = resregisterDemandPK;
        }
        DynamicObject resregisterSupplyDO = resReadyPlanDO.getDynamicObject("resregistersupply");
        if (resregisterSupplyDO != null) {
            Long resregisterSupplyPK = Long.parseLong(String.valueOf(resregisterSupplyDO.getPkValue()));
            resRegisterSupPK = resregisterSupplyPK;
            resRegisterPK[1] = resregisterSupplyPK;
        }

        //根据编号过滤数据 源数据配置
        QFilter dataConfigFilter = new QFilter("cgnumber", QCP.in, resRegisterPK);

        DynamicObjectCollection dataConfigDOC = QueryServiceHelper.query(MRP_RESOURCE_DATACONFIG,
                "id,cgnumber,billfieldtransfer.id,billfieldtransfer.srcbill,billfieldtransfer.destbill,filter_tag",
                new QFilter[]{dataConfigFilter});

        Set<Long> billFieldTransferPKSet = new HashSet<>(8);
        Map<Long, SrcBillDataParamBean> billFTDataParam = new HashMap<>(8);
        if (dataConfigDOC != null && !dataConfigDOC.isEmpty()) {
            for (DynamicObject dataConfigDO : dataConfigDOC) {
                // The source bill is compared in string form with the "srcbill.id" values gathered
                // from the plan entries, so both must render the same way.
                String srcBill = String.valueOf(dataConfigDO.get("billfieldtransfer.srcbill"));
                //只处理方案详情中涉及的单据
                if (billSet.contains(srcBill)) {
                    SrcBillDataParamBean sBillDPBean = new SrcBillDataParamBean();
                    String destBill = String.valueOf(dataConfigDO.get("billfieldtransfer.destbill"));
                    long cgnumber = dataConfigDO.getLong("cgnumber");
                    long dataConfigPK = dataConfigDO.getLong("id");
                    long billFiledTransFerPK = dataConfigDO.getLong("billfieldtransfer.id");
                    billFieldTransferPKSet.add(billFiledTransFerPK);
                    sBillDPBean.setResDataConfigPK(dataConfigPK);
                    sBillDPBean.setSrcBill(srcBill);
                    sBillDPBean.setDestBill(destBill);
                    sBillDPBean.setCgnumber(cgnumber);
                    sBillDPBean.setSourceData(dataConfigDO);
                    srcBillDataParamBeans.add(sBillDPBean);
                    billFTDataParam.put(billFiledTransFerPK, sBillDPBean);
                }
            }
        }

        Map<Object, DynamicObject> billFTranMap = BusinessDataServiceHelper.loadFromCache(
                billFieldTransferPKSet.stream().toArray(), MRP_BILLFILED_TRANSFER);

        if (billFTranMap != null && !billFTranMap.isEmpty()) {
            for (Map.Entry<Object, DynamicObject> entry : billFTranMap.entrySet()) {
                Object billFTranPK = entry.getKey();
                if (billFTranPK instanceof Long) {
                    DynamicObject billFTranDO = entry.getValue();
                    SrcBillDataParamBean srcBillDataParamBean = billFTDataParam.get(billFTranPK);
                    if (srcBillDataParamBean != null) {
                        srcBillDataParamBean.setBillFieldTransfer(billFTranDO);
                    }
                }
            }
        }
        billFTDataParam.clear();
        return srcBillDataParamBeans;
    }

    /**
     * 根据就绪检查方案详情，取出需要查询的源单和目标单
     *
     * @param resReadyPlanDetailDOC
     * @return
     */
    private Set<String> getQueryBill(DynamicObjectCollection resReadyPlanDetailDOC,boolean isPlan) {

        // For the plan angle, both the source and target bills of every entry are queried. For the
        // execution angle, only bills not already present in the demand or supply cache are added.
        Set<String> resultSet = new HashSet<>(4);
        if (resReadyPlanDetailDOC == null || resReadyPlanDetailDOC.isEmpty()) {
            return resultSet;
        }
        String transField = "entryplanfieldtransfer";
        if(!isPlan){
            transField = "entryexefieldtransfer";
        }
        for (DynamicObject resPlanDO : resReadyPlanDetailDOC) {
            DynamicObject planFieldTransferDO = resPlanDO.getDynamicObject(transField);
            if (planFieldTransferDO != null) {
                String srcbill = planFieldTransferDO.getString("srcbill.id");
                String destbill = planFieldTransferDO.getString("destbill.id");
                if(isPlan){
                    resultSet.add(srcbill);
                    resultSet.add(destbill);
                }else {
                    if(!deSourceDataMap.containsKey(srcbill)){
                        resultSet.add(srcbill);
                    }
                    if(!supSourceDataMap.containsKey(destbill)){
                        resultSet.add(destbill);
                    }
                }
            }
        }

        //去除mrp_resourcereq 按原单和需求公用一个单据，如果包含需求，会比较原始单
        resultSet.remove("mrp_resourcereq");
        resultSet.remove("mrp_resourcesup");
        return resultSet;
    }

    /**
     * 获取当前实体的所有字段，分录字段名称格式为“分录名.字段编码”
     *
     * @param mainType
     * @return
     */
    public static Map<String, IDataEntityProperty> getAllEntityProp(MainEntityType mainType) {
        // Collects every field of the entity. Main-entity fields use their plain key and entry
        // fields use "entry.field"; for example, qty in entryentity becomes "entryentity.qty".
        Map<String, IDataEntityProperty> result = new HashMap<>(32);
        String name = mainType.getName();
        Map<String, EntityType> allEntities = mainType.getAllEntities();
        for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
            EntityType value = entry.getValue();
            String entryName = value.getName();
            if (name.equals(entryName)) {
                result.putAll(value.getFields());
            } else {
                Map<String, IDataEntityProperty> fields = value.getFields();
                for (Map.Entry<String, IDataEntityProperty> e : fields.entrySet()) {
                    String entryKey = entryName + "." + e.getKey();
                    result.put(entryKey, e.getValue());
                }
            }
        }
        return result;
    }

    /**
     * 解析出公式中的字段
     *
     * @param formula
     * @param vars
     * @return
     */
    private static String getConditionFormulaVariable(String formula, Set<String> vars, MainEntityType mainEntityType) {
        // Like getFormulaVariable, but each unknown symbol is checked against the entity. Known
        // fields are recorded under their full entry path, and the formula text is rewritten where
        // the short name appears between "(" or a space and a space or ")". For example, "(qty >
        // 0)" becomes "(entryentity.qty > 0)".
        Expr expr = ExprParser.parse(formula);
        VerifyVisitor visitor = new VerifyVisitor(new MapExecuteContext());
        expr.accept(visitor);
        List<String> invalidSymboList = visitor.getInvalidSymboList();
        for (String s : invalidSymboList) {
            //判断字段是否属于当前实体的属性
            if (mainEntityType.findProperty(s) != null) {
                String absoluteFieldName = getAbsolutePropertyName(mainEntityType.findProperty(s));
                vars.add(absoluteFieldName);
                if (!absoluteFieldName.equals(s)) {
                    formula = formula.replaceAll("\\(" + s + " ", "(" + absoluteFieldName + " ");
                    formula = formula.replaceAll(" " + s + "\\)", " " + absoluteFieldName + ")");
                    formula = formula.replaceAll(" " + s + " ", " " + absoluteFieldName + " ");
                }
            }
        }
        return formula;
    }

    /**
     * 获取完整的字段名称
     *
     * @param property
     * @return
     */
    public static String getAbsolutePropertyName(IDataEntityProperty property) {
        // Builds the dotted path from the outermost entry down to the property by pushing names
        // onto a stack while walking up entry parents. For example, qty in entry sub inside entry
        // ent gives "ent.sub.qty". A main-entity parent is not included.
        StringBuilder fieldName = new StringBuilder();
        Stack<String> stack = new Stack<>();
        if (property != null) {
            stack.push(property.getName());
            if (property.getParent() != null && property.getParent() instanceof EntryType) {
                EntryType parent = (EntryType) property.getParent();
                stack.push(parent.getName());
                while (parent.getParent() != null && parent.getParent() instanceof EntryType) {
                    parent = (EntryType) parent.getParent();
                    stack.push(parent.getName());
                }
            }
        }
        while (!stack.isEmpty()) {
            fieldName.append(stack.pop()).append('.');
        }
        if (fieldName.length() > 0) {
            return fieldName.substring(0, fieldName.length() - 1);
        }
        return fieldName.toString();
    }

    /**
     * 获取系统参数是否设置需求范围 为 资源需求模型和全选
     * @param pomSystemParam
     * @param allSelectBox
     * @param boxName
     * @return
     */
    private Boolean getSysParamResRange(Map<String, Object> pomSystemParam,Boolean allSelectBox,String boxName){
        // Returns TRUE when allSelectBox is set, otherwise the named parameter parsed as a
        // boolean, which is false for a missing value. Null parameters give FALSE.
        Boolean resultBool = Boolean.FALSE;
        if(pomSystemParam != null){
            if(allSelectBox){
                resultBool = Boolean.TRUE;
            }else {
                resultBool =  Boolean.parseBoolean(String.valueOf(pomSystemParam.get(boxName)));
            }
        }
        return resultBool;
    }

    /**
     * 获取系统参数中的资源就绪责任方案实体
     *
     * @param pomSystemParam
     * @return
     */
    private DynamicObject getSysParamResReadyPlan(Map<String, Object> pomSystemParam) {
        // The parameter may hold the plan as a map with "id" or as a DynamicObject. In both cases
        // the full plan is loaded by key; any other form gives null.
        DynamicObject resReadyPlanDO = null;
        if (pomSystemParam != null) {
            Object resReadyPlanObj = pomSystemParam.get(RESREADYPLAN);
            Long resReadyPlanPK = 0L;
            if (resReadyPlanObj instanceof Map) {
                Map resReadyPlanMap = (Map) resReadyPlanObj;
                resReadyPlanPK = Long.parseLong(String.valueOf(resReadyPlanMap.get("id")));
                resReadyPlanDO = BusinessDataServiceHelper.loadSingle(resReadyPlanPK, FMM_READYPLAN);
            } else if (resReadyPlanObj instanceof DynamicObject) {
                Object pkValue = ((DynamicObject) resReadyPlanObj).getPkValue();
                resReadyPlanDO = BusinessDataServiceHelper.loadSingle(pkValue, FMM_READYPLAN);
            }
        }
        return resReadyPlanDO;
    }

    /**
     * 获取POM系统参数值
     *
     * @param orgId
     * @return
     */
    public Map<String, Object> getPomSystemParam(long orgId) {
        // Looks up the "pom" application to get its id and org function, then loads that app's
        // parameters for the organisation with book id 0.
        DynamicObject bizApp = BusinessDataServiceHelper.loadSingleFromCache("bos_devportal_bizapp", "id,orgfunc",
                new QFilter[]{new QFilter("number", QCP.equals, "pom")});
        return getAppParam(bizApp.getString("id"), bizApp.getString("orgfunc"), orgId, 0L);
    }

    /**
     * 获取系统参数
     *
     * @param appId
     * @param viewType
     * @param orgId
     * @param bookId
     * @return
     */
    public static Map<String, Object> getAppParam(String appId, String viewType, long orgId, long bookId) {
        AppParam appParam = new AppParam();
        appParam.setAppId(appId);
        appParam.setViewType(viewType);
        appParam.setOrgId(orgId);
        appParam.setActBookId(bookId);

        return SystemParamServiceHelper.loadAppParameterFromCache(appParam);
    }

    /**
     * Starts from the mapped select expressions. Each custom-method column is first added as a
     * null field, so the map function built from the row metadata can fill it. Custom report
     * columns are then added and only the selected columns are kept.
     */
    public DataSet getDataSetByModel(FetchDataQueryModule queryMD, DataSet ds) {
        List<String> allField = new LinkedList<>(queryMD.getSelFields());
        Map<String, CustomMethodStruct> customMethodStructMap = queryMD.getCustomMethodStructMap();
        for (Map.Entry<String, CustomMethodStruct> entry : customMethodStructMap.entrySet()) {
            String targetField = entry.getKey();
            allField.add(targetField);
            CustomMethodStruct customMethodStruct = entry.getValue();
            ds = ds.addNullField(targetField);
            MapFunction function = CustomMethodUtils.buildAlgoMapFunction(ds.getRowMeta(), targetField, customMethodStruct);
            if (function != null) {
                ds = ds.map(function);
            }
        }
        allField = addResourceField(allField);
        ds = ds.select(allField.toArray(new String[0]));
        return ds;

    }

    /**
     * 方案详情中的计算字段取值设置和就绪规则
     */
    private void getfromCheckPlanToData(DynamicObjectCollection resReadyDetailDOC,
                                        Map<Long, DynamicObject> fieldTransferMap,
                                        Map<Long, DynamicObject> checkRuleMap,
                                        boolean isPlan
    ) {
        // Clears both maps and fills them with full mapping and rule objects for every entry,
        // keyed by primary key, so that entry collections such as the field mappings and rule
        // steps can be read.
        if (resReadyDetailDOC == null ||
                fieldTransferMap == null ||
                checkRuleMap == null
        ) {
            return;
        }
        fieldTransferMap.clear();
        checkRuleMap.clear();

        String fileTransferName = "";
        String checkRuleName = "";
        if(isPlan){
            fileTransferName = "entryplanfieldtransfer";
            checkRuleName = "entryplanreadyrule";
        }else {
            fileTransferName = "entryexefieldtransfer";
            checkRuleName = "entryexereadyrule";
        }

        Set<Long> fieldTranPKSet = new HashSet<>(4);
        Set<Long> checkRulePKSet = new HashSet<>(4);

        for (DynamicObject resReadyDetailDO : resReadyDetailDOC) {
            DynamicObject fieldTransferDO = resReadyDetailDO.getDynamicObject(fileTransferName);
            DynamicObject checkRuleDO = resReadyDetailDO.getDynamicObject(checkRuleName);
            if (fieldTransferDO != null) {
                fieldTranPKSet.add(Long.parseLong(String.valueOf(fieldTransferDO.getPkValue())));
            }
            if (checkRuleDO != null) {
                checkRulePKSet.add(Long.parseLong(String.valueOf(checkRuleDO.getPkValue())));
            }
        }
        DynamicObject[] fieldTranDOC = BusinessDataServiceHelper.load(fieldTranPKSet.toArray(new Object[fieldTranPKSet.size()]),
                EntityMetadataCache.getDataEntityType(MRP_BILLFILED_TRANSFER)
        );
        if (fieldTranDOC != null) {
            for (DynamicObject fieldTranDO : fieldTranDOC) {
                fieldTransferMap.put(Long.parseLong(String.valueOf(fieldTranDO.getPkValue())), fieldTranDO);
            }
        }

        DynamicObject[] readyRuleDOC = BusinessDataServiceHelper.load(checkRulePKSet.toArray(new Object[checkRulePKSet.size()]),
                EntityMetadataCache.getDataEntityType(FMM_READYRULE)
        );
        if (readyRuleDOC != null) {
            for (DynamicObject readyRuleDO : readyRuleDOC) {
                checkRuleMap.put(Long.parseLong(String.valueOf(readyRuleDO.getPkValue())), readyRuleDO);
            }
        }
    }

    /**
     * Flattens one row into "key:value," pairs for logging, with null values written as empty
     * text.
     */
    private String writeLogMapInfo(Map<String, Object> srcBillDataMap){
        StringBuilder str = new StringBuilder();
        if(srcBillDataMap != null){
            srcBillDataMap.forEach((strKey,mapData)->{
                String info = mapData == null ? "" : mapData.toString();
                str.append(strKey).append(":").append(info);
                str.append(",");
            });

        }
        return str.toString();
    }

    /**
     * Logs each UUID with its status map on its own line. A null map logs nothing.
     */
    public void writeLogMapInfo(String msg,Map<String, Map<String, Object>> dataMap){
        StringBuilder str = new StringBuilder();
        str.append(msg).append("\n");
        if(dataMap == null){
            return;
        }
        for(Map.Entry<String, Map<String, Object>> data : dataMap.entrySet()){
            String entryKey = data.getKey();
            str.append(entryKey).append(" : ");
            Map<String, Object> value = data.getValue();
            str.append(writeLogMapInfo(value)).append("；");
            str.append("\n");
        }
        logger.info(str.toString());
    }

    /**
     * Logs each source UUID followed by all of its matched target rows.
     */
    public void writeLogMapListInfo(String msg,Map<String, List<Map<String, Object>>> dataMap){
        StringBuilder str = new StringBuilder();
        str.append(msg).append("\n");

        for(Map.Entry<String, List<Map<String, Object>>> data : dataMap.entrySet()){
            String entryKey = data.getKey();
            str.append(entryKey).append(" : ");
            List<Map<String, Object>> value = data.getValue();
            for(Map<String, Object> billDataMap : value){
                str.append(writeLogMapInfo(billDataMap));
                str.append("： \t");
            }
            str.append("；");
            str.append("\n");
        }
        logger.info(str.toString());
    }

    /**
     * Logs every row of the list under the given message; a null list logs only the message.
     */
    private void writeLoggerListData(String msg,List<Map<String, Object>> billDataList){
        StringBuilder str = new StringBuilder();
        str.append(msg).append("：").append(" \n");
        if(billDataList != null){
            for(Map<String, Object> billDataMap : billDataList){
                str.append(writeLogMapInfo(billDataMap));
                str.append("： \n");
            }
        }
        logger.info(str.toString());
    }

}
