/*
 * Tests that StockAutoPushReturnOder.autoPush turns return quantities, keyed by stock bill and
 * stock entry, into one saved return order. In scrap mode it marks every row, and it saves nothing
 * when an entry is not on the stock bill. Each test starts from an emptied store loaded from
 * mftorder-data.json, so saved bills never leak between tests.
 */
package kd.mmc.pom.business.autopush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.standin.Host;
import kd.bos.standin.StandIn;
import kd.bos.standin.Store;

public class StockAutoPushReturnOderTest {

	@Before
	public void setUp() throws Exception {
		// The reset comes before loading, so the previous test's saved return orders are gone and
		// savedRows can demand exactly one.
		StandIn.reset();
		Host.load(Host.parse(new String(Files.readAllBytes(Paths.get("src/test/resources/mftorder-data.json")), StandardCharsets.UTF_8)));
	}

	/**
	 * Builds one quantity map. The varargs hold alternating Long entry ids and Integer quantities.
	 * For example, qty(30011L, 12, 30012L, 20) gives {30011=12, 30012=20}. A value of the wrong
	 * type throws ClassCastException, and an odd count runs past the array.
	 */
	private static Map<Long, BigDecimal> qty(long entryId, int qty, Object... more) {
		Map<Long, BigDecimal> map = new HashMap<>();
		map.put(entryId, BigDecimal.valueOf(qty));
		for (int i = 0; i < more.length; i += 2) {
			map.put((Long) more[i], BigDecimal.valueOf((Integer) more[i + 1]));
		}
		return map;
	}

	/**
	 * Fails unless exactly one return order was saved, then returns its entry rows.
	 */
	private static DynamicObjectCollection savedRows() {
		assertEquals(1, Store.all("im_mdc_mftreturnorder").size());
		return Store.all("im_mdc_mftreturnorder").get(0).getDynamicObjectCollection("billentry");
	}

	@Test
	public void scrapMarksRowsAndSetsEachEntrysQty() {
		// One map covers both entries, so the quantities arrive together.
		Set<Map<Long, BigDecimal>> qtys = new HashSet<>(Collections.singleton(qty(30011L, 12, 30012L, 20)));
		Map<String, Object> result = StockAutoPushReturnOder.autoPush(Collections.singletonMap(3001L, qtys), "scrap");
		assertEquals(Boolean.TRUE, result.get("success"));
		DynamicObjectCollection rows = savedRows();
		assertEquals(2, rows.size());
		for (DynamicObject row : rows) {
			assertEquals("C", row.getString("returnmaterialtype"));
			assertEquals(691928796160567296L, row.getLong("outinvstatus.id"));
			assertEquals(3001L, row.getLong("mainbillid"));
		}
		// The qty and second-unit values differ from the passed base quantities because the units
		// come from the loaded data, not from the map.
		assertEquals(0, new BigDecimal("12").compareTo(rows.get(0).getBigDecimal("baseqty")));
		assertEquals(0, BigDecimal.ONE.compareTo(rows.get(0).getBigDecimal("qty")));
		assertEquals(0, new BigDecimal("20").compareTo(rows.get(1).getBigDecimal("baseqty")));
		assertEquals(0, new BigDecimal("10").compareTo(rows.get(1).getBigDecimal("qtyunit2nd")));
	}

	@Test
	public void normalPushTakesOneQtyMapPerEntry() {
		// Two maps, each with one entry. The empty mode string is not scrap.
		Set<Map<Long, BigDecimal>> qtys = new HashSet<>(Arrays.asList(qty(30011L, 6), qty(30012L, 8)));
		Map<String, Object> result = StockAutoPushReturnOder.autoPush(Collections.singletonMap(3001L, qtys), "");
		assertEquals(Boolean.TRUE, result.get("success"));
		DynamicObjectCollection rows = savedRows();
		// Outside scrap mode the return material type is left unset.
		assertNull(rows.get(0).get("returnmaterialtype"));
		// A base quantity of 6 becomes a qty of 0.5 through the entry's unit. Entry 30012 keeps 8.
		assertEquals(0, new BigDecimal("0.5").compareTo(rows.get(0).getBigDecimal("qty")));
		assertEquals(0, new BigDecimal("8").compareTo(rows.get(1).getBigDecimal("qty")));
	}

	@Test
	public void entryNotOnStockBillFailsAndSavesNothing() {
		// Entry 99 is not on stock bill 3001.
		Set<Map<Long, BigDecimal>> qtys = new HashSet<>(Collections.singleton(qty(30011L, 6, 99L, 1)));
		Map<String, Object> result = StockAutoPushReturnOder.autoPush(Collections.singletonMap(3001L, qtys), "scrap");
		assertEquals(Boolean.FALSE, result.get("success"));
		// The message begins with the stock bill number and the row index of the failure.
		assertTrue(String.valueOf(result.get("message")), String.valueOf(result.get("message")).startsWith("下推失败：STK-001分录行：0"));
		// The failure also drops the valid 30011 row, so nothing is saved at all.
		assertEquals(0, Store.all("im_mdc_mftreturnorder").size());
	}
}
