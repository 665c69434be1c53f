// Stand-in for the Kingdee Cosmic platform (kd.bos): what a form is opened with: the form, its caption, how it is
// shown, its custom parameters and the callback that hears when it closes.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class FormShowParameter {
	private String formId;
	private String caption;
	private CloseCallBack closeCallBack;
	private final OpenStyle openStyle = new OpenStyle();
	private final Map<String, Object> customParams = new LinkedHashMap<>();

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public CloseCallBack getCloseCallBack() {
		return closeCallBack;
	}

	public void setCloseCallBack(CloseCallBack closeCallBack) {
		this.closeCallBack = closeCallBack;
	}

	public OpenStyle getOpenStyle() {
		return openStyle;
	}

	public Map<String, Object> getCustomParams() {
		return customParams;
	}

	public void setCustomParam(String key, Object value) {
		customParams.put(key, value);
	}
}
