// Stand-in for the Kingdee Cosmic platform (kd.bos): the work done on each row of DataSetX.map.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class MapFunction implements Serializable {
	private static final long serialVersionUID = 1L;

	public abstract RowX map(RowX row);

	public abstract RowMeta getResultRowMeta();
}
