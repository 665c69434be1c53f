/*
 * Inside the delete transaction, collects the ids of the orders being deleted and removes the rows
 * that point to them in sfc_mromanuftech (by manufactureorderid) and pom_mrostock (by orderid).
 */
package kd.mmc.pom.business.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 检修工单删除：同时删除工单的工序计划(技术单)和组件清单(备货单)
 */
public class MroOrderDeleteOp extends AbstractOperationServicePlugIn {

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		List<Object> orderIdList = new ArrayList<>(e.getDataEntities().length);
		for (DynamicObject order : e.getDataEntities()) {
			orderIdList.add(order.getPkValue());
		}
		// With no orders, no delete is issued.
		if (orderIdList.isEmpty()) {
			return;
		}
		DeleteServiceHelper.delete("sfc_mromanuftech", new QFilter[] { new QFilter("manufactureorderid", "in", orderIdList) });
		DeleteServiceHelper.delete("pom_mrostock", new QFilter[] { new QFilter("orderid", "in", orderIdList) });
	}
}
