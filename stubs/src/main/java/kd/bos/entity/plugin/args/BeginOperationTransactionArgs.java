// Stand-in for the Kingdee Cosmic platform (kd.bos): what an operation plug-in is given in the transaction.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeginOperationTransactionArgs {
	private final String operationKey;
	private final DynamicObject[] dataEntities;

	public BeginOperationTransactionArgs(String operationKey, DynamicObject[] dataEntities) {
		this.operationKey = operationKey;
		this.dataEntities = dataEntities;
	}

	public DynamicObject[] getDataEntities() {
		return dataEntities;
	}
}
