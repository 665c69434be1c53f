// Stand-in for the Kingdee Cosmic platform (kd.bos): a DataSet, a RowMeta and rows held in memory, read once.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
	protected final RowMeta meta;
	protected final List<Object[]> rows;
	private int next;

	public DataSet(RowMeta meta, List<Object[]> rows) {
		this.meta = meta;
		this.rows = rows;
	}

	public RowMeta getRowMeta() {
		return meta;
	}

	/** The rows not yet read. */
	public List<Object[]> remaining() {
		return new ArrayList<>(rows.subList(next, rows.size()));
	}

	@Override
	public boolean hasNext() {
		return next < rows.size();
	}

	@Override
	public Row next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return new Row(meta, rows.get(next++));
	}

	@Override
	public Iterator<Row> iterator() {
		return this;
	}

	public DataSet copy() {
		return new DataSet(meta, remaining());
	}

	public boolean isEmpty() {
		return !hasNext();
	}

	@Override
	public void close() {
		next = rows.size();
	}
}
