// Stand-in for the Kingdee Cosmic platform (kd.bos): a DataSet of an AlgoX job, worked on in memory through the
// DataSet stand-in (kd.bos.algo.DataSet); each operation gives a new DataSetX and leaves this one as it is.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;

public class DataSetX {
	final JobSession session;
	private final DataSet data;

	DataSetX(JobSession session, DataSet data) {
		this.session = session;
		this.data = data;
	}

	/** The rows, to be read afresh. */
	DataSet data() {
		return data.copy();
	}

	public RowMeta getRowMeta() {
		return data.getRowMeta();
	}

	private DataSetX of(DataSet result) {
		return new DataSetX(session, result);
	}

	public DataSetX filter(String expression) {
		return of(data().filter(expression));
	}

	public DataSetX select(String[] fields) {
		return of(data().select(fields));
	}

	public DataSetX removeFields(String[] fields) {
		return of(data().removeFields(fields));
	}

	public DataSetX orderBy(String[] fields) {
		return of(data().orderBy(fields));
	}

	public DataSetX union(DataSetX other) {
		return of(data().union(other.data()));
	}

	/** Adds a column per field, each row holding the constant given for it. */
	public DataSetX addFields(Field[] fields, Object[] values) {
		RowMeta meta = getRowMeta();
		int n = meta.getFieldCount();
		Field[] all = new Field[n + fields.length];
		System.arraycopy(meta.getFields(), 0, all, 0, n);
		System.arraycopy(fields, 0, all, n, fields.length);
		List<Object[]> rows = new ArrayList<>();
		for (Object[] row : data().remaining()) {
			Object[] out = new Object[all.length];
			System.arraycopy(row, 0, out, 0, n);
			for (int i = 0; i < fields.length; i++) {
				out[n + i] = DataType.convertValue(fields[i].getDataType(), values[i]);
			}
			rows.add(out);
		}
		return of(new DataSet(new RowMeta(all), rows));
	}

	public JoinDataSetX join(DataSetX other) {
		return new JoinDataSetX(session, data().join(other.data()));
	}

	public JoinDataSetX leftJoin(DataSetX other) {
		return new JoinDataSetX(session, data().leftJoin(other.data()));
	}

	public CoGroupDataSetX coGroup(DataSetX other, CoGroupFunction function) {
		return new CoGroupDataSetX(this, other, function, new ArrayList<>());
	}

	public GroupbyDataSetX groupBy(String[] fields) {
		return new GroupbyDataSetX(this, fields);
	}

	public DataSetX map(MapFunction function) {
		List<Object[]> rows = new ArrayList<>();
		for (Object[] row : data().remaining()) {
			rows.add(function.map(new RowX(row.clone())).values());
		}
		return of(new DataSet(function.getResultRowMeta(), rows));
	}

	public void output(DataSetOutput output) {
		session.output(output.getId(), this);
	}
}
