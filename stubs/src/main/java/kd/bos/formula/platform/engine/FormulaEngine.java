// Stand-in for the Kingdee Cosmic platform (kd.bos): runs a formula (the language of kd.bos.standin.Expr) over named
// variables. A function set is an object whose public methods become functions of that name, in any case.
package kd.bos.formula.platform.engine;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import kd.bos.standin.Expr;

public class FormulaEngine {

	public static void registerFunctions(Object functionSet) {
		for (Method m : functionSet.getClass().getMethods()) {
			if (m.getDeclaringClass() != Object.class) {
				Expr.defineFunction(m.getName(), args -> {
					try {
						return m.invoke(functionSet, args);
					} catch (IllegalAccessException | InvocationTargetException e) {
						throw new IllegalArgumentException("function " + m.getName() + " failed", e);
					}
				});
			}
		}
	}

	public static Object runFormula(String formula, Map<String, Object> variables) {
		try {
			return Expr.parse(formula).eval(variables::get);
		} catch (RuntimeException e) {
			throw new RunFormulaException(e.getMessage(), e);
		}
	}
}
