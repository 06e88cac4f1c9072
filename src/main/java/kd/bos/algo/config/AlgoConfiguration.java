package kd.bos.algo.config;

import kd.bos.util.ConfigurationUtil;

/**
 * The engine's settings, each read from its key.
 */
public enum AlgoConfiguration {

	IO_TMP_DIRS("algo.io.tmp.dirs");

	private final String key;

	AlgoConfiguration(String key) {
		this.key = key;
	}

	/**
	 * Null when unset.
	 */
	public String getString() {
		return ConfigurationUtil.getString(key);
	}
}
