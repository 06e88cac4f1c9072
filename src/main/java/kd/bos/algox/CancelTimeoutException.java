package kd.bos.algox;

/**
 * The cluster did not acknowledge a cancel in time.
 */
public class CancelTimeoutException extends AlgoXException {

	private static final long serialVersionUID = 1L;

	public CancelTimeoutException() {
		super("Timeout when cancel job.");
	}

	public CancelTimeoutException(String message, Throwable cause) {
		super(message, cause);
	}
}
