// Stand-in for the Kingdee Cosmic platform (kd.bos): a selected source row that a conversion could not convert.
package kd.bos.entity.botp.runtime;

public class SourceRowReport {
	private final Object entryId;
	private final int entrySeq;
	private final String failMessage;

	public SourceRowReport(Object entryId, int entrySeq, String failMessage) {
		this.entryId = entryId;
		this.entrySeq = entrySeq;
		this.failMessage = failMessage;
	}

	/** The row's seq, 0 when the row was not found. */
	public int getEntrySeq() {
		return entrySeq;
	}

	@Override
	public String toString() {
		return entryId + ": " + failMessage;
	}
}
