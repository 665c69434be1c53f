// Stand-in for the MRP/planning engine (kd.mpscmm.msplan): runs a batch task's message with the event class it names.
package kd.mpscmm.msplan.mservice.service.batchtask.consumer;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.mq.MessageAcker;
import kd.mpscmm.msplan.mservice.service.batchtask.BatchTaskEvent;

public class BatchBizConsumer {

	@SuppressWarnings("rawtypes")
	public static void onMessage(Object body, String messageId, boolean poisonPill, MessageAcker acker, Log log) {
		Map message = (Map) body;
		try {
			BatchTaskEvent event = (BatchTaskEvent) Class.forName((String) message.get("bizClass")).newInstance();
			event.execute((Map) message.get("params"));
			acker.ack(messageId);
		} catch (ReflectiveOperationException e) {
			acker.deny(messageId);
			throw new IllegalStateException(e);
		} catch (RuntimeException e) {
			log.error("batch task event failed: " + e.getMessage(), e);
			acker.deny(messageId);
			throw e;
		}
	}
}
