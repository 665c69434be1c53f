// Stand-in for the Kingdee Cosmic platform (kd.bos): a parsed formula; a visitor is shown the symbols (names) it reads.
package kd.bos.formula.excel;

import java.util.List;

public class Expr {
	private final List<String> symbols;

	Expr(List<String> symbols) {
		this.symbols = symbols;
	}

	public void accept(VerifyVisitor visitor) {
		visitor.visit(symbols);
	}
}
