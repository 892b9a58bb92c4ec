package com.talromex.gss.appserver;

import com.talromex.gss.appserver.jboss.JBossMBeanLocator;
import com.talromex.gss.connector.mbeans.MBeanLocator;

import java.net.UnknownHostException;

import org.apache.log4j.Logger;

/**
 * The application server the GSS runs in. Under JBoss (the jboss.home.url
 * system property is set) its MBean locator is a JBossMBeanLocator and its
 * name is the one that locator gives; on any other server it has neither.
 *
 */
public final class GSSAppServer {

	public enum Type {
		JBOSS, OTHER
	}

	private static Logger log = Logger.getLogger(GSSAppServer.class);

	private static GSSAppServer instance;

	private final Type type;

	private MBeanLocator locator;

	private String name;

	private GSSAppServer() {
		String jbossUrl = System.getProperty("jboss.home.url"); //$NON-NLS-1$
		if (jbossUrl != null && jbossUrl.trim().length() > 0) {
			type = Type.JBOSS;
			locator = new JBossMBeanLocator();
			try {
				name = locator.getLocalAppserverName();
			} catch (UnknownHostException e) {
				log.error(e.getMessage(), e);
			}
		} else {
			type = Type.OTHER;
		}
	}

	/**
	 * Getter to the singleton instance
	 *
	 * @return the application server the GSS runs in
	 */
	public static synchronized GSSAppServer getInstance() {
		if (instance == null) {
			instance = new GSSAppServer();
		}
		return instance;
	}

	public Type type() {
		return type;
	}

	/**
	 * @return the name of this application server, or null if it has none
	 */
	public String name() {
		return name;
	}

	/**
	 * @return the MBean locator of this application server, or null if it has none
	 */
	public MBeanLocator getMBeanLocator() {
		return locator;
	}
}
