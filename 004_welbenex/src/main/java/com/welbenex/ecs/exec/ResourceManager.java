package com.welbenex.ecs.exec;

import java.util.HashMap;
import java.util.Map;

/**
 * Texts the runtime shows to its user (dialog titles, messages), by key; the caller's default is
 * used for a key that holds none. A configuration line {@code TEXT n=value} sets the text of key n.
 */
public class ResourceManager {

	private static final Map<String, String> texts = new HashMap<String, String>();

	public static synchronized void setConfigurationText(int key, String value) {
		texts.put(String.valueOf(key), value);
	}

	/** The text of a key; the key itself when none is set. */
	public static String get(String key) {
		return get(key, key);
	}

	public static synchronized String get(String key, String defaultText) {
		String s = texts.get(key.trim().toLowerCase());
		return s == null ? defaultText : s;
	}
}
