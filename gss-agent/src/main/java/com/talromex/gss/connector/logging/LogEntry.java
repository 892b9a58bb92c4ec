/*
 * Holds one immutable, serializable record of a server log: time, log4j level, request id,
 * message, optional traceback and the service provider and method that logged it. toString prints
 * it on one line as time, level, request_id=id, provider.method and the message, with the
 * traceback on the lines after it when present.
 */
package com.talromex.gss.connector.logging;

import java.io.Serializable;
import java.util.Date;

import org.apache.log4j.Level;

/**
 * One record of a server's log.
 */
public class LogEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Date time;
	private final Level level;
	private final String requestID;
	private final String message;
	private final String traceback;
	private final String serviceProvider;
	private final String method;

	public LogEntry(Date time, Level level, String requestID, String message, String traceback,
			String serviceProvider, String method) {
		this.time = time;
		this.level = level;
		this.requestID = requestID;
		this.message = message;
		this.traceback = traceback;
		this.serviceProvider = serviceProvider;
		this.method = method;
	}

	public Level getLevel() {
		return level;
	}

	@Override
	public String toString() {
		// A null traceback adds nothing, so the entry stays on one line.
		return time + " " + level + " request_id=" + requestID + " " + serviceProvider + "." + method + ": " + message //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				+ (traceback == null ? "" : "\n" + traceback); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
