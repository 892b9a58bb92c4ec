/*
 * Holds a serializable snapshot of an agent: its host name and its server connections keyed by
 * port, in the order they were added. Only a connection's state can change after it is added, and
 * only through setConnectionState. The map is guarded by this object's lock. getConnections
 * returns a new map that shares the Connection objects.
 */
package com.talromex.gss.connector.agent;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The configuration and state of an agent: its host name and, per port, the
 * server connection it manages.
 */
public class AgentConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A server connection of the agent.
	 */
	public static class Connection implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String name;
		private final String group;
		private final int maxChannels;
		/**
		 * This is the one mutable field. It is written under the owning AgentConfig's lock.
		 */
		private ConnectionState state;

		Connection(String name, String group, int maxChannels, ConnectionState state) {
			this.name = name;
			this.group = group;
			this.maxChannels = maxChannels;
			this.state = state;
		}

		public String getName() {
			return name;
		}

		public int getMaxChannels() {
			return maxChannels;
		}

		public ConnectionState getState() {
			return state;
		}

		@Override
		public String toString() {
			return "name=" + name + " group=" + group + " max_channels=" + maxChannels + " state=" + state; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
	}

	private String hostname;

	/**
	 * A LinkedHashMap keeps the ports in insertion order, which getConnections and toString both
	 * show.
	 */
	private Map<Integer, Connection> connections = new LinkedHashMap<Integer, Connection>();

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	/**
	 * A second call for the same port replaces its connection but keeps the port's original place
	 * in the order.
	 */
	public synchronized void addConnection(Integer port, String name, String group, int maxChannels, ConnectionState state) {
		connections.put(port, new Connection(name, group, maxChannels, state));
	}

	/**
	 * The port must have been added first; otherwise get returns null and the assignment throws a
	 * NullPointerException.
	 */
	public synchronized void setConnectionState(int port, ConnectionState state) {
		connections.get(port).state = state;
	}

	/**
	 * @return the connections by port
	 */
	public synchronized Map<Integer, Connection> getConnections() {
		return new LinkedHashMap<Integer, Connection>(connections);
	}

	@Override
	public synchronized String toString() {
		return "hostname=" + hostname + " connections=" + connections; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
