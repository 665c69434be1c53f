// Stand-in for the Kingdee Cosmic platform (kd.bos): how a consumer tells the queue a message is done.
package kd.bos.mq;

public interface MessageAcker {
	void ack(String messageId);

	void deny(String messageId);
}
