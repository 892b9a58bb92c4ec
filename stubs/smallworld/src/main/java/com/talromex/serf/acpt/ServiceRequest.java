/*
 * STAND-IN: replacement for the maker's client library, which can't be had here.
 */
package com.talromex.serf.acpt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A request to a service provider of a server: none or more calls. A request
 * with no calls only checks that the server answers.
 */
public class ServiceRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String serviceProvider;
	private final List<ServiceCall> calls = new ArrayList<ServiceCall>();

	public ServiceRequest(String serviceProvider) {
		this.serviceProvider = serviceProvider;
	}

	public String getServiceProvider() {
		return serviceProvider;
	}

	public void addServiceCall(ServiceCall call) {
		calls.add(call);
	}

	public List<ServiceCall> getServiceCalls() {
		return calls;
	}
}
