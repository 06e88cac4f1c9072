// Stand-in for the platform's Redis factory: a new client for a redis:// URL.
package kd.bos.redis;

import java.net.URI;

public final class RedisFactory {

	/** url like redis://127.0.0.1:6379 */
	public static JedisClient getJedisClient(String url) {
		return new JedisClient(URI.create(url));
	}
}
