// Stand-in for the Kingdee Cosmic platform (kd.bos): reads a formula in the language of kd.bos.standin.Expr.
package kd.bos.formula.excel;

public class ExprParser {

	public static Expr parse(String formula) {
		return new Expr(kd.bos.standin.Expr.names(formula));
	}
}
