// Stand-in for the Kingdee Cosmic platform (kd.bos): a scheduled task; the scheduler calls execute with its parameters.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
	public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;
}
