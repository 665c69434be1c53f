// Stand-in for the MRP/planning engine (kd.mpscmm.msplan): a calculation run: its id, which is the run log's id,
// and the run log's entity.
package kd.mpscmm.msplan.mservice.service.mrp;

public class ExecutionEnv {
	private final long ctxId;
	private final String logEntityNumber;

	public ExecutionEnv(long ctxId, String logEntityNumber) {
		this.ctxId = ctxId;
		this.logEntityNumber = logEntityNumber;
	}

	public long getCtxId() {
		return ctxId;
	}

	public String getLogEntityNumber() {
		return logEntityNumber;
	}
}
