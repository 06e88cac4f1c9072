/*
 * Holds one shared permit gate chosen from configuration: a JDK semaphore when
 * algox.input.semaphore.enable is true, otherwise a no-op. Configuration observers swap the
 * instance when the count or the enable flag changes. The swap happens under the class lock, which
 * getSemaphore also takes. Readers release into the instance they acquired from, not into a newer
 * one.
 */
package kd.bos.algox.flink.core;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;

public class InputSemaphoreFactory {

	private static boolean semaphoreEnable = ConfigurationUtil.getBoolean("algox.input.semaphore.enable", false);
	
	private static int inputCount = ConfigurationUtil.getInteger("algox.input.semaphore.count", 20);

	private static InputSemaphore inputSemaphore;
	private static final Log logger = LogFactory.getLog(InputSemaphore.class);

	private static Integer timeout = ConfigurationUtil.getInteger("algox.input.semaphore.timeout", 300);

	static {
		if (semaphoreEnable) {
			inputSemaphore = new InputJdkSemaphore(inputCount);
		} else {
			inputSemaphore = new InputEmptySemaphore(inputCount);
		}
		ConfigurationUtil.observeInteger("algox.input.semaphore.count", inputCount, (v) -> {
			synchronized (InputSemaphoreFactory.class) {
				if (semaphoreEnable) {
					// Permits in use are the old limit minus the free permits. For example, a
					// limit of 20 with 5 free gives 15 in use, so a new limit of 30 starts with 15
					// taken.
					int usedCount = inputCount - inputSemaphore.availablePermits();
					InputSemaphore newInputSemaphore = new InputJdkSemaphore(v);
					try {
						if (usedCount >= 0 && usedCount < v) {
							newInputSemaphore.acquire(usedCount);
						}
						inputSemaphore = newInputSemaphore;
					} catch (InterruptedException e) {
						logger.error("change semaphore count error", e);
					}
				}
				// The count is stored even while the gate is disabled, so enabling it later uses
				// the latest value.
				inputCount = v;
			}
		});
		ConfigurationUtil.observeBoolean("algox.input.semaphore.enable", semaphoreEnable, (v) -> {
			synchronized(InputSemaphoreFactory.class){
				if(!v) {
					inputSemaphore = new InputEmptySemaphore(1);
				} else {
					inputSemaphore = new InputJdkSemaphore(inputCount);
				}
				semaphoreEnable = v;
			}
		});
	}

	public static synchronized InputSemaphore getSemaphore() {
		return inputSemaphore;
	}

	public static Integer getTimeout() {
		return timeout;
	}

}
