/*
 * Tests that CreateDistribPlanByBatchTask turns each suggestion group of run 500 into one
 * distribution plan through a queue consumer. It also checks that the task writes the number of
 * plans onto the run log's step row, and that a bill parameter can route the work to another
 * consumer.
 */
package kd.mmc.pom.business.distr;

import static org.junit.Assert.assertEquals;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Params;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

public class CreateDistribPlanByBatchTaskTest {
	/**
	 * Expected plans for distr-data.json: group id to "logid:rqty,rqty", in the form built by
	 * DistrTestData.plans.
	 */
	private static final Map<String, String> TWO_PLANS = new TreeMap<>();
	static {
		TWO_PLANS.put("G1", "500:4,6");
		TWO_PLANS.put("G2", "500:6,14");
	}

	@Before
	public void setUp() {
		DistrTestData.load();
	}

	@Test
	public void eachGroupOfTheRunBecomesOnePlanThroughTheQueue() {
		// An empty result string means the step succeeded. Step 1 writes its count into entry row
		// 0.
		assertEquals("", new CreateDistribPlanByBatchTask().doWork(new ExecutionEnv(500L, "mrp_caculate_log"), 1));
		assertEquals(TWO_PLANS, DistrTestData.plans(500L));
		assertEquals(2, BusinessDataServiceHelper.loadSingle(500L, "mrp_caculate_log").getDynamicObjectCollection("entryentity")
				.get(0).getInt("entryprocessdata"));
	}

	@Test
	public void theQueueParameterCanNameTheOtherConsumer() {
		// With the queue name pointing at the other consumer, the same two plans result.
		Params.setBillParameter("pom_distribplan", "queuename", "kd.mmc.pom.business.batchtask.POMBatchTaskConsumer_queue");
		new CreateDistribPlanByBatchTask().doWork(new ExecutionEnv(500L, "mrp_caculate_log"), 1);
		assertEquals(TWO_PLANS, DistrTestData.plans(500L));
	}
}
