// Stand-in for the Kingdee Cosmic platform (kd.bos): the ORM's ids and queries, on the stand-in's id counter and
// the query stand-in (QueryServiceHelper).
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORM {

	public static ORM create() {
		return new ORM();
	}

	public long[] genLongIds(String entityName, int count) {
		return ID.genLongIds(count);
	}

	public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
		return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, orderBy);
	}
}
