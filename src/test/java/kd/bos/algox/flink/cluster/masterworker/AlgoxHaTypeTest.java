/*
 * Checks how AlgoxHaType resolves algox.ha.type: only the exact lowercase redis selects redis, and
 * unset, zookeeper, Redis or any other value gives zookeeper.
 */
package kd.bos.algox.flink.cluster.masterworker;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AlgoxHaTypeTest {

	@Test
	public void zookeeperUnlessRedisIsNamed() {
		String[][] cases = { { null, "zookeeper" }, { "zookeeper", "zookeeper" }, { "redis", "redis" },
				{ "Redis", "zookeeper" }, { "etcd", "zookeeper" } };
		for (String[] c : cases) {
			if (c[0] == null) System.clearProperty("algox.ha.type");
			else System.setProperty("algox.ha.type", c[0]);
			// For the unset case, String.valueOf(null) makes the message "null".
			assertEquals(String.valueOf(c[0]), c[1], AlgoxHaType.getAlgoxHaType().name());
		}
		System.clearProperty("algox.ha.type");
	}
}
