/*
 * Serves master RPC calls from state in MasterRuntimeContext. Job submission, cancellation and
 * detail lookups are handed to ClusterClientMan together with the current dispatcher gateway.
 * Submission first turns the received bytes back into a JobGraph.
 */
package kd.bos.algox.flink.rpc;

import kd.bos.algox.flink.cluster.ClusterClientMan;
import kd.bos.algox.flink.cluster.masterworker.MasterRuntimeContext;
import kd.bos.algox.flink.utils.ObjectSerde;
import kd.bos.algox.jobclient.JobDetail;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.RestOptions;
import org.apache.flink.runtime.jobgraph.JobGraph;

/**
 * The master side of MasterRpcService, over the master started in this process.
 */
public class MasterRpcServiceImpl implements MasterRpcService {

    @Override
    public boolean isAvailable() {
        // Available only when the master is enabled and a dispatcher gateway is set; the other
        // methods read the gateway afresh on each call.
        return MasterRuntimeContext.isEnable() && MasterRuntimeContext.getDispatcherGateway() != null;
    }

    @Override
    public Configuration getMasterConfiguration() {
        return MasterRuntimeContext.getConfiguration();
    }

    @Override
    public Object submitJob(byte[] jobGraph, int timeoutSeconds) {
        // ObjectSerde.fromBytes throws AlgoXException on bytes that do not deserialize.
        JobGraph graph = ObjectSerde.fromBytes(jobGraph);
        return ClusterClientMan.submitJob(graph, getMasterConfiguration(), MasterRuntimeContext.getDispatcherGateway(),
                timeoutSeconds);
    }

    @Override
    public void cancelJob(String jobId, int timeoutSeconds) {
        ClusterClientMan.cancelJob(jobId, MasterRuntimeContext.getDispatcherGateway(), timeoutSeconds);
    }

    @Override
    public JobDetail getJobDetail(Object jobId) {
        return ClusterClientMan.getJobDetail(jobId, MasterRuntimeContext.getDispatcherGateway());
    }

    @Override
    public String getWebUrl() {
        Configuration configuration = getMasterConfiguration();
        return "http://" + configuration.getString(RestOptions.ADDRESS) + ":" + configuration.getInteger(RestOptions.PORT);
    }
}
