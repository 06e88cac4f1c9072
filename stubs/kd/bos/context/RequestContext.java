// Stand-in for the platform's request context: a plain thread-bound value.
package kd.bos.context;

import java.io.Serializable;

public class RequestContext implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

	public static RequestContext get() {
		return CURRENT.get();
	}

	/** Binds rc to this thread; null unbinds. */
	public static void set(RequestContext rc) {
		if (rc == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(rc);
		}
	}

	/** This stand-in carries no request data, so a copy is a fresh context. */
	public static RequestContext copy(RequestContext rc) {
		return new RequestContext();
	}
}
