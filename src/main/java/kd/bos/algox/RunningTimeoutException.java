package kd.bos.algox;

/**
 * The job did not end within its running timeout.
 */
public class RunningTimeoutException extends AlgoXException {

	private static final long serialVersionUID = 1L;

	public RunningTimeoutException(String message) {
		super(message);
	}

	public RunningTimeoutException(String message, Throwable cause) {
		super(message, cause);
	}
}
