// Stand-in for the Kingdee Cosmic platform (kd.bos): ORM queries on the entity store (kd.bos.standin.Queries).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Queries;

public class QueryServiceHelper {

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		return query(entityName, selectFields, filters, null);
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
		DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entityName));
		for (Map<String, Object> values : Queries.query(entityName, selectFields, filters, orderBy)) {
			DynamicObject row = rows.addNew();
			values.forEach(row::set);
		}
		return rows;
	}

	public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = query(entityName, selectFields, filters, null);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
		List<String[]> fields = Queries.fields(selectFields);
		List<Map<String, Object>> found = Queries.query(entityName, selectFields, filters, orderBy);
		Field[] metaFields = new Field[fields.size()];
		List<Object[]> rows = new ArrayList<>();
		for (Map<String, Object> values : found) {
			rows.add(values.values().toArray());
		}
		for (int i = 0; i < metaFields.length; i++) {
			DataType type = DataType.StringType;
			for (Object[] row : rows) {
				if (row[i] != null) {
					type = DataType.of(row[i]);
					break;
				}
			}
			metaFields[i] = new Field(fields.get(i)[1], type);
		}
		return new DataSet(new RowMeta(metaFields), rows);
	}
}
