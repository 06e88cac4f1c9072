/*
 * Contract for a permit gate that input readers can block on, wait on with a time limit, release,
 * and count.
 */
package kd.bos.algox.flink.core;

public interface InputSemaphore {
	public void acquire(int limits) throws InterruptedException;

	public boolean acquire(int limits, int timeout) throws InterruptedException;

	public void release(int limits);

	public int availablePermits();
}
