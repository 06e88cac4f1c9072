/*
 * Static helpers for an AlgoX dispatcher gateway: they turn a JobContext into a JobGraph and
 * submit it, cancel a job by its hex id, and fetch a job's archived execution graph to turn it
 * into a JobDetail. Submit and cancel time their calls the same way: the time spent issuing the
 * request is subtracted from the caller's timeout before waiting on the returned future. The
 * status lookup maps Flink job states onto the client's states and pulls the most useful exception
 * out of the failure's cause chain.
 */
package kd.bos.algox.flink.cluster;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.algo.AlgoException;
import kd.bos.algox.CancelTimeoutException;
import kd.bos.algox.CommitTimeoutException;
import kd.bos.algox.JobNotFoundException;
import kd.bos.algox.core.JobContext;
import kd.bos.algox.flink.core.JobGraphTranslate;
import kd.bos.algox.jobclient.JobDetail;
import kd.bos.exception.KDException;
import kd.bos.util.ConfigurationUtil;

import org.apache.flink.api.common.JobID;
import org.apache.flink.api.common.JobStatus;
import org.apache.flink.api.common.time.Time;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.runtime.JobException;
import org.apache.flink.runtime.dispatcher.DispatcherGateway;
import org.apache.flink.runtime.executiongraph.ArchivedExecutionGraph;
import org.apache.flink.runtime.executiongraph.ErrorInfo;
import org.apache.flink.runtime.jobgraph.JobGraph;
import org.apache.flink.runtime.messages.Acknowledge;
import org.apache.flink.runtime.messages.FlinkJobNotFoundException;
import org.apache.flink.util.SerializedThrowable;

/**
 * 集群客户端工具类。
 */
public class ClusterClientMan {

    /**
     * Returns the JobGraph's own JobID once the dispatcher acknowledges the submission.
     */
    public static Object submitJob(JobGraph jobGraph, Configuration configuration, DispatcherGateway dispatcher,
                                   int timeoutSeconds) {
        Time time = Time.of(timeoutSeconds, TimeUnit.SECONDS);
        long start = System.currentTimeMillis();
        CompletableFuture<Acknowledge> future = dispatcher.submitJob(jobGraph, time);
        long cost = System.currentTimeMillis() - start;
        // Remaining wait budget: with timeoutSeconds 30 and 200 ms spent in dispatcher.submitJob,
        // the future gets 29800 ms; if issuing the request alone took more than 30 s,
        // CommitTimeoutException is thrown without waiting.
        long timeout = time.toMilliseconds() - cost;
        if (timeout < 0) {
            throw new CommitTimeoutException();
        }
        try {
            // A failed acknowledgement or an interruption becomes AlgoException, while running out
            // of the remaining budget becomes CommitTimeoutException that carries the
            // TimeoutException.
            future.get(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException e) {
            throw new AlgoException("Error when submit job.", e);
        } catch (TimeoutException e) {
            throw new CommitTimeoutException(e.getMessage(), e);
        }

        return jobGraph.getJobID();
    }

    /**
     * 封装JobContext至JobGraph，并将JobGraph提交至AlgoX的Master。
     *
     * @param context        DSL的构建上下文
     * @param configuration  配置信息
     * @param dispatcher     提交的目的地
     * @param timeoutSeconds 提交等待的超时时间
     * @return 作业ID
     */
    public static Object submitJob(JobContext context, Configuration configuration, DispatcherGateway dispatcher,
                                   int timeoutSeconds, boolean eagle) {

        JobGraph jobGraph = JobGraphTranslate.translate(context, configuration);
        // The flag goes into the graph's own job configuration, not into the Configuration passed
        // in, so only this job carries it.
        if (context.isDisableLocalModel()) {
            jobGraph.getJobConfiguration().setBoolean("disableLocalMode", true);
        }
        return submitJob(jobGraph, configuration, dispatcher, timeoutSeconds);
    }

    public static void cancelJob(String jobId, DispatcherGateway dispatcherGateway, int timeoutSeconds) {

        Time time = Time.of(timeoutSeconds, TimeUnit.SECONDS);
        long start = System.currentTimeMillis();
        // jobId must be a hex JobID string; otherwise JobID.fromHexString throws before any
        // request is sent.
        CompletableFuture<Acknowledge> future = dispatcherGateway.cancelJob(JobID.fromHexString(jobId), time);
        long cost = System.currentTimeMillis() - start;
        // Uses the same budget rule as submission, but running over raises CancelTimeoutException.
        long timeout = time.toMilliseconds() - cost;
        if (timeout < 0) {
            throw new CancelTimeoutException();
        }
        try {
            future.get(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException e) {
            throw new AlgoException("Error when cancel job.", e);
        } catch (TimeoutException e) {
            throw new CancelTimeoutException(e.getMessage(), e);
        }
    }

    public static JobGraph createJobGraph(JobContext context, Configuration configuration) {
        return JobGraphTranslate.translate(context, configuration);
    }


    public static JobDetail getJobDetail(Object jobId, DispatcherGateway dispatcher) {
        try {
            int timeoutSeconds = 60;
            try {
                // Configuration may override the timeout; any failure while reading it keeps 60
                // seconds.
                timeoutSeconds = ConfigurationUtil.getInteger("algox.client.job.getDetailTimeout", timeoutSeconds);
            } catch (Throwable ignore) {
            }
            CompletableFuture<ArchivedExecutionGraph> future =
                    dispatcher.requestJob((JobID) jobId, Time.seconds(timeoutSeconds));
            // Waits with no limit of its own; the bound comes from the RPC timeout passed to
            // requestJob.
            ArchivedExecutionGraph result = future.get();
            return convertToDetail(result);
        } catch (ExecutionException e) {
            // Unwraps the future's failure: a missing job becomes JobNotFoundException, an
            // AlgoException cause has its message copied into the new exception, and anything else
            // is wrapped by its cause.
            if (e.getCause() instanceof FlinkJobNotFoundException) {
                throw new JobNotFoundException(jobId.toString(), e.getCause());
            } else if (e.getCause() instanceof AlgoException) {
                throw new AlgoException("Error when get job detail: " + jobId + ",msg: " + e.getCause().getMessage(), e);
            } else {
                throw new AlgoException("Error when get job detail:" + jobId, e.getCause());
            }
        } catch (Exception e) {
            // Everything else ends up as an AlgoException, including interruption and a jobId that
            // is not a JobID. An interrupt stays set on the thread.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new AlgoException("Error when get job detail:" + jobId, e);
        }
    }


    private static JobDetail convertToDetail(ArchivedExecutionGraph result) {
        JobStatus state = result.getState();
        ErrorInfo error = result.getFailureInfo();
        kd.bos.algox.jobclient.JobStatus status = convertStatus(state);

        if (error != null) {
            Throwable t = error.getException();

            // The first pass walks the causes below the top-level exception and returns the first
            // AlgoException or KDException, checking in that order at each level.
            Throwable t2 = t;
            while ((t2 = t2.getCause()) != null) {
                if (t2 instanceof AlgoException) {
                    return new JobDetail(status, (AlgoException) t2);
                } else if (t2 instanceof KDException) {
                    return new JobDetail(status, (KDException) t2);
                }
            }

            // The second pass applies when the first finds nothing: for a chain t → JobException →
            // IllegalStateException, it returns the IllegalStateException.
            t2 = t;
            while ((t2 = t2.getCause()) != null) {
                if (t2 instanceof JobException && t2.getCause() instanceof RuntimeException) {
                    return new JobDetail(status, (RuntimeException) t2.getCause());
                }
            }

            // When neither pass finds a match, a SerializedThrowable supplies its full stringified
            // stack trace as the message, and any other throwable supplies just its message.
            String message = null;
            if (t instanceof SerializedThrowable) {
                message = ((SerializedThrowable) t).getFullStringifiedStackTrace();
            } else {
                message = t.getMessage();
            }
            return new JobDetail(status, new AlgoException(message, t));
        } else {
            // With no failure info, a canceling or canceled job still carries a RuntimeException,
            // while every other state carries none.
            if (state == JobStatus.CANCELED || state == JobStatus.CANCELLING) {
                return new JobDetail(status, new RuntimeException("Job has been canceled"));
            }
            return new JobDetail(status, (String) null);
        }
    }

    /**
     * FINISHED is the only success; FAILING and CANCELLING already count as FAILED, and every
     * other state, such as CREATED or RESTARTING, reports RUNNING.
     */
    private static kd.bos.algox.jobclient.JobStatus convertStatus(JobStatus state) {
        switch (state) {
            case FINISHED:
                return kd.bos.algox.jobclient.JobStatus.FINISHED;
            case FAILED:
            case CANCELED:
            case FAILING:
            case CANCELLING:
                return kd.bos.algox.jobclient.JobStatus.FAILED;
            default:
                return kd.bos.algox.jobclient.JobStatus.RUNNING;
        }
    }
}
