// Stand-in for the Kingdee Cosmic platform (kd.bos): the work done on each group of a coGroup (CoGroupDataSetX).
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class CoGroupFunction implements Serializable {
	private static final long serialVersionUID = 1L;

	public abstract void coGroup(Iterable<RowX> left, Iterable<RowX> right, Collector collector);

	public abstract RowMeta getResultRowMeta();
}
