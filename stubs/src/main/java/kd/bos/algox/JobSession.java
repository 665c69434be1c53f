// Stand-in for the Kingdee Cosmic platform (kd.bos): an AlgoX job in memory. Inputs give DataSetXs; each output
// named by a DataSetOutput is worked out at commit and read back as a DataSet.
package kd.bos.algox;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;

public class JobSession {
	private final Map<String, DataSetX> outputs = new LinkedHashMap<>();
	private final Map<String, DataSet> results = new HashMap<>();

	JobSession() {
	}

	public DataSetX fromInput(DataSetInput input) {
		return new DataSetX(this, input.getDataSet().copy());
	}

	public DataSetX fromInput(OrmInput input) {
		return new DataSetX(this, input.query());
	}

	void output(String outputId, DataSetX dataSet) {
		outputs.put(outputId, dataSet);
	}

	public void commit(int timeout, TimeUnit unit) {
		outputs.forEach((id, dataSet) -> results.put(id, dataSet.data()));
	}

	public DataSet readDataSet(String outputId) {
		DataSet result = results.get(outputId);
		if (result == null) {
			throw new IllegalStateException("no committed output " + outputId);
		}
		return result.copy();
	}
}
