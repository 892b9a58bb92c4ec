/*
 * STAND-IN: a plain stand-in for the JBoss application server, which cannot run here. It offers
 * only what the GSS core asks of its host: the "jboss" MBean server with the SystemProperties
 * service, in the caller's JVM or, run as a program, through a JNP naming server as a remote
 * JBoss offers it.
 */
package com.talromex.gss.stubs.jboss;

import java.util.List;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.jnp.server.Main;
import org.jnp.server.NamingBeanImpl;

/**
 * Starts the stand-in.
 *
 * Usage: JBossStub PORT - serves jmx/rmi/RMIAdaptor at jnp://localhost:PORT
 */
public final class JBossStub {

	public static final String DOMAIN = "jboss"; //$NON-NLS-1$

	public static final String SYSTEM_PROPERTIES = "jboss:name=SystemProperties,type=Service"; //$NON-NLS-1$

	private JBossStub() {
	}

	/**
	 * Starts the stand-in's MBean server in this JVM, once.
	 *
	 * @return the MBean server whose default domain is jboss
	 */
	public static synchronized MBeanServer start() throws Exception {
		List<MBeanServer> servers = MBeanServerFactory.findMBeanServer(null);
		for (MBeanServer server : servers) {
			if (DOMAIN.equals(server.getDefaultDomain())) {
				return server;
			}
		}
		MBeanServer server = MBeanServerFactory.createMBeanServer(DOMAIN);
		server.registerMBean(new SystemProperties(), new ObjectName(SYSTEM_PROPERTIES));
		return server;
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		System.setProperty("java.rmi.server.hostname", "127.0.0.1"); //$NON-NLS-1$ //$NON-NLS-2$
		MBeanServer server = start();

		JMXConnectorServer connector = JMXConnectorServerFactory.newJMXConnectorServer(
				new JMXServiceURL("service:jmx:rmi://127.0.0.1"), null, server); //$NON-NLS-1$
		connector.start();

		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory"); //$NON-NLS-1$
		System.setProperty("jnp.disableDiscovery", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		NamingBeanImpl naming = new NamingBeanImpl();
		naming.start();
		Main jnp = new Main();
		jnp.setNamingInfo(naming);
		jnp.setPort(port);
		jnp.setBindAddress("127.0.0.1"); //$NON-NLS-1$
		jnp.setRmiBindAddress("127.0.0.1"); //$NON-NLS-1$
		jnp.start();

		Context ctx = new InitialContext();
		ctx.createSubcontext("jmx").createSubcontext("rmi"); //$NON-NLS-1$ //$NON-NLS-2$
		ctx.bind("jmx/rmi/RMIAdaptor", RMIAdaptor.create(connector.getAddress().toString())); //$NON-NLS-1$
		System.out.println("[jboss stand-in] jmx/rmi/RMIAdaptor bound at jnp://localhost:" + port); //$NON-NLS-1$
	}
}
