// Stand-in for the Kingdee Cosmic platform (kd.bos): checks a formula's symbols against the variables of a context;
// those it does not know are the invalid symbols (the fields a formula reads).
package kd.bos.formula.excel;

import java.util.ArrayList;
import java.util.List;

public class VerifyVisitor {
	private final MapExecuteContext context;
	private final List<String> invalid = new ArrayList<>();

	public VerifyVisitor(MapExecuteContext context) {
		this.context = context;
	}

	void visit(List<String> symbols) {
		for (String s : symbols) {
			if (!context.containsKey(s) && !invalid.contains(s)) {
				invalid.add(s);
			}
		}
	}

	public List<String> getInvalidSymboList() {
		return invalid;
	}
}
