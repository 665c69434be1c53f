// Stand-in for the Kingdee Cosmic platform (kd.bos): the result of an operation: the bills it succeeded on, and the
// validation errors of the others. A stand-in operation asks the user nothing, so there is no interaction context.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {
	private final List<Object> successPkIds = new ArrayList<>();
	private final ValidateResultCollection validateResult = new ValidateResultCollection();
	private String message;

	public boolean isSuccess() {
		return validateResult.getValidateErrors().isEmpty();
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	public ValidateResultCollection getValidateResult() {
		return validateResult;
	}

	/** Adds an error about a bill under the validator's key. */
	public void addError(String validatorKey, Object pk, String text) {
		ValidateResult found = null;
		for (ValidateResult r : validateResult.getValidateErrors()) {
			if (r.getValidatorKey().equals(validatorKey)) {
				found = r;
			}
		}
		if (found == null) {
			found = new ValidateResult(validatorKey);
			validateResult.getValidateErrors().add(found);
		}
		found.getAllErrorInfo().add(new OperateErrorInfo(pk, text));
	}

	public List<IOperateInfo> getAllErrorOrValidateInfo() {
		List<IOperateInfo> all = new ArrayList<>();
		for (ValidateResult r : validateResult.getValidateErrors()) {
			all.addAll(r.getAllErrorInfo());
		}
		return all;
	}

	public InteractionContext getInteractionContext() {
		return null;
	}

	/** Stand-in for the questions an operation asks the user. */
	public static class InteractionContext {
		public String getSimpleMessage() {
			return "";
		}
	}
}
