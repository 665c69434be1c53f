// Stand-in for the Kingdee Cosmic platform (kd.bos): the user of the thread's request (the stand-in's user is 1).
package kd.bos.context;

public class RequestContext {
	private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);
	private long currUserId = 1L;

	public static RequestContext get() {
		return CURRENT.get();
	}

	public static RequestContext copyAndSet(RequestContext context) {
		RequestContext copy = new RequestContext();
		copy.currUserId = context.currUserId;
		CURRENT.set(copy);
		return copy;
	}

	public long getCurrUserId() {
		return currUserId;
	}
}
