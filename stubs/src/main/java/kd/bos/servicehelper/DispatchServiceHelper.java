// Stand-in for the Kingdee Cosmic platform (kd.bos): calls a service of another app by cloud, app, service and method
// name. The services stood in: mpscmm/msplan/IMRPCalcRuntimeService (the MRP runtime, MRPCalcRuntimeService).
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.mpscmm.msplan.mservice.service.mrp.MRPCalcRuntimeService;

public class DispatchServiceHelper {
	private static final Map<String, Object> SERVICES = new HashMap<>();
	static {
		SERVICES.put("mpscmm/msplan/IMRPCalcRuntimeService", new MRPCalcRuntimeService());
	}

	public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
		Object service = SERVICES.get(cloudId + "/" + appId + "/" + serviceName);
		for (Method m : service == null ? new Method[0] : service.getClass().getMethods()) {
			if (m.getName().equals(methodName) && m.getParameterCount() == params.length) {
				try {
					return m.invoke(service, params);
				} catch (InvocationTargetException e) {
					throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		throw new IllegalArgumentException("service not known to the stand-in: " + cloudId + "/" + appId + "/" + serviceName + "." + methodName);
	}
}
