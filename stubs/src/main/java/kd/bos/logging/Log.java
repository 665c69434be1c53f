// Stand-in for the Kingdee Cosmic platform (kd.bos): a logger.
package kd.bos.logging;

public interface Log {
	void debug(String msg);

	void info(String msg);

	void info(String msg, Throwable t);

	void warn(String msg);

	void error(String msg);

	void error(Throwable t);

	void error(String msg, Throwable t);

	void error(String msg, Object... args);
}
