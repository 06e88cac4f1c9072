package kd.bos.algox.flink.cluster.masterworker;

import java.util.Collections;

import kd.bos.algox.AlgoXException;
import kd.bos.algox.flink.cluster.DispatcherRetrieverComponentFactory;
import kd.bos.algox.flink.rpc.MasterRpcService;
import kd.bos.cache.CacheConfigKeys;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import kd.bos.util.ConfigurationUtil;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.utils.ZKPaths;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.HighAvailabilityOptions;
import org.apache.flink.runtime.entrypoint.StandaloneSessionClusterEntrypoint;
import org.apache.flink.runtime.entrypoint.component.DefaultDispatcherResourceManagerComponentFactory;
import org.apache.flink.runtime.util.EnvironmentInformation;
import org.apache.flink.runtime.util.JvmShutdownSafeguard;
import org.apache.flink.runtime.util.SignalHandler;
import org.apache.zookeeper.data.Stat;

import redis.clients.jedis.params.SetParams;

public class MasterStarter extends StandaloneSessionClusterEntrypoint {
    private static Log log = LogFactory.getLog(MasterStarter.class);

    private static boolean started = false;

    public MasterStarter(Configuration configuration) {
        super(configuration);
    }

    @Override
    public void onFatalError(Throwable exception) {
        log.error("Fatal error occurred in the flink master.", exception);
        log.error("Master start error", exception);
        MasterRuntimeContext.setException(new AlgoXException("Master starting error.", exception));
    }

    @Override
    protected DefaultDispatcherResourceManagerComponentFactory createDispatcherResourceManagerComponentFactory(Configuration configuration) {
        return new DispatcherRetrieverComponentFactory(MasterRuntimeContext::setDispatcherGatewayRetriever);
    }

    /**
     * Any failure, including a lookup error, counts as no running master.
     */
    private static boolean testMasterExists(String region) {
        try {
            MasterRpcService service = MasterWorkerClusterClient.getMasterRpcService(region);
            return service.isAvailable();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Deletes this cluster's HA subtree at root/clusterId in ZooKeeper so a new master starts
     * without leftover state. It is skipped under redis HA, when the config disables it, or when a
     * master in the region still answers. Errors are only logged.
     */
    private static void clearZk(Configuration configuration, String region) {
        boolean clearZk = ConfigurationUtil.getBoolean("algox.cluster.clearZk", true);
        AlgoxHaType algoxHaType = AlgoxHaType.getAlgoxHaType();
        if (algoxHaType != AlgoxHaType.zookeeper || !clearZk) {
            return;
        }
        if (testMasterExists(region)) { // 有正在运行的master，不需要清理历史数据
            return;
        }
        String clusterId = configuration.getString(HighAvailabilityOptions.HA_CLUSTER_ID);
        String zkroot = configuration.getString(HighAvailabilityOptions.HA_ZOOKEEPER_ROOT);
        String zookeeper = configuration.getString(HighAvailabilityOptions.HA_ZOOKEEPER_QUORUM);
        try {
            String path = ZKPaths.makePath(zkroot, clusterId);
            CuratorFramework cf = ZKFactory.getZKClient(zookeeper);
            Stat stat = cf.checkExists().forPath(path);
            if (stat != null) {
                cf.delete().deletingChildrenIfNeeded().forPath(path);
            }
        } catch (Throwable t) {
            log.warn(t);
        }
    }

    /**
     * Runs at most once per process, and only when the algox.master.enable system property is
     * true. started is set before the Redis wait, so later calls return even if this one fails. A
     * per-region Redis key serializes starts across processes. This waits, polling every 5
     * seconds, until it can set the key, which it sets with a 60 second expiry, so a crashed
     * starter blocks others for at most a minute, and deletes it once doStart returns, if the key
     * is still its own. An interrupt ends the wait and returns with the thread's flag set.
     */
    public static void startup() {
        if (!Boolean.getBoolean("algox.master.enable")) {
            log.warn("Algox master is disabled.");
            return;
        }
        if (started) {
            return;
        }
        started = true;

        String redisUrl = ConfigurationUtil.getString("algox.cluster.redis.url");
        // Falls back to the session Redis URL when no cluster-specific one is configured.
        if (redisUrl == null) {
            redisUrl = System.getProperty(CacheConfigKeys.getSessionableConfigKey());
        }

        try (JedisClient jedisClient = RedisFactory.getJedisClient(redisUrl)) {
            String region = ConfigurationUtil.getString("algox.cluster.region", "default");
            String key = "algox-starting-" + region;

            String value = System.currentTimeMillis() + "";
            SetParams jedisSetParam = SetParams.setParams();
            jedisSetParam.nx().ex(60L);
            // The key is set only if absent, so of two starters only one takes it.
            while (jedisClient.set(key, value, jedisSetParam) == null) {
                try {
                    Thread.sleep(5 * 1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            try {
                MasterStarter.doStart();
            } finally {
                // Once expired, the key may be another starter's; only this one's own value is deleted.
                jedisClient.eval("if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) end return 0",
                        Collections.singletonList(key), Collections.singletonList(value));
            }
        }
    }

    /**
     * Never throws. Failures are logged and stored in MasterRuntimeContext, where
     * getDispatcherGateway reports them later. clearZk must run before startCluster; run
     * afterwards, it would delete the new master's own HA data.
     */
    private static void doStart() {
        try {
            Configuration configuration = MasterConfig.loadConfiguration();
            String region = ConfigurationUtil.getString("algox.cluster.region", "default");
            MasterStarter.clearZk(configuration, region);
            // startup
            EnvironmentInformation.logEnvironmentInfo(LOG, MasterStarter.class.getSimpleName(), new String[0]);
            SignalHandler.register(LOG);
            JvmShutdownSafeguard.installAsShutdownHook(LOG);
            MasterStarter entrypoint = new MasterStarter(configuration);
            // Set before startCluster, so isEnable is true even if the start then fails.
            MasterRuntimeContext.setConfiguration(configuration);
            entrypoint.startCluster();
        } catch (Exception e) {
            log.error("Master start error", e);
            MasterRuntimeContext.setException(e);
        } catch (Error e) {
            log.error("Master start error", e);
            MasterRuntimeContext.setException(new AlgoXException("Master starting error.", e));
        }
    }
}
