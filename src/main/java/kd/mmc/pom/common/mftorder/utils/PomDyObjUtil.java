/*
 * Static helpers that reduce a base data object or raw key to a Long id and test whether an id is
 * set.
 */
package kd.mmc.pom.common.mftorder.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 动态对象工具
 */
public class PomDyObjUtil {

	/**
	 * 基础资料对象或主键值的id，为空时返回null
	 */
	public static Long getDyObjId(Object value) {
		Object pk = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
		if (pk instanceof Number) {
			return ((Number) pk).longValue();
		}
		// Strings are trimmed, and blank gives null. For example " 42 " gives 42.
		return null == pk || pk.toString().trim().isEmpty() ? null : Long.valueOf(pk.toString().trim());
	}

	/**
	 * id不为空且不为0
	 */
	public static boolean isNotEmptyId(Long id) {
		return null != id && id != 0L;
	}
}
