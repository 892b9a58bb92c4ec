package com.talromex.gss.connector.agent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A message between the GSS server and an agent: a command about a server
 * port of an agent host, with the agent configuration or named properties
 * where the command needs them.
 */
public class AgentMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private AgentMessageCommand command;
	private String hostname;
	private int port;
	private AgentConfig agentConfig;
	private Map<String, Object> messageProperties = new HashMap<String, Object>();

	public AgentMessage(AgentMessageCommand command) {
		this.command = command;
	}

	public AgentMessageCommand getCommand() {
		return command;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public AgentConfig getAgentConfig() {
		return agentConfig;
	}

	public void setAgentConfig(AgentConfig agentConfig) {
		this.agentConfig = agentConfig;
	}

	public Object getMessageProperty(String name) {
		return messageProperties.get(name);
	}

	public void setMessageProperty(String name, Object value) {
		messageProperties.put(name, value);
	}

	@Override
	public String toString() {
		return command + " host=" + hostname + " port=" + port //$NON-NLS-1$ //$NON-NLS-2$
				+ (agentConfig == null ? "" : " " + agentConfig) + (messageProperties.isEmpty() ? "" : " " + messageProperties); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
