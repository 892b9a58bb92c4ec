/*
 * STAND-IN: a plain stand-in for a Smallworld GIS server process, which can't run here. It takes
 * the startup and quit statements on its standard input as a Smallworld session does, serves the
 * client library stand-in (MagikConnector) on its serf port, and writes an XML log.
 */
package com.talromex.gss.stubs.smallworld;

import com.talromex.serf.acpt.ServiceCall;
import com.talromex.serf.acpt.ServiceRequest;
import com.talromex.serf.acpt.ServiceResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Usage: SmallworldServerStub ... -serf_port PORT
 * <p>
 * Listens on PORT once "startup()" and "$" have been read from standard
 * input; exits on "quit()" and "$", or on a quit call. Answers a request
 * with no calls (a heartbeat), get_log_file_name and quit, and logs each call
 * to sw_PORT.log in its working folder.
 */
public final class SmallworldServerStub {

	private final int port;
	private final File logFile;
	private int requestCount;
	private ServerSocket serverSocket;

	private SmallworldServerStub(int port) {
		this.port = port;
		this.logFile = new File("sw_" + port + ".log").getAbsoluteFile(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static void main(String[] args) throws IOException {
		int port = -1;
		for (int i = 0; i + 1 < args.length; i++) {
			if ("-serf_port".equals(args[i])) { //$NON-NLS-1$
				port = Integer.parseInt(args[i + 1]);
			}
		}
		if (port < 0) {
			System.err.println("Usage: SmallworldServerStub -serf_port PORT"); //$NON-NLS-1$
			System.exit(2);
		}
		new SmallworldServerStub(port).readStatements();
	}

	private void say(String text) {
		System.out.println("[smallworld stand-in " + port + "] " + text); //$NON-NLS-1$ //$NON-NLS-2$
		System.out.flush();
	}

	/**
	 * Runs the statements read from standard input, each ended by a "$" line.
	 */
	private void readStatements() throws IOException {
		say("session started, waiting for startup()"); //$NON-NLS-1$
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
		StringBuilder statement = new StringBuilder();
		String line;
		while ((line = stdin.readLine()) != null) {
			if (!"$".equals(line.trim())) { //$NON-NLS-1$
				statement.append(line.trim());
				continue;
			}
			if (statement.indexOf("startup()") >= 0 && serverSocket == null) { //$NON-NLS-1$
				listen();
			} else if (statement.indexOf("quit()") >= 0) { //$NON-NLS-1$
				quit("quit() read from the session"); //$NON-NLS-1$
			}
			statement.setLength(0);
		}
		// Without a session on standard input the server keeps running until a quit call.
	}

	private void listen() throws IOException {
		serverSocket = new ServerSocket(port);
		say("listening on serf port " + port + ", logging to " + logFile); //$NON-NLS-1$ //$NON-NLS-2$
		Thread acceptor = new Thread("acceptor") { //$NON-NLS-1$
			@Override public void run() {
				try {
					while (true) {
						final Socket client = serverSocket.accept();
						new Thread("client") { //$NON-NLS-1$
							@Override public void run() {
								serve(client);
							}
						}.start();
					}
				} catch (IOException e) {
					say("no longer listening: " + e.getMessage()); //$NON-NLS-1$
				}
			}
		};
		acceptor.start();
	}

	private void serve(Socket client) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(client.getOutputStream());
			out.flush();
			ObjectInputStream in = new ObjectInputStream(client.getInputStream());
			while (true) {
				ServiceRequest request = (ServiceRequest) in.readObject();
				ServiceResponse response = new ServiceResponse();
				boolean quit = false;
				for (ServiceCall call : request.getServiceCalls()) {
					ServiceCall answer = new ServiceCall(call.getName());
					if ("get_log_file_name".equals(call.getName())) { //$NON-NLS-1$
						answer.setData("log_file_name", logFile.getPath()); //$NON-NLS-1$
					} else {
						quit |= "quit".equals(call.getName()); //$NON-NLS-1$
					}
					response.addServiceCallResponse(answer);
					log(request.getServiceProvider(), call);
				}
				out.writeObject(response);
				out.flush();
				if (quit) {
					quit("quit call served"); //$NON-NLS-1$
				}
			}
		} catch (Exception e) {
			// the client has gone
		}
	}

	private synchronized void log(String serviceProvider, ServiceCall call) throws IOException {
		boolean isNew = !logFile.exists();
		Writer w = new FileWriter(logFile, true);
		if (isNew) {
			w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"); //$NON-NLS-1$
		}
		Object requestID = call.getData("request_id"); //$NON-NLS-1$
		String id = requestID != null ? requestID.toString() : port + "-" + (++requestCount); //$NON-NLS-1$
		String time = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()); //$NON-NLS-1$
		w.write("<log request_id=\"" + escape(id) + "\" time=\"" + time + "\" level=\"INFO\" service_provider=\"" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ escape(serviceProvider) + "\" method=\"" + escape(call.getName()) + "\"><message>" //$NON-NLS-1$ //$NON-NLS-2$
				+ escape(call.getName() + " served") + "</message></log>\n"); //$NON-NLS-1$ //$NON-NLS-2$
		w.close();
		say("served " + call.getName() + " (request " + id + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	}

	private void quit(String why) {
		say("exiting: " + why); //$NON-NLS-1$
		System.exit(0);
	}
}
