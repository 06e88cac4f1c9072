package kd.bos.algox.flink.rpc;

import kd.bos.algox.jobclient.JobDetail;

import org.apache.flink.configuration.Configuration;

/**
 * The AlgoX master's service to its clients.
 */
public interface MasterRpcService {

    boolean isAvailable();

    Configuration getMasterConfiguration();

    /**
     * Submits a JobGraph serialized by ObjectSerde; gives its job ID.
     */
    Object submitJob(byte[] jobGraph, int timeoutSeconds);

    void cancelJob(String jobId, int timeoutSeconds);

    JobDetail getJobDetail(Object jobId);

    String getWebUrl();
}
