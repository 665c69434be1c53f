/*
 * Business exception for the readiness report. It takes either a message or a cause with a
 * platform ErrorCode, and passes both forms straight to KDBizException.
 */
package kd.mmc.pom.common.resready;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * 资源就绪明细表查询异常：消息直接提示给用户
 */
public class ReportException extends KDBizException {
	private static final long serialVersionUID = 1L;

	public ReportException(String message) {
		super(message);
	}

	public ReportException(Throwable cause, ErrorCode errorCode) {
		super(cause, errorCode);
	}
}
