// Stand-in for the Kingdee Cosmic platform (kd.bos): the validators' results of an operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {
	private final List<ValidateResult> errors = new ArrayList<>();

	public List<ValidateResult> getValidateErrors() {
		return errors;
	}
}
