// Stand-in for the manufacturing master-data app (kd.bd.mpdm): operation result helpers.
package kd.bd.mpdm.common.mftorder.utils;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

public class OrderOpUtils {

	/** The messages of the operation's errors, one after another. */
	public static String getErrDetail(OperationResult result) {
		StringBuilder sb = new StringBuilder();
		for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
			sb.append(info.getMessage());
		}
		return sb.toString();
	}
}
