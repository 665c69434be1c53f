// Stand-in for the Kingdee Cosmic platform (kd.bos): two DataSetXs grouped by equal keys (each on() adds a pair of
// key fields). Each group, in the order the groups first appear (left, then right), hands copies of its left and
// right rows to the CoGroupFunction, and the rows it collects make the result, of the function's RowMeta.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.standin.Values;

public class CoGroupDataSetX extends DataSetX {
	private final DataSetX left;
	private final DataSetX right;
	private final CoGroupFunction function;
	private final List<String[]> keys;
	private DataSet result;

	CoGroupDataSetX(DataSetX left, DataSetX right, CoGroupFunction function, List<String[]> keys) {
		super(left.session, null);
		this.left = left;
		this.right = right;
		this.function = function;
		this.keys = keys;
	}

	public CoGroupDataSetX on(String leftField, String rightField) {
		List<String[]> more = new ArrayList<>(keys);
		more.add(new String[] { leftField, rightField });
		return new CoGroupDataSetX(left, right, function, more);
	}

	@Override
	public RowMeta getRowMeta() {
		return function.getResultRowMeta();
	}

	@Override
	synchronized DataSet data() {
		if (result == null) {
			List<List<Object>> groups = new ArrayList<>();
			List<List<RowX>> lefts = new ArrayList<>();
			List<List<RowX>> rights = new ArrayList<>();
			group(left, 0, groups, lefts, rights);
			group(right, 1, groups, rights, lefts);
			List<Object[]> out = new ArrayList<>();
			for (int g = 0; g < groups.size(); g++) {
				function.coGroup(lefts.get(g), rights.get(g), row -> out.add(row.values()));
			}
			result = new DataSet(function.getResultRowMeta(), out);
		}
		return result.copy();
	}

	private void group(DataSetX side, int keyAt, List<List<Object>> groups, List<List<RowX>> mine, List<List<RowX>> others) {
		RowMeta meta = side.getRowMeta();
		for (Object[] row : side.data().remaining()) {
			List<Object> key = new ArrayList<>();
			for (String[] k : keys) {
				key.add(row[meta.getFieldIndex(k[keyAt])]);
			}
			int g = 0;
			while (g < groups.size() && !sameKey(groups.get(g), key)) {
				g++;
			}
			if (g == groups.size()) {
				groups.add(key);
				mine.add(new ArrayList<>());
				others.add(new ArrayList<>());
			}
			mine.get(g).add(new RowX(row.clone()));
		}
	}

	private static boolean sameKey(List<Object> a, List<Object> b) {
		for (int i = 0; i < a.size(); i++) {
			if (!Values.equal(a.get(i), b.get(i))) {
				return false;
			}
		}
		return true;
	}
}
