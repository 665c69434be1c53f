// Stand-in for the Kingdee Cosmic platform (kd.bos): builds a DataSet row by row; values take the fields' types.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class DataSetBuilder {
	private final RowMeta meta;
	private final List<Object[]> rows = new ArrayList<>();

	DataSetBuilder(RowMeta meta) {
		this.meta = meta;
	}

	public DataSetBuilder append(Object[] values) {
		Object[] row = new Object[meta.getFieldCount()];
		for (int i = 0; i < row.length; i++) {
			row[i] = DataType.convertValue(meta.getField(i).getDataType(), values[i]);
		}
		rows.add(row);
		return this;
	}

	public DataSet build() {
		return new DataSet(meta, rows);
	}
}
