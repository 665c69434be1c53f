/*
 * Tests MftStockReturnData on one stock bill loaded from a data file. check() runs the validation,
 * then the tests read the collected error text, the confirmation text and the bill's demand dates.
 * The validation moves those demand dates in place on the bill. Each test changes the bill, its
 * transaction type or the calendar first.
 */
package kd.mmc.pom.business.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Host;
import kd.bos.standin.HostModel;
import kd.bos.standin.StandIn;
import kd.bos.standin.Store;
import kd.bos.standin.Values;

/** Data: stock bill STK-100 (3500) of order row 1101 (plan 2026-03-02 to 03-13), seven rows, org 100 resting at weekends. */
public class MftStockReturnDataTest {
	/**
	 * Reloaded before every test. Tests change it directly, and check() validates the changed
	 * object.
	 */
	private DynamicObject bill;

	@Before
	public void setUp() throws Exception {
		StandIn.reset();
		Host.load(Host.parse(new String(Files.readAllBytes(Paths.get("src/test/resources/stock-check-data.json")), StandardCharsets.UTF_8)));
		bill = Store.get("pom_mftstock", 3500L);
	}

	private MftStockReturnData check() {
		HostModel model = new HostModel(bill);
		// The entry row count and the same model are handed to both the constructor and invoke.
		return new MftStockReturnData(bill.getDynamicObjectCollection("stockentry").size(), model).invoke(model);
	}

	private String demandDate(int row) {
		// The index counts from 0, while the messages number rows from 1.
		return Values.toStr(bill.getDynamicObjectCollection("stockentry").get(row).getDate("demanddate"));
	}

	@Test
	public void rowsMissingWhatTheirModesNeedAreNamedAndDemandDatesMovedIntoThePlan() {
		MftStockReturnData result = check();
		// The errors come in the order rows 7, 5, 2, 3, 4, not in row order.
		assertEquals("第7行分录的组件编码同工单分录产品编码相同。"
				+ "第5行分录对应的替代关系使用比例之和不等于100%。"
				+ "第2行分录的“倒冲”为“始终倒冲”，请填写“供货仓库”。"
				+ "第3行分录的“倒冲”为“始终倒冲”，且供货仓库启用了仓位管理，请填写“供货仓位”。"
				+ "第4行分录的“货主类型”为“业务单元”，请填写“货主”。", result.getErr().toString());
		assertTrue(result.getConfirmstr().toString(), result.getConfirmstr().toString().startsWith("第7行分录需求日期（")
				&& result.getConfirmstr().toString().endsWith("）不在工作日内，是否继续提交？\n"));
		// The fifth and sixth rows' demand dates are moved to the plan's start and finish, and the
		// header's demand date field is set as well.
		assertEquals("2026-03-02 00:00:00", demandDate(4));
		assertEquals("2026-03-13 00:00:00", demandDate(5));
		assertEquals("2026-03-04 00:00:00", Values.toStr(bill.getDate("demanddatefield")));
	}

	@Test
	public void emptyRowAndLossFormulaAreRequiredAndProductCheckFollowsTheTransactionType() {
		DynamicObject row = bill.getDynamicObjectCollection("stockentry").get(0);
		row.set("materialid", null);
		row.set("isbackflush", null);
		row.set("issuemode", null);
		row.set("wastagerateformula", null);
		DynamicObject type = BusinessDataServiceHelper.newDynamicObject("mpdm_transactproduct");
		type.set("id", 811L);
		type.set("stockmaterials", "A");
		type.set("isrework", true);
		// The bill now uses an in-memory transaction type with id 811, which is not saved.
		bill.set("transactiontypeid", type);
		String err = check().getErr().toString();
		assertTrue(err, err.contains("第1行分录，请填写“组件编码”。") && err.contains("第1行分录，请填写“倒冲”。")
				&& err.contains("第1行分录，请填写“领送料方式”。"));
		// the product type asks for no loss formula and, being rework, no component check
		assertFalse(err, err.contains("损耗计算公式") || err.contains("产品编码相同"));
		// With rework off and loss considered, both the loss-formula check and the component check
		// come back.
		type.set("isrework", false);
		type.set("isconsiderloss", true);
		err = check().getErr().toString();
		assertTrue(err, err.contains("第1行分录，请填写“损耗计算公式”。") && err.contains("第7行分录的组件编码同工单分录产品编码相同。"));
	}

	@Test
	public void withoutCalendarEachDatedRowIsAskedAbout() {
		// With the calendar deleted, each of the seven rows gets one confirmation about the
		// missing calendar, yet the sixth row's date is still moved to the plan finish.
		Store.delete("mpdm_calendar", 1L);
		String confirm = check().getConfirmstr().toString();
		// Splitting on the message and subtracting one counts its occurrences.
		assertEquals(7, confirm.split("未找到生产组织设置的生产日历").length - 1);
		assertEquals("2026-03-13 00:00:00", demandDate(5));
	}
}
