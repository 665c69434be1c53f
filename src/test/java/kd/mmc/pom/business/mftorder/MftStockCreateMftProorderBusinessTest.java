/*
 * Tests how MftStockCreateMftProorderBusiness builds a pick bill from the component list of order
 * MO-001. A given row must match a component row by material, process sequence, operation number
 * and configured code. Its base quantity is converted to units, and its warehouse and location are
 * taken from the request.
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

public class MftStockCreateMftProorderBusinessTest {

	@Before
	public void setUp() throws Exception {
		new MftOrderCreateManuInBusinessTest().setUp();
	}

	@Test
	public void stockRowsGivePickBillWithBaseQtyConvertedToUnits() {
		// The first row sets its warehouse and location explicitly. The second row sets the
		// configured code CFG1.
		Map<String, Object> result = new MftStockCreateMftProorderBusiness().createMftProOrderBill("MO-001", Arrays.asList(
				row("materialnumber", "M-101", "oprno", "0010", "processseq", "1", "outqty", 24, "warehouse", "WH02", "location", "L01"),
				row("materialnumber", "M-102", "oprno", "0020", "processseq", "1", "configuredcode", "CFG1", "outqty", 30)), "9004");
		DynamicObjectCollection rows = saved("im_mdc_mftproorder", result).getDynamicObjectCollection("billentry");
		assertEquals(2, rows.size());
		DynamicObject box = rows.get(0);
		// At 12 base units per unit, 24 base units of M-101 give 2 units.
		assertQty("2", box, "qty");
		assertQty("24", box, "baseqty");
		assertEquals("WH02", box.getString("warehouse.number"));
		assertEquals("L01", box.getString("location.number"));
		assertQty("30", rows.get(1), "qty");
		assertQty("15", rows.get(1), "qtyunit2nd");
		// The M-102 row links to component row 30012 of the order's component list.
		assertEquals(30012L, rows.get(1).getLong("srcbillentryid"));
	}

	@Test
	public void rowNotOnStockListIsRefused() {
		// This row leaves out configuredcode. The message below shows it as empty, and no
		// component row matches it.
		Map<String, Object> result = new MftStockCreateMftProorderBusiness().createMftProOrderBill("MO-001", Arrays.asList(
				row("materialnumber", "M-102", "oprno", "0020", "processseq", "1", "outqty", 30)), "9004");
		assertEquals("pom.100014", result.get("errorcode"));
		assertEquals("传入的组件明细信息（物料编码：M-102；工序序列：1；工序号：0020；配置号：）在生产工单（MO-001）的组件清单中，找不到对应的组件明细。",
				result.get("message"));
	}
}
