// Stand-in for the MRP/planning engine (kd.mpscmm.msplan): a resource model's rows by its data configuration
// (DataSourceFetchDataUtil), unfiltered.
package kd.mpscmm.msplan.mservice.service.datafetch;

import kd.bos.algo.DataSet;
import kd.mpscmm.msplan.mservice.service.datafetch.util.DataSourceFetchDataUtil;

public class DataFetcher {

	public DataSet getDataSet(Long modelId) {
		return DataSourceFetchDataUtil.getDataSetByModel(modelId, null, null);
	}
}
