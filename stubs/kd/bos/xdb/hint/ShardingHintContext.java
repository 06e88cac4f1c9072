// Stand-in for the platform's sharding hint: only its binding to the thread.
package kd.bos.xdb.hint;

import java.io.Serializable;

public class ShardingHintContext implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final ThreadLocal<ShardingHintContext> CURRENT = new ThreadLocal<>();

	public static ShardingHintContext get() {
		return CURRENT.get();
	}

	public void set() {
		CURRENT.set(this);
	}

	public void close() {
		CURRENT.remove();
	}
}
