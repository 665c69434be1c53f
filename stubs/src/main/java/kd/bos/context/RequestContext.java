// Stand-in for the Kingdee Cosmic platform (kd.bos): the user and organization of the thread's request.
package kd.bos.context;

public class RequestContext {
	private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);
	private long currUserId = 1L;
	private long orgId = 1L;

	public static RequestContext get() {
		return CURRENT.get();
	}

	public static RequestContext copyAndSet(RequestContext context) {
		RequestContext copy = new RequestContext();
		copy.currUserId = context.currUserId;
		copy.orgId = context.orgId;
		CURRENT.set(copy);
		return copy;
	}

	public long getCurrUserId() {
		return currUserId;
	}

	public void setCurrUserId(long currUserId) {
		this.currUserId = currUserId;
	}

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}
}
