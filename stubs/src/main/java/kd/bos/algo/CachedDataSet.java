// Stand-in for the Kingdee Cosmic platform (kd.bos): a DataSet's rows kept in memory under an id (Algo.getCacheDataSet),
// until it is closed or its time-out passes.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class CachedDataSet {
	private final String cacheId;
	private final RowMeta meta;
	private final List<Object[]> rows;
	final long expires;

	CachedDataSet(String cacheId, RowMeta meta, List<Object[]> rows, long expires) {
		this.cacheId = cacheId;
		this.meta = meta;
		this.rows = rows;
		this.expires = expires;
	}

	public String getCacheId() {
		return cacheId;
	}

	public int getRowCount() {
		return rows.size();
	}

	public DataSet toDataSet(Algo algo, boolean closeAfterRead) {
		return new DataSet(meta, new ArrayList<>(rows));
	}

	public void close() {
		Algo.removeCache(cacheId);
	}
}
