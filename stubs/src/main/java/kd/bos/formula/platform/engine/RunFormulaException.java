// Stand-in for the Kingdee Cosmic platform (kd.bos): a formula that cannot be read or run.
package kd.bos.formula.platform.engine;

public class RunFormulaException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public RunFormulaException(String message, Throwable cause) {
		super(message, cause);
	}
}
