// Stand-in for the Kingdee Cosmic platform (kd.bos): what a conversion did with one source bill: success when every
// selected row of it was converted, else the rows it could not convert and why.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

public class SourceBillReport {
	private final Object billId;
	private final String billNo;
	private final List<SourceRowReport> rowReports = new ArrayList<>();
	private final List<String> failMessages = new ArrayList<>();

	public SourceBillReport(Object billId, String billNo) {
		this.billId = billId;
		this.billNo = billNo;
	}

	/** Records a failure of the whole bill, or of one row when row is not null. */
	public void fail(String message, SourceRowReport row) {
		failMessages.add(message);
		if (row != null) {
			rowReports.add(row);
		}
	}

	public Object getBillId() {
		return billId;
	}

	public String getBillNo() {
		return billNo;
	}

	public boolean isSuccess() {
		return failMessages.isEmpty();
	}

	public boolean isFullSuccess() {
		return isSuccess();
	}

	/** The rows that were not converted. */
	public List<SourceRowReport> getLinkEntityRowReports() {
		return rowReports;
	}

	public String getFailMessage() {
		return String.join("; ", failMessages);
	}

	/** The bill, and the seqs of its rows that were not converted. */
	public String getRowInfo() {
		StringBuilder sb = new StringBuilder(billNo == null ? String.valueOf(billId) : billNo);
		for (SourceRowReport row : rowReports) {
			sb.append(" #").append(row.getEntrySeq());
		}
		return sb.toString();
	}

	public String buildSummary() {
		return getFailMessage();
	}

	@Override
	public String toString() {
		return getRowInfo() + ": " + getFailMessage();
	}
}
