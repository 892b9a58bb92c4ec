package com.talromex.gss.connector.mbeans;

import java.net.UnknownHostException;

import javax.management.MBeanServerConnection;

/**
 * Finds the MBean server of the application server the GSS runs in.
 *
 */
public interface MBeanLocator {

	/**
	 * @return the MBean server of this application server, or null if none is found
	 */
	MBeanServerConnection getMBeanServer();

	/**
	 * Publishes the GSS system properties through the MBean server last located.
	 */
	void initProperties();

	/**
	 * @return the MBean server of the application server on hostname:port
	 */
	MBeanServerConnection lookupMBeanServerConnection(String hostname, Integer port);

	/**
	 * @return the name of the local application server
	 */
	String getLocalAppserverName() throws UnknownHostException;
}
