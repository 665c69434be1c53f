// Stand-in for the master-data app (kd.bd.mpdm): transaction types (mpdm_transactproduct and the like).
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class TransactionTypeQueryHelper {

	/** Whether the type is one of rework (its isrework). */
	public static boolean isReworkTransType(DynamicObject transactionType) {
		return transactionType != null && transactionType.getBoolean("isrework");
	}
}
