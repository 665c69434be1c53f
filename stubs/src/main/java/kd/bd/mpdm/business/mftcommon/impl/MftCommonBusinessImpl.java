// Stand-in for the master-data app (kd.bd.mpdm): the base of the production-order services: bill and entry look-ups
// in the entity store, the service's row maps, push arguments, result maps and error texts, unit quantities.
// Result map: success (Boolean), message, errorcode. Row-map keys (absent: "" / 0 / null):
//   materialnumber (bd_material number); inqty, outqty; completqty, qualifyqty, workwasteqty, scrapqty,
//   concesionqty, reworkqty, repairqty; qtyfield, proportion (person rows); repbaseqty, repactualqty,
//   repactualbegintime, repactualfinishtime (activity rows); oprno, processseq, orderbillno (pom_mftorder number);
//   and numbers of base data: warehouse (bd_warehouse), location (bd_location), configuredcode (bd_configuredcode),
//   userno (mpdm_manuperson), repactivity (mpdm_activity), represources (mpdm_resources),
//   actstandardformula (mpdm_activityformula).
// Materials are keyed by their master (bd_material.masterid, the material itself when it has none). A stock list
// (pom_mftstock) names its order in orderid; audited bills have billstatus C.
package kd.bd.mpdm.business.mftcommon.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Units;
import kd.bos.standin.Values;

public class MftCommonBusinessImpl {
	protected static final BigDecimal ZERO = BigDecimal.ZERO;

	public Map<String, Object> genReturnMap(String msg, Boolean success, String errorCode) {
		Map<String, Object> map = new HashMap<>(4);
		map.put("success", success);
		map.put("message", msg);
		map.put("errorcode", errorCode);
		return map;
	}

	public boolean isEmptyList(List<?> list) {
		return list == null || list.isEmpty();
	}

	public boolean isLongEquals(Long a, Long b) {
		return a == null ? b == null : a.equals(b);
	}

	public boolean isStrEquals(String a, String b) {
		return (a == null ? "" : a).equals(b == null ? "" : b);
	}

	// bills and entries

	public Set<Long> getOrderID(String billno) {
		return ids("pom_mftorder", new QFilter("billno", "=", billno));
	}

	public Set<Long> getOrderReportID(String billno) {
		return ids("pom_mftorderreport", new QFilter("billno", "=", billno));
	}

	public Set<Long> getMftProOrderID(String billno) {
		return ids("im_mdc_mftproorder", new QFilter("billno", "=", billno).and("billstatus", "=", "C"));
	}

	private static Set<Long> ids(String entity, QFilter filter) {
		Set<Long> ids = new LinkedHashSet<>();
		for (DynamicObject bill : BusinessDataServiceHelper.load(entity, "id", new QFilter[] { filter })) {
			ids.add(Values.toLong(bill.getPkValue()));
		}
		return ids;
	}

	/** The order's treeentryentity rows by material master id: {entryid}. */
	public Map<Long, Map<String, Object>> getOrderEntryData(Long orderId) {
		return entryData("pom_mftorder", orderId, "treeentryentity");
	}

	/** The report's sumentry rows by material master id: {entryid}. */
	public Map<Long, Map<String, Object>> getOrderReportEntryData(Long reportId) {
		return entryData("pom_mftorderreport", reportId, "sumentry");
	}

	private static Map<Long, Map<String, Object>> entryData(String entity, Long id, String entry) {
		Map<Long, Map<String, Object>> data = new LinkedHashMap<>();
		DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, entity);
		if (bill != null) {
			for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
				Map<String, Object> map = new HashMap<>(2);
				map.put("entryid", row.getPkValue());
				data.put(masterId(row.getDynamicObject("material")), map);
			}
		}
		return data;
	}

	/** The pick bill's billentry rows by getMftProOrderObjKeys: [{entryid}]. */
	public Map<String, List<Map<String, Object>>> getMftProOrderEntryData(Long id) {
		Map<String, List<Map<String, Object>>> data = new LinkedHashMap<>();
		DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, "im_mdc_mftproorder");
		if (bill != null) {
			for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
				String key = getMftProOrderObjKeys(masterId(row.getDynamicObject("material")), row.getString("oprno"),
						row.getString("processseq"), configuredCodeId(row), row.getString("manubill"));
				Map<String, Object> map = new HashMap<>(2);
				map.put("entryid", row.getPkValue());
				data.computeIfAbsent(key, k -> new ArrayList<>()).add(map);
			}
		}
		return data;
	}

	/** The stockentry rows of the order's audited stock lists by getObjKeys: [{id, entryid}]. */
	public Map<String, List<Map<String, Object>>> getStockData(String orderBillno) {
		Map<String, List<Map<String, Object>>> data = new LinkedHashMap<>();
		QFilter filter = new QFilter("orderid.billno", "=", orderBillno).and("billstatus", "=", "C");
		for (DynamicObject bill : BusinessDataServiceHelper.load("pom_mftstock", "id", new QFilter[] { filter })) {
			for (DynamicObject row : bill.getDynamicObjectCollection("stockentry")) {
				String key = getObjKeys(masterId(row.getDynamicObject("material")), row.getString("oprno"),
						row.getString("processseq"), configuredCodeId(row));
				Map<String, Object> map = new HashMap<>(2);
				map.put("id", bill.getPkValue());
				map.put("entryid", row.getPkValue());
				data.computeIfAbsent(key, k -> new ArrayList<>()).add(map);
			}
		}
		return data;
	}

	public String getMftProOrderObjKeys(String materialNumber, String oprNo, String processSeq, Long cfgId, String orderBillNo) {
		return keys(materialNumber, oprNo, processSeq, cfgId, orderBillNo);
	}

	public String getMftProOrderObjKeys(Long materialId, String oprNo, String processSeq, Long cfgId, String orderBillNo) {
		return keys(materialId, oprNo, processSeq, cfgId, orderBillNo);
	}

	public String getObjKeys(String materialNumber, String oprNo, String processSeq, Long cfgId) {
		return keys(materialNumber, oprNo, processSeq, cfgId);
	}

	public String getObjKeys(Long materialId, String oprNo, String processSeq, Long cfgId) {
		return keys(materialId, oprNo, processSeq, cfgId);
	}

	private static String keys(Object... parts) {
		StringBuilder sb = new StringBuilder();
		for (Object part : parts) {
			sb.append(part == null ? "" : part).append('|');
		}
		return sb.toString();
	}

	private static Long masterId(DynamicObject material) {
		if (material == null) {
			return 0L;
		}
		DynamicObject master = material.getDynamicObject("masterid");
		return Values.toLong((master == null ? material : master).getPkValue());
	}

	private static Long configuredCodeId(DynamicObject row) {
		DynamicObject code = row.getDynamicObject("configuredcode");
		return code == null ? 0L : Values.toLong(code.getPkValue());
	}

	/** Material number to material master id, for the numbers that exist. */
	public Map<String, Long> getMaterialID(Set<String> numbers) {
		Map<String, Long> ids = new HashMap<>(numbers.size());
		for (DynamicObject material : BusinessDataServiceHelper.load("bd_material", "id,number,masterid",
				new QFilter[] { new QFilter("number", "in", numbers) })) {
			ids.put(material.getString("number"), masterId(material));
		}
		return ids;
	}

	// row maps

	public String getMaterialNumber(Map<String, Object> map) {
		return text(map, "materialnumber");
	}

	public BigDecimal getInQty(Map<String, Object> map) {
		return qty(map, "inqty");
	}

	public BigDecimal getOutQty(Map<String, Object> map) {
		return qty(map, "outqty");
	}

	public BigDecimal getCompletQty(Map<String, Object> map) {
		return qty(map, "completqty");
	}

	public BigDecimal getQualifyQty(Map<String, Object> map) {
		return qty(map, "qualifyqty");
	}

	public BigDecimal getWorkWasteqty(Map<String, Object> map) {
		return qty(map, "workwasteqty");
	}

	public BigDecimal getScrapQty(Map<String, Object> map) {
		return qty(map, "scrapqty");
	}

	public BigDecimal getConcesionQty(Map<String, Object> map) {
		return qty(map, "concesionqty");
	}

	public BigDecimal getReworkQty(Map<String, Object> map) {
		return qty(map, "reworkqty");
	}

	public BigDecimal getRepairQty(Map<String, Object> map) {
		return qty(map, "repairqty");
	}

	public BigDecimal getPersonQtyField(Map<String, Object> map) {
		return qty(map, "qtyfield");
	}

	public BigDecimal getPersonProption(Map<String, Object> map) {
		return qty(map, "proportion");
	}

	public BigDecimal getRepbaseqty(Map<String, Object> map) {
		return qty(map, "repbaseqty");
	}

	public BigDecimal getRepactualqty(Map<String, Object> map) {
		return qty(map, "repactualqty");
	}

	public Date getActualBeginTime(Map<String, Object> map) {
		return Values.toDate(map.get("repactualbegintime"));
	}

	public Date getActualEndTime(Map<String, Object> map) {
		return Values.toDate(map.get("repactualfinishtime"));
	}

	public String getOprNo(Map<String, Object> map) {
		return text(map, "oprno");
	}

	public String getProcessSeq(Map<String, Object> map) {
		return text(map, "processseq");
	}

	public String getOrderBillNo(Map<String, Object> map) {
		return text(map, "orderbillno");
	}

	public DynamicObject getConfiguredCode(Map<String, Object> map) {
		return byNumber("bd_configuredcode", map, "configuredcode");
	}

	/** The configured code's id, 0 when there is none. */
	public Long getConfiguredCodeID(Map<String, Object> map) {
		DynamicObject code = getConfiguredCode(map);
		return code == null ? 0L : Values.toLong(code.getPkValue());
	}

	public DynamicObject getWarehouse(Map<String, Object> map) {
		return byNumber("bd_warehouse", map, "warehouse");
	}

	public DynamicObject getLocation(Map<String, Object> map) {
		return byNumber("bd_location", map, "location");
	}

	public DynamicObject getManuPerson(Map<String, Object> map) {
		return byNumber("mpdm_manuperson", map, "userno");
	}

	public DynamicObject getRepactivity(Map<String, Object> map) {
		return byNumber("mpdm_activity", map, "repactivity");
	}

	public DynamicObject getRepresources(Map<String, Object> map) {
		return byNumber("mpdm_resources", map, "represources");
	}

	public DynamicObject getActstandardformula(Map<String, Object> map) {
		return byNumber("mpdm_activityformula", map, "actstandardformula");
	}

	private static String text(Map<String, Object> map, String key) {
		Object v = map.get(key);
		return v == null ? "" : Values.toStr(v).trim();
	}

	private static BigDecimal qty(Map<String, Object> map, String key) {
		BigDecimal v = Values.toDecimal(map.get(key));
		return v == null ? ZERO : v;
	}

	private static DynamicObject byNumber(String entity, Map<String, Object> map, String key) {
		String number = text(map, key);
		return number.isEmpty() ? null
				: BusinessDataServiceHelper.loadSingle(entity, "id,number", new QFilter[] { new QFilter("number", "=", number) });
	}

	// push, save and results

	public PushArgs genPushArgs(String srcEntity, String targetEntity, String ruleId) {
		PushArgs args = new PushArgs();
		args.setSourceEntityNumber(srcEntity);
		args.setTargetEntityNumber(targetEntity);
		args.setHasRight(false);
		args.setRuleId(ruleId);
		args.setBuildConvReport(true);
		return args;
	}

	/** The push's message and the failures of its source bills. */
	public String getErrByRes(ConvertOperationResult result) {
		StringBuilder sb = new StringBuilder(result.getMessage() == null ? "" : result.getMessage());
		for (SourceBillReport report : result.getBillReports()) {
			if (!report.isSuccess()) {
				sb.append(' ').append(report.getRowInfo()).append(": ").append(report.getFailMessage());
			}
		}
		return sb.toString().trim();
	}

	public String getErrDetail(OperationResult result) {
		return OrderOpUtils.getErrDetail(result);
	}

	public String getTargetBillNoString(List<DynamicObject> bills) {
		List<String> numbers = new ArrayList<>();
		for (DynamicObject bill : bills) {
			numbers.add(bill.getString("billno"));
		}
		return String.join(",", numbers);
	}

	/** The quantity in fromUnit converted to toUnit (0 when there is no toUnit). */
	public BigDecimal getQtyByUnit(DynamicObject material, DynamicObject fromUnit, DynamicObject toUnit, BigDecimal qty) {
		return BillUnitAndQtytHelper.getDesQtyConv(material, fromUnit, qty, toUnit);
	}

	public BigDecimal processPrecision(BigDecimal qty, DynamicObject unit) {
		return Units.round(qty, unit);
	}
}
