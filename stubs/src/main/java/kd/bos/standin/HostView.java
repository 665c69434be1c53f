// Stand-in support (kd.bos.standin): the form view that the host passes to a call ({"$view": true}); it keeps the
// forms shown on it, which the host prints after the call.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class HostView implements IFormView {
	private final List<FormShowParameter> shown = new ArrayList<>();

	@Override
	public void showForm(FormShowParameter parameter) {
		shown.add(parameter);
	}

	public List<FormShowParameter> getShown() {
		return shown;
	}
}
