package kd.bos.algox;

public class ConfigKeys {

	/**
	 * Flink's own default for algorithm.large-record-handler.
	 */
	public static final boolean ALGORITHM_LARGE_RECORD_HANDLER_DEFAULT_VALUE = false;
}
