/*
 * Tests the resource-readiness report of ResReadySearchBussiness against the data file loaded
 * before each test. Most tests change that data first, by loading a bill, setting a field and
 * saving it, or by loading more JSON with Host.load. They then call getReportData for org 100 and
 * compare each row, reduced to one line, with the expected list. The angle argument picks the plan
 * view ("0") or the execution view ("1"). The dimension argument picks one row per MRO order ("0")
 * or one row per order and task ("1"). The last tests call the static helpers directly.
 */
package kd.mmc.pom.business.resready;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;
import kd.bos.standin.StandIn;
import kd.bos.standin.Values;
import kd.mmc.pom.common.resready.CustomMethodStruct;
import kd.mmc.pom.common.resready.FetchDataQueryModule;
import kd.mmc.pom.common.resready.consts.ResReadyReportField;
import kd.mmc.pom.common.resready.util.CustomMethodUtils;

/**
 * The report over the data of examples/resource-readiness.json. Org 100's plan RP-01 checks demand of restype 2
 * against purchase orders (formula rule: B with the delivery date when the order covers the demand), then, for rows
 * still unchecked, against stock (plug-in SupplyQtyReadyRule: C when covered); the execution details check stock
 * first. Ready level: A 3, B 2, C 1. MRO-001 (tasks strip, assemble) needs M-011 x5 (ordered 10, due 2024-07-01,
 * 1 in stock) and M-012 x2 (5 in stock); MRO-002 needs M-013 x4 (ordered 1). Restypes 2 and 3 must always show.
 */
public class ResReadySearchBussinessTest {

	/**
	 * JUnit runs this before every test, so each test starts from a reset and a fresh load and
	 * does not see changes saved by another test. The path is relative to the working directory,
	 * so the tests must run from the project root.
	 */
	@Before
	public void setUp() {
		StandIn.reset();
		try {
			// The file's bytes are decoded as UTF-8 and passed to Host.parse as text, because the
			// data holds non-ASCII text.
			Host.load(Host.parse(new String(Files.readAllBytes(Paths.get("examples/resource-readiness.json")), StandardCharsets.UTF_8)));
		} catch (IOException e) {
			// setUp declares no checked exception, so a missing or unreadable file is rethrown
			// unchecked and fails every test.
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Turns each report Row into a map of field name to value through its own row meta. The list
	 * keeps the order that getReportData returns, which the positional assertions below depend on.
	 */
	private static List<Map<String, Object>> rows(long orgId, QFilter[] filters, String angle, String dimen) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Row row : new ResReadySearchBussiness().getReportData(orgId, filters, angle, dimen)) {
			rows.add(row.getRowMeta().toMap(row));
		}
		return rows;
	}

	/** Each row as "order [task] restype resource: material, restype, order [, task] status". */
	private static List<String> report(QFilter[] filters, String angle, String dimen) {
		// The task columns are added only for dimension "1". A field without a value prints as
		// "null", so the row of a type with no demand reads like "MRO-001 3 null: null D null".
		List<String> lines = new ArrayList<>();
		for (Map<String, Object> r : rows(100L, filters, angle, dimen)) {
			lines.add(r.get("checkebill") + ("1".equals(dimen) ? " " + r.get("projecttask") : "") + " " + r.get("restype") + " "
					+ r.get("resourcenumber") + ": " + r.get("readystatusmaterial") + " " + r.get("readystatusrestype") + " "
					+ r.get("readystatusmroorder") + ("1".equals(dimen) ? " " + r.get("readystatusprotask") : ""));
		}
		return lines;
	}

	/**
	 * With a null entry the field is set on the bill header; otherwise it is set on the first row
	 * of the named entry. Only that first row can be changed this way, and the whole bill is saved
	 * afterwards.
	 */
	private static void update(String entity, Object id, String entry, String field, Object value) {
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, entity);
		(entry == null ? obj : obj.getDynamicObjectCollection(entry).get(0)).set(field, value);
		SaveServiceHelper.save(new DynamicObject[] { obj });
	}

	/**
	 * Runs the plan view by order with no filters and returns the message of the KDBizException it
	 * throws. A report that completes fails the test, and the return after fail is there only
	 * because the compiler needs one.
	 */
	private static String error(long orgId) {
		try {
			rows(orgId, null, "0", "0");
		} catch (KDBizException e) {
			return e.getMessage();
		}
		fail("the report ran");
		return null;
	}

	@Test
	public void thePlanViewByMroOrderRanksEachMaterialTypeAndOrderAndAddsTheTypesWithoutDemand() {
		// M-011 needs 5 and has 10 on order, so the formula rule gives B. M-012 has no order but 5
		// in stock covers its need of 2, so the plug-in rule gives C. M-013 needs 4 but has only 1
		// on order, so it stays A. The type and order columns take the status with the higher
		// ready level: B (2) beats C (1) for MRO-001. Type 3 has no demand but still gets a D row
		// per order.
		assertEquals(Arrays.asList("MRO-001 2 M-011: B B B", "MRO-001 2 M-012: C B B", "MRO-001 3 null: null D null",
				"MRO-002 2 M-013: A A A", "MRO-002 3 null: null D null"), report(null, "0", "0"));
		List<Map<String, Object>> rows = rows(100L, null, "0", "0");
		// The purchase-order match sets only the estimated date, which is the order's delivery
		// date; the stock match sets only the actual date.
		assertEquals("2024-07-01 00:00:00", Values.toStr(rows.get(0).get("estimatereadydate")));
		assertNull(rows.get(0).get("actualreadydate"));
		assertNotNull(rows.get(1).get("actualreadydate"));
		assertNull(rows.get(1).get("estimatereadydate"));
		// The row for a type without demand has no material and no material name.
		assertEquals("3 null null", rows.get(2).get("restype") + " " + rows.get(2).get("material") + " " + rows.get(2).get("materialname"));
		assertEquals("603", rows.get(3).get("projecttaskid"));
		Map<String, Object> first = rows.get(0);
		// In the by-order view, MRO-001's two tasks are joined with a full-width semicolon, in the
		// same order in the name and id columns. businessangle echoes the angle argument "0".
		assertEquals("strip；assemble|601；602|card 1|group 1|mechanical|mechanical|401|DM-001|urgent|5|0",
				first.get("projecttask") + "|" + first.get("projecttaskid") + "|" + first.get("mrocard") + "|" + first.get("progroup") + "|"
						+ first.get("mulbasedatafield") + "|" + first.get("materialcontrolgroup") + "|" + first.get("materielmtc") + "|"
						+ first.get("billnumber") + "|" + first.get("billtype") + "|" + first.get("demandqty") + "|" + first.get("businessangle"));
	}

	@Test
	public void onlyTheTypesThatTheParameterListsGetRowsWithoutDemand() {
		// The extra load keeps the data file's rows but sets the org's mulmroorderrestype to
		// "2,4". Type 3 is no longer listed, so its D rows disappear, and no row appears for type
		// 4.
		Host.load(Host.parse("{\"appParameters\": {\"1\": {\"100\": {\"mulmroorderrestype\": \"2,4\"}}}}"));
		assertEquals(Arrays.asList("MRO-001 2 M-011: B B B", "MRO-001 2 M-012: C B B", "MRO-002 2 M-013: A A A"), report(null, "0", "0"));
	}

	@Test
	public void theTaskViewGivesARowPerTaskAndRanksTheTasks() {
		// Each MRO-001 material is repeated for each task. Rows sort by order, then by task name,
		// so "assemble" comes before "strip". The fourth column is the task status, ranked the
		// same way as the order status.
		assertEquals(Arrays.asList("MRO-001 assemble 2 M-011: B B B B", "MRO-001 assemble 2 M-012: C B B B",
				"MRO-001 assemble 3 null: null D null null", "MRO-001 strip 2 M-011: B B B B", "MRO-001 strip 2 M-012: C B B B",
				"MRO-002 test run 2 M-013: A A A A", "MRO-002 test run 3 null: null D null null"), report(null, "0", "1"));
	}

	@Test
	public void theExecutionViewRechecksTheReadyRowsWithItsOwnDetails() {
		// The execution details check stock first. M-012 (5 in stock for 2) gets C, while M-011 (1
		// for 5) and M-013 show A. A has level 3 and so outranks C in MRO-001's type and order
		// columns. No rows for type 3 appear in this view.
		assertEquals(Arrays.asList("MRO-001 2 M-011: A A A", "MRO-001 2 M-012: C A A", "MRO-002 2 M-013: A A A"), report(null, "1", "0"));
		assertEquals("1", rows(100L, null, "1", "0").get(0).get("businessangle"));
	}

	@Test
	public void aDemandRowMatchesEverySupplyRowOfItsMaterial() {
		// Adds a second stock row of material 11 with quantity 4. Together with the existing 1
		// this makes 5, which covers M-011's need of 5, so its status moves from A to B. This
		// shows that the demand is matched against every stock row of its material together.
		DynamicObject stock = BusinessDataServiceHelper.loadSingle(3001L, "res_stock");
		DynamicObject row = stock.getDynamicObjectCollection("entryentity").addNew();
		row.set("material", BusinessDataServiceHelper.loadSingle(11L, "bd_material"));
		row.set("qty", 4L);
		SaveServiceHelper.save(new DynamicObject[] { stock });
		assertEquals(Arrays.asList("MRO-001 2 M-011: B B B", "MRO-001 2 M-012: C B B", "MRO-002 2 M-013: A A A"), report(null, "1", "0"));
	}

	@Test
	public void aPlanDetailWithoutAResourceBillIsSortedWithTheOthers() {
		// The added plan row has a type, an order, a transfer and a rule but no resource bill. The
		// report stays as in the first test, so sorting the plan rows tolerates the missing bill.
		DynamicObject plan = BusinessDataServiceHelper.loadSingle(900L, "fmm_readyplan");
		DynamicObject row = plan.getDynamicObjectCollection("entryentity").addNew();
		row.set("entryplanrestype", "2");
		row.set("entryplanorder", "3");
		row.set("entryplanfieldtransfer", BusinessDataServiceHelper.loadSingle(811L, "mrp_billfieldtransfer"));
		row.set("entryplanreadyrule", BusinessDataServiceHelper.loadSingle(41L, "fmm_readyrule"));
		SaveServiceHelper.save(new DynamicObject[] { plan });
		assertEquals(Arrays.asList("MRO-001 2 M-011: B B B", "MRO-001 2 M-012: C B B", "MRO-001 3 null: null D null",
				"MRO-002 2 M-013: A A A", "MRO-002 3 null: null D null"), report(null, "0", "0"));
	}

	@Test
	public void demandRowsFindTheirOrderByIdAndByBillNumberTogether() {
		// DM-002 from a second demand source whose transfer maps the order as a reference (its id)
		Host.load(Host.parse(("{'entities': {'mrp_billfieldtransfer': [{'id': 804, 'name': 'demand by order id',"
				+ " 'srcbill': {'$ref': 'bos_entityobject:res_demand'}, 'destbill': {'$ref': 'bos_entityobject:mrp_resourcereq'}, 'entryentity': ["
				+ "{'sourcefieldflag': 'project', 'destfieldflag': 'entryentity.projectnumber'},"
				+ "{'sourcefieldflag': 'mroorder', 'destfieldflag': 'entryentity.checkebill'},"
				+ "{'sourcefieldflag': 'entryentity.seq', 'destfieldflag': 'entryentity.billentryseq'},"
				+ "{'sourcefieldflag': 'entryentity.material', 'destfieldflag': 'entryentity.material'},"
				+ "{'sourcefieldflag': 'entryentity.qty', 'destfieldflag': 'entryentity.demandqty'}]}],"
				+ " 'mrp_resource_dataconfig': [{'id': 64, 'cgnumber': {'$ref': 'mrp_resourceregister:71'},"
				+ " 'billfieldtransfer': {'$ref': 'mrp_billfieldtransfer:804'}}]}}").replace('\'', '"')));
		// Demand bill 1002 now points at order 502 as a reference, so it has to be matched by id
		// rather than by bill number.
		update("res_demand", 1002L, null, "mroorder", BusinessDataServiceHelper.loadSingle(502L, "pom_mroorder"));
		// The filter tags split the two demand sources: config 61 reads only DM-001 and the new
		// config 64 reads only DM-002, so each demand bill goes through exactly one transfer.
		update("mrp_resource_dataconfig", 61L, null, "filter_tag", "{\"rows\": [{\"field\": \"billno\", \"cp\": \"=\", \"value\": \"DM-001\"}]}");
		update("mrp_resource_dataconfig", 64L, null, "filter_tag", "{\"rows\": [{\"field\": \"billno\", \"cp\": \"=\", \"value\": \"DM-002\"}]}");
		// The result matches the first test, so rows linked by bill number and rows linked by id
		// are resolved in the same run.
		assertEquals(Arrays.asList("MRO-001 2 M-011: B B B", "MRO-001 2 M-012: C B B", "MRO-001 3 null: null D null",
				"MRO-002 2 M-013: A A A", "MRO-002 3 null: null D null"), report(null, "0", "0"));
		// Row 3 (MRO-002) still gets its task through the id link.
		assertEquals("test run", rows(100L, null, "0", "0").get(3).get("projecttask"));
	}

	@Test
	public void theReadyLevelDecidesWhichStatusWins() {
		DynamicObject level = BusinessDataServiceHelper.loadSingle(51L, "fmm_readylevel");
		for (DynamicObject row : level.getDynamicObjectCollection("entryentity")) {
			// 4 - level maps levels 3, 2, 1 to 1, 2, 3. C now ranks highest and wins MRO-001's
			// type and order columns, while the material column does not change.
			row.set("level", 4 - row.getInt("level"));
		}
		SaveServiceHelper.save(new DynamicObject[] { level });
		assertEquals(Arrays.asList("MRO-001 2 M-011: B C C", "MRO-001 2 M-012: C C C", "MRO-001 3 null: null D null",
				"MRO-002 2 M-013: A A A", "MRO-002 3 null: null D null"), report(null, "0", "0"));
	}

	@Test
	public void aFormulaRuleGivesTheStatusAndDateItsResultNames() {
		// The rule's formula now returns a literal that names a status and a date, separated by a
		// full-width semicolon. The first row then takes status C and that date as its actual
		// ready date.
		update("fmm_readyrule", 41L, "entryentity", "entrycalculateexc_tag", "'实际就绪；2024/07/02'");
		List<Map<String, Object>> rows = rows(100L, null, "0", "0");
		assertEquals("C 2024-07-02 00:00:00", rows.get(0).get("readystatusmaterial") + " " + Values.toStr(rows.get(0).get("actualreadydate")));
		// A formula that reads the purchase-order row's quantity through ENTRYVALUE turns the
		// first row into A A A.
		update("fmm_readyrule", 41L, "entryentity", "entrycalculateexc_tag", "ENTRYVALUE(res_purorder, 'entryentity.qty', two_entity_rowindex)");
		assertEquals("MRO-001 2 M-011: A A A", report(null, "0", "0").get(0));
		// An unknown function stops the whole report with a KDBizException; no row is returned.
		update("fmm_readyrule", 41L, "entryentity", "entrycalculateexc_tag", "NOSUCHFUNCTION(1)");
		assertEquals("公式执行失败,请检查公式语法是否正确", error(100L));
	}

	@Test
	public void aPluginRuleMustBeAReadyRule() {
		// ArrayList loads but is not a ready rule. M-012 is then left unchecked and shows A
		// instead of C.
		update("fmm_algoregister", 31L, null, "algoimpletcalss", "java.util.ArrayList");
		assertEquals("MRO-001 2 M-012: A A A", report(null, "0", "0").get(1));
		// A class name that cannot be loaded stops the report, and the message names the class.
		update("fmm_algoregister", 31L, null, "algoimpletcalss", "kd.mmc.NoSuchRule");
		assertEquals("找不到插件kd.mmc.NoSuchRule,请检查资源就绪检查规则配置", error(100L));
	}

	@Test
	public void theFiltersKeepTheRowsOfTheirOrderTaskAndType() {
		// The order filter keeps MRO-002's rows, including its row for type 3 without demand.
		assertEquals(Arrays.asList("MRO-002 2 M-013: A A A", "MRO-002 3 null: null D null"),
				report(new QFilter[] { new QFilter("checkebill", "=", "MRO-002") }, "0", "0"));
		// In the by-order view the task column holds "strip；assemble", yet a filter on either task
		// name keeps MRO-001's three rows. The filter therefore matches each task on its own.
		assertEquals(3, report(new QFilter[] { new QFilter("projecttask", "in", Arrays.asList("strip", "assemble")) }, "0", "0").size());
		// Filtering on type 3 leaves only the D rows without demand, one per order.
		assertEquals(Arrays.asList("MRO-001 3 null: null D null", "MRO-002 3 null: null D null"),
				report(new QFilter[] { new QFilter("restype", "in", Collections.singletonList("3")) }, "0", "0"));
	}

	@Test
	public void aMissingOrUnauditedPlanIsRefused() {
		// Org 200's plan exists but is not audited, and org 300 has no plan at all. Both cases
		// throw before any row is built.
		assertEquals("编码RP-02,资源就绪检查方案未审核", error(200L));
		assertEquals("未设置资源就绪检查方案", error(300L));
	}

	@Test
	public void theSystemParametersAreThoseOfTheOrgInThePomApp() {
		// The data file's value for org 100 is "2,3", which is why types 2 and 3 appear in the
		// plan view.
		assertEquals("2,3", new ResReadySearchBussiness().getPomSystemParam(100L).get("mulmroorderrestype"));
		assertEquals(901L, ((DynamicObject) ResReadySearchBussiness.getAppParam("1", "01", 200L, 0L).get("resreadyplan")).getPkValue());
		// An org without parameters gives an empty map, not null.
		assertTrue(new ResReadySearchBussiness().getPomSystemParam(300L).isEmpty());
	}

	@Test
	public void theHelpersReadFieldsFormulasAndMetadata() {
		// The select list is merged with the field names found in the filter text, without
		// operators, keywords or literals. "qty > 0 and material.number is null" adds qty and
		// material.number. The result is compared as a set, so order and duplicates are not
		// checked.
		assertEquals(new HashSet<>(Arrays.asList("id", "billno", "qty", "material.number")),
				new HashSet<>(Arrays.asList(ResReadySearchBussiness.getFieldsSet("id,billno", "qty > 0 and material.number is null").split(","))));
		Set<String> vars = new TreeSet<>();
		// Variable names are lower-cased (Qty becomes qty). The function name ROUND and the
		// literal 2 are skipped.
		ResReadySearchBussiness.getFormulaVariable("entryentity.Qty * price + ROUND(tax, 2)", vars);
		assertEquals("[entryentity.qty, price, tax]", vars.toString());

		// The header has material; the entry entryentity has item and a sub-entry sub with a text
		// field x.
		Host.load(Host.parse("{\"metadata\": {\"res_bill\": {\"material\": \"material:bd_materialmftinfo\","
				+ " \"entryentity\": {\"item\": \"masterbasedata:bd_material\", \"sub\": {\"x\": \"text\"}}}}}"));
		MainEntityType type = MetadataServiceHelper.getDataEntityType("res_bill");
		Map<String, IDataEntityProperty> all = ResReadySearchBussiness.getAllEntityProp(type);
		// Header fields keep their plain name and entry fields get "entry.field". Sub-entry fields
		// are keyed under the sub-entry only ("sub.x"), while getAbsolutePropertyName builds the
		// full path "entryentity.sub.x".
		assertEquals("[entryentity.item, material, sub.x]", new TreeSet<>(all.keySet()).toString());
		assertEquals("entryentity.sub.x", ResReadySearchBussiness.getAbsolutePropertyName(type.findProperty("x")));
		// With no ids and no filter, a material field is mapped to its masterid path.
		assertEquals("material.masterid", ResReadySearchBussiness.transMaterial(null, null, all, "material"));
		QFilter filter = new QFilter("1", "=", "1", true);
		// With ids, the ".number" suffix is dropped to reach the property "entryentity.item". Its
		// "in" condition is added to the given filter with and, as the next line shows.
		assertEquals("entryentity.item", ResReadySearchBussiness.transMaterial(Collections.singleton(11L), filter, all, "entryentity.item.number"));
		assertEquals("(1 = 1) and (entryentity.item in (11))", filter.toString());
	}

	@Test
	public void theModelDataSetSelectsTheMappedColumnsAndTheCustomMethodsAndFields() {
		DataSet ds = QueryServiceHelper.queryDataSet("t", "res_stock", "billno,entryentity.qty", null, null);
		Map<String, CustomMethodStruct> methods = new HashMap<>();
		// The custom method computes entryentity.baseunit from each row's quantity through
		// Objects.toString.
		methods.put("entryentity.baseunit", CustomMethodUtils.getCustomMethodStructByCalFields("java.util.Objects.toString(entryentity.qty)"));
		FetchDataQueryModule module = new FetchDataQueryModule("res_stock", "billno,entryentity.qty", null,
				new ArrayList<>(Arrays.asList("(entryentity.qty * 2) AS entryentity.demandqty", "null entryentity.billtype")), "", methods);
		List<String> rows = new ArrayList<>();
		// The query's data set is widened with the report's custom fields as null columns before
		// modelling, so the result also carries columns such as readystatusmaterial.
		DataSet model = new ResReadySearchBussiness().getDataSetByModel(module, ds.addNullField(ResReadyReportField.getCustomField()));
		assertTrue(model.getRowMeta().getFieldIndex("readystatusmaterial", false) >= 0);
		for (Row row : model) {
			rows.add(row.get("entryentity.demandqty") + " " + row.get("entryentity.billtype") + " " + row.get("entryentity.baseunit"));
		}
		// The two stock rows hold quantities 5 and 1. The calculated field doubles them to 10 and
		// 2, billtype stays null, and baseunit is the quantity as text.
		assertEquals(Arrays.asList("10 null 5", "2 null 1"), rows);
	}
}
