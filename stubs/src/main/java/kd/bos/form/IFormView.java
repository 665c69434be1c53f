// Stand-in for the Kingdee Cosmic platform (kd.bos): an open form's view; the stand-in host's view is
// kd.bos.standin.HostView.
package kd.bos.form;

public interface IFormView {
	void showForm(FormShowParameter parameter);
}
