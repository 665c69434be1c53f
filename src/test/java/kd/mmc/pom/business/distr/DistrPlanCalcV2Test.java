/*
 * Tests the DistrPlanCalcV2 step. Demand from stock bills is reduced by usable, unreserved supply
 * in the order of supply priority, and the remainder is saved as suggestions. The suggestions are
 * grouped by the merge cycle and merge dimension of the distribution type. Supply can be reserved,
 * dated, narrowed by a cached selection and filter, or switched off. Each test changes the loaded
 * data with change, and run returns the suggestions as "entry=qty group".
 */
package kd.mmc.pom.business.distr;

import static org.junit.Assert.assertEquals;

import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

public class DistrPlanCalcV2Test {

	@Before
	public void setUp() {
		DistrTestData.load("distr-calc-data.json");
	}

	/**
	 * Loads one record, lets the caller edit it, and saves it back. DistrPlanCalcTest uses it too.
	 */
	static void change(String entity, long id, Consumer<DynamicObject> change) {
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, entity);
		change.accept(obj);
		SaveServiceHelper.save(new DynamicObject[] { obj });
	}

	/**
	 * Runs the step for run 500, requires an empty result, and returns the suggestions in
	 * DistrTestData.suggestions form.
	 */
	private static String run() {
		assertEquals("", new DistrPlanCalcV2().doWork(new ExecutionEnv(500L, "mrp_caculate_log"), 1));
		return DistrTestData.suggestions(500L);
	}

	/**
	 * Switches off the plan's first supply row so that all demand is planned in full.
	 */
	private static void noSupply() {
		change("pom_planprogram", 700L, plan -> plan.getDynamicObjectCollection("scentryentity").get(0).set("entryisscmrpoperat", false));
	}

	@Test
	public void theStepSavesTheDemandLessTheUsableSupplyInGroups() {
		// 6 of inventory 3301 (10 less 4 reserved) covers 31013 of M-101; 5 of 3302 covers 31012 and 1 of 31022 (M-102)
		assertEquals("31011=10 A, 31021=8 A, 31022=2 B", run());
		// The first suggestion shows the header fields every suggestion takes from the plan.
		DynamicObject suggestion = BusinessDataServiceHelper.load("pom_distplansuggest", "id", null)[0];
		assertEquals(100L, suggestion.getLong("org"));
		assertEquals(901L, suggestion.getLong("targetbilltype"));
		assertEquals("C", suggestion.getString("billstatus"));
		// The step row counts the 3 saved suggestions.
		assertEquals(3, BusinessDataServiceHelper.loadSingle(500L, "mrp_caculate_log").getDynamicObjectCollection("entryentity").get(0).get("entryprocessdata"));
	}

	@Test
	public void aCachedSelectionAndASupplyFilterNarrowTheRun() {
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mrp_caculate_log");
		cache.put("500", "algoCacheId", "selected-3101");
		cache.put("500", "srcBillEntity", "2");
		// A filter in JSON, of the form read as qFilterStr, on material 101.
		cache.put("500", "qFilterStr", "{\"property\": \"material\", \"cp\": \"=\", \"value\": 101}");
		// Only bill 3101 is planned. Entry 31012 is no longer covered and now gets 4 in a second
		// group.
		assertEquals("31011=4 A, 31012=4 B", run());
	}

	@Test
	public void anEnumRowOfTheOutputMappingIsComputedByItsExpression() {
		change("mrp_billfieldtransfer", 624L, mapping -> {
			DynamicObject row = mapping.getDynamicObjectCollection("entryentity").addNew();
			row.set("sourcefieldflag", "");
			row.set("destfieldflag", "warehouse");
			// Convert type 4 evaluates a case expression per row.
			row.set("converttype", "4");
			row.set("calculateexc", "按工位取仓库");
			row.set("calculateexc_tag", "{\"expression\": \"case when entryentity.workstation = 501 then 301 else 302 end\"}");
		});
		assertEquals("31011=10 A, 31021=8 A, 31022=2 B", run());
		StringBuilder warehouses = new StringBuilder();
		for (DynamicObject s : BusinessDataServiceHelper.load("pom_distplansuggest", "mftstockentryid,warehouse", null)) {
			warehouses.append(s.getLong("mftstockentryid")).append('=').append(s.getLong("warehouse")).append(' ');
		}
		// Entry 31022 is on another workstation, so it gets warehouse 302.
		assertEquals("31011=301 31021=301 31022=302 ", warehouses.toString());
	}

	@Test
	public void theMergeCycleAndDimensionMakeTheGroups() {
		// type 12: a 2-day cycle from 05-02, merged by workstation; the default type 11 (31013) merges nothing
		noSupply();
		assertEquals("31011=10 A, 31012=4 B, 31013=6 C, 31021=8 A, 31022=3 D", run());
		// Reloads the data so the second case starts from the file again.
		setUp();
		noSupply();
		// Moving bill 3102 to 05-04 puts its entries in a later cycle, so 31021 no longer shares
		// group A with 31011.
		change("pom_mftstock", 3102L, bill -> bill.set("billdate", "2024-05-04"));
		assertEquals("31011=10 A, 31012=4 B, 31013=6 C, 31021=8 D, 31022=3 E", run());
	}

	@Test
	public void reservedSupplyIsWrittenOffForItsOwnSupplyResourceOnly() {
		// Raising the existing reservation to 10 makes all of inventory 3301 reserved, so 31013 is
		// now planned for 6.
		change("msmod_reserve_record", BusinessDataServiceHelper.load("msmod_reserve_record", "id", null)[0].getLong("id"),
				record -> record.set("base_qty", 10));
		DynamicObject other = BusinessDataServiceHelper.newDynamicObject("msmod_reserve_record");
		// This reservation belongs to another supply resource, 999, so it does not reduce
		// inventory 3302. That stock still covers 31012.
		other.set("bal_obj", "999");
		other.set("bal_id", 3302L);
		other.set("base_qty", 5);
		SaveServiceHelper.save(new DynamicObject[] { other });
		assertEquals("31011=10 A, 31013=6 B, 31021=8 A, 31022=2 C", run());
	}

	@Test
	public void supplyIsMatchedByPriorityAndDatedSupplyOnlyServesLaterDemand() {
		// purchase order 3401 (5 of M-101 on 05-03) comes first and only serves 31021; the inactive entry is not used
		change("mpdm_distrtype", 12L, type -> type.set("mergecycle", 0));
		change("pom_planprogram", 700L, plan -> {
			DynamicObjectCollection supply = plan.getDynamicObjectCollection("scentryentity");
			DynamicObject order = supply.addNew();
			order.set("supplypriority", 2);
			order.set("entryisscmrpoperat", true);
			// The purchase order resource is supply priority 2. The second row, priority 3, is
			// switched off.
			order.set("resourceregisters", BusinessDataServiceHelper.loadSingle(603L, "mrp_resource_dataconfig"));
			DynamicObject inactive = supply.addNew();
			inactive.set("supplypriority", 3);
			inactive.set("entryisscmrpoperat", false);
			inactive.set("resourceregisters", BusinessDataServiceHelper.loadSingle(602L, "mrp_resource_dataconfig"));
		});
		// 5 of the purchase order take 31021 from 8 down to 3. 31011 gets nothing from it because
		// its demand comes earlier.
		assertEquals("31011=10 A, 31021=3 B, 31022=2 C", run());
	}

	@Test
	public void theMaterialDistributionTableGivesTheTypeOfTheFirstLevelThatMatches() {
		// the plan's type 13 merges nothing; the table gives type 12 to M-101 by workstation (over its type 13 for the
		// org alone) and to M-102 by work centre
		noSupply();
		change("pom_planprogram", 700L, plan -> {
			// Match type B looks the type up in the material distribution table, and the plan's
			// own type 13 is the fallback.
			plan.set("distrmatchtype", "B");
			plan.set("distrtype", BusinessDataServiceHelper.loadSingle(13L, "mpdm_distrtype"));
		});
		// Puts the second entry of bill 3102 on workstation 501.
		change("pom_mftstock", 3102L, bill -> bill.getDynamicObjectCollection("stockentry").get(1).set("workstation", 501L));
		assertEquals("31011=10 A, 31012=4 B, 31013=6 C, 31021=8 A, 31022=3 B", run());
	}
}
