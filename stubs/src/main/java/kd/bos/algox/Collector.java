// Stand-in for the Kingdee Cosmic platform (kd.bos): takes the rows a CoGroupFunction gives.
package kd.bos.algox;

public interface Collector {
	void collect(RowX row);
}
