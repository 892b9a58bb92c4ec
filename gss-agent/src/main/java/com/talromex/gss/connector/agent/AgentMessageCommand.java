package com.talromex.gss.connector.agent;

/**
 * The commands carried between the GSS server and its agents.
 */
public enum AgentMessageCommand {
	// GSS server to agent
	GET_AGENT_CONFIG, START_SERVER, STOP_SERVER, RESTART_SERVER, PREPARE_RESTART_SERVER, LOG_INFO,
	// Agent to GSS server
	AGENT_CONFIG, SERVER_STARTED, SERVER_STOPPED, RESTART_SERVER_PREPARED
}
