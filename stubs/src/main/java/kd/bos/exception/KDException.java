// Stand-in for the Kingdee Cosmic platform (kd.bos): the platform's unchecked exception, with a message or an error code.
package kd.bos.exception;

public class KDException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public KDException(String message) {
		super(message);
	}

	public KDException(ErrorCode errorCode, Object... args) {
		super(args == null || args.length == 0 ? errorCode.getMessage() : String.format(errorCode.getMessage(), args));
	}

	public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(args == null || args.length == 0 ? errorCode.getMessage() : String.format(errorCode.getMessage(), args), cause);
	}
}
