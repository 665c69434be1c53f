// Stand-in for the Kingdee Cosmic platform (kd.bos): a logger.
package kd.bos.logging;

public interface Log {
	void info(String msg);

	void info(String msg, Throwable t);

	void error(String msg);

	void error(Throwable t);

	void error(String msg, Throwable t);

	void error(String msg, Object... args);
}
