/*
 * Tests DistrPlanReceive.receiveVerify. Delivery rows against plan 800 are spread over the plan's
 * entries, their total is written onto the plan, and they become one audited pick bill. A
 * replacement delivery pushes only when a convert rule is set in the bill parameter, and it leaves
 * the plan's delivered quantity at 0. The result maps each result id to its success flag and
 * message.
 */
package kd.mmc.pom.business.distr.receive;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Params;
import kd.bos.standin.Ref;
import kd.mmc.pom.business.distr.DistrTestData;

public class DistrPlanReceiveTest {

	@Before
	public void setUp() {
		DistrTestData.load();
	}

	/**
	 * One delivery row for plan 800. The batch number also forms the delivery bill and delivery
	 * numbers.
	 */
	private static Map<String, Object> delivery(String resultid, String batchno, int qty, boolean isreplace) {
		Map<String, Object> row = new HashMap<>();
		row.put("resultid", resultid);
		row.put("distrplanid", 800L);
		row.put("isvmi", false);
		row.put("batchno", batchno);
		row.put("qty", new BigDecimal(qty));
		row.put("outinvstatus", 11L);
		row.put("supplierid", 21L);
		row.put("deliverybillno", "DEL-" + batchno);
		row.put("deliveryno", "N-" + batchno);
		row.put("isreplace", isreplace);
		return row;
	}

	/**
	 * Formats the given fields of each entry row joined by "/", with decimals in plain form, for
	 * example [30011/10, 30012/15].
	 */
	private static String rows(DynamicObject bill, String entry, String... fields) {
		List<String> rows = new ArrayList<>();
		for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
			StringBuilder sb = new StringBuilder();
			for (String field : fields) {
				Object v = row.get(field);
				sb.append(sb.length() == 0 ? "" : "/").append(v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v);
			}
			rows.add(sb.toString());
		}
		return rows.toString();
	}

	@Test
	public void deliveriesAreSpreadOverThePlanAndBecomeAnAuditedPickBill() {
		List<Map<String, Object>> params = new ArrayList<>();
		params.add(delivery("R1", "LOT1", 15, false));
		params.add(delivery("R2", "LOT1", 10, false));
		// A zero-quantity delivery still succeeds.
		params.add(delivery("R3", "LOT2", 0, false));
		Map<String, Object> result = new DistrPlanReceive().receiveVerify(params);
		// The TreeMap sorts the results by result id so the string is stable.
		assertEquals("{R1={msg=, success=true}, R2={msg=, success=true}, R3={msg=, success=true}}", new TreeMap<>(result).toString());

		DynamicObject plan = BusinessDataServiceHelper.loadSingle(800L, "pom_distribplan");
		assertEquals(0, new BigDecimal(25).compareTo(plan.getBigDecimal("mtfdeliveryqty")));
		// The 25 delivered are spread as 10 to entry 30011 and 15 to entry 30012.
		assertEquals("[30011/10, 30012/15]", rows(plan, "entryentity", "mftstockentryid", "entrymtfdeliveryqty"));
		DynamicObject[] picks = BusinessDataServiceHelper.load("im_mdc_mftproorder", "id", null);
		// All deliveries make one pick bill, and it is already audited.
		assertEquals(1, picks.length);
		assertEquals("C", picks[0].getString("billstatus"));
		// Second-unit quantities 0.83 and 1.25 come from the unit conversion in the data. Lot,
		// warehouse and location are filled too.
		assertEquals("[30011/10/10/0.83/LOT1/301/401, 30012/15/15/1.25/LOT1/301/401]", rows(picks[0], "billentry", "srcbillentryid", "qty",
				"baseqty", "qtyunit2nd", "lotnumber", "warehouse.id", "location.id"));
	}

	@Test
	public void aReplacementPushesByTheRuleOfTheBillParameter() {
		List<Map<String, Object>> params = new ArrayList<>();
		params.add(delivery("3001", "LOT3", 5, true));
		// With no convert rule set, the push fails and the message is returned for that result id.
		assertEquals("{3001={msg=下推失败：不存在匹配的转换规则,或者原始转换规则被禁用。, success=false}}",
				new DistrPlanReceive().receiveVerify(params).toString());

		// Naming convert rule 7001 in the bill parameter lets the replacement push.
		Params.setBillParameter("pom_distribplan", "mftfeedorder_botp", new Ref("botp_convertrule", 7001L));
		assertEquals("{3001={msg=, success=true}}", new DistrPlanReceive().receiveVerify(params).toString());
		DynamicObject[] picks = BusinessDataServiceHelper.load("im_mdc_mftproorder", "id", null);
		assertEquals("C", picks[0].getString("billstatus"));
		assertEquals("[30011/10, 30012/20]", rows(picks[0], "billentry", "srcbillentryid", "qty"));
		// A replacement does not add to the plan's delivered quantity.
		assertEquals(0, BigDecimal.ZERO.compareTo(BusinessDataServiceHelper.loadSingle(800L, "pom_distribplan").getBigDecimal("mtfdeliveryqty")));
	}
}
