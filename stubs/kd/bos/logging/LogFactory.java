// Stand-in for the platform's log factory: Log over slf4j.
package kd.bos.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LogFactory {

	public static Log getLog(Class<?> type) {
		return wrap(LoggerFactory.getLogger(type));
	}

	public static Log getLog(String name) {
		return wrap(LoggerFactory.getLogger(name));
	}

	private static Log wrap(Logger l) {
		return new Log() {
			public void error(String message, Throwable t) {
				l.error(message, t);
			}

			public void warn(String message) {
				l.warn(message);
			}

			public void warn(Throwable t) {
				l.warn(String.valueOf(t), t);
			}

			public void info(String message) {
				l.info(message);
			}
		};
	}
}
