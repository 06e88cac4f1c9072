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
	 * Adds delta (negative to release) and returns the new count. An addition past the quota
	 * throws AlgoException and counts nothing.
	 */
	public static long addAndGetCells(long delta) {
		Long setting = ConfigurationUtil.getLong("algo.memory.cells.quota");
		long quota = setting == null ? DEFAULT_QUOTA : setting;
		return cells.updateAndGet(count -> {
			if (delta > 0 && count + delta > quota) {
				throw new AlgoException("Memory quota exceeded: " + (count + delta) + " cells over " + quota + ".");
			}
			return count + delta;
		});
	}
}
