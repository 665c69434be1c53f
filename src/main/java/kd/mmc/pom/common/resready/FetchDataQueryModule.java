/*
 * Value holder for one source query: entity name (mt), oql text, filters, selected fields, and
 * custom methods keyed by string. All fields are set only in the constructor.
 */
package kd.mmc.pom.common.resready;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * 数据源取数模型：源单实体、查询字段、过滤条件、资源模型字段表达式和自定义方法
 */
public class FetchDataQueryModule {
	private final String mt;
	private final String oql;
	private final QFilter[] qFilters;
	private final List<String> selFields;
	/**
	 * Arrays and collections are stored and returned as given, with no copy, so callers share the
	 * same instances.
	 */
	private final Map<String, CustomMethodStruct> customMethodStructMap;

	public FetchDataQueryModule(String mt, String oql, QFilter[] qFilters, List<String> selFields, String algoStr,
			Map<String, CustomMethodStruct> customMethodStructMap) {
		this.mt = mt;
		this.oql = oql;
		this.qFilters = qFilters;
		this.selFields = selFields;
		this.customMethodStructMap = customMethodStructMap;
	}

	public String getMt() {
		return mt;
	}

	public String getOql() {
		return oql;
	}

	public QFilter[] getqFilters() {
		return qFilters;
	}

	public List<String> getSelFields() {
		return selFields;
	}

	public Map<String, CustomMethodStruct> getCustomMethodStructMap() {
		return customMethodStructMap;
	}
}
