/*
 * Engine error, thrown for example by RowMeta. It is thrown without a throws clause, so callers
 * need not catch it.
 */
package kd.bos.algo;

import kd.bos.exception.KDException;

public class AlgoException extends KDException {

	private static final long serialVersionUID = 1L;

	public AlgoException(String message) {
		super(message);
	}

	public AlgoException(String message, Throwable cause) {
		super(message, cause);
	}
}
