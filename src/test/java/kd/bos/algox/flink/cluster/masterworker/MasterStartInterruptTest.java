package kd.bos.algox.flink.cluster.masterworker;

import static org.junit.Assert.*;

import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;

import org.junit.Test;

import redis.clients.jedis.params.SetParams;

/** A start waiting for another starter's lock ends when its thread is interrupted. */
public class MasterStartInterruptTest {

	@Test(timeout = 30000)
	public void interruptEndsTheWaitForTheStartLock() throws Exception {
		System.setProperty("algox.cluster.redis.url", MasterStarterTest.REDIS);
		System.setProperty("algox.master.enable", "true");
		System.setProperty("algox.cluster.region", MasterStarterTest.REGION);
		try (JedisClient j = RedisFactory.getJedisClient(MasterStarterTest.REDIS)) {
			j.set(MasterStarterTest.KEY, "other", SetParams.setParams().ex(60L));
			Thread waiter = Thread.currentThread();
			new Thread(() -> {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				waiter.interrupt();
			}).start();
			MasterStarter.startup();
			assertTrue(Thread.interrupted());
			assertEquals("other", j.get(MasterStarterTest.KEY));
		}
	}
}
