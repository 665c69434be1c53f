// Stand-in for the master-data app (kd.bd.mpdm): texts of operation results.
package kd.bd.mpdm.common.mftorder.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;

public class OrderOpUtils {

	/** The messages of the operation's validation errors, joined. */
	public static String getErrDetail(OperationResult result) {
		List<String> messages = new ArrayList<>();
		for (ValidateResult r : result.getValidateResult().getValidateErrors()) {
			for (OperateErrorInfo info : r.getAllErrorInfo()) {
				messages.add(info.getMessage());
			}
		}
		return String.join("; ", messages);
	}
}
