/*
 * Finds a JMX MBean server for a JBoss host and uses it to publish Solr folder locations as
 * server-wide system properties. getMBeanServer and lookupMBeanServerConnection both store their
 * result in the mbs field. initProperties acts only once one of them has set that field, so a
 * locator call must come first. Failures are logged and never thrown, so callers get null or the
 * server stored by an earlier call.
 */
package com.talromex.gss.appserver.jboss;

import com.talromex.gss.connector.mbeans.MBeanLocator;
import com.talromex.gss.util.ConfigFinder;
import com.talromex.gss.util.GSSGlobalPropertiesImpl;
import com.talromex.gss.util.GlobalProperties;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.log4j.Logger;
import org.jboss.varia.property.SystemPropertiesServiceMBean;

/**
 * JBoss Implementation of MBeanLocator
 * 
 */
public class JBossMBeanLocator implements MBeanLocator {
	
	private static Logger log = Logger.getLogger(JBossMBeanLocator.class);
	
	private static ResourceBundle res = ResourceBundle.getBundle("com.talromex.gss.connector.resources.ResourceAdapterBundle"); //$NON-NLS-1$
	
	private GlobalProperties globalProperties = GSSGlobalPropertiesImpl.getInstance();
	
	private MBeanServerConnection mbs;
	
	/**
	 * The in-VM locator class is loaded by name through reflection, so its absence or failure
	 * becomes a caught exception logged at debug level, and the JNDI lookup below runs as the
	 * fallback. If both fail, mbs keeps whatever an earlier call stored, which may be null.
	 */
	@Override
	public MBeanServerConnection getMBeanServer() {
		try {
			String className = "org.jboss.mx.util.MBeanServerLocator"; //$NON-NLS-1$
			Class<?> clazz = Class.forName(className);
			Method locateMethod = clazz.getMethod("locateJBoss", (Class[]) null); //$NON-NLS-1$
			mbs = (MBeanServer) locateMethod.invoke(null, (Object[]) null);
		} catch (Exception e) {
			log.debug(MessageFormat.format(res.getString("GSSMBeans_010"), e.getClass().getSimpleName(), e.getMessage()));
		}
		if (mbs == null) {
			try {
				mbs = (MBeanServerConnection) new InitialContext().lookup("jmx/rmi/RMIAdaptor"); //$NON-NLS-1$
			} catch(Exception e) { 
				log.error(res.getString("GSSMBeans_001"));
			}
		}
		return mbs;
	}
	
	/**
	 * Reads gss.solr.config.loc and gss.solr.data.loc from the "core" property set. They default
	 * to the resolved config folder plus solr and the JVM temp folder plus solr, and are written
	 * as solr.solr.home and solr.data.dir through a proxy to the SystemProperties service MBean.
	 * An IOException while resolving the config folder lands in the catch, and then no property is
	 * set.
	 */
	@Override
	public void initProperties() {
		try {
			if (mbs != null) {
				ObjectName propObjectName = ObjectName.getInstance("jboss:name=SystemProperties,type=Service"); //$NON-NLS-1$
				SystemPropertiesServiceMBean props = MBeanServerInvocationHandler.newProxyInstance(mbs, propObjectName, SystemPropertiesServiceMBean.class, false);
				File defConfDir = new File(ConfigFinder.getResolvedConfDir(), "solr"); //$NON-NLS-1$
				File defDataDir = new File(System.getProperty("java.io.tmpdir") + "/solr"); //$NON-NLS-1$ //$NON-NLS-2$
				String solrConfDir = globalProperties.getProperty("core", "gss.solr.config.loc", defConfDir.getCanonicalPath()); //$NON-NLS-1$ //$NON-NLS-2$
				String solrDataDir = globalProperties.getProperty("core", "gss.solr.data.loc", defDataDir.getCanonicalPath()); //$NON-NLS-1$ //$NON-NLS-2$
				props.set("solr.solr.home", solrConfDir); //$NON-NLS-1$
				props.set("solr.data.dir", solrDataDir); //$NON-NLS-1$
			} else {
				log.warn("Cannot initialise global system MBean properties: solr config location not set."); //$NON-NLS-1$
			}
		} catch (Exception e) {
			log.error("Error while setting global system MBean properties.", e); //$NON-NLS-1$
		}
	}

	@Override
	public MBeanServerConnection lookupMBeanServerConnection(String hostname,
			Integer port) {
		String hostString = "jnp://" + hostname + ":" + port; //$NON-NLS-1$ //$NON-NLS-2$
		try {
			Context asContext = new InitialContext();
			asContext.addToEnvironment("java.naming.provider.url", hostString); //$NON-NLS-1$
			mbs = (MBeanServerConnection) asContext.lookup("jmx/rmi/RMIAdaptor"); //$NON-NLS-1$
			
		} catch (Exception e) {
			log.error(MessageFormat.format(res.getString("GSSMBeans_009"), hostname,port));
		}
		
		return mbs;
	}

	@Override
	public String getLocalAppserverName() throws UnknownHostException{
		//by default return hostname
		return InetAddress.getLocalHost().getHostName();
	}

}
