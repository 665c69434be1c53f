/*
 * Tests how MftOrderCreateReportBusiness builds a completion report bill for order MO-001 from
 * three lists. The first list holds quantity rows per material, which become sum rows. The second
 * holds person rows and the third holds activity rows, and each of these is placed under the sum
 * row of the same material. The "qty" argument ends up in the report's staffreport field. Results
 * are read back through the shared saved helper.
 */
package kd.mmc.pom.business.mftorder;

import static kd.mmc.pom.business.mftorder.MftOrderCreateManuInBusinessTest.assertQty;
import static kd.mmc.pom.business.mftorder.MftOrderCreateManuInBusinessTest.row;
import static kd.mmc.pom.business.mftorder.MftOrderCreateManuInBusinessTest.saved;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class MftOrderCreateReportBusinessTest {

	@Before
	public void setUp() throws Exception {
		// Reuses the receipt test's setUp, so the same data file is loaded after a reset of the
		// store.
		new MftOrderCreateManuInBusinessTest().setUp();
	}

	@Test
	public void reportHasRequestedSumPersonAndActivityRows() {
		// M-101 asks for rework 9 while completing 6. M-102 completes 50, and the person and
		// activity rows both name M-101.
		Map<String, Object> result = new MftOrderCreateReportBusiness().createReportBill("MO-001", "qty",
				Arrays.asList(row("materialnumber", "M-101", "completqty", 6, "qualifyqty", 5, "scrapqty", 1, "reworkqty", 9),
						row("materialnumber", "M-102", "completqty", 50, "qualifyqty", 50)),
				Collections.singletonList(row("materialnumber", "M-101", "userno", "E001", "qtyfield", 6)),
				Collections.singletonList(row("materialnumber", "M-101", "repactivity", "ACT01", "represources", "RES01",
						"repbaseqty", 1, "repactualqty", 6, "repactualbegintime", "2026-12-01 08:00:00")),
				"9002");
		DynamicObject report = saved("pom_mftorderreport", result);
		assertEquals("qty", report.getString("staffreport"));
		DynamicObjectCollection sums = report.getDynamicObjectCollection("sumentry");
		assertEquals(2, sums.size());
		DynamicObject sum = sums.get(0);
		assertQty("6", sum, "completqty");
		assertQty("5", sum, "qualifyqty");
		// The input key scrapqty is stored in the field scrappedqty.
		assertQty("1", sum, "scrappedqty");
		// The rework quantity 9 that was passed in comes back as 6, equal to the completed
		// quantity of the row.
		assertQty("6", sum, "reworkqty");
		assertQty("50", sums.get(1), "completqty");
		DynamicObject person = sum.getDynamicObjectCollection("childreportentity").get(0);
		// Employee number E001 is resolved to the user with id 601.
		assertEquals(601L, person.getLong("userno.id"));
		assertQty("6", person, "qtyfield");
		DynamicObject activity = sum.getDynamicObjectCollection("subentryentity").get(0);
		assertEquals("ACT01", activity.getString("repactivity.number"));
		assertEquals("RES01", activity.getString("represources.number"));
		assertQty("6", activity, "repactualqty");
		// The begin time string is read back unchanged.
		assertEquals("2026-12-01 08:00:00", activity.getString("repactualbegintime"));
	}

	@Test
	public void personAndActivityRowsWithoutSumRowsGoToTheWholeOrdersRows() {
		// With null sum rows, the whole order's two rows become sum rows. The person and activity
		// rows name M-102, so they attach to the second sum row.
		Map<String, Object> result = new MftOrderCreateReportBusiness().createReportBill("MO-001", "qty", null,
				Collections.singletonList(row("materialnumber", "M-102", "userno", "E001", "qtyfield", 50)),
				Collections.singletonList(row("materialnumber", "M-102", "repactivity", "ACT01", "repbaseqty", 1, "repactualqty", 50)),
				"9002");
		DynamicObjectCollection sums = saved("pom_mftorderreport", result).getDynamicObjectCollection("sumentry");
		assertEquals(2, sums.size());
		// The first sum row, for M-101, gets no person rows.
		assertEquals(0, sums.get(0).getDynamicObjectCollection("childreportentity").size());
		DynamicObject sum = sums.get(1);
		assertEquals(601L, sum.getDynamicObjectCollection("childreportentity").get(0).getLong("userno.id"));
		assertEquals("ACT01", sum.getDynamicObjectCollection("subentryentity").get(0).getString("repactivity.number"));
	}

	@Test
	public void negativeQualifyQtyIsRefused() {
		// A negative qualified quantity is refused even though the person and activity lists are
		// null.
		Map<String, Object> result = new MftOrderCreateReportBusiness().createReportBill("MO-001", "qty",
				Collections.singletonList(row("materialnumber", "M-101", "completqty", 6, "qualifyqty", -1)), null, null, "9002");
		assertEquals(Boolean.FALSE, result.get("success"));
		assertEquals("pom.100006", result.get("errorcode"));
		assertEquals("请检查传入物料（M-101）的合格、工废、料废、让步、返工、返修数量是否小于0。", result.get("message"));
	}
}
