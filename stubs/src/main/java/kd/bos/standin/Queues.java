// Stand-in support (kd.bos.standin): message queues in memory. A message published to the queue "<class>_queue" is
// delivered at once, in the publisher's thread, to a new consumer of that class; what the consumer throws reaches
// the publisher. Nothing waits in the queue, so acknowledging a message has nothing left to do.
package kd.bos.standin;

import kd.bos.id.ID;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

public final class Queues {
	private Queues() {
	}

	public static void publish(String queueName, Object body) {
		String consumerClass = queueName.endsWith("_queue") ? queueName.substring(0, queueName.length() - "_queue".length()) : queueName;
		MessageConsumer consumer;
		try {
			consumer = (MessageConsumer) Class.forName(consumerClass).newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("no consumer for queue " + queueName, e);
		}
		consumer.onMessage(body, ID.genStringId(), false, new MessageAcker() {
			public void ack(String messageId) {
			}

			public void deny(String messageId) {
			}
		});
	}
}
