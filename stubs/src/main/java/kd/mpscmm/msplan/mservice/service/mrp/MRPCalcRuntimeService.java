// Stand-in for the MRP/planning engine (kd.mpscmm.msplan): the calculation runtime (IMRPCalcRuntimeService, reached
// through DispatchServiceHelper.invokeBizService). initRuntime makes and saves a run log; startCalc runs the calc
// steps set for the operation, in order and at once, and returns an event id. The steps of an operation are data:
// bills of "mrp_calcsteps" {"opkey": operation, "entryentity": [{"stepclass": class of an ICalcStep}, ...]}.
// The run log gets a row per step (entrystepseq 1, 2 ..., the step's doWork(env, entrystepseq)), the org of the
// run as its createorg, and calculatestatus "D" while it runs, then "C" when every step is done, or "E" with the
// failed step's message in its row's entrydetailmsg.
package kd.mpscmm.msplan.mservice.service.mrp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;

public class MRPCalcRuntimeService {

	public Long initRuntime(String logEntity) {
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject(logEntity);
		SaveServiceHelper.save(new DynamicObject[] { log });
		return (Long) log.getPkValue();
	}

	public Long startCalc(Long ctxId, Object calcParam, long orgId, String orgName, String opKey, String title, String logEntity) {
		DynamicObject steps = BusinessDataServiceHelper.loadSingle("mrp_calcsteps", "entryentity.stepclass",
				new QFilter[] { new QFilter("opkey", "=", opKey) });
		DynamicObject log = BusinessDataServiceHelper.loadSingle(ctxId, logEntity);
		DynamicObjectCollection rows = log.getDynamicObjectCollection("entryentity");
		rows.clear();
		int count = steps == null ? 0 : steps.getDynamicObjectCollection("entryentity").size();
		for (int i = 1; i <= count; i++) {
			rows.addNew().set("entrystepseq", i);
		}
		log.set("createorg", BusinessDataServiceHelper.loadSingle(orgId, "bos_org"));
		log.set("calculatestatus", "D");
		SaveServiceHelper.update(log);
		String status = "C";
		for (int i = 1; i <= count && "C".equals(status); i++) {
			try {
				String stepClass = steps.getDynamicObjectCollection("entryentity").get(i - 1).getString("stepclass");
				((ICalcStep) Class.forName(stepClass).newInstance()).doWork(new ExecutionEnv(ctxId, logEntity), i);
			} catch (ReflectiveOperationException | RuntimeException e) {
				status = "E";
				log = BusinessDataServiceHelper.loadSingle(ctxId, logEntity);
				log.getDynamicObjectCollection("entryentity").get(i - 1).set("entrydetailmsg", String.valueOf(e));
				SaveServiceHelper.update(log);
			}
		}
		log = BusinessDataServiceHelper.loadSingle(ctxId, logEntity);
		log.set("calculatestatus", status);
		SaveServiceHelper.update(log);
		return ID.genLongId();
	}
}
