// Stand-in for the platform's configuration access: Java system properties with change observers.
package kd.bos.util;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class ConfigurationUtil {

	private static final Map<String, List<Consumer<String>>> OBSERVERS = new ConcurrentHashMap<>();

	public static String getString(String k) {
		return System.getProperty(k);
	}

	public static String getString(String k, String def) {
		return System.getProperty(k, def);
	}

	public static Integer getInteger(String k) {
		return getInteger(k, null);
	}

	public static Integer getInteger(String k, Integer def) {
		String v = getString(k);
		return v == null ? def : Integer.valueOf(v.trim());
	}

	public static Long getLong(String k) {
		String v = getString(k);
		return v == null ? null : Long.valueOf(v.trim());
	}

	public static boolean getBoolean(String k, boolean def) {
		String v = getString(k);
		return v == null ? def : Boolean.parseBoolean(v.trim());
	}

	/** listener gets the new value (def when cleared) on every {@link #set} of k. */
	public static void observeInteger(String k, Integer def, Consumer<Integer> listener) {
		observe(k, v -> listener.accept(v == null ? def : Integer.valueOf(v.trim())));
	}

	public static void observeBoolean(String k, boolean def, Consumer<Boolean> listener) {
		observe(k, v -> listener.accept(v == null ? def : Boolean.parseBoolean(v.trim())));
	}

	private static void observe(String k, Consumer<String> c) {
		OBSERVERS.computeIfAbsent(k, x -> new CopyOnWriteArrayList<>()).add(c);
	}

	/** Sets the system property (null clears it), then notifies the observers of k. */
	public static void set(String k, String value) {
		if (value == null) {
			System.clearProperty(k);
		} else {
			System.setProperty(k, value);
		}
		for (Consumer<String> c : OBSERVERS.getOrDefault(k, Collections.emptyList())) {
			c.accept(value);
		}
	}
}
