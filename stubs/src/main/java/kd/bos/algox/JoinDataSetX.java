// Stand-in for the Kingdee Cosmic platform (kd.bos): a join of two DataSetXs (kd.bos.algo.JoinDataSet's rules).
package kd.bos.algox;

import kd.bos.algo.JoinDataSet;

public class JoinDataSetX {
	private final JobSession session;
	private final JoinDataSet join;

	JoinDataSetX(JobSession session, JoinDataSet join) {
		this.session = session;
		this.join = join;
	}

	public JoinDataSetX on(String leftField, String rightField) {
		join.on(leftField, rightField);
		return this;
	}

	public DataSetX select(String[] leftFields, String[] rightFields) {
		return new DataSetX(session, join.select(leftFields, rightFields).finish());
	}
}
