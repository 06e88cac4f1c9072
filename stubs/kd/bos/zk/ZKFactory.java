// Stand-in for the platform's ZooKeeper factory: one started Curator client per connect string.
package kd.bos.zk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;

public final class ZKFactory {

	private static final Map<String, CuratorFramework> CLIENTS = new ConcurrentHashMap<>();

	public static CuratorFramework getZKClient(String connectString) {
		return CLIENTS.computeIfAbsent(connectString, s -> {
			CuratorFramework cf = CuratorFrameworkFactory.newClient(s, new ExponentialBackoffRetry(1000, 3));
			cf.start();
			return cf;
		});
	}
}
