// Stand-in for the Kingdee Cosmic platform (kd.bos): how long a cached DataSet is kept.
package kd.bos.algo;

import java.util.concurrent.TimeUnit;

public class CacheHint {
	private long timeoutMillis = TimeUnit.HOURS.toMillis(1);

	public void setTimeout(long timeout, TimeUnit unit) {
		this.timeoutMillis = unit.toMillis(timeout);
	}

	public long getTimeoutMillis() {
		return timeoutMillis;
	}
}
