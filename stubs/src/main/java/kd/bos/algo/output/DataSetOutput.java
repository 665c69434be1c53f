// Stand-in for the Kingdee Cosmic platform (kd.bos): an output of an AlgoX job, read back by its id.
package kd.bos.algo.output;

import kd.bos.algo.RowMeta;
import kd.bos.id.ID;

public class DataSetOutput {
	private final String id = ID.genStringId();

	public DataSetOutput(RowMeta rowMeta) {
	}

	public String getId() {
		return id;
	}
}
