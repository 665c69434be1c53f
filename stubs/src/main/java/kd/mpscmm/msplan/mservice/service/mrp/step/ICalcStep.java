// Stand-in for the MRP/planning engine (kd.mpscmm.msplan): one step of a calculation run.
package kd.mpscmm.msplan.mservice.service.mrp.step;

import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

public interface ICalcStep {
	String doWork(ExecutionEnv env, int stepIdx);
}
