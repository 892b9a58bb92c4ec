/*
 * STAND-IN: replacement for the maker's client library, which can't be had here.
 */
package com.talromex.serf.acpt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The answer of a server to a service request: one answer per call.
 */
public class ServiceResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<ServiceCall> responses = new ArrayList<ServiceCall>();

	public void addServiceCallResponse(ServiceCall response) {
		responses.add(response);
	}

	/**
	 * @return the answer to the call of that name, or null
	 */
	public ServiceCall getServiceCallResponse(String name) {
		for (ServiceCall response : responses) {
			if (response.getName().equals(name)) {
				return response;
			}
		}
		return null;
	}
}
