/*
 * Converts between algo DataSets and lists of field-name maps, and builds the readiness report
 * DataSet with a fixed column layout. parseToList reads a DataSet row by row into maps.
 * parseToDataSet rebuilds a DataSet from maps using a given RowMeta. parseToReportDataSet maps raw
 * rows onto REPORT_FIELD and then calls parseToDataSet.
 */
package kd.mmc.pom.common.resready.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * DataSet 与 List<Map> 互转，以及资源就绪明细表的报表数据集
 */
public class DataSetListTransUtil {

	/**
	 * Prefix of the resource model entry columns, used as the fallback key when a row lacks the
	 * plain name.
	 */
	private static final String PREFIX = "entryentity.";

	/** 报表字段及类型 */
	private static final Map<String, DataType> REPORT_FIELD = new LinkedHashMap<>();

	static {
		String[] strings = {"projecttask", "projecttaskid", "checkebill", "restype", "billtype", "billnumber",
				"materialname", "baseunit", "resourcenumber", "resourcename", "readystatusmaterial", "readystatusrestype",
				"readystatusmroorder", "readystatusprotask", "remark", "mrocard", "majorflag", "progroup",
				"mulbasedatafield", "materialcontrolgroup", "businessangle"};
		String[] longs = {"projectnumber", "checkebillid", "material", "area", "functionlocation", "atachapterno",
				"materielmtc", "execondition"};
		String[] dates = {"billdate", "estimatereadydate", "actualreadydate"};
		for (String f : longs) {
			REPORT_FIELD.put(f, DataType.LongType);
		}
		for (String f : strings) {
			REPORT_FIELD.put(f, DataType.StringType);
		}
		for (String f : dates) {
			REPORT_FIELD.put(f, DataType.DateType);
		}
		REPORT_FIELD.put("billentryseq", DataType.IntegerType);
		REPORT_FIELD.put("demandqty", DataType.BigDecimalType);
	}

	/**
	 * 读出数据集的全部行，键为字段名
	 */
	public static List<Map<String, Object>> parseToList(DataSet ds) {
		List<Map<String, Object>> rows = new ArrayList<>(64);
		Field[] fields = ds.getRowMeta().getFields();
		for (Row row : ds) {
			Map<String, Object> map = new HashMap<>(fields.length * 2);
			// Values are read by position, which matches the field array from the same meta.
			for (int i = 0; i < fields.length; i++) {
				map.put(fields[i].getName(), row.get(i));
			}
			rows.add(map);
		}
		return rows;
	}

	/**
	 * 按给定字段把行数据构建成数据集
	 */
	public static DataSet parseToDataSet(Object algoOwner, List<Map<String, Object>> rows, RowMeta meta) {
		// Creates an Algo named after the owner's class on each call.
		DataSetBuilder builder = Algo.create(algoOwner.getClass().getName()).createDataSetBuilder(meta);
		Field[] fields = meta.getFields();
		for (Map<String, Object> row : rows) {
			Object[] values = new Object[fields.length];
			for (int i = 0; i < fields.length; i++) {
				// A missing key gives null, so rows may leave out columns.
				values[i] = row.get(fields[i].getName());
			}
			builder.append(values);
		}
		return builder.build();
	}

	/**
	 * 构建报表数据集：字段取行中同名的值，没有时取资源模型分录字段 entryentity.字段
	 */
	public static DataSet parseToReportDataSet(Object algoOwner, List<Map<String, Object>> rows) {
		List<Field> fields = new ArrayList<>(REPORT_FIELD.size());
		// Field order follows REPORT_FIELD iteration, so the columns keep its layout.
		REPORT_FIELD.forEach((name, type) -> fields.add(new Field(name, type)));
		RowMeta meta = new RowMeta(fields.toArray(new Field[0]));
		List<Map<String, Object>> reportRows = new ArrayList<>(rows == null ? 0 : rows.size());
		// A null row list gives an empty report DataSet.
		for (int r = 0; rows != null && r < rows.size(); r++) {
			Map<String, Object> row = rows.get(r);
			Map<String, Object> reportRow = new HashMap<>(REPORT_FIELD.size() * 2);
			for (String name : REPORT_FIELD.keySet()) {
				Object value = row.get(name);
				// A non-null top-level value wins, otherwise entryentity.name is used. Example:
				// material null and entryentity.material 7 gives 7. A name absent in both gives
				// null.
				reportRow.put(name, value != null ? value : row.get(PREFIX + name));
			}
			reportRows.add(reportRow);
		}
		return parseToDataSet(algoOwner, reportRows, meta);
	}
}
