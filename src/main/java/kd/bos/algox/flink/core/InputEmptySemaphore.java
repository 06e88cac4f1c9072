/*
 * A no-op permit gate: acquire and release do nothing, the timed acquire always reports success,
 * and available permits is always zero.
 */
package kd.bos.algox.flink.core;

public class InputEmptySemaphore implements InputSemaphore {

	public InputEmptySemaphore(int limits) {
	}

	@Override
	public void acquire(int limits) throws InterruptedException {
	}

	@Override
	public void release(int limits) {
	}

	@Override
	public int availablePermits() {
		return 0;
	}

	@Override
	public boolean acquire(int limits, int timeout) throws InterruptedException {
		return true;
	}
}
