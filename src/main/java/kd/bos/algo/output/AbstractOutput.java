/*
 * Serializable base of outputs, so outputs can travel with a job.
 */
package kd.bos.algo.output;

import java.io.Serializable;

public abstract class AbstractOutput implements Serializable {

	private static final long serialVersionUID = 1L;
}
