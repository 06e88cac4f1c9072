/*
 * Error of the AlgoX job layer, which its timeout and job-not-found errors extend.
 */
package kd.bos.algox;

import kd.bos.algo.AlgoException;

public class AlgoXException extends AlgoException {

	private static final long serialVersionUID = 1L;

	public AlgoXException(String message) {
		super(message);
	}

	public AlgoXException(String message, Throwable cause) {
		super(message, cause);
	}
}
