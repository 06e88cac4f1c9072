/*
 * Submits, cancels and inspects jobs. ClusterFactory hands out either the local or the
 * master-worker implementation.
 */
package kd.bos.algox.cluster;

import kd.bos.algox.core.JobContext;
import kd.bos.algox.jobclient.JobDetail;

/**
 * The cluster that jobs are submitted to.
 */
public interface ClusterClient {

	Object submitJob(JobContext context, int timeoutSeconds);

	void cancelJob(JobContext context, String jobId, int timeoutSeconds);

	JobDetail getJobDetail(Object jobId, String region);

	boolean isLocal();

	String getMonitorUrl();
}
