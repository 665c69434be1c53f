// Stand-in for the Kingdee Cosmic platform (kd.bos): running an operation on bills (kd.bos.standin.Operations).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Operations;

/**
 * Both overloads only forward to Operations.execute instead of the platform's operation service.
 */
public class OperationServiceHelper {

	public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
		return Operations.execute(operationKey, entityNumber, pks, option);
	}

	public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
			OperateOption option) {
		return Operations.execute(operationKey, entityNumber, dataEntities, option);
	}
}
