// Stand-in for the platform's request context: a plain thread-bound value.
package kd.bos.context;

import java.io.Serializable;

public class RequestContext implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

	private String userId;
	private String tenantId;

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

	public static RequestContext copy(RequestContext rc) {
		RequestContext c = new RequestContext();
		c.userId = rc.userId;
		c.tenantId = rc.tenantId;
		return c;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}
}
