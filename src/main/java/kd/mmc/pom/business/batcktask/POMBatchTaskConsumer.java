/*
 * Receives message-queue messages and hands each one unchanged to the static
 * BatchBizConsumer.onMessage, which does all the processing.
 */
package kd.mmc.pom.business.batcktask;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.mpscmm.msplan.mservice.service.batchtask.consumer.BatchBizConsumer;

public class POMBatchTaskConsumer implements MessageConsumer {

	private static final Log logger = LogFactory.getLog(POMBatchTaskConsumer.class);

	@Override
	public void onMessage(Object body, String desc, boolean poisonPill, MessageAcker acker) {
		// This class's logger is passed along, so any logging done with it there is attributed to
		// POMBatchTaskConsumer.
		BatchBizConsumer.onMessage(body, desc, poisonPill, acker, logger);
	}
}
