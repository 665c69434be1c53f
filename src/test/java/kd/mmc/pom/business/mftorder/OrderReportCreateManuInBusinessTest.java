/*
 * Tests how OrderReportCreateManuInBusiness builds a finished-goods receipt bill from the
 * completion report RPT-001 rather than from an order. Requested rows are matched to report rows
 * by material. The test checks the quantities, the warehouse and the source row link of the saved
 * receipt, and the refusal of a material that is not on the report.
 */
package kd.mmc.pom.business.mftorder;

import static kd.mmc.pom.business.mftorder.MftOrderCreateManuInBusinessTest.assertQty;
import static kd.mmc.pom.business.mftorder.MftOrderCreateManuInBusinessTest.row;
import static kd.mmc.pom.business.mftorder.MftOrderCreateManuInBusinessTest.saved;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class OrderReportCreateManuInBusinessTest {

	@Before
	public void setUp() throws Exception {
		new MftOrderCreateManuInBusinessTest().setUp();
	}

	@Test
	public void reportRowsGiveReceiptWithRequestedQty() {
		// Only the first row sets a warehouse. The second row, M-102, asks for 40.
		Map<String, Object> result = new OrderReportCreateManuInBusiness().createManuInBill("RPT-001",
				Arrays.asList(row("materialnumber", "M-101", "inqty", 3, "warehouse", "WH02"), row("materialnumber", "M-102", "inqty", 40)),
				"9003");
		DynamicObjectCollection rows = saved("im_mdc_mftmanuinbill", result).getDynamicObjectCollection("billentry");
		assertEquals(2, rows.size());
		DynamicObject row = rows.get(0);
		assertQty("3", row, "qty");
		// Three units of M-101 at 12 base units per unit give 36.
		assertQty("36", row, "baseqty");
		assertEquals("WH02", row.getString("warehouse.number"));
		// The source row id points at the report's row 20011, not at an order row.
		assertEquals(20011L, row.getLong("srcbillentryid"));
		assertQty("40", rows.get(1), "qty");
	}

	@Test
	public void materialNotOnReportIsRefused() {
		Map<String, Object> result = new OrderReportCreateManuInBusiness().createManuInBill("RPT-001",
				Arrays.asList(row("materialnumber", "M-103", "inqty", 1)), "9003");
		assertEquals("pom.100008", result.get("errorcode"));
		assertEquals("传入的物料编码（M-103）在工单汇报单（RPT-001）中不存在。", result.get("message"));
	}
}
