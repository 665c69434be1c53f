// Stand-in for the Kingdee Cosmic platform (kd.bos): thread pools on java.util.concurrent.
package kd.bos.threads;

import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public class ThreadPools {

	public static ThreadPool newFixedThreadPool(String name, int threads) {
		AtomicInteger count = new AtomicInteger();
		return new ThreadPool(Executors.newFixedThreadPool(threads, r -> {
			Thread t = new Thread(r, name + "-" + count.incrementAndGet());
			t.setDaemon(true);
			return t;
		}));
	}

	/** Runs the task once on a thread of its own, under the caller's request context. */
	public static void executeOnce(String name, Runnable task) {
		RequestContext context = RequestContext.get();
		Thread t = new Thread(() -> {
			RequestContext.copyAndSet(context);
			task.run();
		}, name);
		t.setDaemon(true);
		t.start();
	}
}
