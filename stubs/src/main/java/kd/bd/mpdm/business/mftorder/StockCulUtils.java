// Stand-in for the master-data app (kd.bd.mpdm): the fields of a stock bill (pom_mftstock) that its rows are built from.
package kd.bd.mpdm.business.mftorder;

public class StockCulUtils {

	public static String selectStockProperties(String stockEntity) {
		return "id,billno,org,orderid,orderentryid,transactiontypeid,baseqty,stockentry.id,stockentry.materialid,"
				+ "stockentry.materielmasterid,stockentry.processseq,stockentry.oprno,stockentry.entryconfiguredcode,"
				+ "stockentry.qtytype,stockentry.qtynumerator,stockentry.qtydenominator,stockentry.standqty,stockentry.demandqty,"
				+ "stockentry.actissueqty,stockentry.rejectedqty,stockentry.feedingqty,stockentry.sourcetype";
	}
}
