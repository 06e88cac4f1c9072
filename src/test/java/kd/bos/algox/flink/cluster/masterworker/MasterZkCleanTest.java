/*
 * Seeds a stale leader node in a test ZooKeeper, configures the cluster through MasterStarterTest
 * helpers and system properties, and runs MasterStarter.startup. It then checks that only the
 * /algox-test/zk subtree was removed and that the master RPC service answers.
 */
package kd.bos.algox.flink.cluster.masterworker;

import static org.junit.Assert.*;

import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.test.TestingServer;
import org.junit.Test;

/** ZooKeeper HA (the default): startup clears the cluster's stale HA node when no master answers. */
public class MasterZkCleanTest {

	@Test
	public void staleHaNodeIsDeletedBeforeTheMasterStarts() throws Exception {
		TestingServer zk = MasterStarterTest.zk();
		CuratorFramework cf = ZKFactory.getZKClient(zk.getConnectString());
		// creatingParentsIfNeeded also creates /algox-test and /algox-test/zk/leader. The later
		// assertions can then tell the deleted subtree apart from its surviving parent.
		cf.create().creatingParentsIfNeeded().forPath("/algox-test/zk/leader/stale");
		MasterStarterTest.useConf(zk, "/zk");
		System.setProperty("algox.cluster.redis.url", MasterStarterTest.REDIS);
		System.setProperty("algox.master.enable", "true");
		System.setProperty("algox.cluster.region", MasterStarterTest.REGION);
		MasterStarter.startup();
		assertNull(cf.checkExists().forPath("/algox-test/zk"));
		assertNotNull(cf.checkExists().forPath("/algox-test"));
		assertTrue(MasterWorkerClusterClient.getMasterRpcService(null).isAvailable());
	}
}
