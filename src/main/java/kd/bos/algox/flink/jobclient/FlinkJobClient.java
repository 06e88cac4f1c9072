/*
 * Submits AlgoX jobs through the cluster client and follows each one by polling its status every
 * waitInterval milliseconds until it is FINISHED, FAILED or past a deadline. Each commit variant
 * copies the thread's read/write mode into the job context, submits with the commit timeout in
 * whole seconds, then waits either on the calling thread (syncWaitJob) or in a task handed to
 * ReflectCallUtil (asyncWaitJob), which reports through the callback. The context is cleared in a
 * finally block in all four commit methods. The AutoCancel variants also cancel a job that is
 * still running at the deadline.
 */
package kd.bos.algox.flink.jobclient;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.AlgoException;
import kd.bos.algox.AlgoXCallBack;
import kd.bos.algox.CommitTimeoutException;
import kd.bos.algox.JobNotFoundException;
import kd.bos.algox.JobProgressListener;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.algox.cluster.ClusterClient;
import kd.bos.algox.cluster.ClusterFactory;
import kd.bos.algox.core.JobContext;
import kd.bos.algox.jobclient.JobClient;
import kd.bos.algox.jobclient.JobDetail;
import kd.bos.algox.jobclient.JobStatus;
import kd.bos.algox.util.ReflectCallUtil;
import kd.bos.db.splittingread.ThreadReadWriteContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;

import org.apache.flink.api.common.JobID;
import org.apache.flink.runtime.execution.ExecutionState;
import org.apache.flink.runtime.rest.messages.job.JobDetailsInfo;
import org.apache.flink.util.SerializedThrowable;

public class FlinkJobClient implements JobClient {
	/**
	 * Pause between status polls in milliseconds, read once at class load, default 100.
	 */
	private static int waitInterval = ConfigurationUtil.getInteger("algox.job.await.interval", 100);
	/**
	 * Seconds given to cancelJob when a timed-out job is cancelled automatically, default 30.
	 */
	private static int cancelTimeout = ConfigurationUtil.getInteger("algox.job.cancel.timeout", 30);
	private static Log log = LogFactory.getLog(FlinkJobClient.class);

	/**
	 * Must run on the submitting thread before submitJob. Without a ThreadReadWriteContext the job
	 * context is left as it was.
	 */
	private void setReadWriteModel(JobContext context) {
		ThreadReadWriteContext readWriteContext = ThreadReadWriteContext.get();
		if (readWriteContext != null) {
			context.setReadWriteMode(readWriteContext.getMode().name());
		}
	}

	/**
	 * Blocks until the job ends. Both timeouts use timeUnit: 2 and 10 in MINUTES give 120 seconds
	 * to submit and 600000 ms to run, while 500 MILLISECONDS casts down to 0 seconds. A null title
	 * falls back to the job name.
	 */
	public void commit(JobContext context, int commitTimeout, int runningTimeout, TimeUnit timeUnit)
			throws CommitTimeoutException, RunningTimeoutException {
		try {
			setReadWriteModel(context);
			ClusterClient cluster = ClusterFactory.getFactory().getClusterClient();
			Object jobId = cluster.submitJob(context, (int) timeUnit.toSeconds(commitTimeout));
			long ms = timeUnit.toMillis(runningTimeout);
			String title = context.getTitle();
			syncWaitJob(jobId, title == null ? context.getJobName() : title, context.getRegion(), ms);
		} finally {
			// Runs on success, failure and timeout alike, so the context is released on every
			// path.
			context.clear();
		}
	}

	/**
	 * Same as commit, except that a job still running at the deadline is cancelled before
	 * RunningTimeoutException is thrown.
	 */
	public void commitAutoCancel(JobContext context, int commitTimeout, int runningTimeout, TimeUnit timeUnit)
			throws CommitTimeoutException, RunningTimeoutException {
		try {
			setReadWriteModel(context);
			ClusterClient cluster = ClusterFactory.getFactory().getClusterClient();
			Object jobId = cluster.submitJob(context, (int) timeUnit.toSeconds(commitTimeout));
			long ms = timeUnit.toMillis(runningTimeout);
			String title = context.getTitle();
			syncWaitJob(context, jobId, title == null ? context.getJobName() : title, context.getRegion(), ms, true);
		} finally {
			context.clear();
		}
	}

	/**
	 * Returns once submitJob returns and gives back String.valueOf of the cluster's job id. The
	 * outcome arrives later through the callback, which may be null.
	 */
	public String asyncCommit(JobContext context, int commitTimeout, int runningTimeout, TimeUnit timeUnit,
							  AlgoXCallBack callback) {
		try {
			setReadWriteModel(context);
			ClusterClient cluster = ClusterFactory.getFactory().getClusterClient();
			Object jobId = cluster.submitJob(context, (int) timeUnit.toSeconds(commitTimeout));

			long ms = timeUnit.toMillis(runningTimeout);
			String title = context.getTitle();
			asyncWaitJob(jobId, title == null ? context.getJobName() : title, context.getRegion(), ms, callback);
			return String.valueOf(jobId);
		} finally {
			// The context is cleared when this method returns, while the waiting task may still be
			// running.
			context.clear();
		}
	}

	public String asyncCommitAutoCancel(JobContext context, int commitTimeout, int runningTimeout, TimeUnit timeUnit,
										AlgoXCallBack callback) {
		try {
			setReadWriteModel(context);
			ClusterClient cluster = ClusterFactory.getFactory().getClusterClient();
			Object jobId = cluster.submitJob(context, (int) timeUnit.toSeconds(commitTimeout));

			long ms = timeUnit.toMillis(runningTimeout);
			String title = context.getTitle();
			asyncWaitJob(context, jobId, title == null ? context.getJobName() : title, context.getRegion(), ms, callback, true);
			return String.valueOf(jobId);
		} finally {
			context.clear();
		}
	}

	/**
	 * Polls until FINISHED returns normally, FAILED throws the unwrapped job error, or the
	 * deadline passes and RunningTimeoutException is thrown. The listener gets start, then
	 * finished on success or failed on error or timeout.
	 */
	public static void syncWaitJob(Object jobId, String title, String region, long timeoutMillis) {
		JobProgressListener.start(jobId, title, region);
		ClusterClient cluster = ClusterFactory.getFactory().getClusterClient();
		// The deadline is fixed before the first poll, so time spent inside getJobDetail counts
		// against it. The do-while still polls once even with a zero timeout.
		long endTime = timeoutMillis + System.currentTimeMillis();

		do {
			try {
				JobDetail jobDetail = cluster.getJobDetail(jobId, region);
				// A null detail means no status yet and is treated like a running job.
				if (jobDetail != null) {
					JobStatus status = jobDetail.getStatus();
					if (status == JobStatus.FINISHED) {
						JobProgressListener.finished(jobId, title, region);
						return;
					}

					if (status == JobStatus.FAILED) {
						RuntimeException ex = wrapException(jobDetail.getException(), jobId);
						log.error("AlgoXError:", ex);
						throw ex;
					}
				}
			} catch (RuntimeException e) {
				// A job not found yet is waited for; any other failure, a failed job too, is reported once.
				if (!isJobNotFoundException(e)) {
					JobProgressListener.failed(jobId, title, region);
					throw e;
				}
			}

			try {
				Thread.sleep(waitInterval);
			} catch (InterruptedException e) {
				// The interrupt flag is restored before converting to AlgoException so code
				// further up can still see it. The listener is not told in this case.
				Thread.currentThread().interrupt();
				throw new AlgoException("Interrupted when wait Job " + jobId, e);
			}
		} while (System.currentTimeMillis() < endTime);

		JobProgressListener.failed(jobId, title, region);
		throw new RunningTimeoutException("Timeout when execute Job " + jobId);
	}


	/**
	 * Polls in the same way as the four-argument form; context and timeoutAutoCancel matter only
	 * once the deadline passes.
	 */
	public static void syncWaitJob(JobContext context, Object jobId, String title, String region, long timeoutMillis, boolean timeoutAutoCancel) {
		JobProgressListener.start(jobId, title, region);
		ClusterClient cluster = ClusterFactory.getFactory().getClusterClient();
		long endTime = timeoutMillis + System.currentTimeMillis();

		do {
			try {
				JobDetail jobDetail = cluster.getJobDetail(jobId, region);
				if (jobDetail != null) {
					JobStatus status = jobDetail.getStatus();
					if (status == JobStatus.FINISHED) {
						JobProgressListener.finished(jobId, title, region);
						return;
					}

					if (status == JobStatus.FAILED) {
						RuntimeException ex = wrapException(jobDetail.getException(), jobId);
						log.error("AlgoXError:", ex);
						throw ex;
					}
				}
			} catch (RuntimeException e) {
				// A job not found yet is waited for; any other failure, a failed job too, is reported once.
				if (!isJobNotFoundException(e)) {
					JobProgressListener.failed(jobId, title, region);
					throw e;
				}
			}

			try {
				Thread.sleep(waitInterval);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new AlgoException("Interrupted when wait Job " + jobId, e);
			}
		} while (System.currentTimeMillis() < endTime);

		JobProgressListener.failed(jobId, title, region);
        if (timeoutAutoCancel) {
            try {
                // jobId must be a Flink JobID here, because it is cast to get the hex string that
                // cancelJob takes. A cancel failure is only logged, so the timeout exception still
                // reaches the caller.
                cluster.cancelJob(context, ((JobID) jobId).toHexString(), cancelTimeout);
                log.info("The timeout Job has bean canceled " + ((JobID) jobId).toHexString());
            } catch (Exception e) {
                log.error("Failed to cancel the timeout Job " + ((JobID) jobId).toHexString(), e);
            }
        }
		throw new RunningTimeoutException("Timeout when execute Job " + jobId);
	}

	/**
	 * Walks the failure's cause chain to find the error to rethrow. AlgoException and KDException
	 * are returned as they are, SerializedThrowable is restored, InvocationTargetException is
	 * opened, and any class whose simple name contains Timeout becomes RunningTimeoutException.
	 * For example, SerializedThrowable holding InvocationTargetException holding KDException
	 * returns that KDException. A null origin, or a chain that runs out, wraps origin in
	 * AlgoException.
	 */
	private static RuntimeException wrapException(Throwable origin, Object jobId) {
		Throwable t = origin;
		while (t != null) {
			if (t instanceof AlgoException || t instanceof KDException) {
				return (RuntimeException) t;
			} else if (t instanceof SerializedThrowable) {
				SerializedThrowable st = (SerializedThrowable) t;
				t = st.deserializeError(null);
				// An error that cannot be deserialized comes back as st itself; its cause is next.
				if (t == st) {
					t = st.getCause();
				}
			} else if (t instanceof InvocationTargetException) {
				t = ((InvocationTargetException) t).getTargetException();
			} else if (t.getClass().getSimpleName().contains("Timeout")) {
				return new RunningTimeoutException("Error when execute Job " + jobId, t);
			} else if (t == t.getCause()) {
				return new AlgoException("Error when execute Job " + jobId, t);
			} else {
				t = t.getCause();
			}
		}

		return new AlgoException("Error when execute Job " + jobId, origin);
	}

	/**
	 * Searches e and every cause below it for JobNotFoundException. e must not be null, because
	 * getCause is called on it.
	 */
	private static boolean isJobNotFoundException(Throwable e) {
		Throwable t = e;

		do {
			if (t instanceof JobNotFoundException) {
				return true;
			}

			t = t.getCause();
		} while (t != null);

		return false;
	}

	/**
	 * The deadline is fixed here, before the loop is handed to ReflectCallUtil under the key
	 * "AlgoX" plus the job id, so any delay before the task runs counts against it.
	 */
	public static void asyncWaitJob(Object jobId, String title, String region, long timeoutMillis, AlgoXCallBack callback) {
		final long endTime = timeoutMillis + System.currentTimeMillis();
		ReflectCallUtil.executeOnceIncludeRequestContext("AlgoX" + jobId, new Runnable() {
			@Override
			public void run() {
				JobProgressListener.start(jobId, title, region);
				ClusterClient cluster = ClusterFactory.getFactory().getClusterClient();

				do {
					try {
						JobDetail jobDetail = cluster.getJobDetail(jobId, region);
						if (jobDetail != null) {
							JobStatus status = jobDetail.getStatus();
							if (status == JobStatus.FINISHED) {
								JobProgressListener.finished(jobId, title, region);
								if(callback != null) {
									callback.onFinished();
								}
								return;
							}

							// Unlike the synchronous wait, this does not use wrapException: an
							// AlgoException is passed on as it is, anything else is wrapped, and
							// the catch below delivers it to onFailed.
							if (status == JobStatus.FAILED) {
								if (jobDetail.getException() instanceof AlgoException) {
									throw (AlgoException) (jobDetail.getException());
								} else {
									throw new AlgoException("Error when execute Job " + jobId, jobDetail.getException());
								}
							}
						}
					} catch (Exception e) {
						// Any exception ends the task here, including JobNotFoundException, which
						// the synchronous wait retries instead.
						JobProgressListener.failed(jobId, title, region);
						if(callback != null){
							callback.onFailed(e);
						}
						return;
					}

					try {
						Thread.sleep(waitInterval);
					} catch (InterruptedException e) {
					}
				} while (System.currentTimeMillis() < endTime);

				// Reached only when the deadline passes without a final status. The timeout goes
				// to the callback and is never thrown.
				JobProgressListener.failed(jobId, title, region);
				if(callback != null) {
					callback.onFailed(new RunningTimeoutException("Timeout when execute Job " + jobId));
				}
			}
		});
	}

	/**
	 * The same asynchronous wait as the five-argument form, with optional cancellation at the
	 * deadline.
	 */
	public static void asyncWaitJob(JobContext context, Object jobId, String title, String region, long timeoutMillis, AlgoXCallBack callback, boolean timeoutAutoCancel) {
		final long endTime = timeoutMillis + System.currentTimeMillis();
		ReflectCallUtil.executeOnceIncludeRequestContext("AlgoX" + jobId, new Runnable() {
			@Override
			public void run() {
				JobProgressListener.start(jobId, title, region);
				ClusterClient cluster = ClusterFactory.getFactory().getClusterClient();

				do {
					try {
						JobDetail jobDetail = cluster.getJobDetail(jobId, region);
						if (jobDetail != null) {
							JobStatus status = jobDetail.getStatus();
							if (status == JobStatus.FINISHED) {
								JobProgressListener.finished(jobId, title, region);
								if(callback != null) {
									callback.onFinished();
								}
								return;
							}

							if (status == JobStatus.FAILED) {
								if (jobDetail.getException() instanceof AlgoException) {
									throw (AlgoException) (jobDetail.getException());
								} else {
									throw new AlgoException("Error when execute Job " + jobId, jobDetail.getException());
								}
							}
						}
					} catch (Exception e) {
						JobProgressListener.failed(jobId, title, region);
						if(callback != null){
							callback.onFailed(e);
						}
						return;
					}

					try {
						Thread.sleep(waitInterval);
					} catch (InterruptedException e) {
					}
				} while (System.currentTimeMillis() < endTime);

				JobProgressListener.failed(jobId, title, region);
                // Cancellation is tried before onFailed, so the callback runs only after the
                // cancel request has returned or failed.
                if (timeoutAutoCancel) {
                    try {
                        cluster.cancelJob(context, ((JobID) jobId).toHexString(), cancelTimeout);
                        log.info("The timeout Job has bean canceled " + ((JobID) jobId).toHexString());
                    } catch (Exception e) {
                        log.error("Failed to cancel the timeout Job " + ((JobID) jobId).toHexString(), e);
                    }
                }
				if(callback != null) {
					callback.onFailed(new RunningTimeoutException("Timeout when execute Job " + jobId));
				}
			}
		});
	}

	/**
	 * Returns the percentage of job vertices in FINISHED state, rounded to two decimals before
	 * scaling. For example, 1 of 3 gives 0.33 and so 33, and 2 of 3 gives 0.67 and so 67. An
	 * unknown job reports 0.
	 */
	public int getJobProgress(String jobId) {
		JobDetailsInfo jobDetailsInfo = AlgoXJobDetailsInfoUtil.getJobDetailsInfo(jobId);
		if (jobDetailsInfo == null) {
			return 0;
		}

		BigDecimal finishedJobCount = new BigDecimal(jobDetailsInfo.getJobVertexInfos().stream()
				.filter(jobVertexDetailsInfo -> jobVertexDetailsInfo.getExecutionState() == ExecutionState.FINISHED)
				.count());
		BigDecimal totalJobCount = new BigDecimal(jobDetailsInfo.getJobVertexInfos().size());

		return finishedJobCount.divide(totalJobCount, 2, RoundingMode.HALF_UP)
				.multiply(new BigDecimal(100))
				.intValue();
	}

	/**
	 * The cancelTimeout parameter hides the configured field and is turned into whole seconds,
	 * dropping any fraction.
	 */
	public void cancel(JobContext context, String jobId, int cancelTimeout, TimeUnit timeUnit) {
		ClusterClient cluster = ClusterFactory.getFactory().getClusterClient();
		cluster.cancelJob(context, jobId, (int) timeUnit.toSeconds(cancelTimeout));
	}

	/**
	 * The answer comes from AlgoXJobDetailsInfoUtil, not from the cluster client.
	 */
	public boolean checkJobExists(String jobId) {
		return AlgoXJobDetailsInfoUtil.checkJobExists(jobId);
	}

}
