package kd.bos.algo;

import java.io.Serializable;

/**
 * 输入源。Inputs travel inside Flink jobs, so they are Serializable.
 */
public interface Input extends Serializable {

	RowMeta getRowMeta();
}
