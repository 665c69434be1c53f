// Stand-in for the Kingdee Cosmic platform (kd.bos): an error code and its message.
package kd.bos.exception;

public class ErrorCode {
	private final String message;

	public ErrorCode(String code, String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
