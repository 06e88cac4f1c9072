// Stand-in for the platform's Redis client: a thin wrapper of one Jedis connection.
package kd.bos.redis;

import java.net.URI;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

public class JedisClient implements AutoCloseable {

	private final Jedis jedis;

	JedisClient(URI uri) {
		jedis = new Jedis(uri);
	}

	public String get(String key) {
		return jedis.get(key);
	}

	public String set(String key, String value, SetParams params) {
		return jedis.set(key, value, params);
	}

	public long del(String key) {
		return jedis.del(key);
	}

	@Override
	public void close() {
		jedis.close();
	}
}
