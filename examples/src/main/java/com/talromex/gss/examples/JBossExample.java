package com.talromex.gss.examples;

import com.talromex.gss.appserver.GSSAppServer;
import com.talromex.gss.connector.mbeans.MBeanLocator;
import com.talromex.gss.stubs.jboss.JBossStub;
import com.talromex.gss.util.GSSGlobalPropertiesImpl;
import com.talromex.gss.util.GlobalProperties;

import java.io.File;

import javax.management.MBeanServerConnection;

/**
 * Example of the GSS core run as JBoss: finds the MBean server of the JBoss
 * stand-in and publishes the Solr folders through it.
 *
 * Usage: JBossExample GSS_HOME [invm | HOST PORT]
 * <ul>
 * <li>invm: the stand-in runs in this JVM and getMBeanServer finds it;</li>
 * <li>HOST PORT: lookupMBeanServerConnection finds the stand-in process there;</li>
 * <li>neither: getMBeanServer falls back to JNDI (java.naming.provider.url).</li>
 * </ul>
 */
public final class JBossExample {

	private JBossExample() {
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("Usage: JBossExample GSS_HOME [invm | HOST PORT]"); //$NON-NLS-1$
			System.exit(2);
		}
		System.setProperty("gss.home", args[0]); //$NON-NLS-1$
		if (System.getProperty("jboss.home.url") == null) { //$NON-NLS-1$
			System.setProperty("jboss.home.url", new File(args[0], "jboss").toURI().toString()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		GlobalProperties props = GSSGlobalPropertiesImpl.getInstance();
		props.initPropertySet("core", null); //$NON-NLS-1$

		GSSAppServer server = GSSAppServer.getInstance();
		System.out.println("Application server: " + server.type() + ", name " + server.name()); //$NON-NLS-1$ //$NON-NLS-2$
		System.out.println("gss.example.port = " + props.getProperty("core", "gss.example.port")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		MBeanLocator locator = server.getMBeanLocator();
		MBeanServerConnection mbs;
		if (args.length > 2) {
			mbs = locator.lookupMBeanServerConnection(args[1], Integer.valueOf(args[2]));
		} else {
			if (args.length > 1 && "invm".equals(args[1])) { //$NON-NLS-1$
				JBossStub.start();
			}
			mbs = locator.getMBeanServer();
		}
		System.out.println("MBean server: " + (mbs == null ? null : "default domain " + mbs.getDefaultDomain())); //$NON-NLS-1$ //$NON-NLS-2$

		locator.initProperties();
		System.out.println("solr.solr.home in this JVM = " + System.getProperty("solr.solr.home")); //$NON-NLS-1$ //$NON-NLS-2$
		System.out.println("solr.data.dir in this JVM = " + System.getProperty("solr.data.dir")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
