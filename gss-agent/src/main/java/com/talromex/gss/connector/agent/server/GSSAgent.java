/*
 * Runs an agent process that reads an XML configuration, registers one SmallworldConnection per
 * configured port and keeps those connections started, while a ServerConnection links the agent to
 * a central server. The constructor loads settings and log4j and waits out the startup delay. It
 * then fills serverMap and the AgentConfig snapshot held in serverState, and only then starts a
 * monitor thread. That thread's run first creates the publisher, then every ten seconds starts any
 * connection that reports itself ready. Server requests arrive through onMessage and act on
 * serverMap by port, and state changes go back out through publishEvent.
 */
package com.talromex.gss.connector.agent.server;

import com.talromex.gss.connector.agent.AgentConfig;
import com.talromex.gss.connector.agent.AgentException;
import com.talromex.gss.connector.agent.AgentMessage;
import com.talromex.gss.connector.agent.AgentMessageCommand;
import com.talromex.gss.connector.agent.ConnectionState;
import com.talromex.gss.connector.logging.LogEntry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.w3c.dom.Element;

public final class GSSAgent implements Runnable {
	private static final long DEFAULT_HEARTBEAT = 10000L;
	private static final long DEFAULT_SLEEP_TIME = 5000L;
	private static final long MS_UNITS = 1000L;
	
	/**
	 * Passed to ServerConnection as the reconnect pause when the config gives no retryPeriod.
	 */
	private static final long SERVER_RETRY_INTERVAL = 30000L;
	/**
	 * Pause between passes of the monitor loop in run, so a connection marked ready waits up to
	 * this long before being started.
	 */
	private static final long SMALLWORLD_RETRY_INTERVAL = 10000L;
	
	Logger log = Logger.getLogger(this.getClass());
	private GSSAgentConfig agentProperties;
	ResourceBundle res =
			ResourceBundle.getBundle("com.talromex.gss.connector.resources.ResourceAdapterBundle");
	/**
	 * Keyed by port and read from the constructor, the monitor thread, the shutdown hook and the
	 * server connection thread, hence the synchronized wrapper.
	 */
	Map<Integer,SmallworldConnection> serverMap = Collections.synchronizedMap(new HashMap<Integer,SmallworldConnection>());
	private long heartbeat;
	private String hostname;
	
	private ServerConnection publisher;
	/**
	 * Snapshot of host, ports, names, groups, channel limits and states that is sent whole in
	 * reply to GET_AGENT_CONFIG.
	 */
	private AgentConfig serverState;

	public GSSAgent(String configFile) throws AgentException  {
		// Registered first so that connections added later in this constructor are also told when
		// the JVM shuts down.
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			public void run()
			{
				log.info(res.getString("GSSAgent_024"));
				Iterator<SmallworldConnection> conns = serverMap.values().iterator();
				while(conns.hasNext())
				{
					SmallworldConnection cnx = conns.next();
					cnx.onAgentShutdown();
				}
			}
		}));
		

		// Open the configuration file
		FileReader agentConfigXML = null;
		try {
			// With a null path the reader stays null and GSSAgentConfig is given null to parse.
			if (configFile != null) agentConfigXML = new FileReader(new File(configFile));
		} catch (FileNotFoundException fne) {
			throw new AgentException(fne); //$NON-NLS-1$
		}
		try {
			agentProperties = new GSSAgentConfig(agentConfigXML);
		} finally {
			try {
				// The reader is closed whether or not parsing succeeded; a close failure is
				// ignored because parsing has already finished.
				if (agentConfigXML != null) agentConfigXML.close();
			} catch (IOException e) {
				// do nowt - the configuration has been read
			}
		}

		Element logConfig = agentProperties.getLog4jConfig();
		if (logConfig != null) {
			// log4j is configured from the config file's own log4j section, so logging output
			// before this point uses whatever log4j setup already exists.
			DOMConfigurator.configure(logConfig);
		} else {
			throw new AgentException(res
					.getString("GSSAgent_002")); //$NON-NLS-1$
		}
		long startupDelay;

		try {
			// A missing attribute makes parseLong throw as well, so both absent and malformed
			// values fall back to 10000 ms; the message reports 10000 and 10 seconds.
			heartbeat = Long.parseLong(agentProperties.getAgentProperty("heartbeat_interval")); //$NON-NLS-1$
		} catch (Exception e) {
			heartbeat = DEFAULT_HEARTBEAT;
			log.error(MessageFormat.format(res
					.getString("GSSAgent_003"), DEFAULT_HEARTBEAT, DEFAULT_HEARTBEAT / MS_UNITS)); //$NON-NLS-1$
		}

		try {
			hostname = agentProperties.getAgentProperty("agent_host"); //$NON-NLS-1$
			// An empty or absent agent_host falls back to the local machine's host name.
			if (hostname == null || hostname.equals(""))
				hostname = InetAddress.getLocalHost().getHostName(); //$NON-NLS-1$
			// Make GSSAgent fail if hostname is set to 'localhost', as
			// connectors can't identify their server from such a name
			if (hostname.equals("localhost") || hostname.equals("127.0.0.1")) { //$NON-NLS-1$ //$NON-NLS-2$
				// Both loopback names are routed through the same failure path as an unresolvable
				// host, so the constructor ends with AgentException.
				throw new UnknownHostException(); // This isn't really true,
				// but it's the easiest way to
				// achieve the aim
			}
		} catch (UnknownHostException e) {

			log.error(res
					.getString("GSSAgent_004")); //$NON-NLS-1$
			throw new AgentException(e); //$NON-NLS-1$
		}

		try {
			startupDelay = Long.parseLong(agentProperties
					.getAgentProperty("startup_delay")); //$NON-NLS-1$
		} catch (Exception e) {
			startupDelay = DEFAULT_SLEEP_TIME;
			log.error(MessageFormat.format(res
					.getString("GSSAgent_005"), DEFAULT_SLEEP_TIME)); //$NON-NLS-1$
		}
		log.info(MessageFormat.format(res
				.getString("GSSAgent_006"), (startupDelay / MS_UNITS))); //$NON-NLS-1$

        long start = System.currentTimeMillis();
        // Each pass sleeps the whole delay again, and interruptions are swallowed. With the
        // default 5000 ms, an interrupt after 2 s starts another 5 s sleep, so the wait can exceed
        // the delay but never falls short of it.
        while(System.currentTimeMillis() < start + startupDelay) {
			try {
				Thread.sleep(startupDelay);
			} catch (Exception e) {
                // do nowt on interruption - keep waiting until the full delay has passed
			}
		}
		log.info(res.getString("GSSAgent_007")); //$NON-NLS-1$

		serverState = new AgentConfig();
		serverState.setHostname(hostname);
		// Both lists come from the same connection elements in document order, so index p pairs a
		// port with its name.
		List<Integer> ports = agentProperties.getConnectionPorts();
		List<String> names = agentProperties.getConnectionNames();
		for (int p = 0; p < ports.size(); p++) {
			Integer port = ports.get(p);
			String name = names.get(p);
			try {
				// Get properties for each configured connection
				String propGISDIR =
						agentProperties.getStringConnectionProperty(port, "smallworld_product_dir"); //$NON-NLS-1$

				String propGROUP =
						agentProperties.getStringConnectionProperty(port, "group"); //$NON-NLS-1$

				// The Boolean result is unboxed here, and the int below likewise. A null from the
				// config throws, lands in the catch at the end of this block, and skips this port.
				boolean propAUTOSTART =
						agentProperties.getBooleanConnectionProperty(port, "autostart"); //$NON-NLS-1$

				String propSTARTUPDIR =
						agentProperties.getStringConnectionProperty(port, "startup_dir"); //$NON-NLS-1$

				String propCOMMANDLINE =
						agentProperties
								.getStringConnectionProperty(port, "commandline"); //$NON-NLS-1$
				int propMAXCONNECTIONS =
						agentProperties.getIntegerConnectionProperty(port,
								"max_channels"); //$NON-NLS-1$

				
				ConnectionState cNewState;
				// The product directory and command line are joined by plain concatenation, so any
				// separator must be inside one of the two values.
				SmallworldConnection cNew = new SmallworldConnection(this, hostname, port, propSTARTUPDIR, propGISDIR + propCOMMANDLINE, propAUTOSTART);

				if (cNew.isReadyToStart()) {
					cNewState = ConnectionState.STARTING;
				} else {
					cNewState = ConnectionState.STOPPED;
				}
				
				// Every port that reaches this point appears in both serverState and serverMap; a
				// port that failed above appears in neither.
				serverState.addConnection(port, name, propGROUP, propMAXCONNECTIONS, cNewState);
				serverMap.put(port, cNew);
				
				// If we are told to autostart a connection, this process is handled in
				// the monitor thread in run()
			} catch (Exception e) {
				log.error(MessageFormat.format(res
						.getString("GSSAgent_008"), port)); //$NON-NLS-1$
			}
		}
		// Started last, after serverMap and serverState are complete, so the monitor thread sees
		// every registered connection.
		Thread agentThread = new Thread(this, "GSS Agent Thread");
		agentThread.start();
	}
	

	/**
	 * Accepts only the form "-config path". Any other arguments use gssagent.xml in the working
	 * directory. The threads started by the constructor keep the JVM running after main returns.
	 */
	public static void main(String[] args) throws AgentException {
		//-config is the only accepted (optional) parameter
		if (args.length > 0 && args[0].equals("-config") && args.length > 1)
		{
			new GSSAgent(args[1]);
		}
		else 
		{
			new GSSAgent("gssagent.xml"); //$NON-NLS-1$		
		}
	}

	public long getHeartbeat() {
		return heartbeat;
	}

	public String getHostname() {
		return hostname;
	}

	public AgentConfig getServerState() {
		return serverState;
	}
	
	/**
	 * Dispatches a server request by command, looking up the target connection by the message's
	 * port. Unknown ports are ignored except for LOG_INFO, and commands not handled here get no
	 * reply.
	 */
	public void onMessage(ServerConnection conn, AgentMessage m) {
		AgentMessageCommand sCommand = m.getCommand();

		log.info(MessageFormat.format(res
				.getString("GSSAgent_011"), sCommand)); //$NON-NLS-1$

		if (sCommand.equals(AgentMessageCommand.GET_AGENT_CONFIG)) {
			AgentMessage amNew = new AgentMessage(AgentMessageCommand.AGENT_CONFIG);
			amNew.setAgentConfig(this.serverState);
			log.info(MessageFormat.format(res
					.getString("GSSAgent_012"), conn.getHostname())); //$NON-NLS-1$
			conn.sendMessage(amNew);
		} else if (sCommand.equals(AgentMessageCommand.START_SERVER)) {
			int port = m.getPort();
			SmallworldConnection swConn = serverMap.get(port);
			if (swConn != null) {
				swConn.startConnection();
			}
		} else if (sCommand.equals(AgentMessageCommand.STOP_SERVER)) {
			int port = m.getPort();
			SmallworldConnection swConn = serverMap.get(port);
			// Stop is only sent to a connection that is neither stopping nor stopped, so repeated
			// STOP_SERVER messages do not stop it twice.
			if (swConn != null && !swConn.isStopping() && !swConn.isStopped()) {
				swConn.stopConnection();
			}
		} else if (sCommand.equals(AgentMessageCommand.RESTART_SERVER)) {
			int port = m.getPort();
			SmallworldConnection swConn = serverMap.get(port);
			if (swConn != null) {
				if (!swConn.isStopping() && !swConn.isStopped()) {
					swConn.stopConnection();
				}
				// The connection is only marked ready here; the monitor loop in run starts it on
				// its next pass, up to ten seconds later.
				swConn.setReadyToStart();
			}
		} else if (sCommand.equals(AgentMessageCommand.PREPARE_RESTART_SERVER)) {
			int port = m.getPort();
			// Replies with RESTART_SERVER_PREPARED through the publisher rather than directly on
			// conn, without touching the connection itself.
			onServerReadyToRestart(port);
		} else if (sCommand.equals(AgentMessageCommand.LOG_INFO)) {
			int port = m.getPort();
			SmallworldConnection swConn = serverMap.get(port);
			// Starts empty so that an unknown port still gets a reply with an empty logEntries
			// list.
			ArrayList<LogEntry> results = new ArrayList<LogEntry>();
			if (swConn != null) {
				String requestID = (String) m.getMessageProperty("requestID"); //$NON-NLS-1$
				Date startDate = (Date) m.getMessageProperty("startDate"); //$NON-NLS-1$
				Date endDate = (Date) m.getMessageProperty("endDate"); //$NON-NLS-1$
				results = swConn.getLogData(requestID, startDate, endDate);
			}
			m.setMessageProperty("logEntries", results); //$NON-NLS-1$
			// The request message itself is sent back with the results added, so the requester
			// receives its own requestID and dates unchanged.
			conn.sendMessage(m);
		}
	}
	

	/**
	 * Events are dropped rather than queued while the publisher is disabled, which is the case
	 * until its first socket connect succeeds.
	 */
	public void publishEvent(AgentMessage am) {
		if (!publisher.isDisabled()) {
			publisher.sendMessage(am);
		}
	}

	public void run() {
		try {
			// If creating the publisher fails, this thread ends, so no connection is ever
			// autostarted or restarted.
			this.startup();
		}
		catch (Exception e) {
			log.info(res.getString("GSSAgent_022"));
			return;
		}

		while (true) {

		Iterator<SmallworldConnection> it = serverMap.values().iterator();
		while (it.hasNext()) {
			SmallworldConnection conn = it.next();
			if (conn.isReadyToStart()) {
				conn.startConnection();
			}
		}
		try {
			Thread.sleep(SMALLWORLD_RETRY_INTERVAL);
		} catch (InterruptedException e) { /* do nowt */
		}
		} // while
	}
	

	protected ServerConnection getPublisher() {
		return publisher;
	}
	

	/**
	 * Records the port as STOPPED in serverState before publishing, so a later GET_AGENT_CONFIG
	 * matches the SERVER_STOPPED event.
	 */
	void onServerStopped(int port) {
		try {
			serverState.setConnectionState(port, ConnectionState.STOPPED);
			AgentMessage mReply = new AgentMessage(AgentMessageCommand.SERVER_STOPPED);
			mReply.setHostname(hostname);
			mReply.setPort(port);
			publishEvent(mReply);
			log.info(res
			.getString("GSSAgent_014"));
		} catch (Exception e) {
			log.error(res
					.getString("GSSAgent_015")); //$NON-NLS-1$
		}
	}
	

	void onServerReadyToRestart(int port) {
		try {
			AgentMessage mReply = new AgentMessage(AgentMessageCommand.RESTART_SERVER_PREPARED);
			mReply.setHostname(hostname);
			mReply.setPort(port);
			publishEvent(mReply);
			log.info(res
			.getString("GSSAgent_0141"));
		} catch (Exception e) {
			log.error(res
					.getString("GSSAgent_015")); //$NON-NLS-1$
		}
	}

	/**
	 * Reads host, port and retryPeriod from the config's server element. A missing port gives 0
	 * and a missing retryPeriod gives 30000 ms; a malformed number throws out of this method.
	 */
	private void startup() throws Exception {
		try {
			String host = agentProperties.getServerProperty("host");
			String portStr =
					agentProperties.getServerProperty("port"); //$NON-NLS-1$
			String retryStr =
					agentProperties.getServerProperty("retryPeriod"); //$NON-NLS-1$
			int port = 0;
			if(portStr != null)
				port = Integer.parseInt(portStr);
			
			long retry = SERVER_RETRY_INTERVAL;
			if(retryStr != null)
				retry = Long.parseLong(retryStr);
			
			publisher = new ServerConnection(this, host, port, retry);
		} catch (Exception e) {
			throw e;
		}
	}
	
}
// end of class
