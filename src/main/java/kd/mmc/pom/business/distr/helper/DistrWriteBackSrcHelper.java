/*
 * Marks or unmarks the source demand rows of one distribution-plan run, identified by the log id
 * given to the constructor. Both public methods read the run's pom_distplansuggest rows through
 * loadIdList, then insert or delete tk_zhny_mulcaculate rows linking each source entry to the log
 * id when the pom_mftorder tree entry defines a zhny_mulcaculate property, and finally set or
 * reset a completion flag. The flag goes on schedule-sort detail rows when the run has any
 * schedule-sort ids, otherwise on manufacturing-order entry rows. A log id of 0 makes both methods
 * return at once.
 */
package kd.mmc.pom.business.distr.helper;

import java.util.LinkedList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 配送计划回写来源单处理
 */
public class DistrWriteBackSrcHelper {

    protected static final Log log = LogFactory.getLog(DistrWriteBackSrcHelper.class);

    /**
     * Fixed at construction; 0 means there is no run to process.
     */
    private long logid = 0L;

    public DistrWriteBackSrcHelper(long logid) {
        this.logid = logid;
    }

    /**
     * Reverses writeBackSrc: deletes the link rows and resets flags to '0', choosing the target
     * table by the same rule, so it undoes what writeBackSrc set as long as the suggestion rows
     * are unchanged.
     */
    public void clearSrc() {
        if (this.logid == 0L) {
            return;
        }

        List<Long> schedulesortIdList = new LinkedList<>();
        List<Long> sourcebillIdList = new LinkedList<>();
        // 读取日志IDm
        loadIdList(schedulesortIdList, sourcebillIdList);
        calcLog2mftClear(sourcebillIdList);
        // If any suggestion carries a schedule-sort id, only those detail rows are flagged and
        // order entries stay untouched, although link rows are still handled for every entry id.
        if (schedulesortIdList.size() == 0) {
            distrFlagClear(sourcebillIdList, "t_pom_mftorderentry_e");
        } else {
            distrFlagClear(schedulesortIdList, "t_mps_schedulesortdetail");
        }
    }

    public void writeBackSrc() {
        if (this.logid == 0L) {
            return;
        }
        List<Long> schedulesortIdList = new LinkedList<>();
        List<Long> sourcebillIdList = new LinkedList<>();
        // 读取日志IDm
        loadIdList(schedulesortIdList, sourcebillIdList);
        calcLog2mft(sourcebillIdList);
        //给需求单据打标记
        if (schedulesortIdList.size() == 0) {
            distrFlag(sourcebillIdList, "t_pom_mftorderentry_e");
        } else {
            distrFlag(schedulesortIdList, "t_mps_schedulesortdetail");
        }
    }

    private void loadIdList(List<Long> schedulesortIdList, List<Long> sourcebillIdList) {
        DataSet dataSet = QueryServiceHelper.queryDataSet("CreateDistribPlan:pom_distplansuggest",
                "pom_distplansuggest", "schedulesortid,sourcebillid,sourcebillenrtyid",
                new QFilter[]{new QFilter("logid", "=", logid)}, null);
        // Grouping on all three columns removes duplicate suggestion rows before the ids are
        // split.
        dataSet = dataSet.groupBy(new String[]{"schedulesortid", "sourcebillid", "sourcebillenrtyid"}).finish();
        // An empty schedulesortid becomes '0' before the cast to Long, so such rows drop out of
        // the "> 0" filter. Example: ('', 5, 77) becomes (0, 5, 77) and adds only 77, to
        // sourcebillIdList.
        dataSet = dataSet.updateField("schedulesortid", "case when schedulesortid ='' then '0' else schedulesortid end");
        dataSet = dataSet.select(new String[]{" cast(schedulesortid as Long) as  schedulesortid",
                " cast(sourcebillid as Long)  as sourcebillid", " cast(sourcebillenrtyid as Long)  as sourcebillenrtyid"});
        // copy() lets the same rows feed the second filter below; each branch groups again so
        // every id appears once.
        DataSet mftDataSet = dataSet.copy().filter("sourcebillenrtyid>0").groupBy(new String[]{"sourcebillenrtyid"}).finish();
        DataSet sortidDataSet = dataSet.filter("schedulesortid > 0").groupBy(new String[]{"schedulesortid"}).finish();
        for (Row row : sortidDataSet) {
            schedulesortIdList.add(row.getLong("schedulesortid"));
        }
        for (Row row : mftDataSet) {
            long sourcebillenrtyid = row.getLong("sourcebillenrtyid");
            // The list named sourcebillIdList holds entry ids (sourcebillenrtyid), not bill ids.
            sourcebillIdList.add(sourcebillenrtyid);
        }
        dataSet.close();
        mftDataSet.close();
        sortidDataSet.close();
    }

    /**
     * 回写小工单mft
     */
    private void calcLog2mft(List<Long> sourcebillIdList) {
        // Exceptions from the metadata lookup are logged at info level and rethrown to the caller.
        MainEntityType dataEntityType = null;
        try {
            dataEntityType = EntityMetadataCache.getDataEntityType("pom_mftorder");
            DynamicProperty treeentryentity = dataEntityType.getProperty("treeentryentity");
            EntryProp treeentryprop;// 分录属性
            if (treeentryentity instanceof EntryProp) {
                treeentryprop = (EntryProp) treeentryentity;
                DynamicProperty zhny_mulcaculate = treeentryprop.getDynamicCollectionItemPropertyType().getProperty(
                        "zhny_mulcaculate");
                // The link table is written only when the property exists in the entry metadata;
                // otherwise this step is skipped.
                if (zhny_mulcaculate != null) {
                    distrCalcNo(sourcebillIdList);
                }
            }
        } catch (Exception e) {
            log.info(e.getMessage());
            throw e;
        }
    }

    private void calcLog2mftClear(List<Long> sourcebillIdList) {
        MainEntityType dataEntityType = null;
        try {
            dataEntityType = EntityMetadataCache.getDataEntityType("pom_mftorder");
            DynamicProperty treeentryentity = dataEntityType.getProperty("treeentryentity");
            EntryProp treeentryprop;// 分录属性
            if (treeentryentity instanceof EntryProp) {
                treeentryprop = (EntryProp) treeentryentity;
                DynamicProperty zhny_mulcaculate = treeentryprop.getDynamicCollectionItemPropertyType().getProperty(
                        "zhny_mulcaculate");
                if (zhny_mulcaculate != null) {
                    distrCalcNoClear(sourcebillIdList);
                }
            }
        } catch (Exception e) {
            log.info(e.getMessage());
            throw e;
        }
    }


    /**
     * One row per entry id, with a newly generated key, fentryid set to the entry id and
     * fbasedataid set to the log id, sent as one batch on the "scm" route.
     */
    private void distrCalcNo(List<Long> ids) {
        String sql = "insert into tk_zhny_mulcaculate(fpkid,fentryid,fbasedataid) values(?,?,?)";
        List<Object[]> params = new LinkedList<>();
        for (Long id : ids) {
            params.add(new Object[]{ID.genLongId(), id, this.logid});
        }
        DB.executeBatch(DBRoute.of("scm"), sql, params);
    }

    /**
     * Deletes by the (entry id, log id) pair, so links that other runs made to the same entry
     * remain.
     */
    private void distrCalcNoClear(List<Long> ids) {
        String sql = "delete from tk_zhny_mulcaculate where fentryid=? and fbasedataid=?";
        List<Object[]> params = new LinkedList<>();
        for (Long id : ids) {
            params.add(new Object[]{id, this.logid});
        }
        DB.executeBatch(DBRoute.of("scm"), sql, params);
    }

    /**
     * 标记单据，完成运算。
     */
    private void distrFlag(List<Long> ids, String tableName) {
        // tableName only chooses between two statements: "t_pom_mftorderentry_e" updates order
        // entries by fentryid, any other value updates schedule-sort detail rows by fid.
        String sql = "update t_mps_schedulesortdetail set fhascalculte='1' where fid= ? ";
        if ("t_pom_mftorderentry_e".equals(tableName)) {
            sql = "update t_pom_mftorderentry_e set fisshipinstruction='1' where fentryid= ? ";
        }
        List<Object[]> params = new LinkedList<>();
        for (Long id : ids) {
            params.add(new Object[]{id});
        }
        DB.executeBatch(DBRoute.of("scm"), sql, params);
    }

    /**
     * 清除单据的运算标记。
     */
    private void distrFlagClear(List<Long> ids, String tableName) {
        // Same table choice as distrFlag, writing '0' instead of '1'.
        String sql = "update t_mps_schedulesortdetail set fhascalculte='0' where fid= ? ";
        if ("t_pom_mftorderentry_e".equals(tableName)) {
            sql = "update t_pom_mftorderentry_e set fisshipinstruction='0' where fentryid= ? ";
        }
        List<Object[]> params = new LinkedList<>();
        for (Long id : ids) {
            params.add(new Object[]{id});
        }
        DB.executeBatch(DBRoute.of("scm"), sql, params);
    }
}
