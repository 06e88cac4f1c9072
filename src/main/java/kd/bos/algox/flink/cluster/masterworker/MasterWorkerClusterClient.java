/*
 * Sends job work to a remote master over MasterRpcService, choosing the service group from the
 * job's region. submitJob fetches the master's configuration, builds the job graph from it, turns
 * off local mode on the graph, serializes it and submits the bytes. Cancel, job detail and monitor
 * URL calls go straight to the service. Calls made without a region use the default group.
 */
package kd.bos.algox.flink.cluster.masterworker;

import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algox.cluster.ClusterClient;
import kd.bos.algox.core.JobContext;
import kd.bos.algox.flink.cluster.ClusterClientMan;
import kd.bos.algox.flink.rpc.MasterRpcService;
import kd.bos.algox.flink.utils.ObjectSerde;
import kd.bos.algox.jobclient.JobDetail;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.service.register.ServiceRegister;

import org.apache.commons.lang.StringUtils;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.runtime.jobgraph.JobGraph;

public class MasterWorkerClusterClient implements ClusterClient {
    /**
     * Shared instance; the class keeps no per-instance state.
     */
    public final static MasterWorkerClusterClient instance = new MasterWorkerClusterClient();

    /**
     * Regions whose own service group answered as available, mapped to that group name; entries
     * are never removed, so a region that was confirmed once keeps being used.
     */
    private static ConcurrentHashMap<String, String> regionGroupMap = new ConcurrentHashMap<>(8);

    static {
        // Registers this process as a consumer of MasterRpcService once, when the class loads, so
        // registration comes before any lookup made through this class.
        ServiceRegister.registerConsumer("MasterRpcService", "interface=kd.bos.algox.flink.rpc.MasterRpcService");
    }

    @Override
    public Object submitJob(JobContext context, int timeoutSeconds) {
        MasterRpcService service = getMasterRpcService(context.getRegion());
        Configuration configuration = service.getMasterConfiguration();
        JobGraph jobGraph = ClusterClientMan.createJobGraph(context, configuration);
        // The flag travels inside the serialized graph's job configuration.
        jobGraph.getJobConfiguration().setBoolean("disableLocalMode", true);
        byte[] bytes = ObjectSerde.toBytes(jobGraph);
        return service.submitJob(bytes, timeoutSeconds);
    }

    @Override
    public void cancelJob(JobContext context, String jobId, int timeoutSeconds) {
        MasterRpcService service = getMasterRpcService(context.getRegion());
        service.cancelJob(jobId, timeoutSeconds);
    }

    public JobDetail getJobDetail(Object jobId) {
        // Passing a null region routes the call to the default group.
        return getJobDetail(jobId, null);
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    public String getMonitorUrl() {
        return getMonitorUrl(null);
    }

    @Override
    public JobDetail getJobDetail(Object jobId, String region) {
        return getMasterRpcService(region).getJobDetail(jobId);
    }

    public String getMonitorUrl(String region) {
        MasterRpcService service = getMasterRpcService(region);
        return service.getWebUrl();
    }

    /**
     * Null, empty and "default" regions use the default group. Any other region is used only if
     * its service answers isAvailable true, and that result is cached in regionGroupMap. A failed
     * or false probe falls back to default and is not cached, so the next call probes again.
     */
    public static MasterRpcService getMasterRpcService(String region) {
        String groupName = null;
        if (StringUtils.isNotEmpty(region) && !"default".equals(region)) {
            groupName = regionGroupMap.get(region);
            if (groupName == null) {
                MasterRpcService service = ServiceLookup.lookup(MasterRpcService.class, region);
                try {
                    if (service.isAvailable()) {
                        groupName = region;
                        // putIfAbsent keeps the first entry if two threads probe the same region
                        // at once; both still return that region.
                        regionGroupMap.putIfAbsent(region, groupName);
                    } else {
                        groupName = "default";
                    }
                } catch (Exception e) {
                    groupName = "default";
                }
            }
        } else {
            groupName = "default";
        }
        return ServiceLookup.lookup(MasterRpcService.class, groupName);
    }

    /**
     * 根据系统属性判断当前进程是否为master或worker节点.
     */
    public boolean isAlgoXNode() {
        // Compares with the exact string true, so an unset property or any other spelling counts
        // as false.
        return "true".equals(System.getProperty("algox.master.enable"))
                || "true".equals(System.getProperty("algox.worker.enable"));
    }
}
