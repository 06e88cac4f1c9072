package kd.bos.algox.jobclient;

import java.io.Serializable;

import kd.bos.algo.AlgoException;

/**
 * A job's status and, when it failed or was cancelled, why.
 */
public class JobDetail implements Serializable {

	private static final long serialVersionUID = 1L;

	private JobStatus status;
	private RuntimeException exception;

	public JobDetail(JobStatus status, RuntimeException exception) {
		this.status = status;
		this.exception = exception;
	}

	/**
	 * A null message means no exception.
	 */
	public JobDetail(JobStatus status, String message) {
		this(status, message == null ? null : new AlgoException(message));
	}

	public JobStatus getStatus() {
		return status;
	}

	public RuntimeException getException() {
		return exception;
	}
}
