/*
 * Tests how MftProorderCreateMftReturnorderBusiness builds a return bill against pick bill PO-001.
 * Each given row names a material, a source order, an operation number, a process sequence, an
 * optional configured code and a quantity in base units. The test checks the quantities converted
 * into the row's units, and the refusal of a zero quantity.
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

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class MftProorderCreateMftReturnorderBusinessTest {

	@Before
	public void setUp() throws Exception {
		new MftOrderCreateManuInBusinessTest().setUp();
	}

	@Test
	public void pickRowsGiveReturnWithBaseQtyConvertedToUnits() {
		// outqty is read as a base quantity: 24 for M-101 and 30 for M-102.
		Map<String, Object> result = new MftProorderCreateMftReturnorderBusiness().createMftReturnOrderBill("PO-001", Arrays.asList(
				row("materialnumber", "M-101", "orderbillno", "MO-001", "oprno", "0010", "processseq", "1", "outqty", 24),
				row("materialnumber", "M-102", "orderbillno", "MO-001", "oprno", "0020", "processseq", "1", "configuredcode", "CFG1",
						"outqty", 30)), "9005");
		DynamicObjectCollection rows = saved("im_mdc_mftreturnorder", result).getDynamicObjectCollection("billentry");
		assertEquals(2, rows.size());
		// At 12 base units per unit, 24 base units of M-101 become 2 units.
		assertQty("2", rows.get(0), "qty");
		assertQty("24", rows.get(0), "baseqty");
		assertQty("30", rows.get(1), "qty");
		// For M-102 the unit and the base quantity are both 30, and the second unit comes out at
		// 15, which is half the base quantity.
		assertQty("15", rows.get(1), "qtyunit2nd");
	}

	@Test
	public void zeroQtyIsRefused() {
		Map<String, Object> result = new MftProorderCreateMftReturnorderBusiness().createMftReturnOrderBill("PO-001", Arrays.asList(
				row("materialnumber", "M-101", "orderbillno", "MO-001", "oprno", "0010", "processseq", "1", "outqty", 0)), "9005");
		// Zero counts as "less than or equal to 0" and is refused under code pom.100006.
		assertEquals("pom.100006", result.get("errorcode"));
		assertEquals("传入物料（M-101）的退库数量（0）小于等于0。", result.get("message"));
	}
}
