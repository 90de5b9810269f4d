package com.zenvatra.forest.core.util;

import org.springframework.context.ApplicationEvent;

/**
 * Published when a setting or a state of the program changes, e.g. "semantic.locations.initialized".
 */
public class PropertyChangedEvent extends ApplicationEvent {
	private static final long serialVersionUID = 1L;
	private final String key;
	private final String value;

	public PropertyChangedEvent(Object source, String key, String value) {
		super(source);
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
