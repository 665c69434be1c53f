// Stand-in for the Kingdee Cosmic platform (kd.bos): loggers writing to standard error. Info lines are
// written only when the system property standin.log is true, so that a run's output stays readable.
package kd.bos.logging;

import java.util.Arrays;

public class LogFactory {

	public static Log getLog(Class<?> type) {
		return getLog(type.getName());
	}

	public static Log getLog(String name) {
		boolean verbose = Boolean.getBoolean("standin.log");
		return new Log() {
			private void write(String level, String msg, Throwable t) {
				System.err.println(level + " " + name + ": " + msg);
				if (t != null) {
					t.printStackTrace();
				}
			}

			public void info(String msg) {
				info(msg, null);
			}

			public void info(String msg, Throwable t) {
				if (verbose) {
					write("INFO", msg, t);
				}
			}

			public void error(String msg) {
				write("ERROR", msg, null);
			}

			public void error(Throwable t) {
				write("ERROR", String.valueOf(t), t);
			}

			public void error(String msg, Throwable t) {
				write("ERROR", msg, t);
			}

			public void error(String msg, Object... args) {
				write("ERROR", msg + " " + Arrays.toString(args), null);
			}
		};
	}
}
