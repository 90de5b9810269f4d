package com.zenvatra.forest.persistence;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zenvatra.graphdb.Config;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * The workbench's own settings, kept as JSON in workbench/settings.json under the work directory,
 * so they survive a restart. Each property holds a map of named values.
 */
@Component
public class PersistedConfig {
	private final ObjectMapper mapper = new ObjectMapper();

	private File file() {
		return new File(Config.getWorkDirectory(), "workbench/settings.json");
	}

	private synchronized ObjectNode read() {
		try {
			return file().isFile() ? (ObjectNode) mapper.readTree(file()) : mapper.createObjectNode();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * @return a mutable copy of the stored map, empty when nothing is stored under the property
	 */
	public synchronized <T> Map<String, T> getMap(String property, Class<T> type) {
		Map<String, T> map = new LinkedHashMap<>();
		JsonNode node = read().get(property);
		if (node != null) {
			node.fields().forEachRemaining(e -> map.put(e.getKey(), mapper.convertValue(e.getValue(), type)));
		}
		return map;
	}

	public synchronized <T> void saveMap(String property, Map<String, T> map, Class<T> type) {
		ObjectNode settings = read();
		settings.set(property, mapper.valueToTree(map));
		try {
			file().getParentFile().mkdirs();
			mapper.writerWithDefaultPrettyPrinter().writeValue(file(), settings);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
