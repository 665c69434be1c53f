/*
 * Tests that the CreateDistribPlan step pushes each suggestion group of run 500 into one plan. It
 * records the plan count and a summary message on the step's row of the run log.
 */
package kd.mmc.pom.business.distr;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

public class CreateDistribPlanTest {

	@Before
	public void setUp() {
		DistrTestData.load();
	}

	@Test
	public void theOperationPushesEachGroupAndTheStepRowCountsThePlans() {
		// Step 2 writes to entry row index 1.
		assertEquals("", new CreateDistribPlan().doWork(new ExecutionEnv(500L, "mrp_caculate_log"), 2));
		assertEquals("{G1=500:4,6, G2=500:6,14}", DistrTestData.plans(500L).toString());
		DynamicObject step = BusinessDataServiceHelper.loadSingle(500L, "mrp_caculate_log").getDynamicObjectCollection("entryentity").get(1);
		assertEquals(2, step.get("entryprocessdata"));
		// The message counts the 4 suggestions read and the 4 pushed.
		assertEquals("共4条，下推4条。", step.get("entrydetailmsg"));
	}
}
