/*
 * STAND-IN: replacement for the maker's client library, which can't be had here. It links to a
 * server over a socket and exchanges serialized requests and responses with it.
 */
package com.talromex.serf.acpt;

import com.talromex.core.acpt.AcptException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Properties;

/**
 * A link to one Smallworld server.
 */
public class MagikConnector {

	private Socket socket;
	private ObjectOutputStream out;
	private ObjectInputStream in;
	private int timeout;

	/**
	 * @param properties - settings of the link; none are needed by this stand-in
	 */
	public MagikConnector(Properties properties) {
	}

	public synchronized void connect(String host, int port) throws AcptException {
		try {
			socket = new Socket(host, port);
			out = new ObjectOutputStream(socket.getOutputStream());
			out.flush();
			in = new ObjectInputStream(socket.getInputStream());
		} catch (IOException e) {
			disconnect();
			throw new AcptException("Cannot connect to " + host + ":" + port, e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public synchronized boolean isConnected() {
		return socket != null;
	}

	public synchronized void disconnect() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				// closed anyway
			}
			socket = null;
		}
	}

	/**
	 * @param timeout - how long sendReceive waits for an answer, in ms; 0 waits for ever
	 */
	public synchronized void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Sends a request and waits for the server's answer.
	 *
	 * @return the ServiceResponse
	 * @throws SerfException - if there is no link, or no answer in time (the link is then closed)
	 * @throws AcptException - if the link is lost; it is then closed
	 */
	public synchronized Object sendReceive(ServiceRequest request) throws SerfException, AcptException {
		if (socket == null) {
			throw new SerfException("Not connected"); //$NON-NLS-1$
		}
		try {
			socket.setSoTimeout(timeout);
			out.writeObject(request);
			out.flush();
			out.reset();
			return in.readObject();
		} catch (SocketTimeoutException e) {
			disconnect();
			throw new SerfException("No answer within " + timeout + " ms"); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Exception e) {
			disconnect();
			throw new AcptException("Link lost", e); //$NON-NLS-1$
		}
	}
}
