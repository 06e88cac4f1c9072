/*
 * Contract for submitting a JobContext, either blocking or asynchronously with a callback,
 * optionally cancelling it past its running timeout. It also reports progress, checks that a job
 * exists and cancels by job id. The async variants return a String that tests use as the job id.
 */
package kd.bos.algox.jobclient;

import java.util.concurrent.TimeUnit;

import kd.bos.algox.AlgoXCallBack;
import kd.bos.algox.core.JobContext;

/**
 * Commits jobs and follows them.
 */
public interface JobClient {

	void commit(JobContext context, int commitTimeout, int runningTimeout, TimeUnit timeUnit);

	void commitAutoCancel(JobContext context, int commitTimeout, int runningTimeout, TimeUnit timeUnit);

	String asyncCommit(JobContext context, int commitTimeout, int runningTimeout, TimeUnit timeUnit,
			AlgoXCallBack callback);

	String asyncCommitAutoCancel(JobContext context, int commitTimeout, int runningTimeout, TimeUnit timeUnit,
			AlgoXCallBack callback);

	int getJobProgress(String jobId);

	void cancel(JobContext context, String jobId, int cancelTimeout, TimeUnit timeUnit);

	boolean checkJobExists(String jobId);
}
