// Stand-in for the Kingdee Cosmic platform (kd.bos): the platform's unchecked exception, with an error code.
package kd.bos.exception;

public class KDException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final ErrorCode errorCode;

	public KDException(String message) {
		super(message);
		this.errorCode = new ErrorCode("", message);
	}

	public KDException(ErrorCode errorCode, Object... args) {
		super(args == null || args.length == 0 ? errorCode.getMessage() : String.format(errorCode.getMessage(), args));
		this.errorCode = errorCode;
	}

	public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(args == null || args.length == 0 ? errorCode.getMessage() : String.format(errorCode.getMessage(), args), cause);
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
