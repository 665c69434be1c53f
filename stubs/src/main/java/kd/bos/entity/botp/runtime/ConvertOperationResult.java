// Stand-in for the Kingdee Cosmic platform (kd.bos): the result of a conversion (BOTP push): the target bills it made
// (not saved), a report per source bill, and a message. It succeeds when it made a target bill.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {
	private final String message;
	private final List<SourceBillReport> billReports;
	private final List<DynamicObject> targets;

	public ConvertOperationResult(String message, List<SourceBillReport> billReports, List<DynamicObject> targets) {
		this.message = message;
		this.billReports = billReports;
		this.targets = targets;
	}

	public boolean isSuccess() {
		return !targets.isEmpty();
	}

	public String getMessage() {
		return message;
	}

	public List<SourceBillReport> getBillReports() {
		return billReports;
	}

	public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType type) {
		provider.fillReferenceData(targets.toArray(), type);
		return new ArrayList<>(targets);
	}
}
