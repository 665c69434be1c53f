/*
 * Recognizes formulas of the form Class.method(field, ...) and turns them into row-by-row map
 * functions. getCustomMethodStructByCalFields parses the formula and checks that the class loads.
 * buildAlgoMapFunction then finds a public static method with matching arity and wraps it in a
 * MapFunction that copies each row and writes the call result into the target field.
 */
package kd.mmc.pom.common.resready.util;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.mmc.pom.common.resready.CustomMethodStruct;

/**
 * 取数公式中的自定义方法：公式为 类名.方法名(字段, ...) 且类存在时，按行调用该类的公共静态方法取值
 */
public class CustomMethodUtils {

	/**
	 * The greedy first group runs up to the last dot before the parenthesis. So a.b.Util.calc(x,
	 * y) gives class a.b.Util, method calc and argument text "x, y".
	 */
	private static final Pattern CALL = Pattern.compile("^\\s*([A-Za-z_][\\w.]*)\\.(\\w+)\\s*\\((.*)\\)\\s*$");

	/**
	 * 公式是自定义方法调用时返回其结构，否则返回null（由DataSet表达式计算）
	 */
	public static CustomMethodStruct getCustomMethodStructByCalFields(String formula) {
		Matcher m = formula == null ? null : CALL.matcher(formula);
		if (m == null || !m.matches()) {
			return null;
		}
		try {
			// A formula naming a class that does not load returns null, leaving it to DataSet
			// expressions.
			Class.forName(m.group(1));
		} catch (ClassNotFoundException e) {
			return null;
		}
		List<String> args = new ArrayList<>();
		// Blank pieces are dropped, so calc() has zero arguments.
		for (String arg : m.group(3).split(",")) {
			if (!arg.trim().isEmpty()) {
				args.add(arg.trim());
			}
		}
		return new CustomMethodStruct(m.group(1), m.group(2), args);
	}

	/**
	 * 按行计算自定义方法，结果写入目标字段；找不到方法时返回null
	 */
	public static MapFunction buildAlgoMapFunction(RowMeta meta, String targetField, CustomMethodStruct struct) {
		Method method = null;
		try {
			// getMethods lists only public methods. If several overloads share the name and count,
			// the last one listed is kept.
			for (Method m : Class.forName(struct.getClassName()).getMethods()) {
				if (m.getName().equals(struct.getMethodName()) && Modifier.isStatic(m.getModifiers())
						&& m.getParameterCount() == struct.getArgFields().size()) {
					method = m;
				}
			}
		} catch (ClassNotFoundException e) {
			return null;
		}
		if (method == null) {
			return null;
		}
		Method call = method;
		int target = meta.getFieldIndex(targetField);
		return new MapFunction() {
			private static final long serialVersionUID = 1L;

			@Override
			public Object[] map(Row row) {
				// Copies every column so the output matches meta, and only the target column is
				// replaced.
				Object[] values = new Object[meta.getFieldCount()];
				for (int i = 0; i < values.length; i++) {
					values[i] = row.get(i);
				}
				Object[] args = new Object[struct.getArgFields().size()];
				for (int i = 0; i < args.length; i++) {
					// Arguments are read by field name from the row, in formula order.
					args[i] = row.get(struct.getArgFields().get(i));
				}
				try {
					values[target] = call.invoke(null, args);
				} catch (ReflectiveOperationException | IllegalArgumentException e) {
					// Reflection failures and argument type mismatches come out as
					// IllegalStateException naming the method.
					throw new IllegalStateException(struct.getClassName() + "." + struct.getMethodName(), e);
				}
				return values;
			}

			@Override
			public RowMeta getResultRowMeta() {
				return meta;
			}
		};
	}
}
