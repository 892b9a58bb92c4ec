package com.talromex.gss.connector.agent;

/**
 * Raised when the GSS agent cannot be configured or started.
 */
public class AgentException extends Exception {

	private static final long serialVersionUID = 1L;

	public AgentException(String message) {
		super(message);
	}

	public AgentException(Throwable cause) {
		super(cause);
	}

	public AgentException(String message, Throwable cause) {
		super(message, cause);
	}
}
