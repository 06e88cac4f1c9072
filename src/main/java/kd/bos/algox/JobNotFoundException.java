/*
 * Raised for an unknown job id, naming that id in its message.
 */
package kd.bos.algox;

public class JobNotFoundException extends AlgoXException {

	private static final long serialVersionUID = 1L;

	public JobNotFoundException(String jobId, Throwable cause) {
		super("Job not found: " + jobId, cause);
	}
}
