// Stand-in for the Kingdee Cosmic platform (kd.bos): maps each row of a DataSet to a row of the result's fields.
package kd.bos.algo;

import java.io.Serializable;

public abstract class MapFunction implements Serializable {
	private static final long serialVersionUID = 1L;

	public abstract Object[] map(Row row);

	public abstract RowMeta getResultRowMeta();
}
