/*
 * STAND-IN: a plain stand-in for the GSS server, which can't run here. It takes one agent's
 * connection, sends it the commands typed on standard input and prints what the agent sends.
 */
package com.talromex.gss.stubs.server;

import com.talromex.gss.connector.agent.AgentMessage;
import com.talromex.gss.connector.agent.AgentMessageCommand;
import com.talromex.gss.connector.logging.LogEntry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Usage: GSSServerStub PORT
 * <p>
 * Commands: config | start PORT | stop PORT | restart PORT | prepare PORT |
 * log PORT [REQUEST_ID [FROM TO]], dates as yyyy-MM-dd'T'HH:mm:ss
 */
public final class GSSServerStub {

	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss"; //$NON-NLS-1$

	private static ObjectOutputStream toAgent;

	private GSSServerStub() {
	}

	public static void main(String[] args) throws Exception {
		final ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getLoopbackAddress());
		System.out.println("[gss stand-in] waiting for the agent on port " + args[0]); //$NON-NLS-1$
		Thread reader = new Thread("agent reader") { //$NON-NLS-1$
			@Override public void run() {
				while (true) {
					try {
						Socket agent = server.accept();
						toAgent = new ObjectOutputStream(agent.getOutputStream());
						toAgent.flush();
						System.out.println("[gss stand-in] agent connected from " + agent.getInetAddress().getHostAddress()); //$NON-NLS-1$
						ObjectInputStream in = new ObjectInputStream(agent.getInputStream());
						while (true) {
							print((AgentMessage) in.readObject());
						}
					} catch (Exception e) {
						toAgent = null;
						System.out.println("[gss stand-in] agent link closed: " + e); //$NON-NLS-1$
					}
				}
			}
		};
		reader.setDaemon(true);
		reader.start();

		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = stdin.readLine()) != null) {
			String[] words = line.trim().split("\\s+"); //$NON-NLS-1$
			try {
				AgentMessage m = command(words);
				if (m == null) {
					System.out.println("[gss stand-in] commands: config | start|stop|restart|prepare PORT | log PORT [REQUEST_ID [FROM TO]]"); //$NON-NLS-1$
				} else if (toAgent == null) {
					System.out.println("[gss stand-in] no agent connected"); //$NON-NLS-1$
				} else {
					synchronized (toAgent) {
						toAgent.writeObject(m);
						toAgent.flush();
						toAgent.reset();
					}
				}
			} catch (Exception e) {
				System.out.println("[gss stand-in] cannot send " + line + ": " + e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	private static AgentMessage command(String[] words) throws Exception {
		String verb = words[0];
		if ("config".equals(verb)) { //$NON-NLS-1$
			return new AgentMessage(AgentMessageCommand.GET_AGENT_CONFIG);
		}
		if (words.length < 2) {
			return null;
		}
		AgentMessage m;
		if ("start".equals(verb)) { //$NON-NLS-1$
			m = new AgentMessage(AgentMessageCommand.START_SERVER);
		} else if ("stop".equals(verb)) { //$NON-NLS-1$
			m = new AgentMessage(AgentMessageCommand.STOP_SERVER);
		} else if ("restart".equals(verb)) { //$NON-NLS-1$
			m = new AgentMessage(AgentMessageCommand.RESTART_SERVER);
		} else if ("prepare".equals(verb)) { //$NON-NLS-1$
			m = new AgentMessage(AgentMessageCommand.PREPARE_RESTART_SERVER);
		} else if ("log".equals(verb)) { //$NON-NLS-1$
			m = new AgentMessage(AgentMessageCommand.LOG_INFO);
			if (words.length > 2) {
				m.setMessageProperty("requestID", words[2]); //$NON-NLS-1$
			}
			if (words.length > 4) {
				m.setMessageProperty("startDate", new SimpleDateFormat(DATE_FORMAT).parse(words[3])); //$NON-NLS-1$
				m.setMessageProperty("endDate", new SimpleDateFormat(DATE_FORMAT).parse(words[4])); //$NON-NLS-1$
			}
		} else {
			return null;
		}
		m.setPort(Integer.parseInt(words[1]));
		return m;
	}

	@SuppressWarnings("unchecked")
	private static void print(AgentMessage m) {
		if (m.getCommand() == AgentMessageCommand.AGENT_CONFIG) {
			System.out.println("[gss stand-in] <- AGENT_CONFIG host " + m.getAgentConfig().getHostname()); //$NON-NLS-1$
			System.out.println("    " + m.getAgentConfig().getConnections()); //$NON-NLS-1$
		} else if (m.getCommand() == AgentMessageCommand.LOG_INFO) {
			List<LogEntry> entries = (List<LogEntry>) m.getMessageProperty("logEntries"); //$NON-NLS-1$
			System.out.println("[gss stand-in] <- LOG_INFO port " + m.getPort() + ": " + entries.size() + " entries"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			for (LogEntry e : entries) {
				System.out.println("    " + e); //$NON-NLS-1$
			}
		} else {
			System.out.println("[gss stand-in] <- " + m); //$NON-NLS-1$
		}
	}
}
