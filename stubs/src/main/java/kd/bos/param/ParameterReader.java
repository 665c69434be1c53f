// Stand-in for the Kingdee Cosmic platform (kd.bos): a bill's parameters as an object (kd.bos.standin.Params).
package kd.bos.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.standin.Params;

public class ParameterReader {

	public static DynamicObject getBillParameter(String formId) {
		DynamicObject parameter = new DynamicObject(new DynamicObjectType(formId));
		Params.billParameters(formId).forEach(parameter::set);
		return parameter;
	}
}
