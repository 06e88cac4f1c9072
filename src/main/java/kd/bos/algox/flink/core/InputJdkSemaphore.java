/*
 * Wraps a JDK Semaphore created with a fixed number of permits, so that callers can cap how much
 * work runs at once.
 */
package kd.bos.algox.flink.core;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class InputJdkSemaphore implements InputSemaphore {
	private Semaphore semaphore;

	public InputJdkSemaphore(int limits) {
		semaphore = new Semaphore(limits);
	}

	public void acquire(int limits) throws InterruptedException {
		semaphore.acquire(limits);
	}

	public boolean acquire(int limits, int timeout) throws InterruptedException {
		// The timeout is in seconds; on timeout it returns false and takes no permits.
		return semaphore.tryAcquire(limits, timeout, TimeUnit.SECONDS);
	}

	public void release(int limits) {
		semaphore.release(limits);
	}

	@Override
	public int availablePermits() {
		return semaphore.availablePermits();
	}
}
