// Stand-in for the Kingdee Cosmic platform (kd.bos): a thread pool; each task runs under the request context given.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public class ThreadPool {
	private final ExecutorService executor;

	ThreadPool(ExecutorService executor) {
		this.executor = executor;
	}

	public <T> Future<T> submit(Callable<T> task, RequestContext context) {
		return executor.submit(() -> {
			RequestContext.copyAndSet(context);
			return task.call();
		});
	}

	public void close() {
		executor.shutdown();
	}
}
