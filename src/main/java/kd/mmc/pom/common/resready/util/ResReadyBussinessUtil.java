/*
 * Static helpers for the readiness report. They filter rows by work order, fill resource number
 * and name from a base data cache, build a status-to-level map, read long or string values from
 * row maps, flatten a work order query row into an info map, and find which base data entity a
 * rule formula refers to. No state is kept. The map-based helpers either change the row maps
 * passed in or build new ones.
 */
package kd.mmc.pom.common.resready.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MasterBasedataProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.formula.excel.ExprParser;
import kd.bos.formula.excel.MapExecuteContext;
import kd.bos.formula.excel.VerifyVisitor;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 资源就绪明细表的公共方法
 */
public class ResReadyBussinessUtil {

	/**
	 * 排除检修工单为空的数据，指定资源类型（设备）的数据保留
	 */
	public static List<Map<String, Object>> excludeNullCheckBill(List<Map<String, Object>> dataList, String resType) {
		List<Map<String, Object>> result = new ArrayList<>(dataList == null ? 0 : dataList.size());
		if (dataList == null) {
			return result;
		}
		for (Map<String, Object> dataMap : dataList) {
			Object checkBill = dataMap.get("checkebill");
			// Keeps a row when checkebill has non-empty text, or when restype as text equals
			// resType. A null restype becomes "null" through String.valueOf.
			if ((checkBill != null && StringUtils.isNotEmpty(checkBill.toString()))
					|| StringUtils.equals(resType, String.valueOf(dataMap.get("restype")))) {
				result.add(dataMap);
			}
		}
		return result;
	}

	/**
	 * 按物料（资源）内码写入资源编码和资源名称
	 */
	public static void writeResourceInfo(String mateFlag, String field, List<Map<String, Object>> dataList) {
		// Any empty argument or empty list leaves the rows untouched.
		if (StringUtils.isEmpty(mateFlag) || StringUtils.isEmpty(field) || dataList == null || dataList.isEmpty()) {
			return;
		}
		// Distinct non-null ids are collected, so the cache is read once for all rows.
		Set<Object> ids = new HashSet<>(dataList.size());
		for (Map<String, Object> dataMap : dataList) {
			if (dataMap.get(field) != null) {
				ids.add(dataMap.get(field));
			}
		}
		Map<Object, DynamicObject> resources = BusinessDataServiceHelper.loadFromCache(ids.toArray(), mateFlag);
		for (Map<String, Object> dataMap : dataList) {
			// Rows whose id finds no resource keep their current number and name.
			DynamicObject resource = resources.get(dataMap.get(field));
			if (resource != null) {
				dataMap.put("resourcenumber", resource.getString("number"));
				dataMap.put("resourcename", resource.getString("name"));
			}
		}
	}

	/**
	 * 就绪状态等级：状态 -> 等级，等级高的优先
	 */
	public static Map<String, Integer> getLeveLRelationMap(DynamicObject readyLevel) {
		Map<String, Integer> levelMap = new HashMap<>(8);
		if (readyLevel == null) {
			return levelMap;
		}
		for (DynamicObject levelDO : readyLevel.getDynamicObjectCollection("entryentity")) {
			// A duplicate readystatus is overwritten, so the last entry wins.
			levelMap.put(levelDO.getString("readystatus"), levelDO.getInt("level"));
		}
		return levelMap;
	}

	public static long getLongToMapValue(Map<String, Object> dataMap, String key) {
		Object value = dataMap == null ? null : dataMap.get(key);
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		// Only integer text with an optional minus sign is parsed. Anything else, such as "1.5" or
		// blank, gives 0. Digits beyond the long range make parseLong throw.
		if (value != null && value.toString().trim().matches("-?\\d+")) {
			return Long.parseLong(value.toString().trim());
		}
		// Null, missing keys and unparsable text all give 0.
		return 0L;
	}

	public static String getStringToMapValue(Map<String, Object> dataMap, String key) {
		Object value = dataMap == null ? null : dataMap.get(key);
		// Null values and missing keys become the empty string, never null.
		return value == null ? "" : value.toString();
	}

	/**
	 * 检修工单查询行（工单+明细+项目任务）转为项目任务、工卡、区域等信息
	 */
	public static Map<String, Object> setCheckBillInfoMap(DynamicObject mroOrder) {
		Map<String, Object> infoMap = new HashMap<>(16);
		// Keys are query paths through the tree entry, project task and work card. The row must
		// have been queried with these fields selected.
		infoMap.put("id", mroOrder.get("treeentryentity.multprojecttask.fbasedataid_id"));
		infoMap.put("taskname", mroOrder.get("treeentryentity.multprojecttask.fbasedataid.name"));
		infoMap.put("workcardid", mroOrder.get("treeentryentity.workcard.id"));
		infoMap.put("workcardname", mroOrder.get("treeentryentity.workcard.name"));
		infoMap.put("majorflag", mroOrder.get("treeentryentity.workcard.majorflag"));
		infoMap.put("area", mroOrder.get("treeentryentity.area"));
		infoMap.put("atachapterno", mroOrder.get("treeentryentity.ataid"));
		infoMap.put("functionlocation", mroOrder.get("treeentryentity.zone"));
		infoMap.put("materielmtc", mroOrder.get("treeentryentity.materielmtc"));
		infoMap.put("execondition", mroOrder.get("treeentryentity.execondition"));
		infoMap.put("remark", mroOrder.get("remark"));
		return infoMap;
	}

	/**
	 * 公式引用的物料类字段对应的基础资料：物料字段为 bd_material（已转为主资料），主资料字段为其基础资料
	 */
	public static String getMetaFlagFromEntityType(MainEntityType srcType, String formula) {
		// An empty context resolves no symbol, so getInvalidSymboList yields the field paths the
		// formula refers to.
		VerifyVisitor visitor = new VerifyVisitor(new MapExecuteContext());
		ExprParser.parse(formula).accept(visitor);
		for (String symbol : visitor.getInvalidSymboList()) {
			String path = symbol;
			IDataEntityProperty prop = srcType.findProperty(path);
			// Drops trailing segments until a property is found. For example material.name
			// resolves to material.
			while (prop == null && path.lastIndexOf('.') > 0) {
				path = path.substring(0, path.lastIndexOf('.'));
				prop = srcType.findProperty(path);
			}
			// Symbols are checked in order, and the first material or master base data property
			// found decides the result.
			if (prop instanceof MaterielProp) {
				return "bd_material";
			}
			if (prop instanceof MasterBasedataProp) {
				return ((BasedataProp) prop).getBaseEntityId();
			}
		}
		// With no such reference the result is the empty string, not null.
		return "";
	}
}
