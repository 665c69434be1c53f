// Stand-in for the Kingdee Cosmic platform (kd.bos): ids from a counter in this process.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {
	private static final AtomicLong NEXT = new AtomicLong(1_000_000L);

	public static long genLongId() {
		return NEXT.incrementAndGet();
	}

	public static long[] genLongIds(int count) {
		long[] ids = new long[count];
		for (int i = 0; i < count; i++) {
			ids[i] = genLongId();
		}
		return ids;
	}

	public static String genStringId() {
		return String.valueOf(genLongId());
	}
}
