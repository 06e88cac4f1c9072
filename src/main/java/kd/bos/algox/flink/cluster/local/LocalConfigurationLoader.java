/*
 * Builds one Flink Configuration for the in-process AlgoX master and worker when the class loads,
 * and hands the same instance to both. Settings come either from a properties block held in the
 * algox.local.config setting or, when that is empty, from separate settings looked up under a
 * local-prefixed key first and a shared key second. Both routes pick free ports when none are set
 * and record the chosen ports as system properties, then feed buildConfiguration, which adds fixed
 * memory, timeout, heartbeat and network-address settings. The web URL is derived from the REST
 * port chosen there.
 */
package kd.bos.algox.flink.cluster.local;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

import kd.bos.algo.AlgoException;
import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.algox.ConfigKeys;
import kd.bos.algox.flink.utils.AkkaProtocolUtil;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.NetAddressUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.flink.configuration.AkkaOptions;
import org.apache.flink.configuration.AlgorithmOptions;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.CoreOptions;
import org.apache.flink.configuration.HeartbeatManagerOptions;
import org.apache.flink.configuration.JobManagerOptions;
import org.apache.flink.configuration.MemorySize;
import org.apache.flink.configuration.RestOptions;
import org.apache.flink.configuration.TaskManagerOptions;

public class LocalConfigurationLoader {

    /**
     * Set during class loading, so a bad algox.local.config block or an unparsable number fails
     * the class's initialization; the master and worker loaders both return this same mutable
     * object.
     */
    private static final Configuration localConfiguration = getConfiguration();

    /**
     * Looks up the primary key, then the second key, then falls back to the default: with
     * algox.local.worker.memory unset and algox.worker.memory at 4096, the result is 4096.
     */
    private static Integer getInteger(String primaryKey, String secondKey, Integer defaultValue) {
        Integer i = ConfigurationUtil.getInteger(primaryKey);
        if (i == null) {
            i = ConfigurationUtil.getInteger(secondKey);
        }
        return i == null ? defaultValue : i;
    }

    private static Long getLong(String primaryKey, String secondKey, Long defaultValue) {
        Long l = ConfigurationUtil.getLong(primaryKey);
        if (l == null) {
            l = ConfigurationUtil.getLong(secondKey);
        }
        return l == null ? defaultValue : l;
    }

    static Configuration getConfiguration() {
        // A non-empty value here is read as properties text, and its keys replace the old-style
        // settings for ports, master heap and job store; buildConfiguration still reads its own
        // settings directly.
        String localConfig = ConfigurationUtil.getString("algox.local.config");
        if (StringUtils.isEmpty(localConfig)) {
            return getOldConfiguration();
        }

        Properties properties = new Properties();
        StringReader reader = new StringReader(localConfig);
        try {
            properties.load(reader);
        } catch (IOException e) {
            throw new AlgoException("algox.local.config load error:", e);
        }

        Integer masterPort;
        String masterPortStr = properties.getProperty("algox.master.port");
        // With no port configured, NetAddressUtils is asked for an available port given 7749, and
        // 7749 is used as is if that lookup throws.
        if (StringUtils.isEmpty(masterPortStr)) {
            try {
                masterPort = NetAddressUtils.getAvailablePort(7749);
            } catch (IOException e) {
                masterPort = 7749;
            }
        } else {
            masterPort = Integer.parseInt(masterPortStr);
        }
        // Stored here whether the port was configured or picked, unlike the old route, which
        // stores only ports it picked itself.
        System.setProperty("algox.local.master.port", masterPort.toString());

        Integer masterWebPort;
        String masterWebPortStr = properties.getProperty("algox.master.webport");
        if (StringUtils.isEmpty(masterWebPortStr)) {
            // The web port search starts above the master port: a master port of 7749 gives 7750,
            // and 7760 gives 7761.
            int start = 7750 > masterPort ? 7750 : masterPort + 1;
            try {
                masterWebPort = NetAddressUtils.getAvailablePort(start);
            } catch (IOException e) {
                masterWebPort = 7750;
            }
        } else {
            masterWebPort = Integer.parseInt(masterWebPortStr);
        }
        System.setProperty("algox.local.master.webport", masterWebPort.toString());

        // Master heap in MB, 100 when absent; a non-numeric value throws NumberFormatException, as
        // do the other parsed entries.
        String masterHeapStr = properties.getProperty("algox.master.memory", "100");
        Integer masterHeap = Integer.parseInt(masterHeapStr);

        String jobStore_cacheSizeStr = properties.getProperty("algox.master.jobstore.cacheSize");
        // Defaults are 200L * 1024 * 1024 = 209715200 bytes of job store cache and 24 * 60 * 60 =
        // 86400 seconds before entries expire.
        Long jobStore_cacheSize = !StringUtils.isEmpty(jobStore_cacheSizeStr) ? Long.parseLong(jobStore_cacheSizeStr)
                : 200L * 1024 * 1024;
        String jobStore_expireTimeStr = properties.getProperty("algox.master.jobstore.expireTime");
        Long jobStore_expireTime = !StringUtils.isEmpty(jobStore_expireTimeStr) ? Long.parseLong(jobStore_expireTimeStr)
                : 24L * 60 * 60;

        return buildConfiguration(masterPort, masterWebPort, masterHeap, jobStore_cacheSize, jobStore_expireTime);
    }

    private static Configuration getOldConfiguration() {
        Integer masterPort = getInteger("algox.local.master.port", "algox.master.port", null);
        // Only a port picked here is written back to system properties; a configured port is left
        // where it was found.
        if (masterPort == null) {
            try {
                masterPort = NetAddressUtils.getAvailablePort(7749);
            } catch (IOException e) {
                masterPort = 7749;
            }
            // 保存设置的端口
            System.setProperty("algox.local.master.port", masterPort.toString());
        }

        Integer masterWebPort = getInteger("algox.local.master.webport", "algox.master.webport", null);
        if (masterWebPort == null) {
            int start = 7750 > masterPort ? 7750 : masterPort + 1;
            try {
                masterWebPort = NetAddressUtils.getAvailablePort(start);
            } catch (IOException e) {
                masterWebPort = 7750;
            }
            // 保存设置的端口
            System.setProperty("algox.local.master.webport", masterWebPort.toString());
        }
        Integer masterHeap = getInteger("algox.local.master.memory", "algox.master.memory", 100);

        Long jobStore_cacheSize = getLong("algox.local.master.jobstore.cacheSize", "algox.master.jobstore.cacheSize",
                200L * 1024 * 1024);
        Long jobStore_expireTime = getLong("algox.local.master.jobstore.expireTime", "algox.master.jobstore.expireTime",
                24L * 60 * 60);

        return buildConfiguration(masterPort, masterWebPort, masterHeap, jobStore_cacheSize, jobStore_expireTime);
    }


    private static Configuration buildConfiguration(Integer masterPort, Integer masterWebPort, Integer masterHeap, Long jobStore_cacheSize, Long jobStore_expireTime) {
        Configuration configuration = new Configuration();
        // localhost is replaced further down whenever a local IP address can be resolved.
        configuration.setString(JobManagerOptions.ADDRESS, "localhost");
        configuration.setString(TaskManagerOptions.HOST, "localhost");
        configuration.setString("taskmanager.hostname", "localhost");
        configuration.setInteger(RestOptions.PORT, masterWebPort);
        configuration.setInteger(JobManagerOptions.PORT, masterPort);
        configuration.setInteger(JobManagerOptions.JOB_MANAGER_HEAP_MEMORY_MB, masterHeap);  // jm内存
        {
            // The job store entry count has a single key with no local-prefixed variant, and
            // defaults to 2000.
            Integer jobStore_cacheCount = ConfigurationUtil.getInteger("algox.master.jobstore.cacheCount", 2000);
            configuration.setInteger(JobManagerOptions.JOB_STORE_MAX_CAPACITY, jobStore_cacheCount);
            configuration.setLong(JobManagerOptions.JOB_STORE_CACHE_SIZE, jobStore_cacheSize);
            configuration.setLong(JobManagerOptions.JOB_STORE_EXPIRATION_TIME, jobStore_expireTime);
        }
        Integer workerHeap = getInteger("algox.local.worker.memory", "algox.worker.memory", 2048);  // tm堆外内存
        Integer workerSlots = getInteger("algox.local.worker.threads", "algox.worker.threads", 32);

        // Worker memory becomes managed memory, while task heap stays at 128 MiB whatever the
        // settings; slots default to 32.
        configuration.set(TaskManagerOptions.TASK_HEAP_MEMORY, MemorySize.ofMebiBytes(128));
        configuration.set(TaskManagerOptions.MANAGED_MEMORY_SIZE, MemorySize.ofMebiBytes(workerHeap));
        configuration.setInteger(TaskManagerOptions.NUM_TASK_SLOTS, workerSlots);  // tm并发数
        configuration.setDouble(TaskManagerOptions.CPU_CORES, 2);

        configuration.setString(AkkaOptions.ASK_TIMEOUT, "60 s");
        configuration.setString(AkkaOptions.TCP_TIMEOUT, "60 s");
        configuration.setString(AkkaOptions.LOOKUP_TIMEOUT, "60 s");
        configuration.setLong(HeartbeatManagerOptions.HEARTBEAT_INTERVAL, 30000L);  // 30s
        configuration.setLong(HeartbeatManagerOptions.HEARTBEAT_TIMEOUT, 120000L);  // 120s

        String dirs = ConfigurationUtil.getString("algox.io.tmp.dirs");
        // Temp dirs come from algox.io.tmp.dirs, then from the algo-wide setting; if both are
        // null, the Flink default stays.
        if (dirs == null) {
            dirs = AlgoConfiguration.IO_TMP_DIRS.getString();
        }
        if (dirs != null) {
            configuration.setString(CoreOptions.TMP_DIRS, dirs);
        }

        String memory = ConfigurationUtil.getString("algox.worker.network.memory", "1024");
        // Min and max are set to the same value, which fixes network memory at that size, 1024 MiB
        // by default.
        configuration.set(TaskManagerOptions.NETWORK_MEMORY_MAX, MemorySize.ofMebiBytes(Integer.parseInt(memory)));
        configuration.set(TaskManagerOptions.NETWORK_MEMORY_MIN, MemorySize.ofMebiBytes(Integer.parseInt(memory)));

        configuration.setBoolean(JobManagerOptions.RETRIEVE_TASK_MANAGER_HOSTNAME, false);

        String host = NetAddressUtils.getLocalIpAddress();
        // When no local IP is found, the localhost values set above remain and no bind hosts are
        // set.
        if (host != null) {
            configuration.setString(JobManagerOptions.ADDRESS, host);
            // Servers listen on that address alone.
            configuration.setString(JobManagerOptions.BIND_HOST, host);
            configuration.setString(TaskManagerOptions.BIND_HOST, host);
            configuration.setString(RestOptions.BIND_ADDRESS, host);
        }

        configuration.set(AlgorithmOptions.USE_LARGE_RECORDS_HANDLER, true);

        AkkaProtocolUtil.setAkkaProtocol(configuration);
        AkkaProtocolUtil.setAkkaFrameSize(configuration, true);
        boolean useLargeRecordHandler = ConfigurationUtil.getBoolean("algox.algorithm.largeRecordHandler",
                ConfigKeys.ALGORITHM_LARGE_RECORD_HANDLER_DEFAULT_VALUE);
        configuration.set(AlgorithmOptions.USE_LARGE_RECORDS_HANDLER, useLargeRecordHandler);

        configuration.set(CoreOptions.CHECK_LEAKED_CLASSLOADER, false);

        return configuration;
    }

    public static Configuration loadMasterConfiguration() {
        return localConfiguration;
    }

    public static Configuration loadWorkerConfiguration() {
        return localConfiguration;
    }

    /**
     * Reads the REST port chosen at class load, so it matches the port the master was configured
     * with.
     */
    public static int getWebPort() {
        return localConfiguration.getInteger(RestOptions.PORT);
    }

    /**
     * The IP is resolved again on each call, and the host and REST port are joined into an http
     * URL.
     */
    public static String getWebUrl() {
        String host = NetAddressUtils.getLocalIpAddress();
        // Falls back to localhost, as the configuration does.
        if (host == null) {
            host = "localhost";
        }
        return "http://" + host + ":" + getWebPort();
    }
}
