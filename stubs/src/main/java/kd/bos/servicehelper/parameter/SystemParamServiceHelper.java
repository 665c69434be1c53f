// Stand-in for the Kingdee Cosmic platform (kd.bos): one bill parameter's value (kd.bos.standin.Params).
package kd.bos.servicehelper.parameter;

import kd.bos.standin.Params;

public class SystemParamServiceHelper {

	public static Object getBillParameter(String entityNumber, String name) {
		return Params.billParameters(entityNumber).get(name);
	}
}
