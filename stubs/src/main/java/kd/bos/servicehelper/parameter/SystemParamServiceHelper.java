// Stand-in for the Kingdee Cosmic platform (kd.bos): bill and app parameters (kd.bos.standin.Params).
package kd.bos.servicehelper.parameter;

import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.standin.Params;

public class SystemParamServiceHelper {

	public static Object getBillParameter(String entityNumber, String name) {
		return Params.billParameters(entityNumber).get(name);
	}

	/** The app's parameters for the org (the stand-in keeps one set per app and org). */
	public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
		return Params.appParameters(param.getAppId(), param.getOrgId());
	}
}
