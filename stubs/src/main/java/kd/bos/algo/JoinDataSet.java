// Stand-in for the Kingdee Cosmic platform (kd.bos): a join of two DataSets on equal key fields (a null key matches
// nothing). select names each side's fields (a left one may be an expression with "as"); finish gives the joined
// rows, left row by left row; a left join keeps an unmatched left row with nulls on the right.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.standin.Values;

public class JoinDataSet {
	private final DataSet left;
	private final DataSet right;
	private final boolean keepLeft;
	private final List<String[]> keys = new ArrayList<>();
	private String[] leftFields;
	private String[] rightFields;

	JoinDataSet(DataSet left, DataSet right, boolean keepLeft) {
		this.left = left;
		this.right = right;
		this.keepLeft = keepLeft;
	}

	public JoinDataSet on(String leftField, String rightField) {
		keys.add(new String[] { leftField, rightField });
		return this;
	}

	public JoinDataSet select(String[] leftFields, String[] rightFields) {
		this.leftFields = leftFields;
		this.rightFields = rightFields;
		return this;
	}

	public DataSet finish() {
		RowMeta lm = left.getRowMeta();
		RowMeta rm = right.getRowMeta();
		List<Object[]> rightRows = right.remaining();
		List<Object[]> lefts = new ArrayList<>();
		List<Object[]> rights = new ArrayList<>();
		for (Object[] l : left.remaining()) {
			boolean matched = false;
			for (Object[] r : rightRows) {
				boolean equal = true;
				for (String[] k : keys) {
					Object a = l[lm.getFieldIndex(k[0])];
					Object b = r[rm.getFieldIndex(k[1])];
					equal &= a != null && b != null && Values.equal(a, b);
				}
				if (equal) {
					lefts.add(l);
					rights.add(r);
					matched = true;
				}
			}
			if (!matched && keepLeft) {
				lefts.add(l);
				rights.add(new Object[rm.getFieldCount()]);
			}
		}
		return DataSet.beside(new DataSet(lm, lefts).select(leftFields), new DataSet(rm, rights).select(rightFields));
	}
}
