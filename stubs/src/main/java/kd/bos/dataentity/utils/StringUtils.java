// Stand-in for the Kingdee Cosmic platform (kd.bos): string checks.
package kd.bos.dataentity.utils;

public class StringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static boolean isBlank(CharSequence s) {
		return s == null || s.toString().trim().isEmpty();
	}

	public static boolean isNotBlank(CharSequence s) {
		return !isBlank(s);
	}

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
