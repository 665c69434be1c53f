/*
 * Tests the static steps of OrderRestructureService that restructure a manufacturing order. These
 * steps make the new order, push and audit a change bill, add stock, operation and source rows,
 * update the source order, roll everything back, and compute restructurable and received
 * quantities. setUp resets the store and loads restructure-data.json, so every test starts from
 * the same orders, restructure bills, stock bills and operation plans. Results are read straight
 * from the store by entity and id, and compared as rows flattened into slash-joined strings. Some
 * tests call the steps in a required order, for example xmftorder before xmftorderAfter, and push
 * before rollback.
 */
package kd.mmc.pom.business.orderrestructure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.standin.Host;
import kd.bos.standin.HostModel;
import kd.bos.standin.StandIn;
import kd.bos.standin.Store;
import kd.bos.standin.Values;

/** Data: order MO-001 (row 1101 main, 1102 co-product) restructured by RS-001 (9001) and RS-002 (9002); RS-003 empty. */
public class OrderRestructureServiceTest {

	@Before
	public void setUp() throws Exception {
		StandIn.reset();
		Host.load(Host.parse(new String(Files.readAllBytes(Paths.get("src/test/resources/restructure-data.json")), StandardCharsets.UTF_8)));
	}

	/**
	 * Loads each id of the entity from the store, keeping the order in which the ids are given.
	 */
	private static List<DynamicObject> bills(String entity, long... ids) {
		List<DynamicObject> bills = new ArrayList<>();
		for (long id : ids) {
			bills.add(Store.get(entity, id));
		}
		return bills;
	}

	/**
	 * The varargs form lets ids() with no arguments give an empty set, which is used where there
	 * is no stock bill of a new order.
	 */
	private static Set<Long> ids(Long... ids) {
		return new HashSet<>(Arrays.asList(ids));
	}

	private static String qty(DynamicObject obj, String field) {
		// Yields a plain string with no trailing zeros, so 4.000 reads as 4 and 10, which
		// stripTrailingZeros turns into 1E+1, still reads as 10.
		return obj.getBigDecimal(field).stripTrailingZeros().toPlainString();
	}

	/** Field values of each row, "a/b/c"; objects by their ids. */
	private static List<String> rows(List<DynamicObject> rows, String... fields) {
		List<String> values = new ArrayList<>();
		for (DynamicObject row : rows) {
			StringBuilder v = new StringBuilder();
			for (String f : fields) {
				Object x = row.get(f);
				// Reference fields print their primary key and decimals go through qty. Anything
				// else goes through Values.toStr, which prints an unset value as "null", as the
				// expectations show.
				v.append(v.length() == 0 ? "" : "/").append(x instanceof DynamicObject ? ((DynamicObject) x).getPkValue()
						: x instanceof BigDecimal ? qty(row, f) : Values.toStr(x));
			}
			values.add(v.toString());
		}
		return values;
	}

	/**
	 * Asserts that the job throws a KDBizException whose message contains the text. Any other
	 * exception type propagates and fails the test.
	 */
	private static void run(Runnable job, String message) {
		try {
			job.run();
			// fail throws an AssertionError, which the catch below does not take, so a job that
			// returns normally fails the test.
			fail("expected: " + message);
		} catch (KDBizException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	@Test
	public void restructureBillGivesSavedNewOrderNumberedByCodeRule() {
		OrderRestructureService.genNewOrderBill(bills("pom_restructurbill", 9001), false);
		// The new order sits at index 2 because the data starts with two orders. It is numbered
		// MO-R0001 by the code rule and saved with status A.
		DynamicObject order = Store.all("pom_mftorder").get(2);
		assertEquals("MO-R0001", order.getString("billno"));
		assertEquals("A", order.getString("billstatus"));
		assertEquals(Arrays.asList("214/4/9001"), rows(order.getDynamicObjectCollection("treeentryentity"), "material", "qty", "sourceentryseq"));
	}

	@Test
	public void changeBillTakesRestructuredQtyOffScalesChildAndIsSubmittedThenAudited() {
		// Pushes a change bill from order 1000 for row 1101 only, using restructure bill 9001. The
		// change bill is stored under id 9501 with status B.
		OrderRestructureService.xmftorder(bills("pom_mftorder", 1000), bills("pom_restructurbill", 9001), ids(1101L));
		DynamicObject xorder = Store.get("pom_xmftorder", 9501L);
		assertEquals("B", xorder.getString("billstatus"));
		assertEquals(30, xorder.getString("billno").length());
		DynamicObjectCollection rows = xorder.getDynamicObjectCollection("treeentryentity");
		// Main row 1101 drops from 10 to 6 after 4 is restructured, and row 1102 follows as its
		// child.
		assertEquals(Arrays.asList("1101/6/6/12/1/7/5/7/5", "1102/3/3/0/0/3/3/3/3"), rows(rows, "srcbillentryid", "qty", "baseqty", "auxptyqty",
				"estscrapqty", "inwarmax", "inwarmin", "repmaxqty", "repminqty"));
		assertEquals(0L, rows.get(0).getLong("pid"));
		// The main row is top level with pid 0. The child's pid points at the main row's id on the
		// change bill.
		assertEquals(rows.get(0).getLong("id"), rows.get(1).getLong("pid"));
		// xmftorderAfter must follow xmftorder, which creates bill 9501, and it moves that bill
		// from B to C.
		OrderRestructureService.xmftorderAfter(ids(9501L));
		assertEquals("C", Store.get("pom_xmftorder", 9501L).getString("billstatus"));
	}

	@Test
	public void refusedPushAndFailedOperationsRaiseTheirMessages() {
		// Row 9999 is not on order 1000, so the push makes no change bill and the call raises.
		run(() -> OrderRestructureService.xmftorder(bills("pom_mftorder", 1000), bills("pom_restructurbill", 9001), ids(9999L)),
				"生产工单下推变更单No pom_xmftorder was made");
		// These calls run on fresh data with no push before them, and each expects its operation's
		// failure message.
		run(() -> OrderRestructureService.xmftorderAfter(ids(9501L)), "调用变更单审核操作失败");
		run(() -> OrderRestructureService.deleteTempOrder(ids(1000L)), "删除临时工单操作失败");
		// RS-002 deleted meanwhile: no new order is saved for RS-001 alone
		List<DynamicObject> restructBills = bills("pom_restructurbill", 9001, 9002);
		// 9002 stays in the list passed to the service but is gone from the store, so the
		// service's reload of it fails.
		Store.delete("pom_restructurbill", 9002L);
		run(() -> OrderRestructureService.genNewOrderBill(restructBills, false), "pom_restructurbill 9002 does not exist");
		// Still two orders: nothing was saved for 9001 before the failure.
		assertEquals(2, Store.all("pom_mftorder").size());
	}

	@Test
	public void changeBillRowWithoutSourceRowIsNoParentOfTopRows() {
		// orderBillPushXorderBills returns the pushed change bills, here one for row 1101. A row
		// 77 with no source order row is then appended before repackaging.
		List<DynamicObject> xorders = OrderRestructureService.orderBillPushXorderBills(bills("pom_mftorder", 1000), ids(1101L));
		DynamicObjectCollection rows = xorders.get(0).getDynamicObjectCollection("treeentryentity");
		rows.addNew().set("id", 77L);
		OrderRestructureService.repackageXorderBills(xorders, bills("pom_restructurbill", 9001));
		// The top row gets pid 0 and the second row points at the first row's id. The appended row
		// 77 also stays at 0 rather than taking a parent.
		assertEquals(Arrays.asList("0", rows.get(0).getString("id"), "0"), rows(rows, "pid"));
	}

	@Test
	public void stockBillsGetReturnScrapAndRequirementRowsWithTheirIdsOnce() {
		Map<Long, DynamicObject> retMap = new HashMap<>();
		Map<Long, DynamicObject> scrapMap = new HashMap<>();
		// Passes bill 9001, order row 1101 and the new order's stock bill 3200. retMap and
		// scrapMap are filled by the call.
		OrderRestructureService.addOrderStockEntrysNew(bills("pom_restructurbill", 9001), ids(1101L), ids(3200L), new HashMap<>(), retMap, scrapMap);
		// return row 90011 is the stock bill's row 3101 already; 90012 (4 of 10 per order unit) and scrap 90021 (fixed 1) are added
		List<DynamicObject> srcRows = Store.get("pom_mftstock", 3000L).getDynamicObjectCollection("stockentry");
		assertEquals(Arrays.asList("3101", "9112", "9121"), rows(srcRows, "id"));
		// The two added rows take seq 2 and 3 after the existing row. Both are at operation 20
		// with source type B.
		assertEquals(Arrays.asList("2/20/4/4/0/221/2026-03-02 00:00:00/B", "3/20/1/1/0/null/2026-03-02 00:00:00/B"),
				rows(srcRows.subList(1, 3), "seq", "oprno", "demandqty", "actissueqty", "unissueqty", "materielinv", "demanddate", "sourcetype"));
		// retMap records return row 90011 against stock row 3101, which it already matched. No
		// scrap row is recorded, even though scrap 90021 was added as row 9121.
		assertEquals(3101L, retMap.get(90011L).getLong("id"));
		assertTrue(scrapMap.isEmpty());
		// the new order's bill: its rows replaced by the requirement row 9131, a rework row
		assertEquals(Arrays.asList("9131/4/0/4/true/2026-03-16 00:00:00"), rows(Store.get("pom_mftstock", 3200L).getDynamicObjectCollection("stockentry"),
				"id", "demandqty", "actissueqty", "cansendqty", "rework", "demanddate"));
		// addInvStockEntrys then brings bill 3200 to four rows: 9111, 9112 and 9121 beside the
		// requirement row 9131.
		OrderRestructureService.addInvStockEntrys(bills("pom_restructurbill", 9001), ids(3200L), new HashMap<>());
		assertEquals(Arrays.asList("9111/4", "9112/2", "9121/1", "9131/4"), rows(Store.get("pom_mftstock", 3200L).getDynamicObjectCollection("stockentry"), "id", "demandqty"));
	}

	@Test
	public void newOrdersOperationPlanGetsTheToOperationsFromRouteOrNew() {
		// Restructure bill 9001 with row 1201 and operation plan 4000.
		OrderRestructureService.addOrderTechEntrys(bills("pom_restructurbill", 9001), ids(1201L), ids(4000L));
		DynamicObject tech = Store.get("sfc_manftech", 4000L);
		assertEquals(Arrays.asList("1"), rows(tech.getDynamicObjectCollection("proentryentity"), "processseq"));
		DynamicObjectCollection oprs = tech.getDynamicObjectCollection("oprentryentity");
		// Operation 10 comes from the route (type A, source entry 50011) with qty 8, upper 8.8 and
		// floor 7.6. Operation 20 is new (type B) with no source entry, and both its bounds equal
		// its qty 4.
		assertEquals(Arrays.asList("10/A/8/8.8/7.6/50011", "20/B/4/4/4/null"),
				rows(oprs, "oprno", "oprsourcetype", "oprqty", "upperqty", "floorqty", "oprsourceentryid"));
		assertEquals(Arrays.asList("7000/2/4/null"), rows(oprs.get(0).getDynamicObjectCollection("actsubentryentity"), "actactivity", "actqty", "actstandardqty", "actresources"));
		// The new operation's activity row has resource 7200, while the route operation's row has
		// none.
		assertEquals(Arrays.asList("7000/3/6/7200"), rows(oprs.get(1).getDynamicObjectCollection("actsubentryentity"), "actactivity", "actqty", "actstandardqty", "actresources"));
	}

	@Test
	public void sourceOrderAndItsOperationPlanGetTheSplitQty() {
		// Split qty 4 goes only to row 1101 and to the operation row of plan 4100, which also gets
		// status C. Row 1102 keeps null totals.
		OrderRestructureService.updateSrcOrder(bills("pom_mftorder", 1000), bills("pom_restructurbill", 9001), ids(1101L));
		assertEquals(Arrays.asList("4/4", "null/null"), rows(Store.get("pom_mftorder", 1000L).getDynamicObjectCollection("treeentryentity"), "totalsplitqty", "totalsplitbaseqty"));
		assertEquals(Arrays.asList("4/4/C"), rows(Store.get("sfc_manftech", 4100L).getDynamicObjectCollection("oprentryentity"),
				"oprtotalsplitqty", "oprtotalsplitbaseqty", "oprstatus"));
	}

	@Test
	public void rollbackRemovesRowsOrdersAndSubmittedChangeBillButKeepsAuditedOne() {
		// Builds two restructurings of row 1101. For 9001 the change bill is audited to C. For
		// 9002 there is a new order, a submitted change bill 9502 and a stock row 9151 added to
		// bill 3000.
		OrderRestructureService.xmftorder(bills("pom_mftorder", 1000), bills("pom_restructurbill", 9001), ids(1101L));
		OrderRestructureService.xmftorderAfter(ids(9501L));
		OrderRestructureService.genNewOrderBill(bills("pom_restructurbill", 9002), false);
		OrderRestructureService.xmftorder(bills("pom_mftorder", 1000), bills("pom_restructurbill", 9002), ids(1101L));
		OrderRestructureService.addOrderStockEntrysNew(bills("pom_restructurbill", 9002), ids(1101L), ids(), new HashMap<>(), new HashMap<>(), new HashMap<>());
		assertEquals(3, Store.all("pom_mftorder").size());
		assertEquals("B", Store.get("pom_xmftorder", 9502L).getString("billstatus"));
		assertEquals(Arrays.asList("3101", "9151"), rows(Store.get("pom_mftstock", 3000L).getDynamicObjectCollection("stockentry"), "id"));

		// Rolls back 9002 first and 9001 second.
		OrderRestructureService.restructOpRollBack(bills("pom_restructurbill", 9002, 9001));
		assertEquals(Arrays.asList("3101"), rows(Store.get("pom_mftstock", 3000L).getDynamicObjectCollection("stockentry"), "id"));
		// Of the three orders before the rollback, only MO-001 is left.
		assertEquals(Arrays.asList("MO-001"), rows(Store.all("pom_mftorder"), "billno"));
		assertNull(Store.get("pom_xmftorder", 9502L));
		// Change bill 9502 was only submitted and is deleted. Change bill 9501 was audited and
		// stays at C.
		assertEquals("C", Store.get("pom_xmftorder", 9501L).getString("billstatus"));
	}

	@Test
	public void formHelpersFillRowsOnTheRestructureBillsModel() {
		// The model wraps bill 9003, which has no rows, so each helper's output is the only
		// content of its entry.
		HostModel model = new HostModel(Store.get("pom_restructurbill", 9003L));
		Map<String, DynamicObject> bomRows = new LinkedHashMap<>();
		bomRows.put("a", Store.get("pdm_mftbom.entry", 8101L));
		bomRows.put("b", Store.get("pdm_mftbom.entry", 8102L));
		OrderRestructureService.addRetstockentry(model, bomRows);
		OrderRestructureService.addScrapStockentry(model, Collections.singletonMap("b", bomRows.get("b")));
		OrderRestructureService.addMrpStockentry(model, Collections.singletonMap("a", bomRows.get("a")));
		OrderRestructureService.addRetstockentryFromStock(model, Collections.singletonMap("s", Store.get("pom_mftstock.stockentry", 3101L)));
		OrderRestructureService.addScrapStockentryFromStock(model, Collections.singletonMap("s", Store.get("pom_mftstock.stockentry", 3101L)));
		DynamicObject bill = model.getDataEntity();
		// supplier: the accounting org of supply org 101 by relation 05, else the bill's owner
		assertEquals(Arrays.asList("211/0/5/101/100/B/null", "213/0/5/100/100/B/null", "213/0/5/101/null/C/11"), rows(bill.getDynamicObjectCollection("retstockentry"),
				"retmftmaterial", "retqtynumerator", "retqtydenominator", "retsupplyorgid", "retsupplierid", "retsourcetype", "retreceivedbaseqty"));
		assertEquals(Arrays.asList("213/20/B", "213/10/C"), rows(bill.getDynamicObjectCollection("scrapstockentry"), "scrapmftmaterial", "scrapoprno", "scrapsourcetype"));
		assertEquals(Arrays.asList("211/1/1/5/B"), rows(bill.getDynamicObjectCollection("mrqstockentry"),
				"mrqmftmaterial", "mrqqtynumerator", "mrqqtydenominator", "mrqscraprate", "mrqsourcetype"));

		// createRestructToEntity adds one to-operation row: operation 10 under parent 1 at work
		// center 6000, with an empty change type and source type A.
		OrderRestructureService.createRestructToEntity(Collections.singletonList(bill));
		assertEquals(Arrays.asList("1/10/1/6000//A"), rows(bill.getDynamicObjectCollection("toentryentity"),
				"seq", "tooprno", "tooprparent", "tooprworkcenter", "tochangetype", "tosourcetype"));
		// checkIsLoaded is false for 9003 even after the helper rows, and true for 9001 as loaded.
		assertFalse(OrderRestructureService.checkIsLoaded(bill));
		assertTrue(OrderRestructureService.checkIsLoaded(Store.get("pom_restructurbill", 9001L)));
	}

	@Test
	public void accountingOrgIsTheRelatedOneElseTheOrgItselfWhenItAccounts() {
		// Org 101 resolves to accounting org 100 through relation row 1. Without that row it
		// resolves to nothing, while org 100 returns itself as the same object.
		assertEquals(100L, OrderRestructureService.queryAccountingByInventory(Store.get("bos_org", 101L)).getPkValue());
		Store.delete("bos_org_relation", 1L);
		assertNull(OrderRestructureService.queryAccountingByInventory(Store.get("bos_org", 101L)));
		DynamicObject org = Store.get("bos_org", 100L);
		assertSame(org, OrderRestructureService.queryAccountingByInventory(org));
	}

	@Test
	public void restructurableQtyByTypeAndProcedure() {
		DynamicObject entry = Store.get("pom_mftorder.treeentryentity", 1101L);
		DynamicObject tech = Store.get("sfc_manftech", 4100L);
		// A: qualified + unqualified receipts 2 + 1
		assertEquals("3", OrderRestructureService.getCanrestructurqty(entry, "A", Store.get("pom_mftorder", 1000L), tech).toPlainString());
		// B: min(qty 10 - stock 2, qty 10 - reported 3)
		assertEquals("7", OrderRestructureService.getCanrestructurqty(entry, "B", Store.get("pom_mftorder", 1000L), tech).toPlainString());
		// B with procedure issue: base 10 - max(reported 3, stock 2, operation pushed 4, output 2)
		assertEquals("6", OrderRestructureService.getCanrestructurqty(entry, "B", Store.get("pom_mftorder", 1200L), tech).toPlainString());
		// With no operation plan, the procedure-issue case gives 0.
		assertEquals("0", OrderRestructureService.getCanrestructurqty(entry, "B", Store.get("pom_mftorder", 1200L), null).toPlainString());
	}

	@Test
	public void sourceOperationRowChangesPartOrAllByRestructuredQty() {
		DynamicObject tech = Store.get("sfc_manftech", 4100L);
		DynamicObject opr = tech.getDynamicObjectCollection("oprentryentity").get(0);
		DynamicObject bill = Store.get("pom_restructurbill", 9001L);
		DynamicObject src = bill.getDynamicObjectCollection("srcentryentity").addNew();
		// Restructuring 4 out of 7 still unreported on the operation gives a part change B of 4,
		// linked to order row 1101 and operation row 41021.
		OrderRestructureService.setSrcentryEntity2(bill, src, tech, opr, tech.getDynamicObjectCollection("proentryentity").get(0));
		assertEquals(Arrays.asList("B/4/1101/41021/1/main"), rows(bill.getDynamicObjectCollection("srcentryentity"),
				"srcchangetype", "srcchangeqty", "srcorderentryid", "srcmftechnicsentryid", "srcoprparent", "srcprocessseqname"));
		bill.set("pbrestructurqty", 10);
		// The same src row is rewritten, this time with restructured qty 10 and no process row.
		OrderRestructureService.setSrcentryEntity2(bill, src, tech, opr, null);
		// the whole qty: changed all, but no more than the operation's unreported 10 - 3
		assertEquals("A/7", src.getString("srcchangetype") + "/" + qty(src, "srcchangeqty"));
	}

	@Test
	public void receivedBaseQtyIsIssuedLessReturnedPlusFedOfMatchingRows() {
		DynamicObject stock = OrderRestructureService.queryMftStockForReceivedBaseQty(1101L);
		// The other arguments stay the same: "10" matches stock rows and gives 11, while "20"
		// matches none and gives 0.
		assertEquals("11", OrderRestructureService.calReceivedBaseQty(213L, "1", "10", null, stock).toPlainString());
		assertEquals("0", OrderRestructureService.calReceivedBaseQty(213L, "1", "20", null, stock).toPlainString());
	}
}
