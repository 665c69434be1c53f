// Stand-in for the Kingdee Cosmic platform (kd.bos): where a form is shown.
package kd.bos.form;

public enum ShowType {
	MainNewTabPage, Modal
}
