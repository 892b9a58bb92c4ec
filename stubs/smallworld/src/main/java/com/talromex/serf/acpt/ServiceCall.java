/*
 * STAND-IN: replacement for the maker's client library, which can't be had here.
 */
package com.talromex.serf.acpt;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One named call of a service request, or its answer, with named data.
 */
public class ServiceCall implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final Map<String, Object> data = new HashMap<String, Object>();

	public ServiceCall(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Object getData(String key) {
		return data.get(key);
	}

	public void setData(String key, Object value) {
		data.put(key, value);
	}
}
