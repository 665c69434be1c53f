// Stand-in for the Kingdee Cosmic platform (kd.bos): a queue's consumer (kd.bos.standin.Queues delivers to it).
package kd.bos.mq;

public interface MessageConsumer {
	void onMessage(Object body, String messageId, boolean resend, MessageAcker acker);
}
