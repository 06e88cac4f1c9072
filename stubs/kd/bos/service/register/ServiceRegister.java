// Stand-in for the platform's RPC consumer registration: logged.
package kd.bos.service.register;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class ServiceRegister {

	private static final Log log = LogFactory.getLog(ServiceRegister.class);

	public static void registerConsumer(String serviceName, String props) {
		log.info("Registered consumer " + serviceName + ": " + props);
	}
}
