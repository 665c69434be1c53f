/*
 * Tests how MftOrderCreateManuInBusiness builds a finished-goods receipt bill from a manufacturing
 * order. Each setUp resets the in-memory store and loads mftorder-data.json. Each test calls
 * createManuInBill with an order number, an optional list of requested rows and a third string
 * argument. It then checks the result map's errorcode, success and message keys and the entries of
 * the stored bill. The other tests in this package reuse the static helpers row, saved and
 * assertQty, and also this class's setUp.
 */
package kd.mmc.pom.business.mftorder;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.standin.Host;
import kd.bos.standin.StandIn;
import kd.bos.standin.Store;

public class MftOrderCreateManuInBusinessTest {

	@Before
	public void setUp() throws Exception {
		StandIn.reset();
		Host.load(Host.parse(new String(Files.readAllBytes(Paths.get("src/test/resources/mftorder-data.json")), StandardCharsets.UTF_8)));
	}

	/**
	 * Pairs alternating key and value arguments. An odd count throws
	 * ArrayIndexOutOfBoundsException at the last key, and a non-String key throws
	 * ClassCastException.
	 */
	static Map<String, Object> row(Object... keysAndValues) {
		Map<String, Object> row = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			row.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return row;
	}

	/** The one bill of the entity that the job saved, after checking that the result names it. */
	static DynamicObject saved(String entity, Map<String, Object> result) {
		assertEquals("0", result.get("errorcode"));
		assertEquals(Boolean.TRUE, result.get("success"));
		List<DynamicObject> bills = Store.all(entity);
		// The last bill in the store is taken as the one just saved, and the message check below
		// confirms this by its bill number.
		DynamicObject bill = bills.get(bills.size() - 1);
		assertEquals(bill.getString("billno"), result.get("message"));
		return bill;
	}

	static void assertQty(String expected, DynamicObject row, String field) {
		// Both sides drop trailing zeros so that 4 and 4.0000 compare equal, because
		// BigDecimal.equals fails when only the scale differs.
		assertEquals(new BigDecimal(expected).stripTrailingZeros(), row.getBigDecimal(field).stripTrailingZeros());
	}

	@Test
	public void chosenRowGetsRequestedQtyInBothUnitsWarehouseAndLocation() {
		Map<String, Object> result = new MftOrderCreateManuInBusiness().createManuInBill("MO-001",
				Collections.singletonList(row("materialnumber", "M-101", "inqty", 4, "warehouse", "WH02", "location", "L01")), "9001");
		DynamicObjectCollection rows = saved("im_mdc_mftmanuinbill", result).getDynamicObjectCollection("billentry");
		assertEquals(1, rows.size());
		DynamicObject row = rows.get(0);
		assertQty("4", row, "qty");
		// Four units give 48 base units, so M-101 converts at 12 base units per unit in the loaded
		// data.
		assertQty("48", row, "baseqty");
		assertQty("48", row, "receivalqty");
		assertEquals("WH02", row.getString("warehouse.number"));
		assertEquals("L01", row.getString("location.number"));
		// The receipt row is linked back to order row 10011, the row of M-101 on MO-001.
		assertEquals(10011L, row.getLong("srcbillentryid"));
	}

	@Test
	public void noRowsTakesTheWholeOrder() {
		// A null row list makes the job take every order row: two rows with quantities 10 and 50,
		// and the second row gets warehouse WH01 from the data even though none was requested.
		Map<String, Object> result = new MftOrderCreateManuInBusiness().createManuInBill("MO-001", null, "9001");
		DynamicObjectCollection rows = saved("im_mdc_mftmanuinbill", result).getDynamicObjectCollection("billentry");
		assertEquals(2, rows.size());
		assertQty("10", rows.get(0), "qty");
		assertQty("50", rows.get(1), "qty");
		assertEquals("WH01", rows.get(1).getString("warehouse.number"));
	}

	@Test
	public void zeroQtyAndMaterialNotOnOrderAreRefused() {
		MftOrderCreateManuInBusiness service = new MftOrderCreateManuInBusiness();
		// A refusal comes back in the result map with success false and an error code, not as an
		// exception.
		Map<String, Object> zero = service.createManuInBill("MO-001",
				Collections.singletonList(row("materialnumber", "M-101", "inqty", 0)), "9001");
		assertEquals(Boolean.FALSE, zero.get("success"));
		assertEquals("pom.100005", zero.get("errorcode"));
		assertEquals("传入物料（M-101）的完工入库数量（0）小于等于0。", zero.get("message"));
		Map<String, Object> other = service.createManuInBill("MO-001",
				Collections.singletonList(row("materialnumber", "M-103", "inqty", 1)), "9001");
		assertEquals("pom.100008", other.get("errorcode"));
		assertEquals("传入的物料编码（M-103）在工单（MO-001）的分录中不存在。", other.get("message"));
		// Neither refused call stores a receipt bill.
		assertEquals(0, Store.all("im_mdc_mftmanuinbill").size());
	}
}
