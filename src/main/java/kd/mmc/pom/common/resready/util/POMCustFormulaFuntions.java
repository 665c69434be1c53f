/*
 * Custom formula functions for readiness rules. entryValue reads a bill field, stepping into one
 * entry row when the first path segment is an entry collection. readyResult joins a status and a
 * date into one string.
 */
package kd.mmc.pom.common.resready.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 资源就绪规则公式的自定义函数：
 * ENTRYVALUE(单据, '分录.字段', 行号) 取单据字段值（分录字段取该行，行号从0开始，行号无效时为空）；
 * READYRESULT(状态, 日期) 生成规则结果“状态,yyyy-MM-dd HH:mm:ss”
 */
public class POMCustFormulaFuntions {

	public Object entryValue(Object bill, Object field, Object rowIndex) {
		if (!(bill instanceof DynamicObject) || field == null) {
			return null;
		}
		DynamicObject dataObj = (DynamicObject) bill;
		String path = field.toString();
		int dot = path.indexOf('.');
		// A path without a dot, or with a leading dot, is read directly from the bill.
		Object entry = dot > 0 ? dataObj.get(path.substring(0, dot)) : null;
		if (entry instanceof DynamicObjectCollection) {
			DynamicObjectCollection rows = (DynamicObjectCollection) entry;
			// A non-numeric row index counts as invalid and gives null.
			int index = rowIndex instanceof Number ? ((Number) rowIndex).intValue() : -1;
			if (index < 0 || index >= rows.size()) {
				return null;
			}
			dataObj = rows.get(index);
			// The remaining path is read from the chosen entry row.
			path = path.substring(dot + 1);
		}
		return dataObj.get(path);
	}

	public String readyResult(Object status, Object date) {
		if (date instanceof Date) {
			// A new formatter is made on each call because SimpleDateFormat is not thread-safe.
			date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) date);
		}
		// Without a date only the status is returned, so status A gives "A". A non-Date value is
		// appended as its text.
		return date == null ? String.valueOf(status) : status + "," + date;
	}
}
