// Stand-in for the MRP/planning engine (kd.mpscmm.msplan): a resource model's rows by its data configuration. The
// model (mrp_resource_dataconfig) names its field transfer (billfieldtransfer, an mrp_billfieldtransfer): the source
// bill (srcbill.number) and entries that map a source field (sourcefieldflag) to a model field (destfieldflag). The
// direct ones (converttype "0") are queried from the source bills as "source as dest" (the query stand-in), filtered
// by the material ids (on the source of the model's [entryentity.]material) and by the QFilter when given.
package kd.mpscmm.msplan.mservice.service.datafetch.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class DataSourceFetchDataUtil {

	/** The model's rows, or null when it has no data configuration. */
	public static DataSet getDataSetByModel(Long modelId, Set<Long> materialIds, QFilter filter) {
		DynamicObject config = BusinessDataServiceHelper.loadSingle(modelId, "mrp_resource_dataconfig");
		DynamicObject transfer = config == null ? null : config.getDynamicObject("billfieldtransfer");
		if (transfer == null) {
			return null;
		}
		List<String> select = new ArrayList<>();
		List<QFilter> filters = new ArrayList<>();
		for (DynamicObject entry : transfer.getDynamicObjectCollection("entryentity")) {
			String source = entry.getString("sourcefieldflag");
			String dest = entry.getString("destfieldflag");
			if ("0".equals(entry.getString("converttype"))) {
				select.add(source + " as " + dest);
				if (materialIds != null && "material".equals(dest.replace("entryentity.", ""))) {
					filters.add(new QFilter(source, "in", materialIds));
				}
			}
		}
		if (filter != null) {
			filters.add(filter);
		}
		return QueryServiceHelper.queryDataSet("DataSourceFetchDataUtil", transfer.getString("srcbill.number"), String.join(",", select),
				filters.toArray(new QFilter[0]), null);
	}
}
