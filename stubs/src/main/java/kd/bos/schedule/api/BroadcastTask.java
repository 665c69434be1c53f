// Stand-in for the Kingdee Cosmic platform (kd.bos): a scheduled task that runs once on each executor, by shard.
package kd.bos.schedule.api;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public interface BroadcastTask {
	void execute(RequestContext requestContext, Map<String, Object> params, ShardingUtil.BroadcastVO broadcastVO) throws KDException;
}
