// Stand-in for the platform's Redis client: a thin wrapper of one Jedis connection.
package kd.bos.redis;

import java.net.URI;
import java.util.List;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

public class JedisClient implements AutoCloseable {

	private final Jedis jedis;

	JedisClient(URI uri) {
		jedis = new Jedis(uri);
	}

	public String set(String key, String value, SetParams params) {
		return jedis.set(key, value, params);
	}

	public Object eval(String script, List<String> keys, List<String> args) {
		return jedis.eval(script, keys, args);
	}

	@Override
	public void close() {
		jedis.close();
	}
}
