// Stand-in for the MRP/planning engine (kd.mpscmm.msplan): a batch task. startTask publishes one message per event
// to the task's queue (kd.bos.standin.Queues); the queue's consumer hands each to the registered event class
// (consumer.BatchBizConsumer). Delivery is done when startTask returns.
package kd.mpscmm.msplan.mservice.service.batchtask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.id.ID;
import kd.bos.standin.Queues;

public class BatchTask {
	private final long calcId = ID.genLongId();
	private final List<Map<String, Object>> events = new ArrayList<>();
	private String queueName;
	private Class<? extends BatchTaskEvent> bizClass;

	public static BatchTask create(String name) {
		return new BatchTask();
	}

	public long getCalcId() {
		return calcId;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	public void registBizClass(Class<? extends BatchTaskEvent> bizClass) {
		this.bizClass = bizClass;
	}

	public void addEvent(Map<String, Object> params) {
		events.add(params);
	}

	public void startTask() {
		for (Map<String, Object> params : events) {
			Map<String, Object> body = new HashMap<>();
			body.put("calcId", calcId);
			body.put("bizClass", bizClass.getName());
			body.put("params", new HashMap<>(params));
			Queues.publish(queueName, body);
		}
	}

	public void terminate() {
		events.clear();
	}
}
