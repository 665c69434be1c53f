/*
 * Tests the DistrPlanCalc step on distr-calc-data.json. A cached selection limits the planned
 * demand, and an output-mapping formula row fills a field. A plan without a demand model, or
 * without an active one, saves no suggestions under either DistrPlanCalc or DistrPlanCalcV2.
 */
package kd.mmc.pom.business.distr;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

public class DistrPlanCalcTest {

	@Before
	public void setUp() {
		DistrTestData.load("distr-calc-data.json");
	}

	@Test
	public void theStepPlansTheCachedSelectionLessTheUsableSupply() {
		// The cache for the log entity is keyed by the run id as a string. algoCacheId names the
		// cached selection selected-3101.
		CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mrp_caculate_log").put("500", "algoCacheId", "selected-3101");
		assertEquals("", new DistrPlanCalc().doWork(new ExecutionEnv(500L, "mrp_caculate_log"), 1));
		// Only entry 31011 of the selected bill is planned, and it gets 4 after the usable supply
		// is taken off.
		assertEquals("31011=4 A", DistrTestData.suggestions(500L));
		assertEquals(1, BusinessDataServiceHelper.loadSingle(500L, "mrp_caculate_log").getDynamicObjectCollection("entryentity").get(0).get("entryprocessdata"));
	}

	@Test
	public void aFormulaRowOfTheOutputMappingIsComputedByItsExpression() {
		// Adds a mapping row of convert type 1 whose expression always yields warehouse 301.
		DistrPlanCalcV2Test.change("mrp_billfieldtransfer", 624L, mapping -> {
			DynamicObject row = mapping.getDynamicObjectCollection("entryentity").addNew();
			row.set("sourcefieldflag", "");
			row.set("destfieldflag", "warehouse");
			row.set("converttype", "1");
			row.set("calculateexc", "固定仓库");
			row.set("calculateexc_tag", "{\"expression\": \"301\"}");
		});
		// Runs the first test's body, so its assertions must still hold with the new mapping row.
		theStepPlansTheCachedSelectionLessTheUsableSupply();
		assertEquals(301L, BusinessDataServiceHelper.load("pom_distplansuggest", "warehouse", null)[0].getLong("warehouse"));
	}

	@Test
	public void aPlanWithNoDemandModelRunsAndSavesNothing() {
		// Both calculators are run against the same log, and neither may save a suggestion.
		DistrPlanCalcV2Test.change("pom_planprogram", 700L, plan -> plan.set("demandmodel", null));
		ExecutionEnv run = new ExecutionEnv(500L, "mrp_caculate_log");
		assertEquals("", new DistrPlanCalc().doWork(run, 1));
		assertEquals("", new DistrPlanCalcV2().doWork(run, 1));
		assertEquals(0, BusinessDataServiceHelper.load("pom_distplansuggest", "id", null).length);
	}

	@Test
	public void aPlanWithNoActiveDemandModelSavesNothing() {
		// Run 502 belongs to plan DP-OFF, which has no active demand model.
		ExecutionEnv run = new ExecutionEnv(502L, "mrp_caculate_log");
		assertEquals("", new DistrPlanCalc().doWork(run, 1));
		assertEquals("", new DistrPlanCalcV2().doWork(run, 1));
		assertEquals(0, BusinessDataServiceHelper.load("pom_distplansuggest", "id", null).length);
	}
}
