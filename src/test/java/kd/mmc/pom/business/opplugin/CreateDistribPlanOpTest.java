/*
 * Checks that the createdistribplan operation, run on suggestions from two calculation runs, files
 * each plan under the log id of its own run. A second log, 501, and a copy of suggestion 4 are
 * saved beside the loaded data. The operation then runs on suggestions 1, 2 and the copy, and the
 * plans are read back per log id.
 */
package kd.mmc.pom.business.opplugin;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Store;
import kd.mmc.pom.business.distr.DistrTestData;

public class CreateDistribPlanOpTest {

	@Test
	public void suggestionsOfTwoRunsGiveEachPlanItsOwnRun() {
		DistrTestData.load();
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject("mrp_caculate_log");
		log.set("id", 501L);
		// The copy of suggestion 4 gets a new id, 9, and is moved to log 501 and group G9, so only
		// its run differs from the loaded suggestions.
		DynamicObject suggestion = Store.copy(BusinessDataServiceHelper.loadSingle(4L, "pom_distplansuggest"), false);
		suggestion.set("id", 9L);
		suggestion.set("logid", 501L);
		suggestion.set("gourpid", "G9");
		SaveServiceHelper.save(new DynamicObject[] { log, suggestion });
		// Suggestions 1 and 2 of run 500 and suggestion 9 of run 501 go through a single call.
		OperationServiceHelper.executeOperate("createdistribplan", "pom_distplansuggest", new Object[] { 1L, 2L, 9L }, OperateOption.create());
		assertEquals(Collections.singletonMap("G1", "500:4,6"), DistrTestData.plans(500L));
		// Run 501 gets its own plan for G9, and G9 does not appear in run 500's plan.
		assertEquals(Collections.singletonMap("G9", "501:14"), DistrTestData.plans(501L));
	}
}
