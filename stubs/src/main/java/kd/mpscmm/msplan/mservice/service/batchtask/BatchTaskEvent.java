// Stand-in for the MRP/planning engine (kd.mpscmm.msplan): the work of one event of a batch task.
package kd.mpscmm.msplan.mservice.service.batchtask;

import java.util.Map;

public interface BatchTaskEvent {
	@SuppressWarnings("rawtypes")
	void execute(Map params);
}
