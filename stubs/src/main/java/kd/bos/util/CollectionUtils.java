// Stand-in for the Kingdee Cosmic platform (kd.bos): collection checks.
package kd.bos.util;

import java.util.Collection;

public class CollectionUtils {

	public static boolean isNotEmpty(Collection<?> c) {
		return c != null && !c.isEmpty();
	}
}
