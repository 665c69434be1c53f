/*
 * Holder with final fields for a parsed custom method call: class name, method name and the row
 * field names passed as arguments. It is built by getCustomMethodStructByCalFields and used by
 * buildAlgoMapFunction.
 */
package kd.mmc.pom.common.resready;

import java.util.List;

/**
 * 取数公式中的自定义方法：类名.方法名(字段, ...)，由 CustomMethodUtils 逐行计算
 */
public class CustomMethodStruct {
	private final String className;
	private final String methodName;
	/**
	 * Field names in call order. Their count also picks the method by parameter count.
	 */
	private final List<String> argFields;

	public CustomMethodStruct(String className, String methodName, List<String> argFields) {
		this.className = className;
		this.methodName = methodName;
		this.argFields = argFields;
	}

	public String getClassName() {
		return className;
	}

	public String getMethodName() {
		return methodName;
	}

	public List<String> getArgFields() {
		return argFields;
	}
}
