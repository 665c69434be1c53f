/*
 * Combines supply rows with reserve records: writeOff reads bal_id, bal_entryid and base_qty from
 * msmod_reserve_record where bal_obj equals the given supply bill. It co-groups those records with
 * the supply dataset through SupplyWriteOffCoGroupFunc, which receives both row metas and the qty
 * and base_qty field names, and returns the co-grouped dataset in place of the input.
 */
package kd.mmc.pom.business.distr.helper;

import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.orm.query.QFilter;
import kd.mmc.pom.business.distr.algox.SupplyWriteOffCoGroupFunc;

public class ReserveHelper {

    public static DataSetX writeOff(JobSession session, String supplybill, DataSetX supDataSet) {

        RowMeta supDataSetRowMeta = supDataSet.getRowMeta();
        int billentryidIndex = supDataSetRowMeta.getFieldIndex("billentryid", false);
        OrmInput recordDataSetInput = new OrmInput("kd.mmc.pom.business.distr.helper.ReserveHelper.writeOff", "msmod_reserve_record", "bal_id,bal_entryid,base_qty", new QFilter[] {new QFilter("bal_obj", "=", supplybill)});
        DataSetX recordDataSetX = session.fromInput(recordDataSetInput);
        // Records are matched per entry only when the supply rows have a billentryid column;
        // otherwise they are joined by bill id alone.
        if(billentryidIndex >= 0){
            supDataSet = supDataSet.coGroup(recordDataSetX, new SupplyWriteOffCoGroupFunc(supDataSetRowMeta, recordDataSetX.getRowMeta(), "qty","base_qty"))
                .on("billid", "bal_id").on("billentryid","bal_entryid");
        }else{
            supDataSet = supDataSet.coGroup(recordDataSetX, new SupplyWriteOffCoGroupFunc(supDataSetRowMeta, recordDataSetX.getRowMeta(), "qty","base_qty"))
                    .on("billid", "bal_id");
        }

        return supDataSet;
    }

}
