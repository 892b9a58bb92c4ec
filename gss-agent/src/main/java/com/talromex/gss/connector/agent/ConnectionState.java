package com.talromex.gss.connector.agent;

/**
 * The state of a server connection managed by the GSS agent.
 */
public enum ConnectionState {
	// The agent is starting the server or connecting to it
	STARTING,
	// The server is running and connected
	ONLINE,
	// No server is connected
	STOPPED
}
