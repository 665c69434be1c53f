// Stand-in for the Kingdee Cosmic platform (kd.bos): thread pools on java.util.concurrent.
package kd.bos.threads;

import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {

	public static ThreadPool newFixedThreadPool(String name, int threads) {
		AtomicInteger count = new AtomicInteger();
		return new ThreadPool(Executors.newFixedThreadPool(threads, r -> {
			Thread t = new Thread(r, name + "-" + count.incrementAndGet());
			t.setDaemon(true);
			return t;
		}));
	}
}
