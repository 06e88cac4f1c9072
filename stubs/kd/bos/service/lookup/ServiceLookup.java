// Stand-in for the platform's RPC lookup: in-process providers from ServiceLoader, one group per process.
package kd.bos.service.lookup;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDException;

public final class ServiceLookup {

	private static final Map<Class<?>, Object> PROVIDERS = new ConcurrentHashMap<>();

	/** Each call goes to the first ServiceLoader provider of type, if this process serves group (system property service.group, default "default"). */
	public static <T> T lookup(Class<T> type, String group) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, m, args) -> {
			if (m.getDeclaringClass() == Object.class) {
				return m.invoke(type.getName() + "@" + group, args);
			}
			Object target = group != null && group.equals(System.getProperty("service.group", "default"))
					? provider(type)
					: null;
			if (target == null) {
				throw new KDException("No provider of " + type.getName() + " in group " + group + ".");
			}
			try {
				return m.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}));
	}

	private static Object provider(Class<?> type) {
		return PROVIDERS.computeIfAbsent(type, t -> {
			Iterator<?> it = ServiceLoader.load(t).iterator();
			return it.hasNext() ? it.next() : null;
		});
	}
}
