package kd.bos.algox.util;

import kd.bos.context.RequestContext;

public class ReflectCallUtil {

	/**
	 * Runs the task once on a new thread of that name, with a copy of the caller's RequestContext
	 * set there.
	 */
	public static void executeOnceIncludeRequestContext(String name, Runnable runnable) {
		RequestContext rc = RequestContext.get();
		RequestContext copy = rc == null ? null : RequestContext.copy(rc);
		Thread thread = new Thread(() -> {
			RequestContext.set(copy);
			try {
				runnable.run();
			} finally {
				RequestContext.set(null);
			}
		}, name);
		thread.setDaemon(true);
		thread.start();
	}
}
