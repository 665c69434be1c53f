// Stand-in for the Kingdee Cosmic platform (kd.bos): a DataSetX grouped by key fields, with an aggregate (the rules
// of kd.bos.algo.GroupbyDataSet).
package kd.bos.algox;

public class GroupbyDataSetX {
	private final DataSetX source;
	private final String[] fields;

	GroupbyDataSetX(DataSetX source, String[] fields) {
		this.source = source;
		this.fields = fields;
	}

	public DataSetX max(String field) {
		return max(field, field);
	}

	public DataSetX max(String field, String alias) {
		return new DataSetX(source.session, source.data().groupBy(fields).max(field, alias).finish());
	}
}
