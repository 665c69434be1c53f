/*
 * Tests DistrRunHelper. Starting a run by plan number fills a DISTR run log and ends with plans
 * made from its suggestions, and a cached selection limits the demand. An unknown number or an
 * expired selection starts nothing. The view variant opens the run form with the parameters, and
 * saveDataOperation reports refusals.
 */
package kd.mmc.pom.business.distr.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.HostView;
import kd.mmc.pom.business.distr.DistrTestData;

public class DistrRunHelperTest {
	/**
	 * Message given when no plan has the run number.
	 */
	private static final String NOT_FOUND = "找不到对应的运算方案，请确认设置。";

	@Before
	public void setUp() {
		DistrTestData.load("distr-calc-data.json");
	}

	/**
	 * Run logs of type DISTR. Each test expects at most one.
	 */
	private static DynamicObject[] runLogs() {
		return BusinessDataServiceHelper.load("mrp_caculate_log", "id", new QFilter[] { new QFilter("runtype", "=", "DISTR") });
	}

	/** The plans of the one run started, each as its rows' quantities. */
	private static List<String> plans() {
		assertEquals(1, runLogs().length);
		List<String> plans = new ArrayList<>();
		long logid = runLogs()[0].getLong("id");
		// Drops the "logid:" prefix and sorts, so the test does not depend on how groups were
		// named.
		DistrTestData.plans(logid).values().forEach(plan -> plans.add(plan.replace(logid + ":", "")));
		Collections.sort(plans);
		return plans;
	}

	@Test
	public void aRunFillsItsLogAndEndsWithPlansMadeFromItsSuggestions() {
		StringBuilder errMsg = new StringBuilder();
		// A started run returns its positive log id and leaves the message empty.
		assertTrue(DistrRunHelper.triggerDistrExec("DP-01", errMsg) > 0L);
		assertEquals("", errMsg.toString());
		// One plan holds rows of 10 and 8, and the other a row of 2.
		assertEquals("[10.0,8.0, 2.0]", plans().toString());
		DynamicObject log = runLogs()[0];
		assertEquals(700L, log.getLong("plangram"));
		assertEquals(100L, log.getLong("createorg.id"));
		assertEquals("pom_distrplan_exec", log.getString("operatmodekey"));
		assertEquals("C", log.getString("calculatestatus"));
		// Row 0 counts the 3 suggestions, and row 1 counts the 2 plans.
		assertEquals(3, log.getDynamicObjectCollection("entryentity").get(0).getInt("entryprocessdata"));
		assertEquals(2, log.getDynamicObjectCollection("entryentity").get(1).getInt("entryprocessdata"));
	}

	@Test
	public void aRunWithACachedSelectionPlansOnlyTheSelectedDemand() {
		// The extra arguments are the mutex entity, operation key and id field, followed by the
		// selection id.
		assertTrue(DistrRunHelper.triggerDistrExec("DP-01", new StringBuilder(), "pom_mftstock", "donothing", "id", "selected-3101") > 0L);
		assertEquals("[4.0]", plans().toString());
	}

	@Test
	public void anUnknownRunNumberOrAnExpiredSelectionStartsNothing() {
		StringBuilder errMsg = new StringBuilder();
		assertEquals(0L, (long) DistrRunHelper.triggerDistrExec("DP-NONE", errMsg));
		assertEquals(NOT_FOUND, errMsg.toString());
		Map<String, String> params = new HashMap<>();
		params.put("algoCacheId", "gone");
		errMsg = new StringBuilder();
		assertEquals(0L, (long) DistrRunHelper.triggerDistrExec("DP-01", errMsg, params));
		// A selection id that is not in the cache is refused.
		assertEquals("选单数据不存在或者已过期，请重新选择数据。", errMsg.toString());
		// Neither refusal creates a run log.
		assertEquals(0, runLogs().length);
	}

	@Test
	public void theViewOpensTheRunFormWithTheRunNumberAndTheSelection() {
		// The view records every form it is asked to show.
		HostView view = new HostView();
		assertTrue(DistrRunHelper.triggerDistrExecView(view, "DP-01", new StringBuilder(), "selected-3101", "pom_mftstock", "donothing", "id"));
		FormShowParameter shown = view.getShown().get(0);
		assertEquals("pom_distrplan_exec", shown.getFormId());
		assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
		// The custom parameters carry the run number, the mutex settings and the selection id.
		assertEquals("{autoTrigger=DP-01, mutexEntityId=pom_mftstock, mutexOpKey=donothing, mutexIdFieldName=id, algoCacheId=selected-3101}",
				shown.getCustomParams().toString());
		StringBuilder errMsg = new StringBuilder();
		assertFalse(DistrRunHelper.triggerDistrExecView(view, "DP-NONE", errMsg));
		assertEquals(NOT_FOUND, errMsg.toString());
		// The refused call shows no second form.
		assertEquals(1, view.getShown().size());
	}

	@Test
	public void saveDataOperationGivesTheRefusalsOfBillsInTheWrongState() {
		// One plan is already audited and the other only saved.
		DynamicObject audited = BusinessDataServiceHelper.newDynamicObject("pom_distribplan");
		audited.set("billstatus", "C");
		DynamicObject saved = BusinessDataServiceHelper.newDynamicObject("pom_distribplan");
		saved.set("billstatus", "A");
		SaveServiceHelper.save(new DynamicObject[] { audited, saved });
		StringBuilder errMsg = new StringBuilder();
		assertFalse(DistrRunHelper.saveDataOperation(new DynamicObject[] { audited }, "pom_distribplan", "submit", errMsg));
		// The audited plan is refused, and the message names its status.
		assertTrue(errMsg.toString(), errMsg.toString().contains("is in status C, not A"));
		assertTrue(DistrRunHelper.saveDataOperation(new DynamicObject[] { saved }, "pom_distribplan", "submit", new StringBuilder()));
		// Submitting the saved plan moves it from A to B.
		assertEquals("B", BusinessDataServiceHelper.loadSingle(saved.getPkValue(), "pom_distribplan").getString("billstatus"));
	}
}
