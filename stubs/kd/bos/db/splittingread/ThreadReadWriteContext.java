// Stand-in for the platform's read/write splitting mode: a stack of thread-bound contexts.
package kd.bos.db.splittingread;

public class ThreadReadWriteContext implements AutoCloseable {

	private static final ThreadLocal<ThreadReadWriteContext> CURRENT = new ThreadLocal<>();

	private final Mode mode;
	private final ThreadReadWriteContext previous;

	public enum Mode {
		read, write
	}

	private ThreadReadWriteContext(Mode mode, ThreadReadWriteContext previous) {
		this.mode = mode;
		this.previous = previous;
	}

	public static ThreadReadWriteContext get() {
		return CURRENT.get();
	}

	/** Puts a new context on the thread; its close restores the one before. */
	public static ThreadReadWriteContext create(Mode mode) {
		ThreadReadWriteContext c = new ThreadReadWriteContext(mode, CURRENT.get());
		CURRENT.set(c);
		return c;
	}

	public Mode getMode() {
		return mode;
	}

	@Override
	public void close() {
		if (previous == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(previous);
		}
	}
}
