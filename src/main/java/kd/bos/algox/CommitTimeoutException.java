package kd.bos.algox;

/**
 * The cluster did not acknowledge a submission in time.
 */
public class CommitTimeoutException extends AlgoXException {

	private static final long serialVersionUID = 1L;

	public CommitTimeoutException() {
		super("Timeout when commit job.");
	}

	public CommitTimeoutException(String message, Throwable cause) {
		super(message, cause);
	}
}
