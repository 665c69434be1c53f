/*
 * Runs as a calculation step. It reads the distribution-plan suggestions tagged with the run's log
 * id and executes the createdistribplan operation on all of them in one call. It then writes
 * counts and messages into the matching step row of the run log. The instance fields carry the log
 * id and the detail and error texts from doExecute through doPush to logCount, so an instance
 * holds state for the duration of one doWork call. A failed operation throws before the log row is
 * written.
 */
package kd.mmc.pom.business.distr;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pom.business.distr.helper.DistrUtil;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;

public class CreateDistribPlan implements ICalcStep {

    protected static final Log log = LogFactory.getLog(CreateDistribPlan.class);
    String entrydetailmsg = "";
    String entrydetailmsg_tag = "";
    private long logid = 0;

    @Override
    public String doWork(ExecutionEnv env, int stepIdx) {
        // Opens an algorithm context for the whole step and closes it on return or exception; the
        // caught exception is rethrown unchanged.
        try (AlgoContext algoContext = Algo.newContext())
        {
            return doExecute(env, stepIdx);
        } catch (Exception e) {
            throw e;
        }
    }

    private String doExecute(ExecutionEnv env, int stepIdx) {
        String logEntityNumber = env.getLogEntityNumber();
        this.logid = env.getCtxId();
        // Selects suggestions whose logid equals the run context id; only id is used afterwards.
        DynamicObjectCollection ordersColl = QueryServiceHelper.query("pom_distplansuggest",
                "billno,id,gourpid,supplybillid",
                new QFilter[]{new QFilter("logid", QCP.equals, this.logid)});
        // When there are no suggestions, the step returns early and leaves the run log untouched.
        if (ordersColl==null || ordersColl.isEmpty()) {
            return "";
        }
        // ids is built one-to-one from the rows, so both counts in the message are equal; for
        // example, 12 suggestions give "共12条，下推12条。".
        Object[] ids =  ordersColl.stream().map(t -> t.getLong("id")).toArray();

        String msg =  ResManager.loadKDString("共%1$d条，下推%2$d条。", "CreateDistribPlan_02", "mmc-pom-business", new Object[0]);
        this.entrydetailmsg = String.format(msg, ordersColl.size(), ids.length);

        if (ids.length > 0 ) {
            doPush(ids);
        }
        logCount(stepIdx, logEntityNumber, env);
        return "";
    }

    /**
     * Reloads the run log and matches the step row whose entrystepseq text equals the step index,
     * so step 3 matches "3". Only the first match is updated, and nothing is saved when no row
     * matches.
     */
    private void logCount(int stepIdx, String logEntityNumber, ExecutionEnv env) {
        DynamicObject runlog = BusinessDataServiceHelper.loadSingle(this.logid, logEntityNumber);
        DynamicObjectCollection entryentity = runlog.getDynamicObjectCollection("entryentity");
        List<DynamicObject> list =
                entryentity.stream().filter(o -> String.valueOf(stepIdx).equals(o.getString("entrystepseq"))).collect(Collectors.toList());
        if (!list.isEmpty()) {

            // 单据列表中单据总数
            DynamicObjectCollection distribplanColl = QueryServiceHelper.query("pom_distribplan", "id",
                    new QFilter[]{new QFilter("logid", QCP.equals, this.logid)});
            // entryprocessdata records how many distribution plans now carry this log id, which
            // can differ from the number of suggestions pushed.
            if(distribplanColl != null) {
                list.get(0).set("entryprocessdata", distribplanColl.size());
            }
            list.get(0).set("entrydetailmsg", this.entrydetailmsg);
            list.get(0).set("entrydetailmsg_tag", this.entrydetailmsg_tag);
            SaveServiceHelper.update(runlog);
        }
    }
    
    private void doPush(Object[] ids) {
        if (ids.length > 0) {
            // Pushes every suggestion id in one operation. The error text is stored before the
            // success check. On failure the exception carries that text and logCount is never
            // reached, so the run log keeps its earlier values.
            OperationResult operationResult = OperationServiceHelper.executeOperate("createdistribplan", "pom_distplansuggest", ids, getOperateOption());
            this.entrydetailmsg_tag = DistrUtil.getErrorString(operationResult);
            if (!operationResult.isSuccess()) {
                throw new KDBizException(this.entrydetailmsg_tag);
            }
        }
    }

    /**
     * Sets each flag to the string "true" except WF, which is "false".
     */
    private OperateOption getOperateOption() {
        OperateOption saveOption = OperateOption.create();
        saveOption.setVariableValue("ignorewarn", String.valueOf(true));
        saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        saveOption.setVariableValue("strictvalidation", String.valueOf(true));
        saveOption.setVariableValue("ignoreValidation", String.valueOf(true));
        saveOption.setVariableValue("ishasright", String.valueOf(true));
        saveOption.setVariableValue("WF", "false");
        return saveOption;
    }
}
