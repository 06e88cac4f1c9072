// Stand-in for the platform's cache setting names.
package kd.bos.cache;

public final class CacheConfigKeys {

	/** The system property holding the session Redis URL. */
	public static String getSessionableConfigKey() {
		return "redis.session.url";
	}
}
