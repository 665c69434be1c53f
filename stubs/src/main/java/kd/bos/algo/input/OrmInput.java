// Stand-in for the Kingdee Cosmic platform (kd.bos): an ORM query as the input of an AlgoX job (the query stand-in,
// QueryServiceHelper.queryDataSet).
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrmInput {
	private final String algoKey;
	private final String entityName;
	private final String selectFields;
	private final QFilter[] filters;

	public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters) {
		this.algoKey = algoKey;
		this.entityName = entityName;
		this.selectFields = selectFields;
		this.filters = filters;
	}

	public DataSet query() {
		return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, null);
	}
}
