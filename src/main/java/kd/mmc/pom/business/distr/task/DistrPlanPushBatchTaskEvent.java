/*
 * On each execute call, creates a fresh DistrPlanPushTask and runs it with the current
 * RequestContext and the received map, passed through unchanged.
 */
package kd.mmc.pom.business.distr.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.mpscmm.msplan.mservice.service.batchtask.BatchTaskEvent;

public class DistrPlanPushBatchTaskEvent implements BatchTaskEvent {
    @Override
    public void execute(Map map) {
        DistrPlanPushTask task = new DistrPlanPushTask();
        task.execute(RequestContext.get(), map);
    }
}
