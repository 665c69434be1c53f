// Stand-in for the Kingdee Cosmic platform (kd.bos): the base of an operation plug-in. The operation service
// (kd.bos.standin.Operations) makes the plug-ins that an entity's operation registers and calls them in the
// operation's transaction, with the bills that passed its checks.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {

	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
	}
}
