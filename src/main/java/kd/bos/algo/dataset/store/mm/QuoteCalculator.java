package kd.bos.algo.dataset.store.mm;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.AlgoException;
import kd.bos.util.ConfigurationUtil;

/**
 * Process-wide count of the cells that inputs hold in memory, kept under the quota
 * algo.memory.cells.quota.
 */
public class QuoteCalculator {

	private static final long DEFAULT_QUOTA = 500_000_000L;

	private static final AtomicLong cells = new AtomicLong();

	/**
	 * Adds delta (negative to release) and returns the new count. An addition past the quota is
	 * taken back before AlgoException is thrown, so nothing of it stays counted.
	 */
	public static long addAndGetCells(long delta) {
		long count = cells.addAndGet(delta);
		Long quota = ConfigurationUtil.getLong("algo.memory.cells.quota");
		if (quota == null) {
			quota = DEFAULT_QUOTA;
		}
		if (delta > 0 && count > quota) {
			cells.addAndGet(-delta);
			throw new AlgoException("Memory quota exceeded: " + count + " cells over " + quota + ".");
		}
		return count;
	}
}
