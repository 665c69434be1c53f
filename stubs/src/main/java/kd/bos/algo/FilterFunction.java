// Stand-in for the Kingdee Cosmic platform (kd.bos): a row filter written in code (DataSet.filter).
package kd.bos.algo;

public abstract class FilterFunction {
	public abstract boolean test(Row row);
}
