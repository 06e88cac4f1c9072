/*
 * One shared factory. Its getClusterClient reads algox.cluster.type again on every call, so a
 * changed setting affects later calls. Only the exact value masterworker selects the master-worker
 * client; any other value, unset included, gives the local one.
 */
package kd.bos.algox.cluster;

import kd.bos.algox.flink.cluster.local.LocalClusterClient;
import kd.bos.algox.flink.cluster.masterworker.MasterWorkerClusterClient;
import kd.bos.util.ConfigurationUtil;

/**
 * Chooses the cluster by the setting algox.cluster.type: masterworker, else the local cluster.
 */
public class ClusterFactory {

	private static final ClusterFactory factory = new ClusterFactory();

	public static ClusterFactory getFactory() {
		return factory;
	}

	public ClusterClient getClusterClient() {
		if ("masterworker".equals(ConfigurationUtil.getString("algox.cluster.type"))) {
			return MasterWorkerClusterClient.instance;
		}
		return LocalClusterClient.instance;
	}
}
