/*
 * Keeps a socket link from the agent to the central server on a thread of its own, started by the
 * constructor. run loops forever: connect blocks, retrying every retry milliseconds, until a
 * socket and output stream exist. It then reads AgentMessage objects and hands each to
 * GSSAgent.onMessage. Any read failure disables the link, drops the socket and returns to connect.
 * sendMessage writes on whatever thread calls it, and disabled tells the agent whether sending is
 * worthwhile.
 */
package com.talromex.gss.connector.agent.server;

import com.talromex.gss.connector.agent.AgentMessage;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.Socket;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class ServerConnection implements Runnable {

	private static final long MS_UNITS = 1000;
	GSSAgent agent;
	String serverHost;
	private volatile Socket conn;
	private volatile boolean disabled = true;
	private Logger log = Logger.getLogger(this.getClass());
	private ObjectOutputStream oos;
	private ResourceBundle res;
	private long retry;
	private int serverPort;

	public ServerConnection(GSSAgent gssAgent, String hostname, int port,
			long retryPeriod) {
		res = ResourceBundle.getBundle("com.talromex.gss.connector.resources.ResourceAdapterBundle");
		agent = gssAgent;
		serverHost = hostname;
		serverPort = port;
		retry = retryPeriod;
		Thread t = new Thread(this, "GSS Agent Server Connection");
		t.start();
	}

	public String getHostname() {
		// Copied into a local because the connection thread may set conn to null between the check
		// and the use.
		Socket c = conn;
		if (c != null)
			return c.getInetAddress().getHostAddress();

		return null;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void run() {
		while (true) {
			connect();
			try {
				ObjectInputStream ois = new ObjectInputStream(conn.getInputStream()) {
					// Only the classes that agent messages are made of are read from the network
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						String name = desc.getName();
						// The package is the name up to its last dot, so array class names such as
						// [Ljava.lang.String; give [Ljava.lang and are refused. Subpackages like
						// java.util.concurrent are refused too, because the match is exact.
						String pkg = name.substring(0, Math.max(name.lastIndexOf('.'), 0));
						if (!name.startsWith("com.talromex.gss.connector.") && !pkg.equals("java.lang") //$NON-NLS-1$ //$NON-NLS-2$
								&& !pkg.equals("java.util") && !name.equals("org.apache.log4j.Level") //$NON-NLS-1$ //$NON-NLS-2$
								&& !name.equals("org.apache.log4j.Priority")) //$NON-NLS-1$
							throw new InvalidClassException(name);
						return super.resolveClass(desc);
					}
				};
				// A peer that closes the socket ends this loop with an exception from readObject,
				// not through isConnected.
				while (conn.isConnected()) {
					AgentMessage am = (AgentMessage) ois.readObject();
					agent.onMessage(this, am);
				}
			} catch (Exception e) {
				// Only the read path clears conn, so a failed send just sets disabled and the
				// reader's next failure triggers the reconnect.
				disabled = true;
				try {
					conn.close();
				} catch (IOException e1) {
					// do nowt
				}
				conn = null;
				log.error(res.getString("GSSAgent_022")); //$NON-NLS-1$
			}
		}
	}
	

	/**
	 * Synchronized so that writes from the agent's threads do not interleave on the shared stream.
	 * Before the first connect oos is null and the message is silently dropped.
	 */
	public synchronized void sendMessage(AgentMessage m) {
		if (oos != null) {
			try {
				oos.writeObject(m);
				oos.flush();
				// Forget what was sent, so that objects sent again go with their current state
				oos.reset();
			} catch (IOException e) {
				disabled = true;
				log.error(res.getString("GSSAgent_022")); //$NON-NLS-1$
			}
		}
	}
	

	private void connect() {
		while (conn == null) {
			try {
				conn = new Socket(serverHost, serverPort);
				// The output stream is created before disabled is cleared, so a sender that sees
				// the link enabled finds a stream to write to.
				oos = new ObjectOutputStream(conn.getOutputStream());
				disabled = false;
				log.info(res.getString("GSSAgent_023"));
				return;
			} catch (IOException e) {
				if (conn != null) {
					try {
						conn.close();
					} catch (IOException e1) {
						// do nowt
					}
					conn = null;
				}
				// The pause is logged in seconds; a retry of 30000 ms is reported as 30.
				log.error(MessageFormat.format(res.getString("GSSAgent_009"), retry / MS_UNITS)); //$NON-NLS-1$
				try {
					Thread.sleep(retry);
				} catch (InterruptedException e1) {
					// do nowt
				}
			}
		}
	}

	
}
