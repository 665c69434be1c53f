/*
 * Releases mutex locks on MRO work orders and on their linked technics bills and stock-up bills,
 * and deletes those orders. A lock is released by reading every row for a bill in t_mutex_datalock
 * on the sys route and then calling MutexHelper.release for each row. deleteOrders reads the bill
 * status of each order and of its linked bills. Audited bills have released operations unplanned
 * and orders untransmitted, then are unaudited; submitted bills are unsubmitted; the orders are
 * then deleted through batch operations. deleteOrdersByDB ignores status and deletes stock,
 * technics and order bills through DeleteServiceHelper. Locks are released ahead of each batch
 * step that touches the same bills.
 */
package kd.mmc.pom.business.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.mmc.pom.business.threadop.MroOrderTheadOpBusiness;

public class OrderClearLockUtils {

	private static final Log logger = LogFactory.getLog(OrderClearLockUtils.class);
	/**
	 * Route for the order, technics and stock-up tables; every query in this class uses it except
	 * the lock lookup.
	 */
	public static final DBRoute scmDBRoute = new DBRoute("scm");
	/**
	 * Route for the lock table, used only by releaseLockData.
	 */
	public static final DBRoute sysDBRoute = new DBRoute("sys");
	/**
	 * Entity keys: matched against fentitykey when releasing locks, and passed as the entity
	 * number to batch operations and deletes.
	 */
	private static final String MROMANUFTECHENTITYNUMBER = "sfc_mromanuftech";
	private static final String MROSTOCKENTITYNUMBER = "pom_mrostock";
	private static final String MROORDERENTITYNUMBER = "pom_mroorder";

	/**
	 * 清除MRO工单锁锁数据
	 * 
	 * @param orderIDList 工单ID集合
	 */
	public static void clearMroOrderLockData(List<Long> orderIDList) {
		// Both linked-id lookups run before any lock is released. clearLockData skips empty lists,
		// so an order with no linked bills releases only its own locks.
		List<Long> manuftechnicsIdList = getManuftechIdList(orderIDList);
		List<Long> stockIdList = getStockIdList(orderIDList);
		// 清除工单
		clearLockData(orderIDList, MROORDERENTITYNUMBER);
		// 清除技术单
		clearLockData(manuftechnicsIdList, MROMANUFTECHENTITYNUMBER);
		// 清除备货单
		clearLockData(stockIdList, MROSTOCKENTITYNUMBER);
	}
	/**
	 * 跟据工单ID获取技术单数据
	 * 
	 * @param orderIDList 工单ID
	 * @return
	 */
	public static List<Long> getManuftechIdList(List<Long> orderIDList) {
		// Returns the fid of every technics row whose fmanufactureorderid is in the list, so one
		// order can add several ids.
		SqlBuilder sqlBuilder = new SqlBuilder();
		List<Long> existsDbIdList = new ArrayList<>(orderIDList.size());
		// Ids are converted to strings before being put in the IN clause.
		List<String> orderIdStringList = toListString(orderIDList);
		sqlBuilder.append(" Select fid from t_sfc_mromanuftech where ");
		sqlBuilder.appendIn("fmanufactureorderid", orderIdStringList.toArray());
		try (DataSet ds = DB.queryDataSet("mmc-OrderClearLockUtils-getManuftechIdList", scmDBRoute, sqlBuilder)) {
			for (Row row : ds) {
				existsDbIdList.add(row.getLong("fid"));
			}
		}
		return existsDbIdList;
	}

	/**
	 * 跟据工单ID获取备货单数据
	 * 
	 * @param orderIDList 工单ID
	 * @return
	 */
	public static List<Long> getStockIdList(List<Long> orderIDList) {
		// Same lookup as getManuftechIdList, but on the stock-up table, where forderid is the link
		// column.
		SqlBuilder sqlBuilder = new SqlBuilder();
		List<Long> existsDbIdList = new ArrayList<>(orderIDList.size());
		List<String> orderIdStringList = toListString(orderIDList);
		sqlBuilder.append(" Select fid from t_pom_mrostock where ");
		sqlBuilder.appendIn("forderid", orderIdStringList.toArray());
		try (DataSet ds = DB.queryDataSet("mmc-OrderClearLockUtils-getStockIdList", scmDBRoute, sqlBuilder)) {
			for (Row row : ds) {
				existsDbIdList.add(row.getLong("fid"));
			}
		}
		return existsDbIdList;
	}

	/**
	 * 判断LIST是否为空，为空：true，否则：false
	 * @param list 集合
	 * @return false/true
	 */
	public static boolean isNullList(List list) {
		// Treats null the same as empty, so callers can pass a missing status list from a map
		// lookup straight in.
		return list == null || list.isEmpty();
	}

	/**
	 * 跟据ID，释放对应的锁数据
	 * 
	 * @param idLongList   ID
	 * @param entityNumber 实体
	 */
	public static void clearLockData(List<Long> idLongList, String entityNumber) {
		// An empty or null list does nothing, so no lock query runs with an empty IN clause.
		if (!isNullList(idLongList)) {
			// 清除对应锁锁数据
			releaseLockData(toListString(idLongList), entityNumber);
		}
	}

	/**
	 * List<Long> 转 List<String>
	 * 
	 * @param longList
	 * @return
	 */
	public static List<String> toListString(List<Long> longList) {
		// Keeps the input order, with one string per id.
		return longList.stream().map(String::valueOf).collect(Collectors.toList());
	}

	/**
	 * 释放锁数据
	 * 
	 * @param billIdList   ID
	 * @param entityNumber 实体
	 */
	public static void releaseLockData(List<String> billIdList, String entityNumber) {
		// Every operation key that holds a lock on a matching object for this entity is released,
		// not only one. For example, order 100 locked under two operation keys gives two rows and
		// two release calls.
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append(" Select foperationkey,fobjectid from t_mutex_datalock where ");
		// The ids are copied into a new list before being handed to appendIn.
		sqlBuilder.appendIn("fobjectid", new ArrayList<>(billIdList));
		// Filtering by entity key keeps locks held by other entities on the same object id.
		sqlBuilder.append(" and fentitykey = ?", entityNumber);
		try (DataSet ds = DB.queryDataSet("mmc-batchSave-releaseLockData", sysDBRoute, sqlBuilder)) {
			for (Row row : ds) {
				MutexHelper.release(entityNumber, row.getString("foperationkey"), row.getString("fobjectid"));
			}
		}
	}

	/**
	 * Builds options with warnings, interaction and validation flags set. Each value is stored as
	 * text, so the literal "true" and String.valueOf(true) give the same value.
	 */
	public static OperateOption getOperateOption() {
		OperateOption option = OperateOption.create();
		option.setVariableValue("ishasright", "true");
		option.setVariableValue("ignorewarn", String.valueOf(true));// 忽略告警
		option.setVariableValue("ignoreinteraction", String.valueOf(true));// 忽略交互
		option.setVariableValue("strictvalidation", String.valueOf(false)); // 非严格校验
		option.setVariableValue("ignoreValidation", String.valueOf(true));// 忽略校验
		option.setVariableValue("WF", "false");
		option.setVariableValue("isStrict", "false");
		return option;
	}

	
	/**
	 * 删除工单及其技术单/备货单，已审核、已提交的先反审核、反提交
	 * 
	 * @param allIDSet
	 */
	public static String deleteOrders(Set<Long> allIDSet) {
		// Ids not found in the order table are dropped. If none are found, the method returns at
		// once without releasing or changing anything.
		Map<String, List<Long>> orderStatusMap = getSavedIdSetMap(allIDSet);
		if (orderStatusMap.isEmpty()) {
			return "";
		}

		// Statuses are grouped as C (audited), B (submitted) and A (saved). A status with no
		// orders gives null, which isNullList and clearLockData accept.
		List<Long> auditOrderIdList = orderStatusMap.get("C");
		List<Long> submitOrderIdList = orderStatusMap.get("B");
		List<Long> saveIdOrderList = orderStatusMap.get("A");
		// An empty list is made when no saved orders exist, so audited and submitted orders can be
		// added to it later for deletion.
		if (saveIdOrderList == null) {
			saveIdOrderList = new ArrayList<>(allIDSet.size());
		}

		// Technics and stock-up bills are looked up for orders of every status. Their own status
		// is then used on its own, apart from the order's status.
		List<Long> allOrderIDList = getAllListFromMap(orderStatusMap);
		Map<String, List<Long>> manuftechStatusMap = getManuftechIdMap(allOrderIDList);
		Map<String, List<Long>> stockStatusMap = getStockIdMap(allOrderIDList);
		List<Long> auditManuftechIdList = manuftechStatusMap.get("C");
		List<Long> auditStockIdList = stockStatusMap.get("C");

		// 已审核状态的处理
		// 释放工单/技术单/备货单 锁数据
		clearLockData(auditOrderIdList, MROORDERENTITYNUMBER);
		clearLockData(auditManuftechIdList, MROMANUFTECHENTITYNUMBER);
		clearLockData(auditStockIdList, MROSTOCKENTITYNUMBER);

		// 已下达工序批量执行不计划操作
		if (!isNullList(auditManuftechIdList)) {
			// Gets the audited technics bills that have operations in status D, and the entry ids
			// per bill. Both are passed to the 'donothing_unplan' operation.
			Map<String, Object> techMap = getManuftechReleaseEntryIdMap(auditManuftechIdList);
			if (!techMap.isEmpty()) {
				// getManuftechReleaseEntryIdMap always fills both keys, so these casts match the
				// types it stores.
				List<Long> technicsIdList = (ArrayList<Long>) techMap.get("technicsIdList");
				if (!technicsIdList.isEmpty()) {
					Map<Long, List<Long>> billentryMap = (HashMap<Long, List<Long>>) techMap.get("billentryMap");
					MroOrderTheadOpBusiness batchop = new MroOrderTheadOpBusiness();
					batchop.batchExecuteOrdersOp(technicsIdList, billentryMap, "donothing_unplan",MROMANUFTECHENTITYNUMBER, false, false);
				}
			}
			// 批量反审核技术单
			MroOrderTheadOpBusiness batchop = new MroOrderTheadOpBusiness();
			// Unaudit runs on every audited technics bill, after the unplan step on those with
			// released operations.
			batchop.batchExecuteOrdersOp(auditManuftechIdList, null, "unaudit", MROMANUFTECHENTITYNUMBER, false, false);
		}

		// 批量反审核备货单
		if (!isNullList(auditStockIdList)) {
			MroOrderTheadOpBusiness batchop = new MroOrderTheadOpBusiness();
			// Stock-up bills are unaudited after technics bills and before the orders.
			batchop.batchExecuteOrdersOp(auditStockIdList, null, "unaudit", MROSTOCKENTITYNUMBER, false, false);
		}

		// 批量反审核工单
		if (!isNullList(auditOrderIdList)) {
			// Orders that have entries with plan status C are untransmitted first, then every
			// audited order is unaudited.
			Map<String, Object> orderMap = getOrderReleaseEntryIdMap(auditOrderIdList);
			if (!orderMap.isEmpty()) {
				List<Long> orderBillIdList = (ArrayList<Long>) orderMap.get("orderBillIdList");
				if (!orderBillIdList.isEmpty()) {
					// 有已下达工序的工单先撤销下达
					MroOrderTheadOpBusiness batchop = new MroOrderTheadOpBusiness();
					batchop.batchExecuteOrdersOp(orderBillIdList, null, "untransmit", MROORDERENTITYNUMBER, false, false);
				}
			}

			// 批量反审核工单
			MroOrderTheadOpBusiness batchop = new MroOrderTheadOpBusiness();
			batchop.batchExecuteOrdersOp(auditOrderIdList, null, "unaudit", MROORDERENTITYNUMBER, false, false);

			// Unaudited orders join the delete list.
			saveIdOrderList.addAll(auditOrderIdList);
		}

		// A linked bill is handled by its own status. For example, an audited order with a
		// submitted technics bill has that bill unsubmitted here.
		List<Long> submitManuftechIdList = manuftechStatusMap.get("B");
		List<Long> submitStockIdList = stockStatusMap.get("B");

		// 已提交状态的处理
		// 释放工单/技术单/备货单 锁数据
		clearLockData(submitOrderIdList, MROORDERENTITYNUMBER);
		clearLockData(submitManuftechIdList, MROMANUFTECHENTITYNUMBER);
		clearLockData(submitStockIdList, MROSTOCKENTITYNUMBER);

		// 批量反提交技术单
		if (!isNullList(submitManuftechIdList)) {
			MroOrderTheadOpBusiness batchop = new MroOrderTheadOpBusiness();
			batchop.batchExecuteOrdersOp(submitManuftechIdList, null, "unsubmit", MROMANUFTECHENTITYNUMBER, false, false);
		}

		// 批量反提交备货单
		if (!isNullList(submitStockIdList)) {
			MroOrderTheadOpBusiness batchop = new MroOrderTheadOpBusiness();
			batchop.batchExecuteOrdersOp(submitStockIdList, null, "unsubmit", MROSTOCKENTITYNUMBER, false, false);
		}

		// 批量反提交工单
		if (!isNullList(submitOrderIdList)) {
			MroOrderTheadOpBusiness batchop = new MroOrderTheadOpBusiness();
			batchop.batchExecuteOrdersOp(submitOrderIdList, null, "unsubmit", MROORDERENTITYNUMBER, false, false);

			// Unsubmitted orders join the delete list.
			saveIdOrderList.addAll(submitOrderIdList);
		}
		// Example: orders 1 (A), 2 (C) and 3 (B) give a delete list of [1, 2, 3]. Before the
		// delete, locks are released again on those orders and on every linked bill of any status.
		if (!isNullList(saveIdOrderList)) {
			// 删除前再次释放全部锁数据
			clearLockData(saveIdOrderList, MROORDERENTITYNUMBER);
			clearLockData(getAllListFromMap(manuftechStatusMap), MROMANUFTECHENTITYNUMBER);
			clearLockData(getAllListFromMap(stockStatusMap), MROSTOCKENTITYNUMBER);
			
			MroOrderTheadOpBusiness batchop = new MroOrderTheadOpBusiness();
			// The delete is run on the orders only; technics and stock-up bills are not passed to
			// a delete here.
			batchop.batchExecuteOrdersOp(saveIdOrderList, null, "delete", MROORDERENTITYNUMBER, false, false);
		}
		
		// Returns an empty string on every path.
		return "";
	}

	/**
	 * 直接删除工单及其技术单/备货单
	 * 
	 * @param allIDSet
	 */
	public static String deleteOrdersByDB(Set<Long> allIDSet) {
		// There is no early return. An empty or unknown id set gives empty maps and lists here, so
		// every delete below is skipped.
		Map<String, List<Long>> orderStatusMap = getSavedIdSetMap(allIDSet);

		List<Long> allOrderIDList = getAllListFromMap(orderStatusMap);
		// 不区分单据状态，直接根据源工单ID，删除技术单/备货单/工单
		Map<String, List<Long>> manuftechStatusMap = getManuftechIdMap(allOrderIDList);
		Map<String, List<Long>> stockStatusMap = getStockIdMap(allOrderIDList);
		List<Long> technicsIDList = getAllListFromMap(manuftechStatusMap);
		List<Long> stockIDList = getAllListFromMap(stockStatusMap);

		// Stock-up bills are deleted first, then technics bills, then orders. No lock release,
		// unaudit or unsubmit is done first.
		if (!isNullList(stockIDList)) {
			logger.info("OrderClearLockUtils deleteOrdersByDB---stockIDList=:" + stockIDList.toString());
			QFilter qFilter = new QFilter("id", "in", stockIDList);
			DeleteServiceHelper.delete(MROSTOCKENTITYNUMBER, new QFilter[] { qFilter });
		}

		if (!isNullList(technicsIDList)) {
			logger.info("OrderClearLockUtils deleteOrdersByDB---technicsIDList=:" + technicsIDList.toString());
			QFilter qFilter = new QFilter("id", "in", technicsIDList);
			DeleteServiceHelper.delete(MROMANUFTECHENTITYNUMBER, new QFilter[] { qFilter });
		}

		if (!isNullList(allOrderIDList)) {
			logger.info("OrderClearLockUtils deleteOrdersByDB---allOrderIDList=:" + allOrderIDList.toString());
			QFilter qFilter = new QFilter("id", "in", allOrderIDList);
			DeleteServiceHelper.delete(MROORDERENTITYNUMBER, new QFilter[] { qFilter });
		}
		return "";
	}



	/**
	 * 将Map<String,List<Long>>转List<Long>
	 * 
	 * @param map
	 * @return
	 */
	private static List<Long> getAllListFromMap(Map<String, List<Long>> map) {
		// Never returns null, so callers can pass the result straight to isNullList or a query.
		if (map == null || map.isEmpty()) {
			return new ArrayList<>(16);
		}

		// Joins the lists of all status keys. Their order follows HashMap iteration, not any
		// status order.
		List<Long> allList = new ArrayList<>(1000);
		for (Map.Entry<String, List<Long>> entry : map.entrySet()) {
			allList.addAll(entry.getValue());
		}

		return allList;
	}

	/**
	 * 查询已保存MRO工单BillID，并按单据分类
	 * 
	 * @param allIDSet 所有工单BillID
	 * @return 工单分类
	 */
	private static Map<String, List<Long>> getSavedIdSetMap(Set<Long> allIDSet) {
		// Groups the ids found in the order table by fbillstatus. An empty input returns an empty
		// map and runs no query.
		SqlBuilder sqlBuilder = new SqlBuilder();
		Map<String, List<Long>> statusMap = new HashMap<>(4);
		int iSize = allIDSet.size();
		if (iSize <= 0) {
			return statusMap;
		}

		List<Long> existsDbIdList = null;
		sqlBuilder.append(" Select fid,fbillstatus from t_pom_mroorder where ");
		sqlBuilder.appendIn("fid", new ArrayList<>(allIDSet));
		try (DataSet ds = DB.queryDataSet("mmc-batchSave-getSavedIdSetMap", scmDBRoute, sqlBuilder)) {
			for (Row row : ds) {
				String fbillstatus = row.getString("fbillstatus");
				existsDbIdList = statusMap.get(fbillstatus);
				if (existsDbIdList == null) {
					// Each new status list gets the input size as its starting capacity. Putting
					// it back on every row is harmless, since the same list is stored again.
					existsDbIdList = new ArrayList<>(iSize);
				}

				existsDbIdList.add(row.getLong("fid"));
				statusMap.put(fbillstatus, existsDbIdList);
			}
		}

		return statusMap;
	}

	/**
	 * 按工单ID查询技术单ID，并按单据状态分类
	 * 
	 * @param orderIDList 工单ID
	 * @return 技术单分类
	 */
	private static Map<String, List<Long>> getManuftechIdMap(List<Long> orderIDList) {
		// Groups the technics bills of the given orders by their fbillstatus. An empty input
		// returns an empty map without a query.
		SqlBuilder sqlBuilder = new SqlBuilder();
		Map<String, List<Long>> statusMap = new HashMap<>(4);
		int iSize = orderIDList.size();
		if (iSize <= 0) {
			return statusMap;
		}

		List<String> orderIdStringList = toListString(orderIDList);
		List<Long> existsDbIdList = null;
		sqlBuilder.append(" Select fid,fbillstatus from t_sfc_mromanuftech where ");
		sqlBuilder.appendIn("fmanufactureorderid", orderIdStringList.toArray());
		try (DataSet ds = DB.queryDataSet("mmc-batchSave-getManuftechIdSetMap", scmDBRoute, sqlBuilder)) {
			for (Row row : ds) {
				String fbillstatus = row.getString("fbillstatus");
				existsDbIdList = statusMap.get(fbillstatus);
				if (existsDbIdList == null) {
					existsDbIdList = new ArrayList<>(iSize);
				}

				existsDbIdList.add(row.getLong("fid"));
				statusMap.put(fbillstatus, existsDbIdList);
			}
		}

		return statusMap;
	}

	/**
	 * 查询工序是已下达状态的技术ID
	 * 
	 * @param techIdList
	 * @return
	 */
	private static Map<String, Object> getManuftechReleaseEntryIdMap(List<Long> techIdList) {
		// Reads technics entries whose foprstatus is D. technicsIdList keeps each bill id once, in
		// first-seen order, and billentryMap collects the entry ids per bill. Example: rows
		// (e1,10), (e2,10), (e3,11) give [10, 11] and {10:[e1,e2], 11:[e3]}.
		SqlBuilder sqlBuilder = new SqlBuilder();
		Map<String, Object> entryMap = new HashMap<>(4);
		List<Long> technicsIdList = new ArrayList<>(techIdList.size());
		List<Long> technicsEntryIdList = null;
		Map<Long, List<Long>> billentryMap = new HashMap<>(techIdList.size());
		sqlBuilder.append(" Select fentryid,fid from t_sfc_mromanftechentry where ");
		sqlBuilder.appendIn("fid", techIdList.toArray());
		sqlBuilder.append(" and foprstatus = 'D' ");
		try (DataSet ds = DB.queryDataSet("mmc-batchSave-getManuftechReleaseEntryIdMap", scmDBRoute, sqlBuilder)) {
			for (Row row : ds) {
				Long entryID = row.getLong("fentryid");
				Long id = row.getLong("fid");

				// contains is a linear scan, used to keep bill ids unique while keeping their
				// order.
				if (!technicsIdList.contains(id)) {
					technicsIdList.add(id);

				}

				technicsEntryIdList = billentryMap.get(id);
				if (technicsEntryIdList == null) {
					technicsEntryIdList = new ArrayList<>(16);
				}

				technicsEntryIdList.add(entryID);

				billentryMap.put(id, technicsEntryIdList);

			}
		}

		entryMap.put("technicsIdList", technicsIdList);
		entryMap.put("billentryMap", billentryMap);
		return entryMap;
	}

	/**
	 * 查询工单已下达工序的工序ID
	 * 
	 * @param orderIdList
	 * @return
	 */
	private static Map<String, Object> getOrderReleaseEntryIdMap(List<Long> orderIdList) {
		// Same grouping as getManuftechReleaseEntryIdMap, on order entries whose fplanstatus is C.
		// deleteOrders uses only orderBillIdList from the result.
		SqlBuilder sqlBuilder = new SqlBuilder();
		Map<String, Object> entryMap = new HashMap<>(4);
		List<Long> orderBillIdList = new ArrayList<>(orderIdList.size());
		List<Long> ordersEntryIdList = null;
		Map<Long, List<Long>> billentryMap = new HashMap<>(orderIdList.size());
		sqlBuilder.append(" Select fentryid,fid from t_pom_mroorderentry where ");
		sqlBuilder.appendIn("fid", orderIdList.toArray());
		sqlBuilder.append(" and fplanstatus = 'C' ");
		try (DataSet ds = DB.queryDataSet("mmc-batchSave-getOrderReleaseEntryIdMap", scmDBRoute, sqlBuilder)) {
			for (Row row : ds) {
				Long entryID = row.getLong("fentryid");
				Long id = row.getLong("fid");

				if (!orderBillIdList.contains(id)) {
					orderBillIdList.add(id);

				}

				ordersEntryIdList = billentryMap.get(id);
				if (ordersEntryIdList == null) {
					ordersEntryIdList = new ArrayList<>(16);
				}

				ordersEntryIdList.add(entryID);

				billentryMap.put(id, ordersEntryIdList);

			}
		}

		entryMap.put("orderBillIdList", orderBillIdList);
		entryMap.put("billentryMap", billentryMap);
		return entryMap;
	}

	/**
	 * 按工单ID查询备货单ID，并按单据状态分类
	 * 
	 * @param orderIDList 工单ID
	 * @return 备货单分类
	 */
	private static Map<String, List<Long>> getStockIdMap(List<Long> orderIDList) {
		// Groups the stock-up bills of the given orders by their fbillstatus, linked through
		// forderid. An empty input returns an empty map without a query.
		SqlBuilder sqlBuilder = new SqlBuilder();
		Map<String, List<Long>> statusMap = new HashMap<>(4);
		int iSize = orderIDList.size();
		if (iSize <= 0) {
			return statusMap;
		}

		List<String> orderIdStringList = toListString(orderIDList);
		List<Long> existsDbIdList = null;
		sqlBuilder.append(" Select fid,fbillstatus from t_pom_mrostock where ");
		sqlBuilder.appendIn("forderid", orderIdStringList.toArray());
		try (DataSet ds = DB.queryDataSet("mmc-batchSave-getStockIdSetMap", scmDBRoute, sqlBuilder)) {
			for (Row row : ds) {
				String fbillstatus = row.getString("fbillstatus");
				existsDbIdList = statusMap.get(fbillstatus);
				if (existsDbIdList == null) {
					existsDbIdList = new ArrayList<>(iSize);
				}

				existsDbIdList.add(row.getLong("fid"));
				statusMap.put(fbillstatus, existsDbIdList);
			}
		}

		return statusMap;
	}

}
