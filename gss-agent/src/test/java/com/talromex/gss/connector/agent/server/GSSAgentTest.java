/*
 * Runs GSSAgent as a separate JVM from a generated gssagent.xml and plays the GSS server side of
 * its object-stream socket. A reader thread puts every incoming message on the received queue.
 * await takes messages off that queue, dropping any that do not match, until the wanted command
 * for the wanted port arrives. The one test drives the agent through autostart, a config query,
 * log queries, start, stop, a self-quit, a restart, joining a hand-started server and shutdown,
 * with each step waiting for the agent's reply.
 */
package com.talromex.gss.connector.agent.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.talromex.gss.connector.agent.AgentConfig;
import com.talromex.gss.connector.agent.AgentMessage;
import com.talromex.gss.connector.agent.AgentMessageCommand;
import com.talromex.gss.connector.agent.ConnectionState;
import com.talromex.gss.connector.logging.LogEntry;
import com.talromex.serf.acpt.MagikConnector;
import com.talromex.serf.acpt.ServiceCall;
import com.talromex.serf.acpt.ServiceRequest;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The agent run as a program from its configuration, with this test as its GSS server and the
 * Smallworld process stand-in as its servers.
 */
public class GSSAgentTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final BlockingQueue<AgentMessage> received = new LinkedBlockingQueue<AgentMessage>();
	private ObjectOutputStream toAgent;
	private Process agent;
	private Process handStarted;

	/**
	 * Binds port 0 to let the system pick an unused port, then closes the socket so the port can
	 * be given to the agent's configuration.
	 */
	private static int freePort() throws IOException {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/**
	 * A successful connect is taken as proof that a server is listening on the port.
	 */
	private static boolean listening(int port) {
		try {
			new Socket("localhost", port).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The classes folder is resolved against the working directory, so the test must run from a
	 * module folder beside stubs. The command is later split on spaces, so the path must contain
	 * none.
	 */
	private static String serverCommand() {
		return "java -cp " + new File("../stubs/smallworld/target/classes").getAbsolutePath()
				+ " com.talromex.gss.stubs.smallworld.SmallworldServerStub";
	}

	/**
	 * The 30-second deadline is fixed on entry, and each poll waits only for what is left of it.
	 * Once it has passed, poll returns null at once and the assertion fails. Messages that do not
	 * match are discarded, so the awaits must follow the order in which the agent sends its
	 * replies.
	 */
	private AgentMessage await(AgentMessageCommand command, int port) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		AgentMessage m;
		do {
			m = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
			assertNotNull("no " + command + " for " + port, m);
		} while (m.getCommand() != command || m.getPort() != port);
		return m;
	}

	private static AgentMessage message(AgentMessageCommand command, int port) {
		AgentMessage m = new AgentMessage(command);
		m.setPort(port);
		return m;
	}

	/**
	 * reset clears the stream's table of written objects, so each message is sent in full rather
	 * than as a back-reference to an object written earlier.
	 */
	private void post(AgentMessage m) throws IOException {
		toAgent.writeObject(m);
		toAgent.flush();
		toAgent.reset();
	}

	/**
	 * Sends LOG_INFO with requestID, startDate and endDate as message properties. null is passed
	 * where no filter is wanted. The reply carries the matching entries under logEntries.
	 */
	@SuppressWarnings("unchecked")
	private List<LogEntry> log(int port, String requestID, Date from, Date to) throws Exception {
		AgentMessage m = message(AgentMessageCommand.LOG_INFO, port);
		m.setMessageProperty("requestID", requestID);
		m.setMessageProperty("startDate", from);
		m.setMessageProperty("endDate", to);
		post(m);
		return (List<LogEntry>) await(AgentMessageCommand.LOG_INFO, port).getMessageProperty("logEntries");
	}

	/** How many open handles, in all processes here, are on the file (read from /proc). */
	private static int openHandles(File f) throws IOException {
		// Every /proc entry is checked for an fd folder. Entries that have none, or whose folder
		// cannot be read, give a null list, which the loop condition skips.
		int n = 0;
		Path target = f.getCanonicalFile().toPath();
		for (File fd : new File("/proc").listFiles()) {
			File[] fds = new File(fd, "fd").listFiles();
			for (int i = 0; fds != null && i < fds.length; i++) {
				try {
					n += Files.readSymbolicLink(fds[i].toPath()).equals(target) ? 1 : 0;
				} catch (IOException e) {
					// a handle closed meanwhile
				}
			}
		}
		return n;
	}

	/**
	 * Destroys the processes even when the test fails partway, so the agent and the hand-started
	 * server do not outlive the run.
	 */
	@After
	public void stopAll() {
		if (agent != null) {
			agent.destroy();
		}
		if (handStarted != null) {
			handStarted.destroy();
		}
	}

	@Test
	public void agentRunsItsServersOnCommandAndQuitsThemOnShutdown() throws Exception {
		// One port is where this test listens as the GSS server, and the other three are the
		// agent's autostarted, manual and joined connections.
		int gss = freePort(), auto = freePort(), manual = freePort(), joined = freePort();
		File config = tmp.newFile("gssagent.xml");
		FileWriter w = new FileWriter(config);
		// Heartbeat and retry periods are kept at 300 ms so each state change is seen quickly.
		// startup_dir is the temporary folder, where the server log sw_<port>.log is expected
		// later.
		w.write("<gssagent heartbeat_interval=\"300\" startup_delay=\"0\">"
				+ "<server host=\"localhost\" port=\"" + gss + "\" retryPeriod=\"300\"/>"
				+ "<default_connection group=\"g\" max_channels=\"3\" startup_dir=\"" + tmp.getRoot()
				+ "\" smallworld_product_dir=\"\" commandline=\"" + serverCommand() + "\"/>"
				+ "<connection port=\"" + auto + "\" name=\"auto\" autostart=\"true\"/>"
				+ "<connection port=\"" + manual + "\" name=\"manual\"/>"
				+ "<connection port=\"" + joined + "\" name=\"joined\"/>"
				+ GSSAgentConfigTest.LOG4J + "</gssagent>");
		w.close();
		// The agent gets this JVM's classpath, and its combined output goes to agent.out in the
		// temporary folder.
		agent = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), GSSAgent.class.getName(),
				"-config", config.getPath()).redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "agent.out")).start();

		// The GSS server comes up after the agent, which retries until it can connect
		Thread.sleep(1000);
		ServerSocket server = new ServerSocket(gss);
		Socket link = server.accept();
		// The output stream is created and flushed before the input stream. The ObjectInputStream
		// constructor blocks until it reads the peer's stream header, so creating the input side
		// first on both ends would leave each waiting for the other.
		toAgent = new ObjectOutputStream(link.getOutputStream());
		toAgent.flush();
		final ObjectInputStream fromAgent = new ObjectInputStream(link.getInputStream());
		// Reads until readObject throws, which happens once the agent closes the link.
		new Thread() {
			@Override public void run() {
				try {
					while (true) {
						received.add((AgentMessage) fromAgent.readObject());
					}
				} catch (Exception e) {
					// the agent has gone
				}
			}
		}.start();

		await(AgentMessageCommand.SERVER_STARTED, auto);
		// Port 0 is not a connection port; it only fills the port field of the config request.
		post(message(AgentMessageCommand.GET_AGENT_CONFIG, 0));
		AgentConfig ac = await(AgentMessageCommand.AGENT_CONFIG, 0).getAgentConfig();
		assertEquals(ConnectionState.ONLINE, ac.getConnections().get(auto).getState());
		assertEquals(ConnectionState.STOPPED, ac.getConnections().get(manual).getState());
		assertEquals("manual", ac.getConnections().get(manual).getName());
		assertEquals(3, ac.getConnections().get(manual).getMaxChannels());

		// The manual server has never run, so its log query gives a single FATAL entry instead of
		// log lines.
		List<LogEntry> entries = log(manual, null, null, null);
		assertEquals(1, entries.size());
		assertEquals(Level.FATAL, entries.get(0).getLevel());
		assertTrue(entries.get(0).toString().contains("The server log file is not known yet"));
		File swLog = new File(tmp.getRoot(), "sw_" + auto + ".log");
		// The auto server's log is open before any query. This count is compared after four
		// queries: with no filter, with requestID auto-1, with an unknown id, and with the first
		// second after the epoch, which give 1, 1, 0 and 0 entries.
		int handles = openHandles(swLog);
		assertEquals(1, log(auto, null, null, null).size());
		assertEquals(1, log(auto, auto + "-1", null, null).size());
		assertEquals(0, log(auto, "other", null, null).size());
		assertEquals(0, log(auto, null, new Date(0), new Date(1000)).size());
		assertEquals("log queries leave the server log open", handles, openHandles(swLog));

		post(message(AgentMessageCommand.START_SERVER, manual));
		await(AgentMessageCommand.SERVER_STARTED, manual);
		post(message(AgentMessageCommand.GET_AGENT_CONFIG, 0));
		ac = await(AgentMessageCommand.AGENT_CONFIG, 0).getAgentConfig();
		assertEquals(ConnectionState.ONLINE, ac.getConnections().get(manual).getState());
		post(message(AgentMessageCommand.STOP_SERVER, manual));
		await(AgentMessageCommand.SERVER_STOPPED, manual);
		// Gives the stopped process time to release its port before the check.
		Thread.sleep(500);
		assertFalse(listening(manual));

		// A launched server that quits by itself is noticed, and started again by the monitor loop
		MagikConnector mc = new MagikConnector(null);
		mc.connect("localhost", auto);
		ServiceRequest quit = new ServiceRequest("service");
		quit.addServiceCall(new ServiceCall("quit"));
		mc.sendReceive(quit);
		await(AgentMessageCommand.SERVER_STOPPED, auto);
		await(AgentMessageCommand.SERVER_STARTED, auto);

		// The restart is sent only after the agent confirms it is prepared, and it shows up as a
		// stop followed by a start.
		post(message(AgentMessageCommand.PREPARE_RESTART_SERVER, auto));
		await(AgentMessageCommand.RESTART_SERVER_PREPARED, auto);
		post(message(AgentMessageCommand.RESTART_SERVER, auto));
		await(AgentMessageCommand.SERVER_STOPPED, auto);
		await(AgentMessageCommand.SERVER_STARTED, auto);

		// A server started by hand is joined and heartbeated
		handStarted = new ProcessBuilder((serverCommand() + " -serf_port " + joined).split(" ")).directory(tmp.getRoot()).start();
		OutputStream session = handStarted.getOutputStream();
		session.write("startup()\n$\n".getBytes());
		session.flush();
		while (!listening(joined)) {
			Thread.sleep(100);
		}
		// START_SERVER for a port that already has a listening server should make the agent join
		// it and report SERVER_STARTED.
		post(message(AgentMessageCommand.START_SERVER, joined));
		await(AgentMessageCommand.SERVER_STARTED, joined);
		// The server is killed and reaped, so the agent's heartbeat has to notice the loss and
		// report SERVER_STOPPED.
		handStarted.destroyForcibly().waitFor();
		await(AgentMessageCommand.SERVER_STOPPED, joined);

		// After the agent is stopped, neither of the servers it launched may still be listening,
		// while the auto server's log stays in the startup folder.
		agent.destroy();
		agent.waitFor();
		Thread.sleep(500);
		assertFalse(listening(auto));
		assertFalse(listening(manual));
		server.close();
		assertTrue(new File(tmp.getRoot(), "sw_" + auto + ".log").exists());
	}
}
