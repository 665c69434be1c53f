// Stand-in for the Kingdee Cosmic platform (kd.bos): string checks.
package kd.bos.util;

public class StringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}
}
