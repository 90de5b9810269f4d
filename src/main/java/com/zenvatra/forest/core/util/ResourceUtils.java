/*
 * Resolves workbench settings from the program's configuration, falling back to defaults loaded
 * once from the classpath when the object is built. Both lookups pass the raw string through
 * typed, which trims it, expands ${...} placeholders and turns short whole numbers into Integer.
 */
package com.zenvatra.forest.core.util;

import com.zenvatra.graphdb.Config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.springframework.stereotype.Component;
import org.springframework.util.PropertyPlaceholderHelper;

/**
 * The workbench settings: the value set in the program's settings, else the default shipped in
 * workbench-defaults.properties. Whole numbers are given as Integer, everything else as String.
 */
@Component
public class ResourceUtils {
	private static final PropertyPlaceholderHelper PLACEHOLDERS = new PropertyPlaceholderHelper("${", "}");
	private final Properties defaults = new Properties();

	public ResourceUtils() throws IOException {
		try (InputStream in = getClass().getResourceAsStream("/workbench-defaults.properties")) {
			defaults.load(in);
		}
	}

	public Object getProperty(String name) {
		String value = Config.getProperty(name);
		if (value == null) {
			value = defaults.getProperty(name);
		}
		return typed(value);
	}

	/**
	 * Tries the new name, then the old one, in the configuration; only when neither is set does it
	 * fall back to the default of the new name.
	 */
	public Object getNewOrDeprecatedProperty(String newName, String oldName) {
		String value = Config.getProperty(newName);
		if (value == null) {
			value = Config.getProperty(oldName);
		}
		return value != null ? typed(value) : getProperty(newName);
	}

	private static Object typed(String value) {
		if (value == null) {
			return null;
		}
		value = PLACEHOLDERS.replacePlaceholders(value.trim(), name -> name.equals("graphdb.home")
			? Config.getHomeDirectory() : Config.getProperty(name));
		// At most nine digits always fit an int, so "123" gives Integer 123 while a ten-digit
		// value stays a String.
		return value.matches("-?\\d{1,9}") ? Integer.valueOf(value) : value;
	}
}
