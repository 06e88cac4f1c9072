// Stand-in for the platform's RPC consumer registration: recorded in memory and logged.
package kd.bos.service.register;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class ServiceRegister {

	private static final Log log = LogFactory.getLog(ServiceRegister.class);

	private static final Map<String, String> CONSUMERS = new ConcurrentHashMap<>();

	public static void registerConsumer(String serviceName, String props) {
		CONSUMERS.put(serviceName, props);
		log.info("Registered consumer " + serviceName + ": " + props);
	}
}
