// Stand-in for the Kingdee Cosmic platform (kd.bos): the scope of a piece of DataSet work; nothing to release here.
package kd.bos.algo;

public class AlgoContext implements AutoCloseable {
	@Override
	public void close() {
	}
}
